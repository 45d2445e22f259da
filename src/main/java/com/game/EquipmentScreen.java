/*
 * Runs the equipment forging screen. It draws the player's stat panel, nine equipment slot icons,
 * a paged grid of forgeable items for the chosen slot, and the material rows of the chosen recipe,
 * plus an action popup and a details popup. handleInput turns touches into key codes through hot
 * rectangles, then one key switch moves between states held in the inherited fields panelOpen,
 * subMenu and selectMode. render reads that same state each frame to draw. Choosing Forge, from
 * the popup or with key 7, calls tryForge, which checks and deducts materials, upgrades or adds
 * the result, and reloads the list. Several layout formulas, such as grid rows, page start, popup
 * height and visible text lines, are computed separately in handleInput and render and must stay
 * identical.
 */
package com.game;

import lib.midp.compat.ui.Canvas2;

/**
 * The screen state used throughout, such as items, recipeRows, gridLayout, listSize, selectedSlot,
 * selectedIndex, selectMode, panelOpen, subMenu, menuFlags, menuList, cursorIndex and the ten stat
 * delta fields, is inherited rather than declared here. Both methods below read and write it.
 */
public final class EquipmentScreen extends BaseScreen {

    // ── Static flags ──────────────────────────────────────────────
    public static boolean bonusActive = true;

    // ── State ─────────────────────────────────────────────────────
    int scrollOffset;
    /**
     * Vertical offset subtracted from every y coordinate in the clipped name and recipe panel.
     * Each navigation step in handleInput sets it back to 0.
     */
    short dragOffsetY = 0;
    short dragOffsetX = 0;
    /**
     * Wrapped text of the details popup. render rebuilds it on every frame while subMenu is 2, and
     * handleInput reads its length to bound scrolling, so scrolling uses the most recently drawn
     * text. It starts as one empty line so the length check is valid before the first draw.
     */
    String[] descriptionLines = { "" };
    /**
     * Extra horizontal indent added to the x of every stat value in the stat panel.
     */
    int textIndent = 20;

    /**
     * Takes the shared gameScreen from the scene, then sets up the grid. Because listSize is
     * derived from gridLayout, the gridLayout values must be written first.
     */
    public EquipmentScreen(BattleScene2 scene) {
        super(scene);
        super.gameScreen = scene.gameScreen;
        // gridLayout holds columns at index 0, rows per page at index 1 and cell size in pixels at
        // index 2. Here that is 8 columns, 2 rows and 40 px square cells.
        gridLayout[2] = 40;
        gridLayout[1] = 2;
        gridLayout[0] = 8;
        // The default list size is one full page, 8 × 2 = 16 cells. The back key restores the same
        // value when the grid closes.
        listSize = (short) (gridLayout[0] * gridLayout[1]);
    }

    /**
     * In slot mode the index is ignored and a fixed label for selectedSlot 0 to 8 is returned; any
     * other slot gives "". In item mode the row's tier, items[index][3], selects the table, and
     * the text before the first '/' in column 0 of the row for id items[index][0] is returned. A
     * null list or an index past the end gives "".
     */
    private String getItemName(int index, boolean excellent) {
        // One-element array used as an out parameter: readVectorValue writes the looked-up string
        // into element 0.
        String[] name = new String[] { "" };
        if (selectMode == 0) {
            switch (selectedSlot) {
                case 0:
                    name[0] = "weapon";
                    break;
                case 1:
                    name[0] = "helm";
                    break;
                case 2:
                    name[0] = "chest";
                    break;
                case 3:
                    name[0] = "boots";
                    break;
                case 4:
                    name[0] = "shield";
                    break;
                case 5:
                    name[0] = "ring";
                    break;
                case 6:
                    name[0] = "amulet";
                    break;
                case 7:
                    name[0] = "wings";
                    break;
                case 8:
                    name[0] = "item";
                    break;
                default:
                    break;
            }
        } else if (selectMode == 1 && items != null && index < items.length) {
            // Tier thresholds: 16 and above read menuItemsD, 9 to 15 read itemData, and below 9
            // read equipmentData. Only the last group can get the Excellent prefix.
            short itemTier = items[index][3];
            if (itemTier >= 16) {
                // menuItemsD rows are indexed relative to consumableCount, so the item id is shifted down
                // first.
                GameScreen.readVectorValue(gameScreen.menuItemsD, items[index][0] - scene.player.consumableCount, 0, name);
                name[0] = GameScreen.splitString(name[0], '/')[0];
            } else {
                itemTier = items[index][3];
                if (itemTier >= 9) {
                    GameScreen.readVectorValue(gameScreen.itemData, items[index][0], 0, name);
                    name[0] = GameScreen.splitString(name[0], '/')[0];
                } else {
                    GameScreen.readVectorValue(gameScreen.equipmentData, items[index][0], 0, name);
                    name[0] = GameScreen.splitString(name[0], '/')[0];
                    if (excellent) {
                        // The prefix is joined directly to the name, and only for equipmentData items.
                        name[0] = "Excellent" + name[0];
                    }
                }
            }
        }
        return name[0];
    }

    /**
     * Uses the same table choice and the same id shift as getItemName, but returns element 1 of
     * the '/' split, the text after the first separator. Outside item mode, or for an out-of-range
     * index, it returns "".
     */
    private String getItemSubtitle(int index) {
        String[] subtitle = new String[] { "" };
        if (selectMode == 1 && items != null && index < items.length) {
            short itemTier = items[index][3];
            if (itemTier >= 16) {
                GameScreen.readVectorValue(gameScreen.menuItemsD, items[index][0] - scene.player.consumableCount, 0, subtitle);
                subtitle[0] = GameScreen.splitString(subtitle[0], '/')[1];
            } else {
                itemTier = items[index][3];
                if (itemTier >= 9) {
                    GameScreen.readVectorValue(gameScreen.itemData, items[index][0], 0, subtitle);
                    subtitle[0] = GameScreen.splitString(subtitle[0], '/')[1];
                } else {
                    GameScreen.readVectorValue(gameScreen.equipmentData, items[index][0], 0, subtitle);
                    subtitle[0] = GameScreen.splitString(subtitle[0], '/')[1];
                }
            }
        }
        return subtitle[0];
    }

    /** Crafts the selected item when all required materials are owned. */
    private void tryForge() {
        // Callers reach this only after confirming that items is non-null and selectedIndex is
        // inside it: key 7 checks directly, and the action popup can only be opened under that
        // condition.
        short tier = items[selectedIndex][3];
        // Items above tier 8 can only be forged while itemCounts[id][2] is below 99. Otherwise hint
        // 40 is shown.
        if (tier <= 8 || scene.player.itemCounts[items[selectedIndex][0]][2] < 99) {
            // Each requirement row holds kind, id, quantity, tier and icon frame. Kind 1 is
            // counted with both countItems flags set, kind 2 by id plus consumableCount, and kind 3 by
            // plain id. Kind 0 marks an unused row.
            short[][] requirements = getRecipeMaterials(recipeRows[selectedIndex]);
            // Every row is checked and none ends the loop early, so a single short row is enough
            // to reject the recipe.
            boolean affordable = true;

            for (int i = 0; i < 3; i++) {
                if (requirements[i][0] == 1) {
                    // For example, a kind-1 row needing 3 of id 12 fails when countItems(12, true,
                    // true) returns 2.
                    if (scene.countItems(requirements[i][1], true, true) < requirements[i][2]) {
                        affordable = false;
                    }
                } else if (requirements[i][0] == 2) {
                    if (scene.countItems(requirements[i][1] + scene.player.consumableCount, false, false)
                            < requirements[i][2]) {
                        affordable = false;
                    }
                } else if (requirements[i][0] == 3
                        && scene.countItems(requirements[i][1], false, false) < requirements[i][2]) {
                    affordable = false;
                }
            }

            if (affordable) {
                bonusActive = true;
                // Grade stays 0 for tier 9 and above, and the switch below maps 0 to a zero
                // chance.
                int grade = 0;
                short itemTier = items[selectedIndex][3];
                // Grade is read from equipmentData column 13 only below tier 9. Every other item gets
                // grade 0 and therefore no excellent chance.
                if (itemTier < 9) {
                    grade = GameScreen.readVectorValue(gameScreen.equipmentData, items[selectedIndex][0], 13, null);
                }

                // The slot is kept so the list can be reloaded for the same slot after forging
                // changes the inventory.
                short slot = selectedSlot;
                boolean excellent = false;
                int excellentChance;
                // Percent chance of an Excellent result by grade: 1 to 3 give 60, 4 gives 10, 5
                // gives 5, 6 gives 1, and anything else gives 0. A grade-5 item succeeds only when
                // randomBelow(100) returns less than 5.
                switch (grade) {
                    case 1:
                    case 2:
                    case 3:
                        excellentChance = 60;
                        break;
                    case 4:
                        excellentChance = 10;
                        break;
                    case 5:
                        excellentChance = 5;
                        break;
                    case 6:
                        excellentChance = 1;
                        break;
                    default:
                        excellentChance = 0;
                        break;
                }

                // Is the first material in the inventory list?
                boolean inInventory = false;
                // Looks only at the first requirement row, and only when it is kind 1, matching
                // its id against field 0 of each bag entry. This flag and the one below decide
                // whether the result replaces an equipped item or goes into the bag.
                for (int i = 0; i < scene.player.bagEquipment.size(); i++) {
                    short[] entry = (short[]) scene.player.bagEquipment.elementAt(i);
                    if (requirements[0][0] == 1 && requirements[0][1] == entry[0]) {
                        inInventory = true;
                        break;
                    }
                }

                // Is the first material currently equipped?
                boolean equipped = false;
                // Only the first 8 equipment slots are scanned, and slot ids are stored plus one,
                // so the comparison subtracts 1.
                for (int i = 0; i < 8; i++) {
                    if (requirements[0][0] == 1 && requirements[0][1] == scene.player.equipSlots[i][0] - 1) {
                        equipped = true;
                        break;
                    }
                }

                // Deduction pass. It runs only after the check above found every row affordable,
                // and it passes quantities as negative amounts to addToBag.
                for (int i = 0; i < 3; i++) {
                    if (requirements[i][0] == 1) {
                        // Row 0 of kind 1 is consumed in a special way. A material of tier 9 or
                        // above is skipped here entirely. A material in the bag is removed from
                        // that specific bag entry. An equipped material is replaced in its slot by
                        // the forged item. If neither flag is set, nothing is removed for this row
                        // here.
                        if (i == 0) {
                            short materialTier = requirements[i][3];
                            if (materialTier >= 9) {
                                continue;
                            }
                            if (inInventory) {
                                for (int k = 0; k < scene.player.bagEquipment.size(); k++) {
                                    short[] entry = (short[]) scene.player.bagEquipment.elementAt(k);
                                    if (requirements[0][0] == 1 && requirements[0][1] == entry[0]) {
                                        // Negative quantity removes the material. Entry fields 1
                                        // and 4 to 9 are copied from the matched bag entry so that
                                        // this exact entry is the one taken.
                                        addToBag(requirements[i][1], requirements[i][3], -requirements[i][2],
                                                entry[1], entry[4], entry[5], entry[6], entry[7], entry[8], entry[9]);
                                        break;
                                    }
                                }
                            } else if (equipped) {
                                // Only the first equipped slot whose stored id matches is
                                // upgraded; the break at the end stops the search.
                                for (int k = 0; k < 8; k++) {
                                    if (requirements[0][1] == scene.player.equipSlots[k][0] - 1) {
                                        // Removes the old item's bonus while the slot still holds
                                        // the old id. The matching applyEquipBonus(..., 1) after
                                        // the slot is rewritten adds the new item's bonus, so this
                                        // order must be kept.
                                        applyEquipBonus(scene.player.equipSlots[k][0] - 1, -1);
                                        short slotType = scene.player.equipSlots[k][3];
                                        // Slot types map to swapImage slots as 1→0, 2→1, 3→3 and
                                        // 5→2. Other types leave the state untouched. The value
                                        // comes from column 15 of the forged item in equipmentData.
                                        if (slotType == 1) {
                                            gameScreen.swapImage(0, GameScreen.readVectorValue(scene.gameScreen.equipmentData,
                                                    items[selectedIndex][0], 15, null));
                                        } else if (slotType == 2) {
                                            gameScreen.swapImage(1, GameScreen.readVectorValue(scene.gameScreen.equipmentData,
                                                    items[selectedIndex][0], 15, null));
                                        } else if (slotType == 3) {
                                            gameScreen.swapImage(3, GameScreen.readVectorValue(scene.gameScreen.equipmentData,
                                                    items[selectedIndex][0], 15, null));
                                        } else if (slotType == 5) {
                                            gameScreen.swapImage(2, GameScreen.readVectorValue(scene.gameScreen.equipmentData,
                                                    items[selectedIndex][0], 15, null));
                                        }

                                        // Passes equipSlots[tier - 1] together with tier - 1,
                                        // before the slot row is overwritten. For tier 1 both
                                        // branches pass slot 0, so the two calls are the same.
                                        itemTier = items[selectedIndex][3];
                                        if (itemTier == 1) {
                                            applyEquipment(scene.player.equipSlots[0], 1, 0, true);
                                        } else {
                                            applyEquipment(scene.player.equipSlots[items[selectedIndex][3] - 1], 1,
                                                    items[selectedIndex][3] - 1, true);
                                        }

                                        // Slot field 0 stores the item id plus one, so 0 can mean
                                        // an empty slot. Every reader subtracts 1, including the
                                        // equipped check above and the hole lookup in render.
                                        scene.player.equipSlots[k][0] = (short) (items[selectedIndex][0] + 1);
                                        scene.player.equipSlots[k][1] = 0;
                                        scene.player.equipSlots[k][2] = 1;
                                        scene.player.equipSlots[k][3] = items[selectedIndex][3];
                                        scene.player.equipSlots[k][4] = 0;
                                        scene.player.equipSlots[k][5] = 0;
                                        scene.player.equipSlots[k][6] = 0;
                                        scene.player.equipSlots[k][7] = 0;
                                        scene.player.equipSlots[k][8] = 0;
                                        // Field 10 is the icon frame. render draws items[cell][10]
                                        // from the iconVector set with the same meaning.
                                        scene.player.equipSlots[k][10] = items[selectedIndex][10];
                                        // stats[k + 15] mirrors the slot's stored id. The details
                                        // popup in render reads it back as stats[selectedSlot + 15]
                                        // - 1.
                                        scene.player.stats[k + 15] = scene.player.equipSlots[k][0];
                                        // This Excellent roll happens only when the upgraded slot
                                        // is slot 0. Field 9 records the result either way.
                                        if (k == 0 && scene.randomBelow(100) < excellentChance) {
                                            excellent = true;
                                            scene.player.equipSlots[k][9] = 1;
                                            short[] stats = scene.player.stats;
                                            // Adds a tenth of the forged item's column 6 to
                                            // stats[23], which the attack line in render adds in.
                                            // Integer division applies, so 57 adds 5.
                                            stats[23] = (short) (stats[23]
                                                    + GameScreen.readVectorValue(gameScreen.equipmentData,
                                                            scene.player.equipSlots[k][0] - 1, 6, null) / 10);
                                            // Column 8 is read as a short, and negative values get
                                            // 256 added, so it acts as an unsigned byte. For
                                            // example, -64 becomes 192, which sets bits 6 and 7,
                                            // and each of those adds 5 to bonuses[6] and
                                            // bonuses[7].
                                            int optionBits = (short) GameScreen.readVectorValue(gameScreen.equipmentData,
                                                    scene.player.equipSlots[k][0] - 1, 8, null);
                                            if (optionBits < 0) {
                                                optionBits += 256;
                                            }

                                            if (optionBits > 0) {
                                                // Each set bit adds 5 to the matching bonus entry.
                                                // Bonus entries 0 to 5 are the ones the stat panel
                                                // shows, under crit rate, dodge, magic, second defence,
                                                // hit and critical damage.
                                                for (int bit = 0; bit < 8; bit++) {
                                                    if ((optionBits >> bit & 1) == 1) {
                                                        scene.player.bonuses[bit] += 5;
                                                    }
                                                }
                                            }
                                        } else {
                                            scene.player.equipSlots[k][9] = 0;
                                        }

                                        // Adds the bonus of the new id, which was just written
                                        // into field 0.
                                        applyEquipBonus(scene.player.equipSlots[k][0] - 1, 1);
                                        // Forging item id 13 also sets itemsCollected[0] and
                                        // checks achievements 24 and 32.
                                        if (items[selectedIndex][0] == 13) {
                                            scene.itemsCollected[0] = 1;
                                            scene.checkAchievement(24);
                                            scene.checkAchievement(32);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (requirements[i][0] == 2) {
                        // Kind 2 materials are removed at id plus consumableCount, which is the
                        // same shift tryForge uses when counting them. Kind 3 materials are
                        // removed at their plain id. Both pass zero for the extra entry fields.
                        addToBag(scene.player.consumableCount + requirements[i][1], requirements[i][3], -requirements[i][2],
                                0, 0, 0, 0, 0, 0, 0);
                    } else if (requirements[i][0] == 3) {
                        addToBag(requirements[i][1], requirements[i][3], -requirements[i][2], 0, 0, 0, 0, 0, 0, 0);
                    }
                }

                // The result goes into the bag unless the first material was an equipped item that
                // was upgraded in place. If the material was found both in the bag and equipped,
                // the bag copy is consumed and the new item is added to the bag.
                if (inInventory || !equipped) {
                    itemTier = items[selectedIndex][3];
                    // This second excellent roll only covers tier-1 items. It sets field 9 on the
                    // recipe row before the row is handed to addToBag.
                    if (itemTier == 1 && scene.randomBelow(100) < excellentChance) {
                        excellent = true;
                        items[selectedIndex][9] = 1;
                    }

                    // This overload adds one unit of the whole recipe row, including field 9 as it
                    // was just set.
                    addToBag(items[selectedIndex], 1);
                }

                // Rebuilds the list for the saved slot so the grid shows current counts. The
                // achievement counter and check follow.
                loadItems(3, slot);
                scene.combineCount++;
                scene.checkAchievement(34);
                // The success message joins hintStrings[88], the text "You get", the item name
                // (with the Excellent prefix if rolled) and "X1".
                DialogHelper.getInstance(scene).showMessage(
                        scene.hintStrings[88] + "You get" + getItemName(selectedIndex, excellent) + "X1",
                        null, 2);
                return;
            }
            // Shown when any material row falls short.
            DialogHelper.getInstance(scene).showMessage(scene.hintStrings[87], null, 2);
            return;
        }
        // Shown when an item above tier 8 fails the itemCounts limit check.
        DialogHelper.getInstance(scene).showMessage(scene.hintStrings[40], null, 2);
    }

    /** Name of a required material. */
    private String getItemLabel(int tier, int id) {
        String[] name = new String[] { "" };
        if (tier >= 16) {
            // Unlike getItemName, the id is used unshifted for menuItemsD.
            GameScreen.readVectorValue(gameScreen.menuItemsD, id, 0, name);
            name[0] = GameScreen.splitString(name[0], '/')[0];
        } else {
            if (tier >= 9) {
                GameScreen.readVectorValue(gameScreen.itemData, id, 0, name);
                name[0] = GameScreen.splitString(name[0], '/')[0];
            } else {
                GameScreen.readVectorValue(gameScreen.equipmentData, id, 0, name);
                name[0] = GameScreen.splitString(name[0], '/')[0];
            }
        }
        return name[0];
    }

    // ================================================================
    //  handleInput
    // ================================================================

    @Override
    final void handleInput(int key, int touch) {
        // Touch mapping is skipped while either tutorial flag is set. Key input still goes through
        // the switch below.
        if (!scene.player.forgeTutorial && !scene.player.fairyTutorial) {
            gameScreen.clearHotRects();
            if (touch != 0) {
                // Touch is packed with x in the high 16 bits and y in the low 16. For example,
                // 0x00640032 gives x 100 and y 50.
                int touchX = touch >> 16;
                int touchY = touch & 0xFFFF;
                gameScreen.resetTouch();
                short okX = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                        GameScreen.screenHeight / 2, panelId, 0)[0];
                short[] backPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                        GameScreen.screenHeight / 2, panelId, 1);
                // Hot rects 0 and 1 are 30 px squares ending at the x of sprite points 0 and 1 and
                // just above them, and they map to confirm (-6) and back (-5). Later checks treat
                // a key of 0 as a touch that hit no rectangle.
                gameScreen.setHotRect(0, okX, backPoint[1] - 30, 30, 30, -6);
                gameScreen.setHotRect(1, backPoint[0] - 30, backPoint[1] - 30, 30, 30, -5);
                key = gameScreen.findHotKey(touchX, touchY);
                touchTabBar(touchX, touchY);
                if (panelOpen == 0) {
                    // With the panel closed, the whole screen except 30 px bands at the top and
                    // bottom acts as confirm, which opens the panel.
                    gameScreen.setHotRect(2, 0, 30, GameScreen.screenWidth, GameScreen.screenHeight - 60, -6);
                    key = gameScreen.findHotKey(touchX, touchY);
                } else if (subMenu == 0) {
                    // The previews are cleared so render only shows a delta when computeStatDeltas
                    // recomputes it for the current selection.
                    critDelta = 0;
                    secondDefenceDelta = 0;
                    magicDelta = 0;
                    hitDelta = 0;
                    dodgeDelta = 0;
                    luckDelta = 0;
                    defenceDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                    dragOffsetY = 0;
                    dragOffsetX = 0;
                    boolean slotTouched = false;
                    if (key == 0) {
                        int[] rect = new int[4];

                        // Each slot has a 30 × 30 box centred on sprite points 6 to 14. A hit
                        // switches to slot mode, selects that slot and reloads its list. The loop
                        // keeps going, so if boxes overlapped, the last matching slot would win.
                        for (int slotIndex = 0; slotIndex < 9; slotIndex++) {
                            short[] point = gameScreen.getSpritePoint(gameScreen.hudSet,
                                    GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, slotIndex + 6);
                            rect[0] = point[0] - 15;
                            rect[1] = point[1] - 15;
                            rect[2] = point[0] + 15;
                            rect[3] = point[1] + 15;
                            if (GameScreen.contains(rect, touchX, touchY)) {
                                selectMode = 0;
                                selectedSlot = (short) slotIndex;
                                selectedIndex = 0;
                                loadItems(3, selectedSlot);
                                listSize = countCells();
                                slotTouched = true;
                            }
                        }

                        if (!slotTouched) {
                            short[] arrowPoint = gameScreen.getSpritePoint(gameScreen.hudSet,
                                    GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 19);
                            // These are the page arrows near sprite point 19, 21 px squares mapped
                            // to keys 9 and 15. The navigation case of the key switch handles
                            // those codes.
                            gameScreen.setHotRect(2, arrowPoint[0] - 10, arrowPoint[1] - 68, 21, 21, 9);
                            gameScreen.setHotRect(3, arrowPoint[0] - 10, arrowPoint[1] - 24, 21, 21, 15);
                            short[] gridOrigin = gameScreen.getSpritePoint(gameScreen.hudSet,
                                    GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 18);
                            key = gameScreen.findHotKey(touchX, touchY);
                            if (key == 0) {
                                byte columns = gridLayout[0];
                                // Ceiling division followed by the page cap. With listSize 17 and
                                // 8 columns this gives 2 + (1 + 7) / 8 = 3 rows, capped to grid[1]
                                // = 2.
                                int rows = listSize / columns + (listSize % columns + (columns - 1)) / columns;
                                if (rows > gridLayout[1]) {
                                    rows = gridLayout[1];
                                }

                                // Rounds selectedIndex down to the start of its page. With 2 rows
                                // of 8 columns the page size is 16, so index 19 gives a page start
                                // of 16.
                                int pageStart = selectedIndex / (rows * columns) * (rows * columns);
                                // The grid's touch origin is offset by +30 and -10 from sprite
                                // point 18. Cells are grid[2] pixels square, which must match the
                                // layout in render.
                                int cell = GameScreen.findCellIndex(touchX, touchY, rows, columns,
                                        gridOrigin[0] + 30, gridOrigin[1] - 10, gridLayout[2], gridLayout[2]);
                                // Touches on cells past listSize are ignored. Tapping the cell
                                // that is already selected in item mode becomes key 12, confirm,
                                // which opens the action popup; the first tap only selects.
                                if (cell != -1 && cell + pageStart < listSize) {
                                    key = cell + pageStart == selectedIndex && selectMode == 1 ? 12 : key;
                                    selectedIndex = (short) (cell + pageStart);
                                    selectMode = 1;
                                }
                            }
                        }
                    }
                } else if (subMenu == 1) {
                    gameScreen.resetTouch();
                    // The popup is one 30 px row taller than its options. Two options give 90 px.
                    // render uses the same formula, and both must stay in step.
                    short menuHeight = (short) ((menuList.length + 1) * 30);
                    // Confirm and back are 25 px squares in the bottom-left and bottom-right
                    // corners of the popup, whose vertical centre is the screen centre.
                    gameScreen.setHotRect(0, GameScreen.screenWidth / 2 - 60,
                            GameScreen.screenHeight / 2 + menuHeight / 2 - 25, 25, 25, -6);
                    gameScreen.setHotRect(1, GameScreen.screenWidth / 2 + 60 - 25,
                            GameScreen.screenHeight / 2 + menuHeight / 2 - 25, 25, 25, -5);
                    key = gameScreen.findHotKey(touchX, touchY);
                    // Popup rows are 120 × 30 px, starting at the popup's top edge. As with the
                    // grid, tapping the highlighted row confirms it.
                    int row = GameScreen.findCellIndex(touchX, touchY, menuList.length, 1,
                            GameScreen.screenWidth / 2 - 60 - 5, GameScreen.screenHeight / 2 - menuHeight / 2,
                            120, 30);
                    if (row != -1) {
                        key = row == cursorIndex ? 12 : key;
                        cursorIndex = (short) row;
                    }
                } else if (subMenu == 2) {
                    gameScreen.resetTouch();
                    // The arrow rects (9 and 15) and the back rect (-5) sit on the bottom edge of
                    // the 250 × 250 details box that render centres on the screen, whose bottom
                    // edge lies at screenHeight / 2 + 125.
                    gameScreen.setHotRect(0, (GameScreen.screenWidth >> 1) - 25,
                            GameScreen.screenHeight / 2 + 125 - 20, 21, 21, 9);
                    gameScreen.setHotRect(1, (GameScreen.screenWidth >> 1) + 6,
                            GameScreen.screenHeight / 2 + 125 - 20, 21, 21, 15);
                    gameScreen.setHotRect(2, GameScreen.screenWidth / 2 + 120 - 30,
                            GameScreen.screenHeight / 2 + 125 - 30, 30, 30, -5);
                    key = gameScreen.findHotKey(touchX, touchY);
                }
            }
        }

        // Key codes handled: -6, 12 and 23 confirm; -5 goes back; 7 forges directly; 8 and 10
        // change slot; the group from 9 to 22 moves the cursor or turns pages.
        switch (key) {
            case -6:
            case 12:
            case 23:
                critDelta = 0;
                secondDefenceDelta = 0;
                magicDelta = 0;
                hitDelta = 0;
                dodgeDelta = 0;
                luckDelta = 0;
                defenceDelta = 0;
                attackDelta = 0;
                mpDelta = 0;
                hpDelta = 0;
                // The first confirm opens the panel and loads the list for the current slot,
                // without changing the mode.
                if (panelOpen == 0) {
                    dragOffsetY = 0;
                    dragOffsetX = 0;
                    panelOpen = 1;
                    loadItems(3, selectedSlot);
                    listSize = countCells();
                } else if (subMenu == 0) {
                    // Confirm in slot mode moves focus into the grid at index 0.
                    if (selectMode == 0) {
                        selectMode = 1;
                        selectedIndex = 0;
                    } else if (selectMode == 1 && items != null && selectedIndex < items.length) {
                        short index = selectedIndex;
                        byte count = 0;
                        if (selectMode == 1 && items != null && index < items.length) {
                            menuFlags[7] = 1;
                            menuFlags[8] = 1;
                        }

                        for (int i = 0; i < menuFlags.length; i++) {
                            if (menuFlags[i] == 1) {
                                count++;
                            }
                        }

                        menuList = new byte[count];
                        byte next = 0;

                        for (int i = 0; i < menuFlags.length; i++) {
                            if (menuFlags[i] == 1) {
                                menuList[next] = (byte) i;
                                next++;
                            }
                        }

                        subMenu = 1;
                    }
                } else if (subMenu == 1) {
                    // Forge returns to the grid after running. Details opens the text popup
                    // scrolled to the top. Both call clearMenuFlags so the next popup is built
                    // from scratch.
                    switch (menuList[cursorIndex]) {
                        case 7:
                            tryForge();
                            subMenu = 0;
                            cursorIndex = 0;
                            clearMenuFlags();
                            break;
                        case 8:
                            scrollOffset = 0;
                            subMenu = 2;
                            cursorIndex = 0;
                            clearMenuFlags();
                            break;
                        default:
                            break;
                    }

                    critDelta = 0;
                    secondDefenceDelta = 0;
                    magicDelta = 0;
                    hitDelta = 0;
                    dodgeDelta = 0;
                    luckDelta = 0;
                    defenceDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                }

                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;
            case -5:
                critDelta = 0;
                secondDefenceDelta = 0;
                magicDelta = 0;
                hitDelta = 0;
                dodgeDelta = 0;
                luckDelta = 0;
                defenceDelta = 0;
                attackDelta = 0;
                mpDelta = 0;
                hpDelta = 0;
                // Back from the item grid closes the panel and restores listSize to the 8 × 2
                // default.
                if (panelOpen == 1 && subMenu == 0) {
                    dragOffsetY = 0;
                    dragOffsetX = 0;
                    panelOpen = 0;
                    selectedHole = 0;
                    cursorIndex = 0;
                    selectedIndex = 0;
                    selectedSlot = 0;
                    selectMode = 0;
                    items = null;
                    listSize = (short) (gridLayout[0] * gridLayout[1]);
                } else {
                    switch (subMenu) {
                        case 0:
                            // Leaving the screen returns early, so the panelId and dirty-flag
                            // update at the end of handleInput is skipped for this press.
                            scene.exitPending = false;
                            selectedIndex = 0;
                            selectedSlot = 0;
                            close();
                            return;
                        case 1:
                            cursorIndex = 0;
                            clearMenuFlags();
                            subMenu = 0;
                            break;
                        case 2:
                            subMenu = 0;
                            break;
                        default:
                            break;
                    }
                }

                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;
            case 7:
                // A shortcut to forge that works only while the grid has a valid selected item and
                // no popup is open.
                if (panelOpen == 1 && selectMode == 1 && subMenu == 0 && items != null && selectedIndex < items.length) {
                    tryForge();
                }
                break;
            case 8:
                if (panelOpen == 1 && subMenu == 0) {
                    dragOffsetY = 0;
                    dragOffsetX = 0;
                    // Previous slot, wrapping from 0 to 8. Case 10 does the reverse, wrapping from
                    // 8 to 0. Both reset the grid selection and reload the list.
                    if (selectedSlot == 0) {
                        selectedSlot = 8;
                    } else {
                        selectedSlot--;
                    }
                    loadItems(3, selectedSlot);
                    listSize = countCells();
                    selectedIndex = 0;
                    gameScreen.resetKeys();
                    gameScreen.resetTouch();
                }
                break;
            case 9:
            case 11:
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 22:
                critDelta = 0;
                secondDefenceDelta = 0;
                magicDelta = 0;
                hitDelta = 0;
                dodgeDelta = 0;
                luckDelta = 0;
                defenceDelta = 0;
                attackDelta = 0;
                mpDelta = 0;
                hpDelta = 0;
                if (panelOpen == 0) {
                    // With the panel closed, keys 22, 21, 11 and 13 go to turnPage, and 20 and 15
                    // open the panel just as confirm does.
                    if (key == 22 || key == 21 || key == 11 || key == 13) {
                        turnPage(key, panelId);
                    }

                    if (key == 20 || key == 15) {
                        dragOffsetY = 0;
                        dragOffsetX = 0;
                        panelOpen = 1;
                        loadItems(3, selectedSlot);
                        listSize = countCells();
                    }
                } else if (subMenu == 0) {
                    dragOffsetY = 0;
                    dragOffsetX = 0;
                    switch (selectMode) {
                        case 0:
                            if (key != 20 && key != 15) {
                                // Moves among the 9 slots, and the list is reloaded for each slot
                                // visited. Keys 20 and 15 do not move the slot; they fall through
                                // to enter the grid.
                                selectedSlot = (short) GameScreen.navigateIndex(selectedSlot, 9, key, 5);
                                loadItems(3, selectedSlot);
                                listSize = countCells();
                                break;
                            }

                            selectMode = 1;
                            selectedIndex = 0;
                            break;
                        case 1:
                            // Keys 19 or 9 pressed on the top row, an index below the column
                            // count, leave the grid and return focus to the slots.
                            if (selectedIndex < gridLayout[0] && (key == 19 || key == 9)) {
                                selectMode = 0;
                                selectedIndex = 0;
                                loadItems(3, selectedSlot);
                                listSize = countCells();
                                break;
                            }

                            // Row count here is not capped to a page, so navigateGrid can move
                            // across pages up to listSize - 1.
                            int rows = listSize / gridLayout[0] + (listSize % gridLayout[0] + (gridLayout[0] - 1)) / gridLayout[0];
                            selectedIndex = (short) navigateGrid(selectedIndex, rows, gridLayout[0], listSize - 1, key);
                            break;
                        default:
                            break;
                    }
                } else if (subMenu == 1) {
                    // Moves the highlight among the popup entries.
                    cursorIndex = (byte) GameScreen.navigateIndex(cursorIndex, menuList.length, key, 2);
                } else if (subMenu == 2) {
                    // Visible lines are 240 / lineHeight, which is 12 at a line height of 20. The
                    // scroll range only exists when the text is longer than that. render uses the
                    // same formula.
                    int visibleLines = 240 / gameScreen.lineHeight;
                    if (descriptionLines.length > visibleLines) {
                        // There are lines minus visible plus 1 positions. For example, 15 lines
                        // with 12 visible gives offsets 0 to 3.
                        scrollOffset = GameScreen.navigateIndex(scrollOffset,
                                descriptionLines.length - visibleLines + 1, key, 2);
                    }
                }

                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;
            case 10:
                if (panelOpen == 1 && subMenu == 0) {
                    dragOffsetY = 0;
                    dragOffsetX = 0;
                    if (selectedSlot == 8) {
                        selectedSlot = 0;
                    } else {
                        selectedSlot++;
                    }
                    loadItems(3, selectedSlot);
                    listSize = countCells();
                    selectedIndex = 0;
                    gameScreen.resetKeys();
                    gameScreen.resetTouch();
                }
                break;
            default:
                break;
        }

        // Every handled input, apart from the early return on leaving the menu, forces frame 3 and
        // sets dirty bit 0.
        panelId = 3;
        scene.dirtyFlags |= 1;
    }

    // ================================================================
    //  render
    // ================================================================

    @Override
    final void render(Canvas2 g) {
        // Draw order matters because later frames cover earlier ones: panel, stat panel, slots,
        // grid, the clipped recipe panel, and then the popups on top.
        drawPanel(g, panelId, 0);
        // -1 means no slot cursor position has been found yet. The loop over the slots fills it in
        // for selectedSlot.
        short slotCursorX = -1;
        short slotCursorY = -1;
        gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 2);
        gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 3);
        short titleY = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 4)[1];
        gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 5);
        // Title strip, drawn at the y of sprite point 4 and centred horizontally.
        gameScreen.drawVectorFrame(g, gameScreen.uiSet, GameScreen.screenWidth / 2, titleY, 16, -1, null);
        if (selectMode == 1 && items != null && selectedIndex < items.length) {
            short itemTier = items[selectedIndex][3];
            // Only equipment below tier 9 fills the delta fields. This file only ever sets the
            // deltas to 0, so for other selections the stat lines show plain values after any
            // reset.
            if (itemTier < 9) {
                computeStatDeltas(items[selectedIndex]);
            }
        }

        // HP
        short[] hpPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 22);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, hpPoint[0], hpPoint[1], 16, 2, null);
        // Drawing clamps current HP, vitals[0], to the maximum, vitals[1]. The line itself shows
        // the maximum.
        if (scene.player.vitals[0] > scene.player.vitals[1]) {
            scene.player.vitals[0] = scene.player.vitals[1];
        }

        // A positive delta is drawn in colour 17 and a negative one in 18, both with '@' appended;
        // the plain value uses colour 14. For example, a maximum of 200 with hpDelta 15 draws
        // "215@".
        if (hpDelta > 0) {
            scene.gameScreen.drawCharString(g, textIndent + hpPoint[0] + 25, hpPoint[1] + 2,
                    scene.player.vitals[1] + hpDelta + "@", null, 17, 5);
        } else if (hpDelta < 0) {
            scene.gameScreen.drawCharString(g, textIndent + hpPoint[0] + 25, hpPoint[1] + 2,
                    scene.player.vitals[1] + hpDelta + "@", null, 18, 5);
        } else {
            scene.gameScreen.drawCharString(g, textIndent + hpPoint[0] + 25, hpPoint[1] + 2,
                    "" + scene.player.vitals[1], null, 14, 5);
        }

        // MP
        short[] mpPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 23);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, mpPoint[0], mpPoint[1], 16, 3, null);
        // Current MP, stats[4], is clamped to stats[6], and the line shows stats[6] in the same
        // three colour variants as HP.
        if (scene.player.stats[4] > scene.player.stats[6]) {
            scene.player.stats[4] = scene.player.stats[6];
        }

        if (mpDelta > 0) {
            scene.gameScreen.drawCharString(g, textIndent + mpPoint[0] + 25, mpPoint[1] + 2,
                    scene.player.stats[6] + mpDelta + "@", null, 17, 5);
        } else if (mpDelta < 0) {
            scene.gameScreen.drawCharString(g, textIndent + mpPoint[0] + 25, mpPoint[1] + 2,
                    scene.player.stats[6] + mpDelta + "@", null, 18, 5);
        } else {
            scene.gameScreen.drawCharString(g, textIndent + mpPoint[0] + 25, mpPoint[1] + 2,
                    "" + scene.player.stats[6], null, 14, 5);
        }

        // Attack
        short[] atkPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 20);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, atkPoint[0], atkPoint[1], 16, 8, null);
        if (attackDelta > 0) {
            // Attack is stats[23] plus twice stats[7]. With the amulet, the companion adds
            // (stats[10] + 2 × stats[7]) × skills[18][1] / 10. For example, (30 + 20) × 4 / 10 =
            // 20.
            int atk = attackDelta + scene.player.stats[23] + scene.player.stats[7] * 2;
            scene.gameScreen.drawCharString(g, textIndent + atkPoint[0] + 25, atkPoint[1] + 2,
                    (scene.player.fairyCalled
                            ? (scene.companion.stats[10] + scene.companion.stats[7] * 2) * scene.player.skills[18][1]
                                    / 10
                            : 0) + atk + "@",
                    null, 17, 5);
        } else if (attackDelta < 0) {
            int atk = attackDelta + scene.player.stats[23] + scene.player.stats[7] * 2;
            scene.gameScreen.drawCharString(g, textIndent + atkPoint[0] + 25, atkPoint[1] + 2,
                    (scene.player.fairyCalled
                            ? (scene.companion.stats[10] + scene.companion.stats[7] * 2) * scene.player.skills[18][1]
                                    / 10
                            : 0) + atk + "@",
                    null, 18, 5);
        } else {
            // Without a preview, the same attack formula is used with no delta and no '@'.
            int atk = scene.player.stats[7] * 2 + scene.player.stats[23];
            scene.gameScreen.drawCharString(g, textIndent + atkPoint[0] + 25, atkPoint[1] + 2,
                    (scene.player.fairyCalled
                            ? (scene.companion.stats[10] + scene.companion.stats[7] * 2) * scene.player.skills[18][1]
                                    / 10
                            : 0) + atk + "",
                    null, 14, 5);
        }

        // Defense
        short[] defPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 21);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, defPoint[0], defPoint[1], 16, 9, null);
        if (defenceDelta > 0) {
            // Defense is the three-stat sum scaled by 100%, or by 115% with critBonus. A sum of
            // 40 with critBonus shows 46.
            int def = (100 + (scene.player.critBonus ? 15 : 0))
                    * (defenceDelta + scene.player.stats[12] + scene.player.stats[8] + scene.player.stats[9]) / 100;
            scene.gameScreen.drawCharString(g, textIndent + defPoint[0] + 25, defPoint[1] + 2,
                    (scene.player.fairyCalled
                            ? (scene.companion.stats[12] + scene.companion.stats[8] + scene.companion.stats[9])
                                    * scene.player.skills[18][1] / 10
                            : 0) + def + "@",
                    null, 17, 5);
        } else if (defenceDelta < 0) {
            int def = (100 + (scene.player.critBonus ? 15 : 0))
                    * (defenceDelta + scene.player.stats[12] + scene.player.stats[8] + scene.player.stats[9]) / 100;
            scene.gameScreen.drawCharString(g, textIndent + defPoint[0] + 25, defPoint[1] + 2,
                    (scene.player.fairyCalled
                            ? (scene.companion.stats[12] + scene.companion.stats[8] + scene.companion.stats[9])
                                    * scene.player.skills[18][1] / 10
                            : 0) + def + "@",
                    null, 18, 5);
        } else {
            int def = (100 + (scene.player.critBonus ? 15 : 0))
                    * (scene.player.stats[12] + scene.player.stats[8] + scene.player.stats[9]) / 100;
            scene.gameScreen.drawCharString(g, textIndent + defPoint[0] + 25, defPoint[1] + 2,
                    (scene.player.fairyCalled
                            ? (scene.companion.stats[12] + scene.companion.stats[8] + scene.companion.stats[9])
                                    * scene.player.skills[18][1] / 10
                            : 0) + def + "",
                    null, 14, 5);
        }

        // Dodge; "$" placeholders are drawn first, then the value over them
        short[] dodgePoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 26);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, dodgePoint[0], dodgePoint[1], 16, 11, null);
        // Each enchant value below is read from the same itemData row chosen by slot 0's field 4,
        // using a different column for each stat. Each value is read twice, once for the
        // greater-than-zero test and once to keep.
        int dodgeEnchant = 0;
        // The enchant bonus comes from slot 0's field 4, looked up at firstEnchantRow + value - 1 in
        // itemData. A field of 0 means no enchant.
        if (scene.player.equipSlots[0][4] > 0 && GameScreen.readVectorValue(scene.gameScreen.itemData,
                scene.player.equipSlots[0][4] + scene.player.firstEnchantRow - 1, 9, null) > 0) {
            dodgeEnchant = GameScreen.readVectorValue(scene.gameScreen.itemData,
                    scene.player.equipSlots[0][4] + scene.player.firstEnchantRow - 1, 9, null);
        }

        if (dodgeDelta > 0) {
            // For example, bonuses[1] = 4, stats[8] = 84, a delta of 2 and an enchant of 0 give 4
            // + 3 + 2 + 0 = 9.
            short value = (short) (scene.player.bonuses[1] + scene.player.stats[8] / 28 + dodgeDelta + dodgeEnchant);
            // The placeholder width follows the digit count: 100 and above draws "$$$%", 10 and
            // above draws "$$%", and anything else draws "$%". The coloured value plus "$@" is
            // then drawn at the same point. A negative value falls into the "$%" case.
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + dodgePoint[0] + 25, dodgePoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + dodgePoint[0] + 25, dodgePoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + dodgePoint[0] + 25, dodgePoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + dodgePoint[0] + 25, dodgePoint[1] + 2, value + "$@", null, 17, 5);
        } else if (dodgeDelta < 0) {
            short value = (short) (scene.player.bonuses[1] + scene.player.stats[8] / 28 + dodgeDelta + dodgeEnchant);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + dodgePoint[0] + 25, dodgePoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + dodgePoint[0] + 25, dodgePoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + dodgePoint[0] + 25, dodgePoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + dodgePoint[0] + 25, dodgePoint[1] + 2, value + "$@", null, 18, 5);
        } else {
            // The numeric terms are added as integers from left to right before "%" turns the
            // result into a string, so the line shows a sum, not digits joined together.
            scene.gameScreen.drawCharString(g, dodgePoint[0] + 25 + textIndent, dodgePoint[1] + 2,
                    dodgeEnchant + scene.player.bonuses[1] + scene.player.stats[8] / 28 + "%", null, 14, 5);
        }

        // Critical rate
        short[] critRatePoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 25);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, critRatePoint[0], critRatePoint[1], 16, 16, null);
        // Critical rate is 85 plus twice skills[14][1], plus 15 with critBonus. Level 3 gives 91,
        // or 106 with critBonus.
        int critRate = scene.player.skills[14][1] * 2 + 85;
        // critRate here is the local skill-based value, not player.critRate, which the crit line
        // below uses.
        scene.gameScreen.drawCharString(g, textIndent + critRatePoint[0] + 25, critRatePoint[1] + 2,
                (scene.player.critBonus ? 15 : 0) + critRate + "%", null, 14, 5);

        // Crit
        short[] critPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 24);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, critPoint[0], critPoint[1], 16, 10, null);
        // The crit enchant comes from column 6 of the enchant row.
        int critEnchant = 0;
        if (scene.player.equipSlots[0][4] > 0 && GameScreen.readVectorValue(scene.gameScreen.itemData,
                scene.player.equipSlots[0][4] + scene.player.firstEnchantRow - 1, 6, null) > 0) {
            critEnchant = GameScreen.readVectorValue(scene.gameScreen.itemData,
                    scene.player.equipSlots[0][4] + scene.player.firstEnchantRow - 1, 6, null);
        }

        if (luckDelta > 0) {
            // Crit adds critRate, stats[8] / 28, stats[24] / 14, bonus[0], the enchant and
            // skills[12][1]. For example, stats[8] = 56 adds 2. With the amulet it also adds a
            // share of the companion's crit.
            int crit = scene.player.critRate + scene.player.stats[8] / 28 + scene.player.stats[24] / 14
                    + scene.player.bonuses[0] + critEnchant;
            // The sum is cast to short before the digit-width test, which matches the other
            // preview lines.
            short value = (short) ((scene.player.fairyCalled
                    ? (scene.companion.critRate + scene.companion.stats[8] / 28 + scene.companion.stats[24] / 14
                            + scene.companion.bonuses[0]) * scene.player.skills[18][1] / 10
                    : 0) + luckDelta + crit + scene.player.skills[12][1]);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + critPoint[0] + 25, critPoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + critPoint[0] + 25, critPoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + critPoint[0] + 25, critPoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + critPoint[0] + 25, critPoint[1] + 2, value + "$@", null, 17, 5);
        } else if (luckDelta < 0) {
            int crit = scene.player.critRate + scene.player.stats[8] / 28 + scene.player.stats[24] / 14
                    + scene.player.bonuses[0] + critEnchant;
            short value = (short) ((scene.player.fairyCalled
                    ? (scene.companion.critRate + scene.companion.stats[8] / 28 + scene.companion.stats[24] / 14
                            + scene.companion.bonuses[0]) * scene.player.skills[18][1] / 10
                    : 0) + luckDelta + crit + scene.player.skills[12][1]);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + critPoint[0] + 25, critPoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + critPoint[0] + 25, critPoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + critPoint[0] + 25, critPoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + critPoint[0] + 25, critPoint[1] + 2, value + "$@", null, 18, 5);
        } else {
            int crit = scene.player.critRate + scene.player.stats[8] / 28 + scene.player.stats[24] / 14
                    + scene.player.bonuses[0] + critEnchant;
            scene.gameScreen.drawCharString(g, critPoint[0] + 25 + textIndent, critPoint[1] + 2,
                    String.valueOf((scene.player.fairyCalled
                            ? (scene.companion.critRate + scene.companion.stats[8] / 28
                                    + scene.companion.stats[24] / 14 + scene.companion.bonuses[0])
                                    * scene.player.skills[18][1] / 10
                            : 0) + crit + scene.player.skills[12][1]) + "%",
                    null, 14, 5);
        }

        // Hit
        short[] hitPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 28);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, hitPoint[0], hitPoint[1], 16, 15, null);
        // The hit enchant comes from column 7 of the enchant row.
        int hitEnchant = 0;
        if (scene.player.equipSlots[0][4] > 0 && GameScreen.readVectorValue(scene.gameScreen.itemData,
                scene.player.equipSlots[0][4] + scene.player.firstEnchantRow - 1, 7, null) > 0) {
            hitEnchant = GameScreen.readVectorValue(scene.gameScreen.itemData,
                    scene.player.equipSlots[0][4] + scene.player.firstEnchantRow - 1, 7, null);
        }

        if (hitDelta > 0) {
            // Hit is bonuses[4] plus the delta plus the enchant, with no skill term.
            short value = (short) (scene.player.bonuses[4] + hitDelta + hitEnchant);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + hitPoint[0] + 25, hitPoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + hitPoint[0] + 25, hitPoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + hitPoint[0] + 25, hitPoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + hitPoint[0] + 25, hitPoint[1] + 2, value + "$@", null, 17, 5);
        } else if (hitDelta < 0) {
            short value = (short) (scene.player.bonuses[4] + hitDelta + hitEnchant);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + hitPoint[0] + 25, hitPoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + hitPoint[0] + 25, hitPoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + hitPoint[0] + 25, hitPoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + hitPoint[0] + 25, hitPoint[1] + 2, value + "$@", null, 18, 5);
        } else {
            scene.gameScreen.drawCharString(g, hitPoint[0] + 25 + textIndent, hitPoint[1] + 2,
                    hitEnchant + scene.player.bonuses[4] + "%", null, 14, 5);
        }

        // Magic
        short[] magPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 29);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, magPoint[0], magPoint[1], 16, 17, null);
        if (magicDelta > 0) {
            // Magic is bonuses[2] plus skills[13][1] plus the delta, and no enchant column is
            // read.
            short value = (short) (scene.player.bonuses[2] + scene.player.skills[13][1] + magicDelta);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + magPoint[0] + 25, magPoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + magPoint[0] + 25, magPoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + magPoint[0] + 25, magPoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + magPoint[0] + 25, magPoint[1] + 2, value + "$@", null, 17, 5);
        } else if (magicDelta < 0) {
            short value = (short) (scene.player.bonuses[2] + scene.player.skills[13][1] + magicDelta);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + magPoint[0] + 25, magPoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + magPoint[0] + 25, magPoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + magPoint[0] + 25, magPoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + magPoint[0] + 25, magPoint[1] + 2, value + "$@", null, 18, 5);
        } else {
            scene.gameScreen.drawCharString(g, textIndent + magPoint[0] + 25, magPoint[1] + 2,
                    scene.player.bonuses[2] + scene.player.skills[13][1] + "%", null, 14, 5);
        }

        // Second defense stat
        short[] secondDefencePoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 30);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, secondDefencePoint[0], secondDefencePoint[1], 16, 18, null);
        // The second defence enchant comes from column 5 of the enchant row.
        int secondDefenceEnchant = 0;
        if (scene.player.equipSlots[0][4] > 0 && GameScreen.readVectorValue(scene.gameScreen.itemData,
                scene.player.equipSlots[0][4] + scene.player.firstEnchantRow - 1, 5, null) > 0) {
            secondDefenceEnchant = GameScreen.readVectorValue(scene.gameScreen.itemData,
                    scene.player.equipSlots[0][4] + scene.player.firstEnchantRow - 1, 5, null);
        }

        if (secondDefenceDelta > 0) {
            short value = (short) (scene.player.bonuses[3] + scene.player.skills[15][1] + secondDefenceDelta + secondDefenceEnchant);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + secondDefencePoint[0] + 25, secondDefencePoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + secondDefencePoint[0] + 25, secondDefencePoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + secondDefencePoint[0] + 25, secondDefencePoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + secondDefencePoint[0] + 25, secondDefencePoint[1] + 2, value + "$@", null, 17, 5);
        } else if (secondDefenceDelta < 0) {
            short value = (short) (scene.player.bonuses[3] + scene.player.skills[15][1] + secondDefenceDelta + secondDefenceEnchant);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + secondDefencePoint[0] + 25, secondDefencePoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + secondDefencePoint[0] + 25, secondDefencePoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + secondDefencePoint[0] + 25, secondDefencePoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + secondDefencePoint[0] + 25, secondDefencePoint[1] + 2, value + "$@", null, 18, 5);
        } else {
            scene.gameScreen.drawCharString(g, secondDefencePoint[0] + 25 + textIndent, secondDefencePoint[1] + 2,
                    secondDefenceEnchant + (scene.player.bonuses[3] + scene.player.skills[15][1]) + "%", null, 14, 5);
        }

        // Critical damage
        short[] critDamagePoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 27);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, critDamagePoint[0], critDamagePoint[1], 16, 24, null);
        // The critical damage enchant comes from column 8 of the enchant row.
        int critDamageEnchant = 0;
        if (scene.player.equipSlots[0][4] > 0 && GameScreen.readVectorValue(scene.gameScreen.itemData,
                scene.player.equipSlots[0][4] + scene.player.firstEnchantRow - 1, 8, null) > 0) {
            critDamageEnchant = GameScreen.readVectorValue(scene.gameScreen.itemData,
                    scene.player.equipSlots[0][4] + scene.player.firstEnchantRow - 1, 8, null);
        }

        if (critDelta > 0) {
            short value = (short) (scene.player.bonuses[5] + critDelta + critDamageEnchant);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + critDamagePoint[0] + 25, critDamagePoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + critDamagePoint[0] + 25, critDamagePoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + critDamagePoint[0] + 25, critDamagePoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + critDamagePoint[0] + 25, critDamagePoint[1] + 2, value + "$@", null, 17, 5);
        } else if (critDelta < 0) {
            short value = (short) (scene.player.bonuses[5] + critDelta + critDamageEnchant);
            if (value / 100 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + critDamagePoint[0] + 25, critDamagePoint[1] + 2, "$$$%", null, 14, 5);
            } else if (value / 10 > 0) {
                scene.gameScreen.drawCharString(g, textIndent + critDamagePoint[0] + 25, critDamagePoint[1] + 2, "$$%", null, 14, 5);
            } else {
                scene.gameScreen.drawCharString(g, textIndent + critDamagePoint[0] + 25, critDamagePoint[1] + 2, "$%", null, 14, 5);
            }

            scene.gameScreen.drawCharString(g, textIndent + critDamagePoint[0] + 25, critDamagePoint[1] + 2, value + "$@", null, 18, 5);
        } else {
            scene.gameScreen.drawCharString(g, critDamagePoint[0] + 25 + textIndent, critDamagePoint[1] + 2,
                    critDamageEnchant + scene.player.bonuses[5] + "%", null, 14, 5);
        }

        // Equipment slots
        for (int slotIndex = 0; slotIndex < 9; slotIndex++) {
            short[] point = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                    GameScreen.screenHeight / 2, panelId, slotIndex + 6);
            // Every slot draws a background frame and then a fixed slot icon, frame slotIndex,
            // which does not depend on the equipped item. The position of the selected slot is
            // recorded for the cursor.
            gameScreen.drawVectorFrame(g, gameScreen.uiSet, point[0], point[1], 4, 4, null);
            if (slotIndex == selectedSlot) {
                slotCursorX = point[0];
                slotCursorY = point[1];
            }

            gameScreen.drawVectorFrame(g, gameScreen.iconVector, point[0] - 7, point[1] - 7, 9, slotIndex, null);
        }

        if (slotCursorX != -1 && slotCursorY != -1 && selectMode == 0 && panelOpen == 1) {
            // The cursor alternates between frames 11 and 12 every 4 ticks of packedState[0]. For
            // example, 9 / 4 % 2 = 0 gives frame 11.
            int blink = scene.packedState[0] / 4 % 2;
            gameScreen.drawVectorFrame(g, gameScreen.uiSet, slotCursorX, slotCursorY, blink + 11, -1, null);
        }

        // Item grid
        short[] gridOrigin = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 18);
        short gridX = gridOrigin[0];
        short gridY = gridOrigin[1];
        short[] gridEnd = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 19);
        byte cellSize = gridLayout[2];
        byte columns = gridLayout[0];
        // Centres the grid between sprite points 18 and 19. With a span of 312 px, 8 columns and
        // 40 px cells: (312 - 280 - 16) / 2 - 2 = 6.
        int marginX = (gridEnd[0] - gridX - (columns - 1) * cellSize - 16) / 2 - 2;
        int marginY = (gridEnd[1] - gridY - (gridLayout[1] - 1) * cellSize - 16) / 2;
        // Must match the capped row count in handleInput, or touches would land on different cells
        // from the ones drawn.
        int rows = listSize / columns + (listSize % columns + (columns - 1)) / columns;
        if (rows > gridLayout[1]) {
            rows = gridLayout[1];
        }

        int pageStart = selectedIndex / (rows * columns) * (rows * columns);
        int cellIndex = 0;
        int row = 0;
        // The item cursor starts at the slot cursor's position, but it is only drawn in item mode,
        // and the grid loop moves it to the selected cell.
        int itemCursorY = slotCursorY;
        int itemCursorX = slotCursorX;
        int cellY = gridY + marginY + 0;
        while (row < rows) {
            for (int column = 0; column < columns; column++) {
                cellIndex = row * columns + column + pageStart;
                int cellX = column * cellSize + gridX + marginX;
                // A partial last row stops at listSize, and the check after the row ends the
                // outer loop.
                if (cellIndex >= listSize) {
                    break;
                }

                gameScreen.drawVectorFrame(g, gameScreen.uiSet, cellX + 8, cellY + 8, 4, 4, null);
                // A background is drawn for every index below listSize. The item icon, field 10,
                // is drawn only where items has a row for that index.
                if (items != null && cellIndex < items.length) {
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, cellX + 1, cellY + 1, 9, items[cellIndex][10], null);
                }

                if (cellIndex == selectedIndex) {
                    itemCursorX = cellX + 8;
                    itemCursorY = cellY + 8;
                }
            }

            if (cellIndex >= listSize) {
                break;
            }
            row++;
            cellY += cellSize;
        }

        if (itemCursorX != -1 && itemCursorY != -1 && selectMode == 1 && panelOpen == 1) {
            int blink = scene.packedState[0] / 4 % 2;
            gameScreen.drawVectorFrame(g, gameScreen.uiSet, itemCursorX, itemCursorY, blink + 11, -1, null);
        }

        // The up arrow appears once selectedIndex is past the first page.
        if (selectedIndex >= rows * columns) {
            gameScreen.drawVectorFrame(g, gameScreen.uiSet, gridEnd[0] - 6, gridEnd[1] - 58, 4, 2, null);
        }

        // The down arrow appears while a later page starts after the current page. With listSize
        // 20 and a page of 16, the last page starts at 19 / 16 × 16 = 16, so indexes below 16 show
        // the arrow.
        if (selectedIndex < (listSize - 1) / (rows * columns) * (rows * columns)) {
            gameScreen.drawVectorFrame(g, gameScreen.uiSet, gridEnd[0] - 6, gridEnd[1] - 14, 4, 3, null);
        }

        // Name panel
        short[] namePoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 16);
        short nameLeft = namePoint[0];
        short nameTop = namePoint[1];
        short[] nameEnd = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 17);
        gameScreen.drawVectorFrame(g, gameScreen.uiSet, GameScreen.screenWidth / 2, nameTop, 16, -1, null);
        String itemName = getItemName(selectMode == 1 ? selectedIndex : selectedSlot, false);
        int grade = 0;
        if (selectMode == 0) {
            grade = 0;
        } else if (selectMode == 1 && items != null && selectedIndex < items.length) {
            short itemTier = items[selectedIndex][3];
            // The name colour uses grades below tier 15, from equipmentData below 9 and itemData
            // from 9 to 14. tryForge reads grades only from equipmentData.
            if (itemTier < 15) {
                short tableTier = items[selectedIndex][3];
                grade = GameScreen.readVectorValue(tableTier < 9 ? gameScreen.equipmentData : gameScreen.itemData,
                        items[selectedIndex][0], 13, null);
            }
        }

        // The grade picks the colour used by the name drawString calls below. Grades 0 and 1 share
        // colour 0, and any other value keeps the current colour.
        switch (grade) {
            case 0:
            case 1:
                g.setColor(0);
                break;
            case 2:
                g.setColor(444697);
                break;
            case 3:
                g.setColor(5679871);
                break;
            case 4:
                g.setColor(12648664);
                break;
            case 5:
                g.setColor(16339479);
                break;
            case 6:
                g.setColor(16711680);
                break;
            default:
                break;
        }

        if (panelOpen == 1) {
            // In slot mode the slot label is drawn unclipped. In item mode the name is drawn
            // inside the clip together with the recipe rows.
            if (selectMode == 0) {
                g.drawString(itemName, GameScreen.screenWidth / 2, nameTop + 1, 17);
            }

            if (selectMode == 1 && items != null && selectedIndex < items.length) {
                short[][] requirements = getRecipeMaterials(recipeRows[selectedIndex]);
                int lineY = nameTop + 1;
                // This clip array, inset 5 px on each side, is passed to the icon and text
                // helpers, while g.setClip uses the panel's full width.
                short[] clip = new short[] {
                        (short) (GameScreen.screenWidth / 2 - (nameEnd[0] - nameLeft) / 2 + 5),
                        (short) (nameTop + 0),
                        (short) (GameScreen.screenWidth / 2 + (nameEnd[0] - nameLeft) / 2 - 5),
                        (short) (nameEnd[1] + 0)
                };
                g.setClip(GameScreen.screenWidth / 2 - (nameEnd[0] - nameLeft) / 2 + 0, nameTop + 0,
                        nameEnd[0] - nameLeft + 0, nameEnd[1] - nameTop + 0);
                g.drawString(itemName, GameScreen.screenWidth / 2, lineY - dragOffsetY, 17);
                // Each material row sits lineHeight + 5 px below the previous one. Its icon is
                // field 4 of the requirement row, its "owned/ needed" count is field 2, and its
                // label comes from the material's tier and id.
                int rowY = lineY + (gameScreen.lineHeight + 5);
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, nameLeft + 11, rowY + 1 - dragOffsetY, 9,
                        requirements[0][4], clip);
                byte owned;
                // Owned counts here depend on material tier: below 9 both flags are set, 9 to 15
                // use the plain id, and from 16 the id is shifted by consumableCount. tryForge counts
                // by kind instead.
                if (requirements[0][3] < 9) {
                    owned = scene.countItems(requirements[0][1], true, true);
                } else {
                    owned = requirements[0][3] < 16 ? scene.countItems(requirements[0][1], false, false)
                            : scene.countItems(requirements[0][1] + scene.player.consumableCount, false, false);
                }
                scene.gameScreen.drawCharString(g, nameLeft + 11 + 15 + 4, rowY + 4 - dragOffsetY,
                        owned + "/ " + requirements[0][2], clip, 14, 5);
                GameScreen.drawLabel(getItemLabel(requirements[0][3], requirements[0][1]),
                        nameLeft + 11 + 40 + 5, rowY - 2 - dragOffsetY, g, 5912108, 13669736, 20);
                // A row whose kind is 0 is unused, so its line is not drawn.
                if (requirements[1][0] != 0) {
                    rowY += gameScreen.lineHeight + 5;
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, nameLeft + 11, rowY + 1 - dragOffsetY, 9,
                            requirements[1][4], clip);
                    byte ownedSecond;
                    if (requirements[1][3] < 9) {
                        ownedSecond = scene.countItems(requirements[1][1], true, true);
                    } else {
                        ownedSecond = requirements[1][3] < 16 ? scene.countItems(requirements[1][1], false, false)
                                : scene.countItems(requirements[1][1] + scene.player.consumableCount, false, false);
                    }
                    scene.gameScreen.drawCharString(g, nameLeft + 11 + 15 + 4, rowY + 4 - dragOffsetY,
                            ownedSecond + "/ " + requirements[1][2], clip, 14, 5);
                    GameScreen.drawLabel(getItemLabel(requirements[1][3], requirements[1][1]),
                            nameLeft + 11 + 40 + 5, rowY - 2 - dragOffsetY, g, 5912108, 13669736, 20);
                }

                if (requirements[2][0] != 0) {
                    // the third material sits in a second column, beside the previous row
                    int thirdY = rowY - (gameScreen.lineHeight + 5);
                    // The third material sits 200 px to the right of the other two. Because thirdY
                    // steps back one row, it lines up with the second row when one is drawn, and
                    // with the row above the first material's row when it is not.
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, nameLeft + 211, thirdY + 1 - dragOffsetY, 9,
                            requirements[2][4], clip);
                    byte ownedThird;
                    if (requirements[2][3] < 9) {
                        ownedThird = scene.countItems(requirements[2][1], true, true);
                    } else {
                        ownedThird = requirements[2][3] < 16 ? scene.countItems(requirements[2][1], false, false)
                                : scene.countItems(requirements[2][1] + scene.player.consumableCount, false, false);
                    }
                    scene.gameScreen.drawCharString(g, nameLeft + 211 + 15 + 4, thirdY + 4 - dragOffsetY,
                            ownedThird + "/ " + requirements[2][2], clip, 14, 5);
                    GameScreen.drawLabel(getItemLabel(requirements[2][3], requirements[2][1]),
                            nameLeft + 211 + 40 + 5, thirdY - 2 - dragOffsetY, g, 5912108, 13669736, 20);
                }
            }
        }

        // The full-screen clip is restored so the popups are not cut to the name panel.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (subMenu == 1) {
            // The popup height uses the same formula as the touch handler, so the hot rects line
            // up with the frame.
            short menuHeight = (short) ((menuList.length + 1) * 30);
            gameScreen.drawTiledFrame(g, GameScreen.screenWidth / 2 - 60 - 5,
                    GameScreen.screenHeight / 2 - menuHeight / 2, 130, menuHeight, 16, 16, 5, 3);
            drawSoftKeys(g, GameScreen.screenWidth / 2 - 60, GameScreen.screenHeight / 2 + menuHeight / 2, 3);
            // Stores the box of the popup's first 120 × 20 row on gameScreen.
            gameScreen.menuX = GameScreen.screenWidth / 2 - 60;
            gameScreen.menuY = GameScreen.screenHeight / 2 - menuHeight / 2 + 5;
            gameScreen.menuW = 120;
            gameScreen.menuH = 20;

            for (int option = 0; option < menuList.length; option++) {
                // Entries are 30 px apart, and each action id in menuList is also the frame index
                // in set 22.
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, GameScreen.screenWidth / 2,
                        GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + 3 + option * 30, 22, menuList[option],
                        null);
                if (option == cursorIndex) {
                    // The highlight marker shifts by 1 to 3 px, stepping every 2 ticks of
                    // packedState[0].
                    int bob = scene.packedState[0] / 2 % 3 + 1;
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, GameScreen.screenWidth / 2 + 6 + bob,
                            bob + (GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + option * 30) + 10, 5, 2,
                            null);
                }
            }
        }

        if (subMenu == 2) {
            gameScreen.drawTiledFrame(g, GameScreen.screenWidth / 2 - 120 - 5,
                    GameScreen.screenHeight / 2 - 125, 250, 250, 16, 16, 5, 3);
            String details = "";
            // The enchant line appears only for slot 0 in slot mode, or for tier-1 items in item
            // mode. The enchant name is the text after '/' in the itemData row at firstEnchantRow
            // + id - 1.
            if (selectMode == 0 && selectedSlot == 0
                    || selectMode == 1 && items[selectedIndex][3] == 1) {
                String[] enchant = new String[] { "" };
                if ((selectMode == 0 ? scene.player.equipSlots[0][4] : items[selectedIndex][4]) > 0) {
                    GameScreen.readVectorValue(gameScreen.itemData,
                            (selectMode == 0 ? scene.player.equipSlots[0][4] : items[selectedIndex][4])
                                    + scene.player.firstEnchantRow - 1,
                            0, enchant);
                    enchant[0] = GameScreen.splitString(enchant[0], '/')[1];
                } else {
                    enchant[0] = "none";
                }

                details = details + "\nEnchant\uff1a" + enchant[0];
            }

            // In slot mode the hole count uses the equipped id, stats[slot + 15] - 1. In item mode
            // it uses the grid row's id.
            byte holes = getHoleCount(selectMode == 1 ? items[selectedIndex][0]
                    : scene.player.stats[selectedSlot + 15] - 1);
            // A hole line is listed for each hole in slot mode, but in item mode only for
            // equipment below tier 9.
            if (holes > 0 && selectMode == 0
                    || holes > 0 && selectMode == 1 && items[selectedIndex][3] < 9) {
                for (int hole = 0; hole < holes; hole++) {
                    String[] gem = new String[] { "" };
                    // Gem ids sit in fields 5 onward of the row and are looked up at firstJewelRow + id
                    // - 1. A 0 shows "none".
                    if ((selectMode == 0 ? scene.player.equipSlots[selectedSlot][hole + 5]
                            : items[selectedIndex][hole + 5]) > 0) {
                        GameScreen.readVectorValue(gameScreen.itemData,
                                (selectMode == 0 ? scene.player.equipSlots[selectedSlot][hole + 5]
                                        : items[selectedIndex][hole + 5]) + scene.player.firstJewelRow - 1,
                                0, gem);
                        gem[0] = GameScreen.splitString(gem[0], '/')[1];
                    } else {
                        gem[0] = "none";
                    }

                    details = details + "\nHole" + (hole + 1) + "\uff1a" + gem[0];
                }
            }

            String title = getItemName(selectMode == 1 ? selectedIndex : selectedSlot, false);
            // The title, the subtitle and the detail lines are wrapped to 230 px. The result is
            // kept in descriptionLines so handleInput can bound scrolling with the same text.
            descriptionLines = gameScreen.wrapText(title + "\uff1a\n"
                    + getItemSubtitle(selectMode == 1 ? selectedIndex : selectedSlot) + details,
                    230, false);
            DialogHelper.getInstance(scene).drawTextList(g, GameScreen.screenWidth / 2 - 120 + 5,
                    GameScreen.screenHeight / 2 - 125 + 5, 250, 245, descriptionLines, scrollOffset,
                    null, 5912108, 13669736, false);
            // For example, 15 lines at offset 3 leaves 3 + 12 = 15, which is not below 15, so the
            // down arrow is hidden while the up arrow shows.
            int visibleLines = 240 / gameScreen.lineHeight;
            if (scrollOffset > 0) {
                gameScreen.drawVectorFrame(g, gameScreen.uiSet, GameScreen.screenWidth / 2 - 20,
                        GameScreen.screenHeight / 2 + 125 - 10, 4, 2, null);
            }

            if (scrollOffset + visibleLines < descriptionLines.length) {
                gameScreen.drawVectorFrame(g, gameScreen.uiSet, GameScreen.screenWidth / 2 + 12,
                        GameScreen.screenHeight / 2 + 125 - 10, 4, 3, null);
            }

            // Soft keys sit along the bottom edge of the details box, where handleInput places the
            // matching hot rects.
            drawSoftKeys(g, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 125, 2);
        }

        short[] backPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 1);
        // The x is mirrored from sprite point 1 across the screen width.
        drawSoftKeys(g, GameScreen.screenWidth - backPoint[0], backPoint[1], 3);
        // Drawing clears all dirty flags. handleInput sets bit 0 again.
        scene.dirtyFlags = 0;
    }
}
