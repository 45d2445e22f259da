/*
 * Draws a panel listing mission titles with their completion status, a bobbing cursor, left and
 * right arrows, the achievement point total and the wrapped objective text of the selected
 * mission. handleInput first turns a touch into a key through hot rectangles, then one switch acts
 * on that key. panelOpen 0 means the list is closed, and keys turn pages or open it. panelOpen 1
 * means the list is active, and navigation moves selectedIndex, which indexes missionTitles,
 * achievementFlags and missionObjectives alike. Every path that does not close the screen ends by
 * setting panelId 7 and dirtyFlags bit 0, and render sets dirtyFlags back to 0.
 */
package com.game;

import lib.midp.compat.ui.Canvas2;

public final class AchievementScreen extends BaseScreen {
  
  /**
   * Set to 0 whenever the list opens or the screen closes.
   */
  short scrollOffset = 0;
  
  short focusIndex = 0;
  
  /**
   * Copies the scene's GameScreen into the inherited field so render and handleInput can use it at
   * once.
   */
  public AchievementScreen(BattleScene2 scene) {
    super(scene);
    this.gameScreen = scene.gameScreen;
  }

  @Override
  final void render(Canvas2 g) {
    this.drawPanel(g, this.panelId, 0);
    // Sprite point 2 of the panel is the top-left of the list, and point 3 anchors the status
    // column and the arrows.
    short[] listPoint = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 2);
    short listX = listPoint[0];
    short listY = listPoint[1];
    short[] arrowPoint = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 3);
    byte rows = 3;
    int first;
    
    // The selection is kept in the bottom row: selectedIndex 5 shows entries 3, 4 and 5. Three
    // rows are always drawn, so missionTitles and achievementFlags need at least three entries.
    if(this.selectedIndex >= rows) {
      first = this.selectedIndex - rows + 1;
    } else {
      first = 0;
    }

    for(int row = 0; row < rows; ++row) {
      // Rows are 22 px apart, so row 2 starts at listY + 54.
      int rowY = listY + 10 + row * 22;
      GameScreen.drawLabel(this.scene.missionTitles[row + first], listX + 5, rowY, g, 5912108, 13669736, 20);
      String status = this.scene.achievementFlags[row + first] == 1 ? "completed" : "Uncompleted";
      GameScreen.drawLabel(status, arrowPoint[0] - 5, rowY, g, 5912108, 13669736, 24);
    }

    int cursorX = listX + 25;
    // Once the list scrolls, the cursor stays on row 2: selectedIndex 1 puts it at listY + 37, and
    // any index of 3 or more puts it at listY + 59.
    int cursorY = listY + 15 + (this.selectedIndex >= rows ? 2 : this.selectedIndex) * 22;
    if(cursorX != -1 && cursorY != -1 && panelOpen == 1) {
      int offset;
      // subMenu 0 animates the cursor by 1 to 3 px; any other mode holds it at 1 px.
      if(this.subMenu == 0) {
        // For packedState[0] values 0 to 5 this gives 1, 1, 2, 2, 3, 3.
        offset = this.scene.packedState[0] / 2 % 3 + 1;
      } else {
        offset = 1;
      }

      super.gameScreen.drawVectorFrame(g, super.gameScreen.iconVector, cursorX + offset, cursorY + offset, 5, 2, null);
    }

    // The left arrow shows whenever an earlier mission exists, and the right arrow until the last
    // mission is selected.
    if(this.selectedIndex > 0) {
      super.gameScreen.drawVectorFrame(g, super.gameScreen.uiSet, (GameScreen.screenWidth >> 1) - 20, arrowPoint[1] - 10, 4, 2, null);
    }

    if(this.selectedIndex != this.scene.missionTitles.length - 1) {
      super.gameScreen.drawVectorFrame(g, super.gameScreen.uiSet, (GameScreen.screenWidth >> 1) + 12, arrowPoint[1] - 10, 4, 3, null);
    }

    short[] textPoint = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 4);
    short textX = textPoint[0];
    short textY = textPoint[1];
    short[] bottomPoint = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 5);
    short bottomY = bottomPoint[1];
    String pointsText = "achievement points\uff1a" + (int)this.scene.achievementPoints;
    int margin = 5;
    GameScreen.drawLabel(pointsText, textX + margin, bottomY - super.gameScreen.lineHeight + 3, g, 0, 13669736, 20);
    super.gameScreen.drawVectorFrame(g, super.gameScreen.uiSet, GameScreen.screenWidth / 2, textY, 16, -1, null);
    if(panelOpen == 1) {
      // As many lines as fit between the text area's top and the points line above the bottom.
      int maxLines = (bottomY - textY - super.gameScreen.lineHeight) / (super.gameScreen.lineHeight - 2);
      int lineY = textY + 5;
      String description = this.scene.missionObjectives[this.selectedIndex];
      // The text is wrapped to the screen width minus a margin of textX + 5 on each side.
      String[] lines = super.gameScreen.wrapText(description, GameScreen.screenWidth - (textX + 5) * 2, false);

      for(int line = 0; line < maxLines && line < lines.length; ++line) {
        GameScreen.drawLabel(lines[line], GameScreen.screenWidth / 2 - (bottomPoint[0] - textX) / 2 + 5 + 1, lineY, g, 5912108, 13669736, 20);
        lineY += super.gameScreen.lineHeight - 2;
      }
    }

    short[] framePoint = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 1);

    this.drawSoftKeys(g, GameScreen.screenWidth - framePoint[0], framePoint[1], 2);
    this.scene.dirtyFlags = 0;
  }

  @Override
  final void handleInput(int key, int touch) {
    // Targets are rebuilt on every call, so none from an earlier layout can match.
    this.gameScreen.clearHotRects();
    if(touch != 0) {
      // the touch point packs x into the high and y into the low 16 bits
      int touchX = touch >> 16;
      int touchY = touch & 65535;
      this.gameScreen.resetTouch();
      short leftX = this.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 0)[0];
      short[] corner = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 1);
      // Targets 0 and 1 are 30 x 30 squares in the panel's bottom corners, mapped to the soft keys
      // -6 and -5.
      this.gameScreen.setHotRect(0, leftX, corner[1] - 30, 30, 30, -6);
      this.gameScreen.setHotRect(1, corner[0] - 30, corner[1] - 30, 30, 30, -5);
      this.gameScreen.findHotKey(touchX, touchY);
      this.touchTabBar(touchX, touchY);
      if(panelOpen == 0) {
        // While the list is closed, a band from y 30 to screenHeight - 30 maps to -6, so touching
        // the panel body acts like the left soft key.
        this.gameScreen.setHotRect(2, 0, 30, GameScreen.screenWidth, GameScreen.screenHeight - 60, -6);
        key = this.gameScreen.findHotKey(touchX, touchY);
      } else {
        corner = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 3);
        // These 21 x 21 targets cover the arrows that render draws at screenWidth/2 - 20 and + 12,
        // and map to keys 9 and 15 for navigation.
        this.gameScreen.setHotRect(3, (GameScreen.screenWidth >> 1) - 25, corner[1] - 20, 21, 21, 9);
        this.gameScreen.setHotRect(4, (GameScreen.screenWidth >> 1) + 6, corner[1] - 20, 21, 21, 15);
        key = this.gameScreen.findHotKey(touchX, touchY);
      }
    }

    switch(key) {
      case -6:
      case 12:
      case 23:
        // Opening the list starts at the first mission. When the list is already open, confirming
        // only clears input.
        if(panelOpen == 0) {
          this.scrollOffset = 0;
          this.focusIndex = 0;
          panelOpen = 1;
          this.selectedIndex = 0;
        }

        this.gameScreen.resetKeys();
        this.gameScreen.resetTouch();
      break;
      case -5:
        // The first -5 closes the list. A -5 while it is closed leaves the screen.
        if(panelOpen == 1) {
          this.scrollOffset = 0;
          this.focusIndex = 0;
          panelOpen = 0;
          this.gameScreen.resetKeys();
          this.gameScreen.resetTouch();
          break;
        }

        this.scene.exitPending = false;
        this.scrollOffset = 0;
        this.focusIndex = 0;
        this.selectedIndex = 0;
        this.close();
        // Returning skips the panelId and dirtyFlags writes at the end.
        return;
      case 9:
      case 11:
      case 13:
      case 15:
      case 19:
      case 20:
      case 21:
      case 22:
        // While the list is closed, 11, 13, 21 and 22 turn the page and 15 or 20 open the list.
        // Keys 9 and 19 do nothing here.
        if(panelOpen == 0) {
          if(key == 22 || key == 21 || key == 11 || key == 13) {
            this.turnPage(key, this.panelId);
          }

          if(key == 20 || key == 15) {
            this.scrollOffset = 0;
            this.focusIndex = 0;
            panelOpen = 1;
            this.selectedIndex = 0;
          }
        } else {
          this.selectedIndex = (byte)GameScreen.navigateIndex(this.selectedIndex, this.scene.missionTitles.length, key, 2);
        }
        this.gameScreen.resetKeys();
        this.gameScreen.resetTouch();
      break;
      default:
      break;
    }
    
    this.panelId = 7;
    this.scene.dirtyFlags |= 1;
  }
}
