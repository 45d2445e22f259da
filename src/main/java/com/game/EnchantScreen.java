/*
 * Drives and draws an equipment screen where the player picks a worn slot or an inventory cell and
 * equips, uses, removes, socket-fills, enchants or enhances the item. handleInput turns a touch
 * into an action code through hot rectangles and cell hits, then switches on that code to move
 * cursors or step through panelOpen and subMenu, and render reads those same fields each frame.
 * The jewel, scroll and material pickers list rows that point back into countedItems. Confirming
 * one calls setHoleGem, setSlotEnchant or tryEnhance, which edit the item, use up one unit through
 * addToBag and reload the rows. render also writes state: it clamps HP and MP, rewraps descLines
 * and clears dirtyFlags.
 */
package com.game;

import java.lang.reflect.Array;
import lib.midp.compat.ui.Canvas2;

/**
 * Equipment screen with nine worn slots (selectMode 0) and a paged inventory grid (selectMode 1).
 * panelOpen 0 is the overview and panelOpen 1 moves the cursor. subMenu 1 to 7 are the action menu, the
 * description, the hole list, the enchant view, and the jewel, scroll and material pickers.
 */
public final class EnchantScreen extends BaseScreen {
   /**
    * First visible line of the description dialog, or first visible row of a picker. It is set to
    * 0 whenever one of them opens. In the pickers it becomes cursorIndex - 3 once the cursor
    * passes the third row.
    */
   int scrollOffset;
   /**
    * Pixel offset of the info panel's auto-scroll. render raises it by one per frame during the
    * scrolling phase and subtracts it from each line's y. A selection change in handleInput resets
    * it.
    */
   short scrollPos = 0;
   /**
    * Frame counter that paces the auto-scroll in render. It pauses for lineHeight frames, scrolls
    * for lineHeight frames, then wraps to 0.
    */
   short scrollTimer = 0;
   /**
    * Lines of the description that render last wrapped. handleInput bounds scrollOffset in subMenu
    * 2 by its length, and it holds a single empty line until render first wraps text.
    */
   String[] descLines = new String[]{""};
   /**
    * Extra x offset added to every stat value, on top of the icon position plus 25.
    */
   int statTextX = 20;
   // Enhance success chance out of 10000, indexed by the current enhance level.
   protected short[] successChances = new short[]{10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1};

   /**
    * The grid is 8 columns by 2 rows of 40-pixel cells, so one page holds 16 items and listSize
    * starts at a full page.
    */
   public EnchantScreen(BattleScene2 scene) {
      super(scene);
      // The scene's gameScreen is cached here because handleInput and render both go through it
      // for sprite points, hot rectangles and text.
      this.gameScreen = scene.gameScreen;
      this.gridLayout[2] = 40;
      this.gridLayout[1] = 2;
      this.gridLayout[0] = 8;
      // listSize keeps this full page until the panel opens. From then on countCells sets it after
      // each loadItems, and going back out of the panel restores the full page.
      this.listSize = (short)(this.gridLayout[0] * this.gridLayout[1]);
   }

   /**
    * Builds the display name of a worn slot when selectMode is 0, or of an inventory row when it
    * is 1, taking field 0 of the '/'-split record. Equipment names get "Excellent" when column 9
    * is above 0 and then "+level" from column 8, so an excellent level-3 item named Axe reads
    * "+3ExcellentAxe". Empty slots, slot 8, a null items array and an index past its end give "".
    */
   private String itemName(int index) {
      String[] text = new String[]{""};
      if(this.selectMode == 0) {
         // stats[slot + 15] holds the worn item's one-based equipment id and is 0 when the slot is
         // empty, so the next line reads row id - 1.
         if(this.scene.player.stats[index + 15] > 0 && index != 8) {
            GameScreen.readVectorValue(this.gameScreen.equipmentData, this.scene.player.stats[index + 15] - 1, 0, text);
            text[0] = GameScreen.splitString(text[0], '/')[0];
            if(this.scene.player.equipSlots[index][9] > 0) {
               text[0] = "Excellent" + text[0];
            }

            if(this.scene.player.equipSlots[index][8] > 0) {
               text[0] = "+" + this.scene.player.equipSlots[index][8] + text[0];
            }
         }
      } else if(this.selectMode == 1 && this.items != null && index < this.items.length) {
         // Column 1 chooses the table. A value of 2 reads menuItemsD, 1 reads itemData, and any
         // other value reads equipmentData, which is the only branch that adds the Excellent and
         // level prefixes.
         if(this.items[index][1] == 2) {
            // Type 2 records live in menuItemsD at an offset of consumableCount.
            GameScreen.readVectorValue(this.gameScreen.menuItemsD, this.items[index][0] - this.scene.player.consumableCount, 0, text);
            text[0] = GameScreen.splitString(text[0], '/')[0];
         } else if(this.items[index][1] == 1) {
            GameScreen.readVectorValue(this.gameScreen.itemData, this.items[index][0], 0, text);
            text[0] = GameScreen.splitString(text[0], '/')[0];
         } else {
            GameScreen.readVectorValue(this.gameScreen.equipmentData, this.items[index][0], 0, text);
            text[0] = GameScreen.splitString(text[0], '/')[0];
            if(this.items[index][9] > 0) {
               text[0] = "Excellent" + text[0];
            }

            if(this.items[index][8] > 0) {
               text[0] = "+" + this.items[index][8] + text[0];
            }
         }
      }

      return text[0];
   }

   /**
    * Returns the description of the slot or row that itemName names: field 1 of the '/'-split
    * record, or field 2 for equipment whose column 9 is above 0. Unlike itemName, the inventory
    * equipment branch needs column 1 to be exactly 0, and any other unmatched value returns "".
    */
   private String itemDescription(int index) {
      String[] text = new String[]{""};
      if(this.selectMode == 0) {
         // Slot 8 and empty slots give "", as in itemName.
         if(this.scene.player.stats[index + 15] > 0 && index != 8) {
            if(this.scene.player.equipSlots[index][9] > 0) {
               GameScreen.readVectorValue(this.gameScreen.equipmentData, this.scene.player.stats[index + 15] - 1, 0, text);
               text[0] = GameScreen.splitString(text[0], '/')[2];
            } else {
               GameScreen.readVectorValue(this.gameScreen.equipmentData, this.scene.player.stats[index + 15] - 1, 0, text);
               text[0] = GameScreen.splitString(text[0], '/')[1];
            }
         }
      } else if(this.selectMode == 1 && this.items != null && index < this.items.length) {
         if(this.items[index][1] == 2) {
            GameScreen.readVectorValue(this.gameScreen.menuItemsD, this.items[index][0] - this.scene.player.consumableCount, 0, text);
            text[0] = GameScreen.splitString(text[0], '/')[1];
         } else if(this.items[index][1] == 1) {
            GameScreen.readVectorValue(this.gameScreen.itemData, this.items[index][0], 0, text);
            text[0] = GameScreen.splitString(text[0], '/')[1];
         } else if(this.items[index][1] == 0) {
            if(this.items[index][9] > 0) {
               GameScreen.readVectorValue(this.gameScreen.equipmentData, this.items[index][0], 0, text);
               text[0] = GameScreen.splitString(text[0], '/')[2];
            } else {
               GameScreen.readVectorValue(this.gameScreen.equipmentData, this.items[index][0], 0, text);
               text[0] = GameScreen.splitString(text[0], '/')[1];
            }
         }
      }

      return text[0];
   }

   // Counts inventory entries of item type 12 (scrolls).
   private short countScrolls() {
      // A null countedItems counts as 0.
      int count = 0;
      if(this.countedItems != null) {
         for(int i = 0; i < this.countedItems.length; ++i) {
            // Column 3 of a countedItems row holds the item type. Each matching row counts once,
            // whatever quantity it carries in column 2, so the result is the number of stacks, not
            // of units.
            if(this.countedItems[i][3] == 12) {
               count = (short)(count + 1);
            }
         }
      }

      return (short)count;
   }

   // Counts inventory entries of item type 11 (jewels).
   private short countJewels() {
      // A null countedItems counts as 0.
      int count = 0;
      if(this.countedItems != null) {
         for(int i = 0; i < this.countedItems.length; ++i) {
            // Same stack count as countScrolls, here for type 11.
            if(this.countedItems[i][3] == 11) {
               count = (short)(count + 1);
            }
         }
      }

      return (short)count;
   }

   /**
    * Marks in menuFlags every action that applies to the worn slot or inventory row at index. It
    * then packs the marked flag indices in ascending order into menuList, which the action menu
    * draws and handleInput switches on. Flags are only set here, never cleared, so each caller
    * clears them with clearMenuFlags when the menu closes. Example: a worn slot 0 item with holes
    * marks 8, 4, 5 and 6, giving menuList {4, 5, 6, 8}.
    */
   private void buildMenuOptions(int index) {
      if(this.selectMode == 0) {
         // A worn item always gets flag 8 (description). It also gets flag 4 (enhance) except on
         // slots 5 to 7, flag 5 (holes) when getHoleCount finds any, and flag 6 (enchant) only on
         // slot 0. handleInput maps these to the material picker, the hole list, the enchant view
         // and the description dialog.
         if(this.scene.player.stats[index + 15] > 0) {
            this.menuFlags[8] = 1;
            if(index != 5 && index != 6 && index != 7) {
               this.menuFlags[4] = 1;
            }

            // getHoleCount takes a zero-based equipment row, hence the - 1 on the one-based worn
            // id.
            if(this.getHoleCount(this.scene.player.stats[index + 15] - 1) > 0) {
               this.menuFlags[5] = 1;
            }

            if(index == 0) {
               this.menuFlags[6] = 1;
            }
         }
      } else if(this.selectMode == 1 && this.items != null && index < this.items.length) {
         // Every inventory row gets flag 8, and flag 9 below, which handleInput uses to remove the
         // whole stack after a confirm. Column 3 decides the rest: type 14 and types 9 to 10 get
         // flag 2 (use), and types below 9 get flag 0 (equip) plus the enhance, hole and enchant
         // flags by the tests below. Types 11 to 13 and those above 14 get nothing more.
         this.menuFlags[8] = 1;
         if(this.items[index][3] == 14) {
            this.menuFlags[2] = 1;
         } else if(this.items[index][3] < 11) {
            if(this.items[index][3] >= 9) {
               this.menuFlags[2] = 1;
            } else {
               this.menuFlags[0] = 1;
               // Types below 6 can be enhanced; types 6 to 8 cannot.
               if(this.items[index][3] < 6) {
                  this.menuFlags[4] = 1;
               }

               if(this.getHoleCount(this.items[index][0]) > 0) {
                  this.menuFlags[5] = 1;
               }

               // Type 1 is the category that the equip action places into worn slot 0, the only
               // worn slot offered an enchant.
               if(this.items[index][3] == 1) {
                  this.menuFlags[6] = 1;
               }
            }
         }

         this.menuFlags[9] = 1;
      }

      // Makes two passes over menuFlags. The first counts the marked entries so menuList is
      // allocated at its exact size, and the second writes each marked index into the next free
      // position.
      int count = 0;
      for(int i = 0; i < this.menuFlags.length; ++i) {
         if(this.menuFlags[i] == 1) {
            count = (byte)(count + 1);
         }
      }

      this.menuList = new byte[count];
      int pos = 0;
      for(int i = 0; i < this.menuFlags.length; ++i) {
         if(this.menuFlags[i] == 1) {
            this.menuList[pos] = (byte)i;
            pos = (byte)(pos + 1);
         }
      }
   }

   // Collects inventory entries of item type 13 (enhance materials).
   private short collectMaterials() {
      // A null countedItems counts as 0 materials.
      int count = 0;
      if(this.countedItems != null) {
         for(int i = 0; i < this.countedItems.length; ++i) {
            // Column 3 is the item type, as in countScrolls. This first pass only sizes the array.
            if(this.countedItems[i][3] == 13) {
               count = (short)(count + 1);
            }
         }

         // With no materials, materialItems keeps whatever it held before. Callers must check the
         // returned count, stored in materialCount, before indexing it.
         if(count > 0) {
            // Rows are [item id, quantity, countedItems index]. The third column lets the caller use
            // up the chosen material later, and jewelItems and scrollItems are built with the same
            // layout.
            int[] dims = new int[]{count, 3};
            this.scene.player.materialItems = (short[][])Array.newInstance(short.class, dims);
            int pos = 0;

            // The second pass applies the same test in the same order, so pos ends equal to count
            // and the rows follow countedItems order.
            for(int i = 0; i < this.countedItems.length; ++i) {
               if(this.countedItems[i][3] == 13) {
                  this.scene.player.materialItems[pos][0] = this.countedItems[i][0];
                  this.scene.player.materialItems[pos][1] = this.countedItems[i][2];
                  this.scene.player.materialItems[pos][2] = (short)i;
                  pos = (short)(pos + 1);
               }
            }

            return (short)count;
         }
      }

      return (short)count;
   }

   /**
    * Stores enchantId in column 4, either of worn slot 0 (selectMode 0, where itemIndex is
    * ignored) or of items[itemIndex] and its bagEquipment entry (selectMode 1). It then uses up
    * the chosen scroll and reloads. No stat changes here, because render reads the slot 0 enchant
    * record afresh each frame. cursorIndex must still name the scroll in scrollItems, so
    * handleInput resets it only after this returns.
    */
   private void setSlotEnchant(int itemIndex, int enchantId) {
      if(this.selectMode == 0) {
         // Slot 0 is the only worn slot that reaches this path, because buildMenuOptions offers
         // the enchant action only for index 0.
         this.scene.player.equipSlots[0][4] = (short)enchantId;
      } else if(this.selectMode == 1) {
         this.items[itemIndex][4] = (short)enchantId;

         // The grid row and the bagEquipment entry that listMap maps it to both carry the new value.
         // Only the entry whose position equals listMap[itemIndex] is written, so at most one
         // entry changes.
         for(int i = 0; i < this.scene.player.bagEquipment.size(); ++i) {
            // listMap[itemIndex] is the bagEquipment position of the grid row, so comparing it
            // with i picks out that one entry.
            if(this.listMap[itemIndex] == i) {
               ((short[])this.scene.player.bagEquipment.elementAt(i))[4] = (short)enchantId;
            }
         }
      }

      // One scroll is used up through the countedItems index stored in scrollItems[cursorIndex][2].
      this.addToBag(this.countedItems[this.scene.player.scrollItems[this.cursorIndex][2]][0], this.countedItems[this.scene.player.scrollItems[this.cursorIndex][2]][3], -1, this.countedItems[this.scene.player.scrollItems[this.cursorIndex][2]][1], 0, 0, 0, 0, 0, 0);
      // The reload runs after addToBag, so the rows loaded for selectedSlot already reflect the
      // used scroll.
      this.loadItems(2, this.selectedSlot);
   }

   /**
    * Puts gemId into hole selectedHole, which is stored in column selectedHole + 5. For a worn
    * item it first removes the six bonuses of the jewel already in the hole, then adds those of
    * the new one, so replacing a jewel moves the stats by the difference. For an inventory row
    * only the row and its bagEquipment entry change, and no stat is touched. In both cases one
    * unit of the chosen jewel is used up and the rows are reloaded.
    */
   private void setHoleGem(int itemIndex, int gemId) {
      if(this.selectMode == 0) {
         // A hole value of 0 means empty, so there is nothing to take off.
         if(this.scene.player.equipSlots[this.selectedSlot][this.selectedHole + 5] > 0) {
            // take off the bonuses of the jewel currently in the hole
            for(int i = 0; i < 6; ++i) {
               // Jewel ids reach their itemData row through an offset of firstJewelRow - 1. Fields
               // 3 to 8 of that row are six bonuses. The first three go to stats[7] to stats[9],
               // the fourth to bonuses[0], the fifth to stats[24] and five times over to stats[6],
               // and the sixth to bonuses[4].
               short value = (short)GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[this.selectedSlot][this.selectedHole + 5] + this.scene.player.firstJewelRow - 1, i + 3, null);
               // Zero fields are skipped. The others go to the same targets as in the add loop
               // below, with the opposite sign.
               if(value != 0) {
                  if(i < 3) {
                     this.scene.player.stats[i + 7] -= value;
                     if(i == 2) {
                        // The third bonus also scales vitals[1] by 5, so a value of 4 takes 4
                        // from stats[9] and 20 from vitals[1]. The add loop below uses the same
                        // factors, so taking a jewel out and putting it back leaves the stats
                        // where they were.
                        this.scene.player.vitals[1] -= value * 5;
                     }
                  } else if(i == 3) {
                     this.scene.player.bonuses[0] -= value;
                  } else if(i == 5) {
                     this.scene.player.bonuses[4] -= value;
                  } else {
                     this.scene.player.stats[24] -= value;
                     this.scene.player.stats[6] -= value * 5;
                  }
               }
            }
         }

         // The new id is stored before the add loop, which reads the bonuses back through the hole
         // rather than through gemId.
         this.scene.player.equipSlots[this.selectedSlot][this.selectedHole + 5] = (short)gemId;

         for(int i = 0; i < 6; ++i) {
            short value = (short)GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[this.selectedSlot][this.selectedHole + 5] + this.scene.player.firstJewelRow - 1, i + 3, null);
            if(value != 0) {
               if(i < 3) {
                  this.scene.player.stats[i + 7] += value;
                  if(i == 2) {
                     this.scene.player.vitals[1] = value * 5 + this.scene.player.vitals[1];
                  }
               } else if(i == 3) {
                  this.scene.player.bonuses[0] = (short)(value + this.scene.player.bonuses[0]);
               } else if(i == 5) {
                  this.scene.player.bonuses[4] = (short)(value + this.scene.player.bonuses[4]);
               } else {
                  this.scene.player.stats[24] += value;
                  this.scene.player.stats[6] = (short)(value * 5 + this.scene.player.stats[6]);
               }
            }
         }
      } else if(this.selectMode == 1) {
         // Inventory items are not worn, so only the hole column changes. handleInput passes
         // selectedIndex as itemIndex.
         this.items[itemIndex][this.selectedHole + 5] = (short)gemId;

         for(int i = 0; i < this.scene.player.bagEquipment.size(); ++i) {
            if(this.listMap[itemIndex] == i) {
               ((short[])this.scene.player.bagEquipment.elementAt(i))[this.selectedHole + 5] = (short)gemId;
            }
         }
      }

      // One jewel is used up through the countedItems row that jewelItems[cursorIndex][2] points back
      // to.
      this.addToBag(this.countedItems[this.scene.player.jewelItems[this.cursorIndex][2]][0], this.countedItems[this.scene.player.jewelItems[this.cursorIndex][2]][3], -1, this.countedItems[this.scene.player.jewelItems[this.cursorIndex][2]][1], 0, 0, 0, 0, 0, 0);
      this.loadItems(2, this.selectedSlot);
   }

   /**
    * Raises the enhance level in column 8 by one on success and leaves it unchanged on failure,
    * then shows the outcome and uses up one unit of the chosen material. materialType is field 2
    * of the material's itemData row. handleInput refuses level 9 before opening the picker, so
    * level indexes successChances entries 0 to 8. For a worn item the bonus for the new level is
    * added at once; for an inventory row only the level moves.
    */
   private void tryEnhance(int itemIndex, int materialType) {
      int success;
      // material type 2 always succeeds
      if(materialType == 2) {
         success = 1;
      } else {
         // The roll succeeds when it is below successChances[level]. At level 3 the bar is 5000,
         // so a roll of 4999 succeeds and a roll of 5000 fails.
         int roll = this.scene.randomBelow(10000);
         // Worn slots read the level from equipSlots[selectedSlot][8], inventory rows from
         // items[itemIndex][8].
         short level = this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][8] : this.items[itemIndex][8];
         if(roll < this.successChances[level]) {
            success = 1;
         } else {
            success = 0;
         }
      }

      if(this.selectMode == 0) {
         // success is 0 or 1, so the level rises by one at most.
         this.scene.player.equipSlots[this.selectedSlot][8] += success;
         if(this.selectedSlot == 0 && success == 1) {
            short attack = this.scene.player.stats[23];
            // Slot 0 gains base * 3 * newLevel attack, where base is field 13 of the equipment
            // record. With base 5, reaching level 1 adds 15, level 2 adds 30 and level 3 adds 45,
            // so each level adds more than the last.
            this.scene.player.stats[23] = (short)(attack + GameScreen.readVectorValue(this.gameScreen.equipmentData, this.scene.player.equipSlots[this.selectedSlot][0] - 1, 13, null) * 3 * this.scene.player.equipSlots[this.selectedSlot][8]);
            // Worn ids in equipSlots are one-based, so the equipment row is the id minus 1, as the
            // read above shows. The 14 tested here therefore names the same record as the 13
            // tested on inventory rows below.
            if(this.scene.player.equipSlots[this.selectedSlot][0] == 14 && this.scene.player.equipSlots[this.selectedSlot][8] == 9) {
               this.scene.checkAchievement(30);
            }
         } else if(success == 1) {
            short defence = this.scene.player.stats[12];
            // Other slots gain the base once per success, so base 5 at level 4 has added 20
            // defence, the figure the info panel shows.
            this.scene.player.stats[12] = (short)(defence + GameScreen.readVectorValue(this.gameScreen.equipmentData, this.scene.player.equipSlots[this.selectedSlot][0] - 1, 13, null));
         }
      } else if(this.selectMode == 1) {
         // For an inventory row only the level changes; no stat is touched here.
         this.items[itemIndex][8] += success;

         for(int i = 0; i < this.scene.player.bagEquipment.size(); ++i) {
            if(this.listMap[itemIndex] == i) {
               ((short[])this.scene.player.bagEquipment.elementAt(i))[8] += success;
            }
         }

         if(this.items[itemIndex][0] == 13 && this.items[itemIndex][8] == 9) {
            this.scene.checkAchievement(30);
         }
      }

      // The message is shown before the material is used up, and both happen on every call.
      if(success == 0) {
         DialogHelper.getInstance(this.scene).showMessage("Enhance failed.", null, 2);
      } else {
         DialogHelper.getInstance(this.scene).showMessage("Enhance success.", null, 2);
      }

      // The material is used up on success and on failure alike. One unit is taken from the
      // countedItems row that materialItems[cursorIndex][2] points back to, so cursorIndex must still
      // name the chosen material here; the caller clears it only after this returns.
      this.addToBag(this.countedItems[this.scene.player.materialItems[this.cursorIndex][2]][0], this.countedItems[this.scene.player.materialItems[this.cursorIndex][2]][3], -1, this.countedItems[this.scene.player.materialItems[this.cursorIndex][2]][1], 0, 0, 0, 0, 0, 0);
      this.loadItems(2, this.selectedSlot);
   }

   /**
    * Turns one input into state changes in two stages. When pointer is nonzero and no tutorial
    * flag is set, the touch is mapped to an action code by the hot rectangles and cell hits of the
    * current panelOpen and subMenu, and a hit may also move the selection directly. The switch
    * then handles the code, whether it came from a key or a touch. Every path except closing ends
    * by setting panelId to 1 and bit 0 of dirtyFlags so that render redraws.
    */
   @Override
   final void handleInput(int action, int pointer) {
      // While any tutorial flag is set, touches are not translated, but a key action still reaches
      // the switch below.
      if(!this.scene.player.enchantTutorial && !this.scene.player.equipTutorial && !this.scene.player.enhanceTutorial) {
         // Hot rectangles are cleared at the start of each touch, so only those set for the
         // current state can match.
         this.gameScreen.clearHotRects();
         if(pointer != 0) {
            // the pointer position is packed as x in the high and y in the low 16 bits
            int touchX = pointer >> 16;
            int touchY = pointer & 0xffff;
            this.gameScreen.resetTouch();
            // Sprite points 0 and 1 of the panel layout anchor two 30-pixel squares mapped to -6
            // and -5, the codes the switch uses to confirm and to go back. Later branches may
            // rebind these rectangles and call findHotKey again, overriding this result.
            short leftX = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 0)[0];
            short[] rightPoint = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 1);
            this.gameScreen.setHotRect(0, leftX, rightPoint[1] - 30, 30, 30, -6);
            this.gameScreen.setHotRect(1, rightPoint[0] - 30, rightPoint[1] - 30, 30, 30, -5);
            action = this.gameScreen.findHotKey(touchX, touchY);
            this.touchTabBar(touchX, touchY);
            if(this.panelOpen == 0) {
               // In the overview, everything except 30-pixel strips at the top and bottom counts
               // as confirm, so any tap there enters panelOpen 1.
               this.gameScreen.setHotRect(2, 0, 30, GameScreen.screenWidth, GameScreen.screenHeight - 60, -6);
               action = this.gameScreen.findHotKey(touchX, touchY);
            } else if(this.subMenu == 0) {
               // Every preview delta is zeroed before a slot or grid tap so that the preview of
               // the previous selection does not linger. render calls computeStatDeltas again only
               // for inventory equipment rows.
               this.critDamageDelta = 0;
               this.secondDefenceDelta = 0;
               this.luckDelta = 0;
               this.hitDelta = 0;
               this.dodgeDelta = 0;
               this.critDelta = 0;
               this.defenceDelta = 0;
               this.attackDelta = 0;
               this.mpDelta = 0;
               this.hpDelta = 0;
               this.scrollPos = 0;
               this.scrollTimer = 0;
               // slotHit stays 0 unless the tap falls inside a slot, and only then is the grid
               // tested.
               int slotHit = 0;
               // Slots and grid cells are tested only when neither corner rectangle was hit.
               if(action == 0) {
                  int[] rect = new int[4];

                  // Each of the nine slots is a 30-pixel square centred on sprite points 8 to 16.
                  for(int slot = 0; slot < 9; ++slot) {
                     short[] slotPoint = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, slot + 8);
                     rect[0] = slotPoint[0] - 15;
                     rect[1] = slotPoint[1] - 15;
                     rect[2] = slotPoint[0] + 15;
                     rect[3] = slotPoint[1] + 15;
                     if(GameScreen.contains(rect, touchX, touchY)) {
                        // A tap on the slot that is already selected in selectMode 0 becomes
                        // action 12, which the switch treats like confirm, while the first tap
                        // only selects. Every slot tap also reloads the rows for that slot.
                        action = slot == this.selectedSlot && this.selectMode == 0 ? 12 : action;
                        this.selectMode = 0;
                        this.selectedSlot = (short)slot;
                        this.selectedIndex = 0;
                        this.loadItems(2, this.selectedSlot);
                        this.listSize = this.countCells();
                        slotHit = 1;
                     }
                  }

                  // With no slot hit, two 21-pixel squares near sprite point 21 map to 9 and 15,
                  // which the switch handles as navigation. The grid is tested only if neither of
                  // them matches.
                  if(slotHit == 0) {
                     short[] gridEnd = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 21);
                     this.gameScreen.setHotRect(2, gridEnd[0] - 30, gridEnd[1] - 68, 21, 21, 9);
                     this.gameScreen.setHotRect(3, gridEnd[0] - 30, gridEnd[1] - 24, 21, 21, 15);
                     short[] gridStart = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 20);
                     action = this.gameScreen.findHotKey(touchX, touchY);
                     if(action == 0) {
                        byte columns = this.gridLayout[0];
                        int fullRows = this.listSize / columns;
                        // rows is listSize / columns rounded up, then capped at the rows on one
                        // page. With 19 items and 8 columns that is 2 full rows plus (3 + 7) / 8 =
                        // 1, so 3, capped to 2.
                        int rows = (this.listSize % columns + (columns - 1)) / columns + fullRows;
                        if(rows > this.gridLayout[1]) {
                           rows = this.gridLayout[1];
                        }

                        // pageStart rounds selectedIndex down to a page boundary. With 16 cells per
                        // page, item 21 gives 16.
                        int pageStart = this.selectedIndex / (rows * columns) * (rows * columns);
                        // Cells are 40 pixels square, from an origin 30 pixels right of and 10
                        // pixels above sprite point 20. findCellIndex returns -1 on a miss.
                        int cell = GameScreen.findCellIndex(touchX, touchY, rows, columns, gridStart[0] + 30, gridStart[1] - 10, this.gridLayout[2], this.gridLayout[2]);
                        // Cells past listSize on the page are ignored, so tapping an empty cell on
                        // the last page selects nothing.
                        if(cell != -1 && cell + pageStart < this.listSize) {
                           // The double-tap rule matches the one for slots: a second tap on the
                           // selected cell becomes 12.
                           action = cell + pageStart == this.selectedIndex && this.selectMode == 1 ? 12 : action;
                           this.selectedIndex = (short)(cell + pageStart);
                           this.selectMode = 1;
                        }
                     }
                  }
               }
            } else if(this.subMenu == 1) {
               this.gameScreen.resetTouch();
               // The menu has one 30-pixel row per entry plus one for the soft keys, the same
               // height render uses.
               short menuHeight = (short)((this.menuList.length + 1) * 30);
               this.gameScreen.setHotRect(0, GameScreen.screenWidth / 2 - 60, GameScreen.screenHeight / 2 + menuHeight / 2 - 25, 25, 25, -6);
               this.gameScreen.setHotRect(1, GameScreen.screenWidth / 2 + 60 - 25, GameScreen.screenHeight / 2 + menuHeight / 2 - 25, 25, 25, -5);
               action = this.gameScreen.findHotKey(touchX, touchY);
               // Rows are 30 pixels high in one column starting at the menu's top edge. Tapping
               // the highlighted row again confirms it.
               int cell = GameScreen.findCellIndex(touchX, touchY, this.menuList.length, 1, GameScreen.screenWidth / 2 - 60 - 5, GameScreen.screenHeight / 2 - menuHeight / 2, 120, 30);
               if(cell != -1) {
                  action = cell == this.cursorIndex ? 12 : action;
                  this.cursorIndex = (short)cell;
               }
            } else if(this.subMenu == 2) {
               this.gameScreen.resetTouch();
               // The description dialog has two 21-pixel squares at its bottom centre, mapped to 9
               // and 15 for scrolling, and a 30-pixel square mapped to -5 for closing.
               this.gameScreen.setHotRect(0, (GameScreen.screenWidth >> 1) - 25, GameScreen.screenHeight / 2 + 125 - 20, 21, 21, 9);
               this.gameScreen.setHotRect(1, (GameScreen.screenWidth >> 1) + 6, GameScreen.screenHeight / 2 + 125 - 20, 21, 21, 15);
               this.gameScreen.setHotRect(2, GameScreen.screenWidth / 2 + 120 - 30, GameScreen.screenHeight / 2 + 125 - 30, 30, 30, -5);
               action = this.gameScreen.findHotKey(touchX, touchY);
            } else if(this.subMenu == 3) {
               this.gameScreen.resetTouch();
               // The hole count comes from the inventory row's id, or from the one-based worn id
               // minus 1.
               byte holes = this.getHoleCount(this.selectMode == 1 ? this.items[this.selectedIndex][0] : this.scene.player.stats[this.selectedSlot + 15] - 1);
               // holeX and holeY are the centre of the first hole as render draws it, moved 18
               // pixels up and left so that each 35-pixel cell surrounds its icon.
               short holeX = (short)(GameScreen.screenWidth / 2 - 120 + 50 - 18);
               short holeY = (short)(GameScreen.screenHeight / 2 - 87 + 25 - 18);
               this.gameScreen.setHotRect(0, GameScreen.screenWidth / 2 - 120 - 25, GameScreen.screenHeight / 2 + 87 - 26, 50, 50, -6);
               this.gameScreen.setHotRect(1, GameScreen.screenWidth / 2 + 120 - 26 - 25, GameScreen.screenHeight / 2 + 87 - 26 - 25, 50, 50, -5);
               action = this.gameScreen.findHotKey(touchX, touchY);
               // A tap on a hole selects it, and a second tap on the selected hole becomes 12.
               int cell = GameScreen.findCellIndex(touchX, touchY, holes, 1, holeX, holeY, 35, 35);
               if(cell != -1) {
                  action = cell == this.selectedHole ? 12 : action;
                  this.selectedHole = (short)cell;
               }
            } else if(this.subMenu == 4) {
               this.gameScreen.resetTouch();
               this.gameScreen.setHotRect(0, GameScreen.screenWidth / 2 - 120 - 25, GameScreen.screenHeight / 2 + 52 - 26 - 25, 50, 50, -6);
               this.gameScreen.setHotRect(1, GameScreen.screenWidth / 2 + 120 - 26 - 25, GameScreen.screenHeight / 2 + 52 - 26 - 25, 50, 50, -5);
               // The enchant view has a fixed 38-pixel square mapped to 23, which the switch
               // groups with the confirm codes.
               this.gameScreen.setHotRect(2, 151, 115, 38, 38, 23);
               action = this.gameScreen.findHotKey(touchX, touchY);
            } else if(this.subMenu == 5 || this.subMenu == 6 || this.subMenu == 7) {
               this.gameScreen.resetTouch();
               // All three pickers share these rectangles. Rectangles 2 and 3 map to -6 and -5,
               // and two fixed 50-pixel squares map to 9 and 15 for moving the cursor.
               this.gameScreen.setHotRect(2, GameScreen.screenWidth / 2 - 120 - 25, GameScreen.screenHeight / 2 + 105 - 26 - 25, 50, 50, -6);
               this.gameScreen.setHotRect(3, GameScreen.screenWidth / 2 + 120 - 26 - 25, GameScreen.screenHeight / 2 + 105 - 26 - 25, 50, 50, -5);
               this.gameScreen.setHotRect(0, 216, 244, 50, 50, 9);
               this.gameScreen.setHotRect(1, 273, 244, 50, 50, 15);
               action = this.gameScreen.findHotKey(touchX, touchY);
            }
         }
      }

      inputHandled: {
         // -6, 12 and 23 confirm, -5 goes back, 8 and 10 step through the worn slots, and the
         // group from 9 to 22 navigates. Any other code ends without changing state beyond panelId
         // and dirtyFlags.
         switch(action) {
         case -6:
         case 12:
         case 23:
            this.critDamageDelta = 0;
            this.secondDefenceDelta = 0;
            this.luckDelta = 0;
            this.hitDelta = 0;
            this.dodgeDelta = 0;
            this.critDelta = 0;
            this.defenceDelta = 0;
            this.attackDelta = 0;
            this.mpDelta = 0;
            this.hpDelta = 0;
            // In the overview the first confirm opens the panel and loads the rows for
            // selectedSlot.
            if(this.panelOpen == 0) {
               this.scrollPos = 0;
               this.scrollTimer = 0;
               this.panelOpen = 1;
               this.loadItems(2, this.selectedSlot);
               this.listSize = this.countCells();
            } else if(this.subMenu == 0) {
               // Slot 8 and empty slots never open the action menu. The two tests are exclusive
               // because selectMode is either 0 or 1.
               if(this.selectMode == 0 && this.selectedSlot <= 7 && this.scene.player.stats[this.selectedSlot + 15] > 0) {
                  this.buildMenuOptions(this.selectedSlot);
                  this.subMenu = 1;
               }

               // An empty grid cell, at or past items.length, opens nothing.
               if(this.selectMode == 1 && this.items != null && this.selectedIndex < this.items.length) {
                  this.buildMenuOptions(this.selectedIndex);
                  this.subMenu = 1;
               }
            } else if(this.subMenu == 1) {
               // cursorIndex selects an entry of menuList, so the value switched on is a menuFlags
               // index from buildMenuOptions. The case numbers here must stay in step with the
               // flags set there.
               switch(this.menuList[this.cursorIndex]) {
               case 0: {
                  // equip the selected item
                  String[] name = new String[]{""};
                  // The name is read before the swap, while items[selectedIndex] still describes
                  // the item being put on.
                  GameScreen.readVectorValue(this.scene.gameScreen.equipmentData, this.items[this.selectedIndex][0], 0, name);
                  name[0] = GameScreen.splitString(name[0], '/')[0];
                  if(this.items[this.selectedIndex][9] > 0) {
                     name[0] = "Excellent" + name[0];
                  }

                  if(this.items[this.selectedIndex][3] == 1) {
                     // Category 1 goes into slot 0. The order matters: the worn item's bonus is
                     // removed first, then the two items trade places, then the bonus of what is
                     // now in slot 0 is added. By that last call equipSlots[0][0] - 1 already
                     // names the new item.
                     this.applyEquipBonus(this.scene.player.equipSlots[0][0] - 1, -1);
                     // swapImage gets field 15 of the new record. Category 1 passes 0, and below,
                     // categories 2, 3 and 5 pass 1, 3 and 2, while the other categories swap no
                     // image.
                     this.gameScreen.swapImage(0, GameScreen.readVectorValue(this.scene.gameScreen.equipmentData, this.items[this.selectedIndex][0], 15, null));
                     this.applyEquipment(this.scene.player.equipSlots[0], 1, 0, false);
                     this.applyEquipment(this.items[this.selectedIndex], 0, 0, false);
                     this.applyEquipBonus(this.scene.player.equipSlots[0][0] - 1, 1);
                  } else {
                     // Category c goes into worn slot c - 1, so the old bonus is removed from that
                     // slot first; category 4, for example, uses slot 3.
                     this.applyEquipBonus(this.scene.player.equipSlots[this.items[this.selectedIndex][3] - 1][0] - 1, -1);
                     if(this.items[this.selectedIndex][3] == 2) {
                        this.gameScreen.swapImage(1, GameScreen.readVectorValue(this.scene.gameScreen.equipmentData, this.items[this.selectedIndex][0], 15, null));
                     }

                     if(this.items[this.selectedIndex][3] == 3) {
                        this.gameScreen.swapImage(3, GameScreen.readVectorValue(this.scene.gameScreen.equipmentData, this.items[this.selectedIndex][0], 15, null));
                     }

                     if(this.items[this.selectedIndex][3] == 5) {
                        this.gameScreen.swapImage(2, GameScreen.readVectorValue(this.scene.gameScreen.equipmentData, this.items[this.selectedIndex][0], 15, null));
                     }

                     this.applyEquipment(this.scene.player.equipSlots[this.items[this.selectedIndex][3] - 1], 1, this.items[this.selectedIndex][3] - 1, false);
                     // The row id is copied out before the second applyEquipment call, and the new
                     // bonus is taken from this copy, not from the row after that call. It is a
                     // zero-based row, while equipSlots ids are one-based, hence no - 1 below.
                     short[] equipped = new short[]{this.items[this.selectedIndex][0], this.items[this.selectedIndex][1], this.items[this.selectedIndex][2], this.items[this.selectedIndex][3]};
                     this.applyEquipment(this.items[this.selectedIndex], 0, this.items[this.selectedIndex][3] - 1, false);
                     this.applyEquipBonus(equipped[0], 1);
                  }

                  // After the reload, the message joins hintStrings[102] with the name that was
                  // read before the swap.
                  this.loadItems(2, this.selectedSlot);
                  DialogHelper.getInstance(this.scene).showMessage(String.valueOf(this.scene.hintStrings[102]) + name[0], null, 2);
                  this.scrollPos = 0;
                  this.scrollTimer = 0;
                  this.subMenu = 0;
                  this.cursorIndex = 0;
                  this.clearMenuFlags();
                  break;
               }
               case 2:
                  // One unit is taken through addToBag only when useItem returns true.
                  if(this.scene.player.useItem(this.items[this.selectedIndex][0])) {
                     this.addToBag(this.items[this.selectedIndex][0], this.items[this.selectedIndex][3], -1, this.items[this.selectedIndex][1], 0, 0, 0, 0, 0, 0);
                  }

                  this.loadItems(2, this.selectedSlot);
                  this.subMenu = 0;
                  this.cursorIndex = 0;
                  this.clearMenuFlags();
                  break;
               case 4:
                  // At level 9 no picker opens and the break leaves the action menu open with its
                  // flags. This also keeps tryEnhance from indexing past the nine successChances
                  // entries.
                  if((this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][8] : this.items[this.selectedIndex][8]) == 9) {
                     DialogHelper.getInstance(this.scene).showMessage("You can't enhance it more.", null, 2);
                     break;
                  }

                  this.scrollOffset = 0;
                  // The picker opens even with no materials. materialCount then holds 0, and the
                  // confirm and move paths for subMenu 7 do nothing.
                  this.scene.player.materialCount = this.collectMaterials();
                  this.subMenu = 7;
                  this.cursorIndex = 0;
                  this.clearMenuFlags();
                  break;
               // Flag 5 opens the hole list with the first hole selected.
               case 5:
                  this.subMenu = 3;
                  this.cursorIndex = 0;
                  this.clearMenuFlags();
                  break;
               // Flag 6 opens the enchant view, and confirming there leads on to the scroll
               // picker.
               case 6:
                  this.subMenu = 4;
                  this.cursorIndex = 0;
                  this.clearMenuFlags();
                  break;
               // Flag 8 opens the description dialog at its top line.
               case 8:
                  this.scrollOffset = 0;
                  this.subMenu = 2;
                  this.cursorIndex = 0;
                  this.clearMenuFlags();
                  break;
               // Passing minus the quantity in column 2, along with every other column of the row,
               // takes the whole stack out. If the confirm dialog is declined, the action menu
               // stays open.
               case 9:
                  if(DialogHelper.getInstance(this.scene).confirm(this.scene.hintStrings[91], 0)) {
                     this.addToBag(this.items[this.selectedIndex][0], this.items[this.selectedIndex][3], -this.items[this.selectedIndex][2], this.items[this.selectedIndex][1], this.items[this.selectedIndex][4], this.items[this.selectedIndex][5], this.items[this.selectedIndex][6], this.items[this.selectedIndex][7], this.items[this.selectedIndex][8], this.items[this.selectedIndex][9]);
                     this.loadItems(2, this.selectedSlot);
                     this.subMenu = 0;
                     this.cursorIndex = 0;
                     this.clearMenuFlags();
                  }
                  break;
               default:
                  break;
               }

               // The deltas are zeroed again after any action, so the preview is recomputed for
               // whatever is now selected.
               this.critDamageDelta = 0;
               this.secondDefenceDelta = 0;
               this.luckDelta = 0;
               this.hitDelta = 0;
               this.dodgeDelta = 0;
               this.critDelta = 0;
               this.defenceDelta = 0;
               this.attackDelta = 0;
               this.mpDelta = 0;
               this.hpDelta = 0;
            } else if(this.subMenu == 3) {
               this.scrollOffset = 0;
               // jewelCount holds the jewel count from here on. jewelItems uses the [id,
               // quantity, countedItems index] layout and keeps its old contents when the count is 0,
               // which is why subMenu 5 checks the count first.
               this.scene.player.jewelCount = this.countJewels();
               if(this.scene.player.jewelCount > 0) {
                  int[] dims = new int[]{this.scene.player.jewelCount, 3};
                  this.scene.player.jewelItems = (short[][])Array.newInstance(short.class, dims);
                  int pos = 0;

                  for(int i = 0; i < this.countedItems.length; ++i) {
                     if(this.countedItems[i][3] == 11) {
                        this.scene.player.jewelItems[pos][0] = this.countedItems[i][0];
                        this.scene.player.jewelItems[pos][1] = this.countedItems[i][2];
                        this.scene.player.jewelItems[pos][2] = (short)i;
                        pos = (short)(pos + 1);
                     }
                  }
               }

               // The jewel picker opens even with no jewels. render then shows its empty message,
               // and confirm does nothing.
               this.subMenu = 5;
            } else if(this.subMenu == 4) {
               this.scrollOffset = 0;
               // scrollCount holds the scroll count from here on. scrollItems follows the same layout
               // and the same rule on a count of 0.
               this.scene.player.scrollCount = this.countScrolls();
               if(this.scene.player.scrollCount > 0) {
                  int[] dims = new int[]{this.scene.player.scrollCount, 3};
                  this.scene.player.scrollItems = (short[][])Array.newInstance(short.class, dims);
                  int pos = 0;

                  for(int i = 0; i < this.countedItems.length; ++i) {
                     if(this.countedItems[i][3] == 12) {
                        this.scene.player.scrollItems[pos][0] = this.countedItems[i][0];
                        this.scene.player.scrollItems[pos][1] = this.countedItems[i][2];
                        this.scene.player.scrollItems[pos][2] = (short)i;
                        pos = (short)(pos + 1);
                     }
                  }
               }

               // The scroll picker likewise opens even with no scrolls.
               this.subMenu = 6;
            } else if(this.subMenu == 5) {
               if(this.scene.player.jewelCount > 0) {
                  // The jewel id placed in the hole is field 2 of the jewel's itemData row.
                  // setHoleGem reads cursorIndex and selectedHole, so both are reset only after it
                  // returns.
                  this.setHoleGem(this.selectedIndex, GameScreen.readVectorValue(this.gameScreen.itemData, this.scene.player.jewelItems[this.cursorIndex][0], 2, null));
                  this.selectedHole = 0;
                  this.cursorIndex = 0;
                  this.subMenu = 0;
               }
            } else if(this.subMenu == 6) {
               if(this.scene.player.scrollCount > 0) {
                  // The enchant id is field 2 of the scroll's itemData row, and the picker closes
                  // straight to the grid.
                  this.setSlotEnchant(this.selectedIndex, GameScreen.readVectorValue(this.gameScreen.itemData, this.scene.player.scrollItems[this.cursorIndex][0], 2, null));
                  this.cursorIndex = 0;
                  this.subMenu = 0;
               }
            } else if(this.subMenu == 7 && this.scene.player.materialCount > 0) {
               this.tryEnhance(this.selectedIndex, GameScreen.readVectorValue(this.gameScreen.itemData, this.scene.player.materialItems[this.cursorIndex][0], 2, null));
               this.cursorIndex = 0;
               this.subMenu = 0;
            }

            this.gameScreen.resetKeys();
            this.gameScreen.resetTouch();
            break inputHandled;
         case -5:
            // Back clears the preview deltas first, like every other branch that changes the
            // selection state.
            this.critDamageDelta = 0;
            this.secondDefenceDelta = 0;
            this.luckDelta = 0;
            this.hitDelta = 0;
            this.dodgeDelta = 0;
            this.critDelta = 0;
            this.defenceDelta = 0;
            this.attackDelta = 0;
            this.mpDelta = 0;
            this.hpDelta = 0;
            // Leaving panelOpen 1 drops the inventory rows and restores the full-page listSize set in
            // the constructor.
            if(this.panelOpen == 1 && this.subMenu == 0) {
               this.scrollPos = 0;
               this.scrollTimer = 0;
               this.panelOpen = 0;
               this.selectedHole = 0;
               this.cursorIndex = 0;
               this.selectedIndex = 0;
               this.selectedSlot = 0;
               this.selectMode = 0;
               this.items = null;
               this.listSize = (short)(this.gridLayout[0] * this.gridLayout[1]);
               break;
            }

            // Back steps out one level. The jewel and scroll pickers return to the hole list and
            // the enchant view they came from, while the material picker and the other overlays
            // return to the grid.
            switch(this.subMenu) {
            case 0:
               // Exiting returns at once, so the input reset and the panelId and dirty-flag
               // updates at the end are skipped.
               this.scene.exitPending = false;
               // The selection is reset before close, so the next opening starts at slot 0 and the
               // first cell.
               this.selectedIndex = 0;
               this.selectedSlot = 0;
               this.close();
               return;
            case 1:
               this.cursorIndex = 0;
               this.clearMenuFlags();
               this.subMenu = 0;
               break;
            case 2:
               this.subMenu = 0;
               break;
            // The hole list resets selectedHole, so the next visit starts at the first hole.
            case 3:
               this.selectedHole = 0;
               this.subMenu = 0;
               break;
            case 4:
               this.subMenu = 0;
               break;
            case 5:
               this.cursorIndex = 0;
               this.subMenu = 3;
               break;
            case 6:
               this.cursorIndex = 0;
               this.subMenu = 4;
               break;
            case 7:
               this.cursorIndex = 0;
               this.subMenu = 0;
               break;
            default:
               break;
            }
            break;
         // Action 8 moves to the previous worn slot, wrapping from 0 to 8, and reloads its rows.
         // Outside panelOpen 1 with no overlay it is ignored, and the input reset below is skipped
         // too.
         case 8:
            if(this.panelOpen == 1 && this.subMenu == 0) {
               this.scrollPos = 0;
               this.scrollTimer = 0;
               if(this.selectedSlot == 0) {
                  this.selectedSlot = 8;
               } else {
                  --this.selectedSlot;
               }

               this.loadItems(2, this.selectedSlot);
               this.listSize = this.countCells();
               this.selectedIndex = 0;
               break;
            }

            break inputHandled;
         // Navigation codes. Each one clears the preview deltas and then moves whichever cursor
         // belongs to the current view.
         case 9:
         case 11:
         case 13:
         case 15:
         case 19:
         case 20:
         case 21:
         case 22:
            this.critDamageDelta = 0;
            this.secondDefenceDelta = 0;
            this.luckDelta = 0;
            this.hitDelta = 0;
            this.dodgeDelta = 0;
            this.critDelta = 0;
            this.defenceDelta = 0;
            this.attackDelta = 0;
            this.mpDelta = 0;
            this.hpDelta = 0;
            if(this.panelOpen == 0) {
               // In the overview, four of these codes move the layout selection and 20 or 15 enter
               // panelOpen 1. The rest are ignored there.
               if(action == 22 || action == 21 || action == 11 || action == 13) {
                  this.turnPage(action, this.panelId);
               }

               if(action == 20 || action == 15) {
                  this.scrollPos = 0;
                  this.scrollTimer = 0;
                  this.panelOpen = 1;
                  this.loadItems(2, this.selectedSlot);
                  this.listSize = this.countCells();
               }
            } else if(this.subMenu == 0) {
               this.scrollPos = 0;
               this.scrollTimer = 0;
               switch(this.selectMode) {
               case 0:
                  // In the slot column, 20 and 15 step into the grid at its first cell. Any other
                  // code moves among the nine slots with navigateIndex and reloads the rows for
                  // the new slot.
                  if(action != 20 && action != 15) {
                     this.selectedSlot = (short)GameScreen.navigateIndex(this.selectedSlot, 9, action, 5);
                     this.loadItems(2, this.selectedSlot);
                     this.listSize = this.countCells();
                     break;
                  }

                  this.selectMode = 1;
                  this.selectedIndex = 0;
                  break;
               case 1: {
                  // In the grid, 19 or 9 from the top row, where selectedIndex is below the column
                  // count, returns to the slot column.
                  if(this.selectedIndex < this.gridLayout[0] && (action == 19 || action == 9)) {
                     this.selectMode = 0;
                     this.selectedIndex = 0;
                     this.loadItems(2, this.selectedSlot);
                     this.listSize = this.countCells();
                     break;
                  }

                  // rows is listSize / columns rounded up over all pages, so 19 items give 3 rows.
                  // navigateGrid keeps selectedIndex at or below listSize - 1.
                  int rows = this.listSize / this.gridLayout[0] + (this.listSize % this.gridLayout[0] + (this.gridLayout[0] - 1)) / this.gridLayout[0];
                  this.selectedIndex = (short)this.navigateGrid(this.selectedIndex, rows, this.gridLayout[0], this.listSize - 1, action);
                  break;
               }
               default:
                  break;
               }
            } else if(this.subMenu == 1) {
               // The menu cursor moves within the menuList.length entries.
               this.cursorIndex = (byte)GameScreen.navigateIndex(this.cursorIndex, this.menuList.length, action, 2);
            } else if(this.subMenu == 2) {
               // descLines here holds whatever the last render of subMenu 2 wrapped at 230 pixels
               // wide. With lineHeight 16, 15 lines fit, so 20 lines pass 20 - 15 + 1 = 6 as the
               // number of scroll positions.
               int visibleLines = 240 / this.gameScreen.lineHeight;
               if(this.descLines.length > visibleLines) {
                  this.scrollOffset = GameScreen.navigateIndex(this.scrollOffset, this.descLines.length - visibleLines + 1, action, 2);
               }
            } else if(this.subMenu == 3) {
               byte holes = this.getHoleCount(this.selectMode == 1 ? this.items[this.selectedIndex][0] : this.scene.player.stats[this.selectedSlot + 15] - 1);
               // The hole cursor moves within the item's hole count.
               this.selectedHole = (byte)GameScreen.navigateIndex(this.selectedHole, holes, action, 2);
            } else if(this.subMenu == 5) {
               if(this.scene.player.jewelCount > 0) {
                  this.cursorIndex = (byte)GameScreen.navigateIndex(this.cursorIndex, this.scene.player.jewelCount, action, 2);
                  // The picker shows four rows, so once the cursor passes the third row the window
                  // starts three rows above it. Cursor 5 gives scrollOffset 2 and rows 2 to 5,
                  // with the cursor on the last row. At row 2 or above the offset is left as it
                  // was.
                  if(this.cursorIndex > 2) {
                     this.scrollOffset = (short)(this.cursorIndex - 3);
                  }
               }
            } else if(this.subMenu == 6) {
               if(this.scene.player.scrollCount > 0) {
                  this.cursorIndex = (byte)GameScreen.navigateIndex(this.cursorIndex, this.scene.player.scrollCount, action, 2);
                  if(this.cursorIndex > 2) {
                     this.scrollOffset = (short)(this.cursorIndex - 3);
                  }
               }
            } else if(this.subMenu == 7 && this.scene.player.materialCount > 0) {
               this.cursorIndex = (byte)GameScreen.navigateIndex(this.cursorIndex, this.scene.player.materialCount, action, 2);
               if(this.cursorIndex > 2) {
                  this.scrollOffset = (short)(this.cursorIndex - 3);
               }
            }

            this.gameScreen.resetKeys();
            this.gameScreen.resetTouch();
            break inputHandled;
         case 10:
            if(this.panelOpen == 1 && this.subMenu == 0) {
               this.scrollPos = 0;
               this.scrollTimer = 0;
               // The mirror of action 8: here slot 8 wraps to 0.
               if(this.selectedSlot == 8) {
                  this.selectedSlot = 0;
               } else {
                  ++this.selectedSlot;
               }

               this.loadItems(2, this.selectedSlot);
               this.listSize = this.countCells();
               this.selectedIndex = 0;
               break;
            }

            break inputHandled;
         default:
            break inputHandled;
         }

         this.gameScreen.resetKeys();
         this.gameScreen.resetTouch();
      }

      // Reached on every path except closing, so the screen stays on panel layout 1 and render is
      // asked to redraw.
      this.panelId = 1;
      this.scene.dirtyFlags |= 1;
   }

   /**
    * Draws the screen in layers: the panel and avatar, the stat column with any preview deltas,
    * the nine slots, money, the inventory grid and page bar, the info panel, then the overlay for
    * the current subMenu and the corner soft keys. It also writes state: current HP and MP are
    * clamped to their maxima, descLines is rewrapped, the auto-scroll advances, gameScreen's menu
    * rectangle is set for some overlays, and dirtyFlags is cleared.
    */
   @Override
   final void render(Canvas2 gfx) {
      this.drawPanel(gfx, this.panelId, 0);
      // -1 means no slot matched selectedSlot, which suppresses the slot cursor.
      short cursorX = -1;
      short cursorY = -1;
      this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 2);
      this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 3);
      // titleY is the y of sprite point 4, where the title frame is centred.
      short titleY = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 4)[1];
      this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 5);
      // The title frame is group 16 of uiSet, centred horizontally; the info panel reuses the same
      // group at infoY.
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2, titleY, 16, -1, null);
      short avatarLeft = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 6)[0];
      short[] avatarRight = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 7);
      // Enchant ids reach their itemData row through an offset of firstEnchantRow - 1. Field 3 there is
      // matched against bits 4 to 9 of each sprite's spriteInfos entry.
      if(this.scene.player.equipSlots[0][4] > 0) {
         // weapon enchant effect drawn behind the avatar
         int element = GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 3, null);
         // spriteIndex falls back to 0 when no sprite matches the enchant's element.
         int spriteIndex = 0;

         // The first entry of spriteIdTable[1] whose element bits equal field 3 is used.
         for(int i = 0; i < this.scene.spriteIdTable[1].length; ++i) {
            short spriteId = this.scene.spriteIdTable[1][i];
            if((this.scene.gameScreen.spriteInfos[spriteId] >> 4 & 0x3f) == element) {
               spriteIndex = i;
               break;
            }
         }

         // The effect and the avatar share one anchor: the midpoint between sprite points 6 and 7
         // plus 4 pixels, 10 pixels above point 7. Both animate at half the rate of
         // packedState[0].
         this.scene.gameScreen.drawAnimFrames(gfx, this.scene.gameScreen.spritePoses[this.scene.spriteIdTable[1][spriteIndex]][0], avatarRight[0] - (avatarRight[0] - avatarLeft) / 2 + 4, avatarRight[1] - 10, this.scene.packedState[0] / 2, -1, this.scene.fullBounds);
      }

      this.gameScreen.drawAnimFrames(gfx, this.scene.player.sprite[0], avatarRight[0] - (avatarRight[0] - avatarLeft) / 2 + 4, avatarRight[1] - 10, this.scene.packedState[0] / 2, -1, this.scene.fullBounds);
      // A preview is computed only for inventory rows of type below 9, the types that
      // buildMenuOptions lets the player equip.
      if(this.selectMode == 1 && this.items != null && this.selectedIndex < this.items.length) {
         if(this.items[this.selectedIndex][3] < 9) {
            this.computeStatDeltas(this.items[this.selectedIndex]);
         }
      }

      short[] hpPos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 24);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, hpPos[0], hpPos[1], 16, 2, null);
      // Current HP in vitals[0] is cut down to the maximum in vitals[1] before drawing, so showing
      // this screen can change player state.
      if(this.scene.player.vitals[0] > this.scene.player.vitals[1]) {
         this.scene.player.vitals[0] = this.scene.player.vitals[1];
      }

      // With a nonzero delta, the maximum plus the delta is drawn with a trailing '@', in style 17
      // when the delta is positive and 18 when negative. With no delta the plain maximum is drawn
      // in style 14. A maximum of 200 with hpDelta -30 shows 170@.
      if(this.hpDelta > 0) {
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hpPos[0] + 25), hpPos[1] + 2, this.scene.player.vitals[1] + this.hpDelta + "@", null, 17, 5);
      } else if(this.hpDelta < 0) {
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hpPos[0] + 25), hpPos[1] + 2, this.scene.player.vitals[1] + this.hpDelta + "@", null, 18, 5);
      } else {
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hpPos[0] + 25), hpPos[1] + 2, "" + this.scene.player.vitals[1], null, 14, 5);
      }

      short[] mpPos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 25);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, mpPos[0], mpPos[1], 16, 3, null);
      // Current MP in stats[4] is clamped to the maximum in stats[6], as HP is above. The value
      // drawn is the maximum, styled by mpDelta in the same way.
      if(this.scene.player.stats[4] > this.scene.player.stats[6]) {
         this.scene.player.stats[4] = this.scene.player.stats[6];
      }

      if(this.mpDelta > 0) {
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (mpPos[0] + 25), mpPos[1] + 2, this.scene.player.stats[6] + this.mpDelta + "@", null, 17, 5);
      } else if(this.mpDelta < 0) {
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (mpPos[0] + 25), mpPos[1] + 2, this.scene.player.stats[6] + this.mpDelta + "@", null, 18, 5);
      } else {
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (mpPos[0] + 25), mpPos[1] + 2, "" + this.scene.player.stats[6], null, 14, 5);
      }

      short[] attackPos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 22);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, attackPos[0], attackPos[1], 16, 8, null);
      if(this.attackDelta > 0) {
         // Attack is stats[23] plus twice stats[7]. When fairyCalled is set, the companion
         // adds (stats[10] + 2 * stats[7]) * skills[18][1] / 10, so 40 + 2 * 10 = 60 with a factor
         // of 3 adds 18.
         int attack = this.attackDelta + (this.scene.player.stats[23] + this.scene.player.stats[7] * 2);
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (attackPos[0] + 25), attackPos[1] + 2, (this.scene.player.fairyCalled ? (this.scene.companion.stats[10] + this.scene.companion.stats[7] * 2) * this.scene.player.skills[18][1] / 10 : 0) + attack + "@", null, 17, 5);
      } else if(this.attackDelta < 0) {
         int attack = this.attackDelta + (this.scene.player.stats[23] + this.scene.player.stats[7] * 2);
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (attackPos[0] + 25), attackPos[1] + 2, (this.scene.player.fairyCalled ? (this.scene.companion.stats[10] + this.scene.companion.stats[7] * 2) * this.scene.player.skills[18][1] / 10 : 0) + attack + "@", null, 18, 5);
      } else {
         int attack = this.scene.player.stats[7] * 2 + this.scene.player.stats[23];
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (attackPos[0] + 25), attackPos[1] + 2, "" + ((this.scene.player.fairyCalled ? (this.scene.companion.stats[10] + this.scene.companion.stats[7] * 2) * this.scene.player.skills[18][1] / 10 : 0) + attack), null, 14, 5);
      }

      short[] defencePos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 23);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, defencePos[0], defencePos[1], 16, 9, null);
      // Defence is stats[12] + stats[8] + stats[9] + the delta, scaled to 115% when critBonus is
      // set and 100% otherwise, with integer division, so a sum of 40 with the bonus gives 46. The
      // companion term, its stats 12, 8 and 9 times skills[18][1] / 10, is added after the
      // scaling.
      if(this.defenceDelta > 0) {
         int defence = ((this.scene.player.critBonus ? 15 : 0) + 100) * (this.defenceDelta + (this.scene.player.stats[12] + this.scene.player.stats[8] + this.scene.player.stats[9])) / 100;
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (defencePos[0] + 25), defencePos[1] + 2, (this.scene.player.fairyCalled ? (this.scene.companion.stats[12] + this.scene.companion.stats[8] + this.scene.companion.stats[9]) * this.scene.player.skills[18][1] / 10 : 0) + defence + "@", null, 17, 5);
      } else if(this.defenceDelta < 0) {
         int defence = ((this.scene.player.critBonus ? 15 : 0) + 100) * (this.defenceDelta + (this.scene.player.stats[12] + this.scene.player.stats[8] + this.scene.player.stats[9])) / 100;
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (defencePos[0] + 25), defencePos[1] + 2, (this.scene.player.fairyCalled ? (this.scene.companion.stats[12] + this.scene.companion.stats[8] + this.scene.companion.stats[9]) * this.scene.player.skills[18][1] / 10 : 0) + defence + "@", null, 18, 5);
      } else {
         int defence = ((this.scene.player.critBonus ? 15 : 0) + 100) * (this.scene.player.stats[9] + (this.scene.player.stats[12] + this.scene.player.stats[8])) / 100;
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (defencePos[0] + 25), defencePos[1] + 2, "" + ((this.scene.player.fairyCalled ? (this.scene.companion.stats[12] + this.scene.companion.stats[8] + this.scene.companion.stats[9]) * this.scene.player.skills[18][1] / 10 : 0) + defence), null, 14, 5);
      }

      short[] dodgePos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 28);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, dodgePos[0], dodgePos[1], 16, 11, null);
      // Each enchant-linked stat reads one field of the enchant record: 9 here (dodge), 6 for crit, 7 for
      // hit, 5 for second defence and 8 for crit damage. No enchant, or a field of 0 or less, adds nothing.
      int dodgeEnchant;
      if(this.scene.player.equipSlots[0][4] > 0) {
         if(GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 9, null) > 0) {
            dodgeEnchant = GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 9, null);
         } else {
            dodgeEnchant = 0;
         }
      } else {
         dodgeEnchant = 0;
      }

      // With a delta, a string of one '$' per digit and a '%' is drawn first in style 14, then the
      // value with '$@' at the same spot in the delta style. Digits are judged by division, so 25
      // gives "$$%", and any value below 10, negatives included, gives "$%". Crit, hit, magic,
      // second defence and crit damage repeat this pattern.
      if(this.dodgeDelta > 0) {
         // stats[8] contributes by whole 28s, so a value of 60 adds 2.
         short value = (short)(this.scene.player.bonuses[1] + this.scene.player.stats[8] / 28 + this.dodgeDelta + dodgeEnchant);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (dodgePos[0] + 25), dodgePos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (dodgePos[0] + 25), dodgePos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (dodgePos[0] + 25), dodgePos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (dodgePos[0] + 25), dodgePos[1] + 2, value + "$@", null, 17, 5);
      } else if(this.dodgeDelta < 0) {
         short value = (short)(this.scene.player.bonuses[1] + this.scene.player.stats[8] / 28 + this.dodgeDelta + dodgeEnchant);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (dodgePos[0] + 25), dodgePos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (dodgePos[0] + 25), dodgePos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (dodgePos[0] + 25), dodgePos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (dodgePos[0] + 25), dodgePos[1] + 2, value + "$@", null, 18, 5);
      } else {
         // Without a delta, the plain sum is drawn with '%' in style 14.
         this.scene.gameScreen.drawCharString(gfx, dodgePos[0] + 25 + this.statTextX, dodgePos[1] + 2, dodgeEnchant + this.scene.player.bonuses[1] + this.scene.player.stats[8] / 28 + "%", null, 14, 5);
      }

      short[] ratePos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 27);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, ratePos[0], ratePos[1], 16, 16, null);
      // The rate is 85 plus twice skills[14][1], with 15 more when critBonus is set. A
      // skills[14][1] of 5 shows 95, or 110 with the bonus.
      int rate = this.scene.player.skills[14][1] * 2 + 85;
      this.scene.gameScreen.drawCharString(gfx, this.statTextX + (ratePos[0] + 25), ratePos[1] + 2, (this.scene.player.critBonus ? 15 : 0) + rate + "%", null, 14, 5);
      short[] critPos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 26);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, critPos[0], critPos[1], 16, 10, null);
      int critEnchant;
      if(this.scene.player.equipSlots[0][4] > 0) {
         if(GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 6, null) > 0) {
            critEnchant = GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 6, null);
         } else {
            critEnchant = 0;
         }
      } else {
         critEnchant = 0;
      }

      if(this.critDelta > 0) {
         // Crit sums critRate, stats[8] / 28, stats[24] / 14, bonuses[0] and the enchant field,
         // plus skills[12][1]. The companion share uses the same terms but no enchant.
         int crit = this.critDelta + (this.scene.player.critRate + this.scene.player.stats[8] / 28 + this.scene.player.stats[24] / 14 + this.scene.player.bonuses[0] + critEnchant);
         // The companion sum is multiplied by skills[18][1] and divided by 10 before skills[12][1]
         // is added, so a companion sum of 25 with a factor of 4 adds 10.
         short value = (short)((this.scene.player.fairyCalled ? (this.scene.companion.critRate + this.scene.companion.stats[8] / 28 + this.scene.companion.stats[24] / 14 + this.scene.companion.bonuses[0]) * this.scene.player.skills[18][1] / 10 : 0) + crit + this.scene.player.skills[12][1]);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critPos[0] + 25), critPos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critPos[0] + 25), critPos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critPos[0] + 25), critPos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critPos[0] + 25), critPos[1] + 2, value + "$@", null, 17, 5);
      } else if(this.critDelta < 0) {
         int crit = this.critDelta + (this.scene.player.critRate + this.scene.player.stats[8] / 28 + this.scene.player.stats[24] / 14 + this.scene.player.bonuses[0] + critEnchant);
         short value = (short)((this.scene.player.fairyCalled ? (this.scene.companion.critRate + this.scene.companion.stats[8] / 28 + this.scene.companion.stats[24] / 14 + this.scene.companion.bonuses[0]) * this.scene.player.skills[18][1] / 10 : 0) + crit + this.scene.player.skills[12][1]);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critPos[0] + 25), critPos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critPos[0] + 25), critPos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critPos[0] + 25), critPos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critPos[0] + 25), critPos[1] + 2, value + "$@", null, 18, 5);
      } else {
         // Without a delta, the same terms are drawn as a plain number with '%'.
         int crit = this.scene.player.critRate + this.scene.player.stats[8] / 28 + this.scene.player.stats[24] / 14 + this.scene.player.bonuses[0] + critEnchant;
         String value = String.valueOf((this.scene.player.fairyCalled ? (this.scene.companion.critRate + this.scene.companion.stats[8] / 28 + this.scene.companion.stats[24] / 14 + this.scene.companion.bonuses[0]) * this.scene.player.skills[18][1] / 10 : 0) + crit + this.scene.player.skills[12][1]);
         this.scene.gameScreen.drawCharString(gfx, critPos[0] + 25 + this.statTextX, critPos[1] + 2, value + "%", null, 14, 5);
      }

      short[] hitPos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 30);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, hitPos[0], hitPos[1], 16, 15, null);
      int hitEnchant;
      if(this.scene.player.equipSlots[0][4] > 0) {
         if(GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 7, null) > 0) {
            hitEnchant = GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 7, null);
         } else {
            hitEnchant = 0;
         }
      } else {
         hitEnchant = 0;
      }

      if(this.hitDelta > 0) {
         // Hit is bonuses[4], which the sixth jewel bonus feeds, plus the delta and enchant field
         // 7.
         short value = (short)(this.scene.player.bonuses[4] + this.hitDelta + hitEnchant);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hitPos[0] + 25), hitPos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hitPos[0] + 25), hitPos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hitPos[0] + 25), hitPos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hitPos[0] + 25), hitPos[1] + 2, value + "$@", null, 17, 5);
      } else if(this.hitDelta < 0) {
         short value = (short)(this.scene.player.bonuses[4] + this.hitDelta + hitEnchant);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hitPos[0] + 25), hitPos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hitPos[0] + 25), hitPos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hitPos[0] + 25), hitPos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (hitPos[0] + 25), hitPos[1] + 2, value + "$@", null, 18, 5);
      } else {
         this.scene.gameScreen.drawCharString(gfx, hitPos[0] + 25 + this.statTextX, hitPos[1] + 2, hitEnchant + this.scene.player.bonuses[4] + "%", null, 14, 5);
      }

      short[] magicPos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 31);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, magicPos[0], magicPos[1], 16, 17, null);
      if(this.luckDelta > 0) {
         // Magic takes no enchant field.
         short value = (short)(this.scene.player.bonuses[2] + this.scene.player.skills[13][1] + this.luckDelta);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (magicPos[0] + 25), magicPos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (magicPos[0] + 25), magicPos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (magicPos[0] + 25), magicPos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (magicPos[0] + 25), magicPos[1] + 2, value + "$@", null, 17, 5);
      } else if(this.luckDelta < 0) {
         short value = (short)(this.scene.player.bonuses[2] + this.scene.player.skills[13][1] + this.luckDelta);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (magicPos[0] + 25), magicPos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (magicPos[0] + 25), magicPos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (magicPos[0] + 25), magicPos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (magicPos[0] + 25), magicPos[1] + 2, value + "$@", null, 18, 5);
      } else {
         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (magicPos[0] + 25), magicPos[1] + 2, this.scene.player.bonuses[2] + this.scene.player.skills[13][1] + "%", null, 14, 5);
      }

      short[] secondDefencePos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 32);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, secondDefencePos[0], secondDefencePos[1], 16, 18, null);
      int secondDefenceEnchant;
      if(this.scene.player.equipSlots[0][4] > 0) {
         if(GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 5, null) > 0) {
            secondDefenceEnchant = GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 5, null);
         } else {
            secondDefenceEnchant = 0;
         }
      } else {
         secondDefenceEnchant = 0;
      }

      if(this.secondDefenceDelta > 0) {
         // Second defence adds skills[15][1] to bonuses[3], then the delta and enchant field 5.
         short value = (short)(this.scene.player.bonuses[3] + this.scene.player.skills[15][1] + this.secondDefenceDelta + secondDefenceEnchant);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (secondDefencePos[0] + 25), secondDefencePos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (secondDefencePos[0] + 25), secondDefencePos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (secondDefencePos[0] + 25), secondDefencePos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (secondDefencePos[0] + 25), secondDefencePos[1] + 2, value + "$@", null, 17, 5);
      } else if(this.secondDefenceDelta < 0) {
         short value = (short)(this.scene.player.bonuses[3] + this.scene.player.skills[15][1] + this.secondDefenceDelta + secondDefenceEnchant);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (secondDefencePos[0] + 25), secondDefencePos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (secondDefencePos[0] + 25), secondDefencePos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (secondDefencePos[0] + 25), secondDefencePos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (secondDefencePos[0] + 25), secondDefencePos[1] + 2, value + "$@", null, 18, 5);
      } else {
         this.scene.gameScreen.drawCharString(gfx, secondDefencePos[0] + 25 + this.statTextX, secondDefencePos[1] + 2, secondDefenceEnchant + (this.scene.player.bonuses[3] + this.scene.player.skills[15][1]) + "%", null, 14, 5);
      }

      short[] critDamagePos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 29);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, critDamagePos[0], critDamagePos[1], 16, 24, null);
      int critDamageEnchant;
      if(this.scene.player.equipSlots[0][4] > 0) {
         if(GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 8, null) > 0) {
            critDamageEnchant = GameScreen.readVectorValue(this.scene.gameScreen.itemData, this.scene.player.equipSlots[0][4] + this.scene.player.firstEnchantRow - 1, 8, null);
         } else {
            critDamageEnchant = 0;
         }
      } else {
         critDamageEnchant = 0;
      }

      if(this.critDamageDelta > 0) {
         // Crit damage is bonuses[5] plus the delta and enchant field 8. No skill or companion
         // term applies.
         short value = (short)(this.scene.player.bonuses[5] + this.critDamageDelta + critDamageEnchant);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critDamagePos[0] + 25), critDamagePos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critDamagePos[0] + 25), critDamagePos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critDamagePos[0] + 25), critDamagePos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critDamagePos[0] + 25), critDamagePos[1] + 2, value + "$@", null, 17, 5);
      } else if(this.critDamageDelta < 0) {
         short value = (short)(this.scene.player.bonuses[5] + this.critDamageDelta + critDamageEnchant);
         if(value / 100 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critDamagePos[0] + 25), critDamagePos[1] + 2, "$$$%", null, 14, 5);
         } else if(value / 10 > 0) {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critDamagePos[0] + 25), critDamagePos[1] + 2, "$$%", null, 14, 5);
         } else {
            this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critDamagePos[0] + 25), critDamagePos[1] + 2, "$%", null, 14, 5);
         }

         this.scene.gameScreen.drawCharString(gfx, this.statTextX + (critDamagePos[0] + 25), critDamagePos[1] + 2, value + "$@", null, 18, 5);
      } else {
         this.scene.gameScreen.drawCharString(gfx, critDamagePos[0] + 25 + this.statTextX, critDamagePos[1] + 2, critDamageEnchant + this.scene.player.bonuses[5] + "%", null, 14, 5);
      }

      // Slots 0 to 8 sit at sprite points 8 to 16, each on a frame-4 background, and the centre of
      // the selected one is kept for the cursor.
      for(int slot = 0; slot < 9; ++slot) {
         short[] slotPos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, slot + 8);
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, slotPos[0], slotPos[1], 4, 4, null);
         if(slot == this.selectedSlot) {
            cursorX = slotPos[0];
            cursorY = slotPos[1];
         }

         // Slot 8 always shows a fixed icon, never an item. Other slots show equipSlots[slot][10]
         // when something is worn.
         if(this.scene.player.stats[slot + 15] > 0 && slot != 8) {
            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, slotPos[0] - 7, slotPos[1] - 7, 9, this.scene.player.equipSlots[slot][10], null);
         }

         if(slot == 8) {
            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, slotPos[0] - 7, slotPos[1] - 7, 9, 8, null);
         }
      }

      if(cursorX != -1 && cursorY != -1 && this.selectMode == 0 && this.panelOpen == 1) {
         // The cursor alternates between frames 11 and 12 every four ticks of packedState[0]:
         // ticks 0 to 3 show 11, and ticks 4 to 7 show 12.
         int blink = this.scene.packedState[0] / 4 % 2;
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, cursorX, cursorY, blink + 11, -1, null);
      }

      short[] goldPos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 17);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, goldPos[0], goldPos[1], 21, 0, null);
      // The money total is drawn 16 pixels right of its icon.
      this.scene.gameScreen.drawCharString(gfx, goldPos[0] + 16, goldPos[1] + 4, String.valueOf(this.scene.player.money), null, 14, 5);
      short[] gridStart = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 20);
      short gridLeft = gridStart[0];
      short gridTop = gridStart[1];
      short[] gridEnd = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 21);
      byte cellSize = this.gridLayout[2];
      byte columns = this.gridLayout[0];
      // The margins centre the grid between sprite points 20 and 21, allowing 16 pixels for the
      // last cell. A 320-pixel span with 8 columns of 40 gives (320 - 280 - 16) / 2 - 2 = 10.
      int marginX = (gridEnd[0] - gridLeft - (columns - 1) * cellSize - 16) / 2 - 2;
      int marginY = (gridEnd[1] - gridTop - (this.gridLayout[1] - 1) * cellSize - 16) / 2;
      // This is the rounded-up row count for all items, capped to one page below; 19 items need 3
      // rows, shown 2 at a time.
      int totalRows = this.listSize / columns + (this.listSize % columns + (columns - 1)) / columns;
      int rows;
      if(totalRows > this.gridLayout[1]) {
         rows = this.gridLayout[1];
      } else {
         rows = totalRows;
      }

      // listSize must be at least 1 here. With no rows the page size is 0 and the division
      // throws.
      int pageStart = this.selectedIndex / (rows * columns) * (rows * columns);
      // lastIndex keeps the last index tried, so the row loop can stop once a row runs past
      // listSize.
      int lastIndex = 0;
      int rowY = gridTop + marginY;
      // the marker position starts at the slot cursor and moves to the selected grid cell
      int markY = cursorY;
      int markX = cursorX;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < columns; ++col) {
            // Cells are numbered row by row from pageStart. On the second page of 8 columns, row
            // 1, column 2 is 16 + 8 + 2 = 26.
            int index = row * columns + col + pageStart;
            int cellX = col * cellSize + gridLeft + marginX;
            lastIndex = index;
            if(index >= this.listSize) {
               break;
            }

            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, cellX + 8, rowY + 8, 4, 4, null);
            if(this.items != null && index < this.items.length) {
               // The icon comes from column 10 and the quantity from column 2. Quantities above 9
               // start 5 pixels further left than single digits.
               this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, cellX + 1, rowY + 1, 9, this.items[index][10], null);
               if(this.items[index][2] > 9) {
                  this.scene.gameScreen.drawCharString(gfx, cellX + 6, rowY + 7, "" + this.items[index][2], null, 6, 5);
               } else {
                  this.scene.gameScreen.drawCharString(gfx, cellX + 11, rowY + 7, "" + this.items[index][2], null, 6, 5);
               }
            }

            if(index == this.selectedIndex) {
               markX = cellX + 8;
               markY = rowY + 8;
            }
         }

         // A row that ran past listSize ends the grid, so no empty rows are drawn after the last
         // item.
         if(lastIndex >= this.listSize) {
            break;
         }

         rowY += cellSize;
      }

      // The grid marker shows only while the grid has focus, that is, in selectMode 1 with the
      // panel open.
      if(markX != -1 && markY != -1 && this.selectMode == 1 && this.panelOpen == 1) {
         int blink = this.scene.packedState[0] / 4 % 2;
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, markX, markY, blink + 11, -1, null);
      }

      // A page bar appears once there are more than 16 entries, and rows * columns is then 16. Its
      // knob sits at 0 on the first page, at 22 on page pages - 1, and at 22 / (pages - 1) * page
      // in between. With 64 entries pages is 4, so pages 1, 2 and 3 give 7, 14 and 22.
      short count = this.listSize;
      if(count > this.gridLayout[0] * this.gridLayout[1]) {
         int pages = count / (this.gridLayout[0] * this.gridLayout[1]);
         int barOffset;
         if(pageStart / (rows * columns) == 0) {
            barOffset = 0;
         } else if(pageStart / (rows * columns) == pages - 1) {
            barOffset = 22;
         } else {
            --pages;
            barOffset = 22 / pages * (pageStart / (rows * columns));
         }

         // Frames 2, 3 and 0 of group 12 are drawn at one spot, and frame 1 is moved down by
         // barOffset.
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.hudSet, gridEnd[0] - 25, gridEnd[1] - 52, 12, 2, null);
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.hudSet, gridEnd[0] - 25, gridEnd[1] - 52, 12, 3, null);
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.hudSet, gridEnd[0] - 25, gridEnd[1] - 52, 12, 0, null);
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.hudSet, gridEnd[0] - 25, gridEnd[1] - 52 + barOffset, 12, 1, null);
      }

      short[] infoTop = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 18);
      short infoLeft = infoTop[0];
      short infoY = infoTop[1];
      short[] infoBottom = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 19);
      this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2, infoY, 16, -1, null);
      String title = this.itemName(this.selectMode == 1 ? this.selectedIndex : this.selectedSlot);
      // quality is field 13 of the record, and the same field of an equipment record is the base
      // that enhancing multiplies. Inventory rows of type below 9 read equipmentData, types 9 to
      // 14 read itemData, and types of 15 or more keep 0.
      int quality = 0;
      if(this.selectMode == 0) {
         if(this.scene.player.stats[this.selectedSlot + 15] > 0 && this.selectedSlot != 8) {
            quality = GameScreen.readVectorValue(this.gameScreen.equipmentData, this.scene.player.stats[this.selectedSlot + 15] - 1, 13, null);
         }
      } else if(this.selectMode == 1 && this.items != null && this.selectedIndex < this.items.length) {
         if(this.items[this.selectedIndex][3] < 15) {
            quality = GameScreen.readVectorValue(this.items[this.selectedIndex][3] < 9 ? this.gameScreen.equipmentData : this.gameScreen.itemData, this.items[this.selectedIndex][0], 13, null);
         }
      }

      // title color by item quality
      switch(quality) {
      case 0:
      case 1:
         gfx.setColor(0);
         break;
      case 2:
         gfx.setColor(444697);
         break;
      case 3:
         gfx.setColor(5679871);
         break;
      case 4:
         gfx.setColor(12648664);
         break;
      case 5:
         gfx.setColor(16339479);
         break;
      case 6:
         gfx.setColor(16711680);
         break;
      // Any other quality leaves the colour that earlier drawing set.
      default:
         break;
      }

      // The title and description appear only while the panel is open.
      if(this.panelOpen == 1) {
         gfx.drawString(title, GameScreen.screenWidth / 2, infoY + 2 + 2, 17);
         // Text is built only for a non-empty worn slot other than 8, or for an existing inventory
         // row.
         if(this.selectMode == 0 && this.scene.player.stats[this.selectedSlot + 15] > 0 && this.selectedSlot != 8 || this.selectMode == 1 && this.items != null && this.selectedIndex < this.items.length) {
            String extraText;
            // Slot 0 and type 1 rows add an Enchant line with field 1 of the enchant record, or
            // "none".
            if(this.selectMode == 0 && this.selectedSlot == 0 || this.selectMode == 1 && this.items[this.selectedIndex][3] == 1) {
               String[] enchantName = new String[]{""};
               if((this.selectMode == 0 ? this.scene.player.equipSlots[0][4] : this.items[this.selectedIndex][4]) > 0) {
                  GameScreen.readVectorValue(this.gameScreen.itemData, (this.selectMode == 0 ? this.scene.player.equipSlots[0][4] : this.items[this.selectedIndex][4]) + this.scene.player.firstEnchantRow - 1, 0, enchantName);
                  enchantName[0] = GameScreen.splitString(enchantName[0], '/')[1];
               } else {
                  enchantName[0] = "none";
               }

               extraText = "\nEnchant\uff1a" + enchantName[0];
            } else {
               extraText = "";
            }

            byte holes = this.getHoleCount(this.selectMode == 1 ? this.items[this.selectedIndex][0] : this.scene.player.stats[this.selectedSlot + 15] - 1);
            // Hole lines cover worn items and inventory equipment, and each hole adds its jewel's
            // field 1 or "none".
            if(holes > 0 && (this.selectMode == 0 || this.selectMode == 1 && this.items[this.selectedIndex][3] < 9)) {
               for(int hole = 0; hole < holes; ++hole) {
                  String[] gemName = new String[]{""};
                  if((this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][hole + 5] : this.items[this.selectedIndex][hole + 5]) > 0) {
                     GameScreen.readVectorValue(this.gameScreen.itemData, (this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][hole + 5] : this.items[this.selectedIndex][hole + 5]) + this.scene.player.firstJewelRow - 1, 0, gemName);
                     gemName[0] = GameScreen.splitString(gemName[0], '/')[1];
                  } else {
                     gemName[0] = "none";
                  }

                  extraText = extraText + "\nHole" + (hole + 1) + "\uff1a" + gemName[0];
               }
            }

            // An Enhance line is appended only from level 1 upward.
            if(this.selectMode == 0 && this.scene.player.equipSlots[this.selectedSlot][8] > 0 || this.selectMode == 1 && this.items[this.selectedIndex][8] > 0) {
               String enhanceText = extraText + "\nEnhance:+";
               if(this.selectMode == 0) {
                  int baseValue = GameScreen.readVectorValue(this.gameScreen.equipmentData, this.scene.player.stats[this.selectedSlot + 15] - 1, 13, null);
                  int multiplier;
                  // Slot 0 scales by triangularSum of the level and then by 3. Other slots
                  // scale by the level itself, so level 4 on base 5 shows 20 defence.
                  if(this.selectedSlot == 0) {
                     multiplier = BattleScene2.triangularSum(this.scene.player.equipSlots[this.selectedSlot][8]);
                  } else {
                     multiplier = this.scene.player.equipSlots[this.selectedSlot][8];
                  }

                  int bonus = multiplier * baseValue;
                  extraText = enhanceText + (this.selectedSlot == 0 ? bonus * 3 : bonus) + (this.selectedSlot == 0 ? "attack" : "defence");
               } else {
                  // Inventory rows use the same scaling as worn ones, with type 1 taking the place
                  // of slot 0.
                  int baseValue = GameScreen.readVectorValue(this.gameScreen.equipmentData, this.items[this.selectedIndex][0], 13, null);
                  int multiplier;
                  if(this.items[this.selectedIndex][3] == 1) {
                     multiplier = BattleScene2.triangularSum(this.items[this.selectedIndex][8]);
                  } else {
                     multiplier = this.items[this.selectedIndex][8];
                  }

                  int bonus = multiplier * baseValue;
                  extraText = enhanceText + (this.items[this.selectedIndex][3] == 1 ? bonus * 3 : bonus) + (this.items[this.selectedIndex][3] == 1 ? "attack" : "defence");
               }
            }

            String descText = String.valueOf(this.itemDescription(this.selectMode == 1 ? this.selectedIndex : this.selectedSlot));
            // The text is rewrapped to the panel width every frame. When the description dialog is
            // open, it overwrites descLines again later in this call, so handleInput sees the
            // 230-pixel wrap.
            this.descLines = this.gameScreen.wrapText(descText + extraText, infoBottom[0] - infoLeft, false);
            // The clip keeps the lines, which move up as scrollPos grows, inside the panel's text
            // area.
            gfx.setClip(GameScreen.screenWidth / 2 - (infoBottom[0] - infoLeft) / 2, (infoBottom[1] - infoY) / 2 + infoY + 1 - 25, infoBottom[0] - infoLeft, (infoBottom[1] - infoY) / 2 - 2 + 15);
            // infoHeight is a pixel height, so the line count of descLines is what bounds the loop
            // in practice.
            int infoHeight = infoBottom[1] - infoY;
            int lineY = ((infoBottom[1] - infoY) / 2 - this.gameScreen.lineHeight) / 2 + 2;

            for(int line = 0; line < infoHeight && line < this.descLines.length; ++line) {
               // Each line is drawn scrollPos pixels higher, so the clip trims the lines sliding
               // out of view.
               GameScreen.drawLabel(this.descLines[line], GameScreen.screenWidth / 2 - (infoBottom[0] - infoLeft) / 2 + 1, (infoBottom[1] + infoY) / 2 + lineY - this.scrollPos - 35, gfx, 5912108, 13669736, 20);
               lineY += this.gameScreen.lineHeight;
            }

            // auto-scroll long descriptions
            if(this.descLines.length > 2 && this.subMenu == 0) {
               // With lineHeight 16 the timer pauses on frames 1 to 16, scrolls one pixel per
               // frame on frames 17 to 32, and wraps to 0 on frame 33, so the text moves one line
               // per 33 frames.
               ++this.scrollTimer;
               if(this.scrollTimer > this.gameScreen.lineHeight) {
                  if(this.scrollTimer <= this.gameScreen.lineHeight * 2) {
                     ++this.scrollPos;
                  } else {
                     this.scrollTimer = 0;
                  }
               }

               // Once the text has scrolled past all but two lines it restarts from the top. With
               // 5 lines and lineHeight 16, that happens when scrollPos passes 48.
               if(this.scrollPos > (this.descLines.length - 2) * this.gameScreen.lineHeight) {
                  this.scrollTimer = 0;
                  this.scrollPos = 0;
               }
            }
         }
      }

      // The full-screen clip is restored before the overlays are drawn.
      gfx.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if(this.subMenu == 1) {
         // The action menu is 130 pixels wide and one 30-pixel row taller than its entries. Its
         // rectangle is also stored in gameScreen.menuX to menuH.
         short menuHeight = (short)((this.menuList.length + 1) * 30);
         this.gameScreen.drawTiledFrame(gfx, GameScreen.screenWidth / 2 - 60 - 5, GameScreen.screenHeight / 2 - menuHeight / 2, 130, menuHeight, 16, 16, 5, 3);
         this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 60, GameScreen.screenHeight / 2 + menuHeight / 2, 3);
         this.gameScreen.menuX = GameScreen.screenWidth / 2 - 60;
         this.gameScreen.menuY = GameScreen.screenHeight / 2 - menuHeight / 2 + 5;
         this.gameScreen.menuW = 120;
         this.gameScreen.menuH = 20;

         for(int i = 0; i < this.menuList.length; ++i) {
            // Each entry is frame menuList[i] of icon group 22, so a menuFlags index also selects
            // its label image.
            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + 3 + i * 30, 22, this.menuList[i], null);
            if(i == this.cursorIndex) {
               // The pointer bobs by 1 to 3 pixels, changing every two ticks of packedState[0].
               int bob = this.scene.packedState[0] / 2 % 3 + 1;
               this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, GameScreen.screenWidth / 2 + 6 + bob, bob + (GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + i * 30) + 10, 5, 2, null);
            }
         }
      }

      // The description dialog rebuilds the same Enchant, Hole and Enhance lines as the info
      // panel, then puts the name, a colon and the description before them.
      if(this.subMenu == 2) {
         this.gameScreen.drawTiledFrame(gfx, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 125, 250, 250, 16, 16, 5, 3);
         String extraText;
         if(this.selectMode == 0 && this.selectedSlot == 0 || this.selectMode == 1 && this.items[this.selectedIndex][3] == 1) {
            String[] enchantName = new String[]{""};
            if((this.selectMode == 0 ? this.scene.player.equipSlots[0][4] : this.items[this.selectedIndex][4]) > 0) {
               GameScreen.readVectorValue(this.gameScreen.itemData, (this.selectMode == 0 ? this.scene.player.equipSlots[0][4] : this.items[this.selectedIndex][4]) + this.scene.player.firstEnchantRow - 1, 0, enchantName);
               enchantName[0] = GameScreen.splitString(enchantName[0], '/')[1];
            } else {
               enchantName[0] = "none";
            }

            extraText = "\nEnchant\uff1a" + enchantName[0];
         } else {
            extraText = "";
         }

         byte holes = this.getHoleCount(this.selectMode == 1 ? this.items[this.selectedIndex][0] : this.scene.player.stats[this.selectedSlot + 15] - 1);
         if(holes > 0 && (this.selectMode == 0 || this.selectMode == 1 && this.items[this.selectedIndex][3] < 9)) {
            for(int hole = 0; hole < holes; ++hole) {
               String[] gemName = new String[]{""};
               if((this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][hole + 5] : this.items[this.selectedIndex][hole + 5]) > 0) {
                  GameScreen.readVectorValue(this.gameScreen.itemData, (this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][hole + 5] : this.items[this.selectedIndex][hole + 5]) + this.scene.player.firstJewelRow - 1, 0, gemName);
                  gemName[0] = GameScreen.splitString(gemName[0], '/')[1];
               } else {
                  gemName[0] = "none";
               }

               extraText = extraText + "\nHole" + (hole + 1) + "\uff1a" + gemName[0];
            }
         }

         if(this.selectMode == 0 && this.scene.player.equipSlots[this.selectedSlot][8] > 0 || this.selectMode == 1 && this.items[this.selectedIndex][8] > 0) {
            String enhanceText = extraText + "\nEnhance:+";
            if(this.selectMode == 0) {
               int baseValue = GameScreen.readVectorValue(this.gameScreen.equipmentData, this.scene.player.stats[this.selectedSlot + 15] - 1, 13, null);
               int multiplier;
               if(this.selectedSlot == 0) {
                  multiplier = BattleScene2.triangularSum(this.scene.player.equipSlots[this.selectedSlot][8]);
               } else {
                  multiplier = this.scene.player.equipSlots[this.selectedSlot][8];
               }

               int bonus = multiplier * baseValue;
               extraText = enhanceText + (this.selectedSlot == 0 ? bonus * 3 : bonus) + (this.selectedSlot == 0 ? "attack" : "defence");
            } else {
               int baseValue = GameScreen.readVectorValue(this.gameScreen.equipmentData, this.items[this.selectedIndex][0], 13, null);
               int multiplier;
               if(this.items[this.selectedIndex][3] == 1) {
                  multiplier = BattleScene2.triangularSum(this.items[this.selectedIndex][8]);
               } else {
                  multiplier = this.items[this.selectedIndex][8];
               }

               int bonus = multiplier * baseValue;
               extraText = enhanceText + (this.items[this.selectedIndex][3] == 1 ? bonus * 3 : bonus) + (this.items[this.selectedIndex][3] == 1 ? "attack" : "defence");
            }
         }

         String nameText = String.valueOf(this.itemName(this.selectMode == 1 ? this.selectedIndex : this.selectedSlot));
         this.descLines = this.gameScreen.wrapText(nameText + "\uff1a\n" + this.itemDescription(this.selectMode == 1 ? this.selectedIndex : this.selectedSlot) + extraText, 230, false);
         // drawTextList starts at line scrollOffset inside a 250-by-245 area.
         DialogHelper.getInstance(this.scene).drawTextList(gfx, GameScreen.screenWidth / 2 - 120 + 5, GameScreen.screenHeight / 2 - 125 + 5, 250, 245, this.descLines, this.scrollOffset, null, 5912108, 13669736, false);
         int visibleLines = 240 / this.gameScreen.lineHeight;
         // Arrows show when lines lie above or below the window of 240 / lineHeight lines.
         if(this.scrollOffset > 0) {
            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2 - 20, GameScreen.screenHeight / 2 + 125 - 10, 4, 2, null);
         }

         if(visibleLines + this.scrollOffset < this.descLines.length) {
            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2 + 12, GameScreen.screenHeight / 2 + 125 - 10, 4, 3, null);
         }

         this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 125, 2);
      }

      // The hole list stacks one row per hole, 35 pixels apart, with the jewel icon from field 14
      // and the name from field 0.
      if(this.subMenu == 3) {
         byte holes = this.getHoleCount(this.selectMode == 1 ? this.items[this.selectedIndex][0] : this.scene.player.stats[this.selectedSlot + 15] - 1);
         this.gameScreen.drawTiledFrame(gfx, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 87, 250, 175, 16, 16, 5, 3);
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 87 + 20 + 105, 17, -1, null);
         short holeX = (short)(GameScreen.screenWidth / 2 - 120 + 50);

         for(int hole = 0; hole < holes; ++hole) {
            short holeY = (short)(GameScreen.screenHeight / 2 - 87 + 25 + hole * 35);
            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, holeX, holeY, 8, 29, null);
            if((this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][hole + 5] : this.items[this.selectedIndex][hole + 5]) > 0) {
               byte gemIcon = (byte)GameScreen.readVectorValue(this.gameScreen.itemData, (this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][hole + 5] : this.items[this.selectedIndex][hole + 5]) + this.scene.player.firstJewelRow - 1, 14, null);
               this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, holeX - 7, holeY - 7, 9, gemIcon, null);
               String[] gemName = new String[]{""};
               GameScreen.readVectorValue(this.gameScreen.itemData, (this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][hole + 5] : this.items[this.selectedIndex][hole + 5]) + this.scene.player.firstJewelRow - 1, 0, gemName);
               gemName[0] = GameScreen.splitString(gemName[0], '/')[0];
               GameScreen.drawLabel(gemName[0], holeX + 20, holeY - 9, gfx, 5912108, 13669736, 20);
            } else {
               GameScreen.drawLabel("none", holeX + 20, holeY - 9, gfx, 5912108, 13669736, 20);
            }

            // This check uses selectedHole, not hole, so the description at the bottom, field 1 of
            // the jewel record, follows the cursor.
            if((this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][this.selectedHole + 5] : this.items[this.selectedIndex][this.selectedHole + 5]) > 0) {
               String[] gemDesc = new String[]{""};
               GameScreen.readVectorValue(this.gameScreen.itemData, (this.selectMode == 0 ? this.scene.player.equipSlots[this.selectedSlot][this.selectedHole + 5] : this.items[this.selectedIndex][this.selectedHole + 5]) + this.scene.player.firstJewelRow - 1, 0, gemDesc);
               gemDesc[0] = GameScreen.splitString(gemDesc[0], '/')[1];
               GameScreen.drawLabel(gemDesc[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + 87 - 35, gfx, 5912108, 13669736, 17);
            }

            if(hole == this.selectedHole) {
               int bob = this.scene.packedState[0] / 2 % 3 + 1;
               this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, holeX + bob, holeY + bob, 5, 2, null);
            }
         }

         this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 87, 3);
      }

      // The enchant view shows the single enchant of slot 0 or of the selected row: icon field 14
      // and name field 0, with description field 1 of the enchant record below.
      if(this.subMenu == 4) {
         this.gameScreen.drawTiledFrame(gfx, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 52, 250, 105, 16, 16, 5, 3);
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 17, -1, null);
         short slotX = (short)(GameScreen.screenWidth / 2 - 120 + 50);
         short slotY = (short)(GameScreen.screenHeight / 2 - 52 + 25);
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, slotX, slotY, 8, 29, null);
         if((this.selectMode == 0 ? this.scene.player.equipSlots[0][4] : this.items[this.selectedIndex][4]) > 0) {
            byte enchantIcon = (byte)GameScreen.readVectorValue(this.gameScreen.itemData, (this.selectMode == 0 ? this.scene.player.equipSlots[0][4] : this.items[this.selectedIndex][4]) + this.scene.player.firstEnchantRow - 1, 14, null);
            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, slotX - 7, slotY - 7, 9, enchantIcon, null);
            String[] enchantText = new String[]{""};
            GameScreen.readVectorValue(this.gameScreen.itemData, (this.selectMode == 0 ? this.scene.player.equipSlots[0][4] : this.items[this.selectedIndex][4]) + this.scene.player.firstEnchantRow - 1, 0, enchantText);
            enchantText[0] = GameScreen.splitString(enchantText[0], '/')[0];
            GameScreen.drawLabel(enchantText[0], slotX + 20, slotY - 9, gfx, 5912108, 13669736, 20);
            GameScreen.readVectorValue(this.gameScreen.itemData, (this.selectMode == 0 ? this.scene.player.equipSlots[0][4] : this.items[this.selectedIndex][4]) + this.scene.player.firstEnchantRow - 1, 0, enchantText);
            enchantText[0] = GameScreen.splitString(enchantText[0], '/')[1];
            GameScreen.drawLabel(enchantText[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 52 + 25 + 35 + 5, gfx, 5912108, 13669736, 17);
         } else {
            GameScreen.drawLabel("none", slotX + 20, slotY - 9, gfx, 5912108, 13669736, 20);
         }

         int bob = this.scene.packedState[0] / 2 % 3 + 1;
         this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, slotX + bob, slotY + bob, 5, 2, null);
         this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 52, 3);
      }

      // The jewel picker lists entries from scrollOffset, each as the jewel name and its quantity
      // from column 1, and draws the description of the cursor row at the bottom.
      if(this.subMenu == 5) {
         this.gameScreen.drawTiledFrame(gfx, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 105, 250, 210, 16, 16, 5, 3);
         if(this.scene.player.jewelCount != 0) {
            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 8 + 140, 17, -1, null);

            for(int i = 0; i < this.scene.player.jewelCount; ++i) {
               // Only four rows fit, and with scrollOffset kept at cursorIndex - 3 the cursor row
               // is among them.
               if(i <= 3) {
                  short rowX = (short)(GameScreen.screenWidth / 2);
                  rowY = (short)(GameScreen.screenHeight / 2 - 105 + 8 + i * 35);
                  String[] jewelName = new String[]{""};
                  GameScreen.readVectorValue(this.gameScreen.itemData, this.scene.player.jewelItems[this.scrollOffset + i][0], 0, jewelName);
                  jewelName[0] = GameScreen.splitString(jewelName[0], '/')[0];
                  GameScreen.drawLabel(jewelName[0] + "   " + this.scene.player.jewelItems[this.scrollOffset + i][1], rowX, rowY, gfx, 5912108, 13669736, 17);
                  if(this.scrollOffset + i == this.cursorIndex) {
                     String[] jewelDesc = new String[]{""};
                     GameScreen.readVectorValue(this.gameScreen.itemData, this.scene.player.jewelItems[this.scrollOffset + i][0], 0, jewelDesc);
                     jewelDesc[0] = GameScreen.splitString(jewelDesc[0], '/')[1];
                     GameScreen.drawLabel(jewelDesc[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 18 + 140, gfx, 5912108, 13669736, 17);
                     // markX and markY, left over from the grid pass, are moved to the cursor row
                     // here.
                     markX = GameScreen.screenWidth / 2 - 5;
                     markY = rowY + 5;
                  }
               }
            }

            if(markX != -1 && markY != -1 && this.panelOpen == 1) {
               int bob = this.scene.packedState[0] / 2 % 3 + 1;
               this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, markX + bob, markY + bob, 5, 2, null);
            }

            // Arrow hints show when there is more than one jewel: up unless the cursor is at the
            // first, down unless it is at the last.
            if(this.scene.player.jewelCount > 1) {
               if(this.cursorIndex > 0) {
                  this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2 - 20, GameScreen.screenHeight / 2 + 105 - 15, 4, 2, null);
               }

               if(this.cursorIndex + 1 < this.scene.player.jewelCount) {
                  this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2 + 12, GameScreen.screenHeight / 2 + 105 - 15, 4, 3, null);
               }
            }

            this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 3);
         } else {
            // With no jewels, only the message and soft-key style 2 are drawn.
            GameScreen.drawLabel("No jewels", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - this.gameScreen.font.getHeight() / 2, gfx, 5912108, 13669736, 17);
            this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 2);
         }
      }

      // The scroll picker repeats the jewel picker's layout with scrollItems, and also stores a
      // 240-pixel-wide menu rectangle in gameScreen.
      if(this.subMenu == 6) {
         this.gameScreen.drawTiledFrame(gfx, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 105, 250, 210, 16, 16, 5, 3);
         this.gameScreen.menuX = GameScreen.screenWidth / 2 - 120;
         this.gameScreen.menuY = GameScreen.screenHeight / 2 - 105 + 4;
         this.gameScreen.menuW = 240;
         this.gameScreen.menuH = this.gameScreen.lineHeight + 4;
         if(this.scene.player.scrollCount != 0) {
            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 8 + 140, 17, -1, null);

            for(int i = 0; i < this.scene.player.scrollCount; ++i) {
               if(i <= 3) {
                  short rowX = (short)(GameScreen.screenWidth / 2);
                  rowY = (short)(GameScreen.screenHeight / 2 - 105 + 8 + i * 35);
                  String[] scrollName = new String[]{""};
                  GameScreen.readVectorValue(this.gameScreen.itemData, this.scene.player.scrollItems[this.scrollOffset + i][0], 0, scrollName);
                  scrollName[0] = GameScreen.splitString(scrollName[0], '/')[0];
                  GameScreen.drawLabel(scrollName[0] + "   " + this.scene.player.scrollItems[this.scrollOffset + i][1], rowX, rowY, gfx, 5912108, 13669736, 17);
                  if(this.scrollOffset + i == this.cursorIndex) {
                     String[] scrollDesc = new String[]{""};
                     GameScreen.readVectorValue(this.gameScreen.itemData, this.scene.player.scrollItems[this.scrollOffset + i][0], 0, scrollDesc);
                     scrollDesc[0] = GameScreen.splitString(scrollDesc[0], '/')[1];
                     GameScreen.drawLabel(scrollDesc[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 18 + 140, gfx, 5912108, 13669736, 17);
                     markX = GameScreen.screenWidth / 2 - 5;
                     markY = rowY + 5;
                  }
               }
            }

            if(markX != -1 && markY != -1 && this.panelOpen == 1) {
               int bob = this.scene.packedState[0] / 2 % 3 + 1;
               this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, markX + bob, markY + bob, 5, 2, null);
            }

            if(this.scene.player.scrollCount > 1) {
               if(this.cursorIndex > 0) {
                  this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2 - 20, GameScreen.screenHeight / 2 + 105 - 15, 4, 2, null);
               }

               if(this.cursorIndex + 1 < this.scene.player.scrollCount) {
                  this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2 + 12, GameScreen.screenHeight / 2 + 105 - 15, 4, 3, null);
               }
            }

            this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 3);
         } else {
            GameScreen.drawLabel("No scrolls", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - this.gameScreen.font.getHeight() / 2, gfx, 5912108, 13669736, 17);
            this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 2);
         }
      }

      // The material picker repeats the same layout with materialItems and materialCount.
      if(this.subMenu == 7) {
         this.gameScreen.drawTiledFrame(gfx, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 105, 250, 210, 16, 16, 5, 3);
         this.gameScreen.menuX = GameScreen.screenWidth / 2 - 120;
         this.gameScreen.menuY = GameScreen.screenHeight / 2 - 105 + 4;
         this.gameScreen.menuW = 240;
         this.gameScreen.menuH = this.gameScreen.lineHeight + 4;
         if(this.scene.player.materialCount != 0) {
            this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 8 + 140, 17, -1, null);

            for(int i = 0; i < this.scene.player.materialCount; ++i) {
               if(i <= 3) {
                  short rowX = (short)(GameScreen.screenWidth / 2);
                  rowY = (short)(GameScreen.screenHeight / 2 - 105 + 8 + i * 35);
                  String[] materialName = new String[]{""};
                  GameScreen.readVectorValue(this.gameScreen.itemData, this.scene.player.materialItems[this.scrollOffset + i][0], 0, materialName);
                  materialName[0] = GameScreen.splitString(materialName[0], '/')[0];
                  GameScreen.drawLabel(materialName[0] + "   " + this.scene.player.materialItems[this.scrollOffset + i][1], rowX, rowY, gfx, 5912108, 13669736, 17);
                  if(this.scrollOffset + i == this.cursorIndex) {
                     String[] materialDesc = new String[]{""};
                     GameScreen.readVectorValue(this.gameScreen.itemData, this.scene.player.materialItems[this.scrollOffset + i][0], 0, materialDesc);
                     materialDesc[0] = GameScreen.splitString(materialDesc[0], '/')[1];
                     GameScreen.drawLabel(materialDesc[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 105 + 18 + 140, gfx, 5912108, 13669736, 17);
                     markX = GameScreen.screenWidth / 2 - 5;
                     markY = rowY + 5;
                  }
               }
            }

            if(markX != -1 && markY != -1 && this.panelOpen == 1) {
               int bob = this.scene.packedState[0] / 2 % 3 + 1;
               this.gameScreen.drawVectorFrame(gfx, this.gameScreen.iconVector, markX + bob, markY + bob, 5, 2, null);
            }

            if(this.scene.player.materialCount > 1) {
               if(this.cursorIndex > 0) {
                  this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2 - 20, GameScreen.screenHeight / 2 + 105 - 15, 4, 2, null);
               }

               if(this.cursorIndex + 1 < this.scene.player.materialCount) {
                  this.gameScreen.drawVectorFrame(gfx, this.gameScreen.uiSet, GameScreen.screenWidth / 2 + 12, GameScreen.screenHeight / 2 + 105 - 15, 4, 3, null);
               }
            }

            this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 3);
         } else {
            GameScreen.drawLabel("No materials", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - this.gameScreen.font.getHeight() / 2, gfx, 5912108, 13669736, 17);
            this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 105, 2);
         }
      }

      // The corner soft keys use sprite point 1, with x mirrored across the screen width.
      short[] cornerPos = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 1);
      this.drawSoftKeys(gfx, GameScreen.screenWidth - cornerPos[0], cornerPos[1], 3);
      // Clearing dirtyFlags marks the frame as drawn, and handleInput sets bit 0 again after the
      // next input.
      this.scene.dirtyFlags = 0;
   }
}
