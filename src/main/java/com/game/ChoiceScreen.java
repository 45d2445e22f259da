package com.game;

import lib.midp.compat.ui.Canvas2;

/**
 * Picker of five slots drawn as a scrolling column. selectedRow is the selected slot, and
 * confirming passes it to gameScreen.onMenuAction.
 */
public final class ChoiceScreen extends BaseScreen {

  public ChoiceScreen(BattleScene2 scene) {
    super(scene);
    this.gameScreen = scene.gameScreen;
    int listHeight = heightBetween(this.panelId, 2, this.panelId, 3);
    this.listSize = 5;
    // The 8 px taken off match the offset render adds before the first row.
    listHeight -= 8;
    // Rows share the list height evenly over five slots, but are never closer than 26 px, one more
    // than the 25 px box render fills. A height of 108 gives 100 / 5 = 20, which is raised to 26,
    // so 100 / 26 = 3 rows fit.
    this.gridLayout[2] = (byte)(listHeight / this.listSize);
    if(this.gridLayout[2] < 26) {
      this.gridLayout[2] = 26;
    }

    this.gridLayout[1] = (byte)(listHeight / this.gridLayout[2]);
    if(this.gridLayout[1] > this.listSize) {
      this.gridLayout[1] = (byte)this.listSize;
    }

  }

  @Override
  final void render(Canvas2 g) {
    this.drawPanel(g, this.panelId, 0);
    short listTop = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 2)[1];
    short[] listBottom = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 3);
    byte rows = this.gridLayout[1];
    byte rowHeight = this.gridLayout[2];
    int cursorX = -1;
    int cursorY = -1;
    // The window starts so that the selected slot sits in the last visible row: selectedRow 4 with
    // 3 rows shows slots 2, 3 and 4.
    int firstSlot = this.selectedRow - rows + 1;
    if(firstSlot < 0) {
      firstSlot = 0;
    }

    int rowY = listTop + 8;

    for(int row = 0; row < rows; ++row) {
      int slot = (row + firstSlot) % this.listSize;

      g.setColor(11909822);
      g.fillRect(GameScreen.screenWidth / 2 - 100, rowY, 200, 25);
      super.gameScreen.drawVectorFrame(g, super.gameScreen.iconVector, GameScreen.screenWidth / 2, rowY + 6, slot + 23, -1, null);
      if(slot == this.selectedRow) {
        cursorX = GameScreen.screenWidth / 2 + 25;
        cursorY = rowY + 10 + 2;
      }

      rowY += rowHeight;
    }

    if(cursorX != -1 && cursorY != -1 && panelOpen == 1) {
      // The cursor bobs by 1 to 3 px, stepping every second frame.
      int offset = this.scene.packedState[0] / 2 % 3 + 1;
      super.gameScreen.drawVectorFrame(g, super.gameScreen.iconVector, cursorX + offset, cursorY + offset, 5, 2, null);
    }

    if(firstSlot > 0) {
      super.gameScreen.drawVectorFrame(g, super.gameScreen.uiSet, GameScreen.screenWidth / 2 - 4, listTop, 1, 6, null);
    }

    if(firstSlot + rows < this.listSize) {
      super.gameScreen.drawVectorFrame(g, super.gameScreen.uiSet, GameScreen.screenWidth / 2 - 4, listBottom[1], 1, 5, null);
    }

    short[] framePoint = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 1);

    this.drawSoftKeys(g, GameScreen.screenWidth - framePoint[0], framePoint[1], 3);
    // Flags are cleared after drawing; handleInput sets bit 1 again to ask for the next repaint.
    this.scene.dirtyFlags = 0;
  }

  @Override
  final void handleInput(int key, int touch) {

    this.gameScreen.clearHotRects();
    if(touch != 0) {
      // the touch point packs x into the high and y into the low 16 bits
      int touchX = touch >> 16;
      int touchY = touch & 65535;
      
      this.gameScreen.resetTouch();
      short leftX = this.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 0)[0];
      short[] corner = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 1);
      this.gameScreen.setHotRect(0, leftX, corner[1] - 30, 30, 30, -6);
      this.gameScreen.setHotRect(1, corner[0] - 30, corner[1] - 30, 30, 30, -5);
      key = this.gameScreen.findHotKey(touchX, touchY);
      this.touchTabBar(touchX, touchY);
      // While the list is closed, any touch between the 30 px bands at top and bottom acts as key
      // -6 and opens the list.
      if(panelOpen == 0) {
        this.gameScreen.setHotRect(2, 0, 30, GameScreen.screenWidth, GameScreen.screenHeight - 60, -6);
        key = this.gameScreen.findHotKey(touchX, touchY);
      } else {
        corner = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 2);
        byte rows = this.gridLayout[1];
        byte columns = 1;
        byte rowHeight = this.gridLayout[2];
        int cell = GameScreen.findCellIndex(touchX, touchY, rows, columns, GameScreen.screenWidth / 2 - 100, corner[1] + 8, 200, rowHeight);
        // Touching a different slot selects it without confirming. Rows count from the first
        // slot shown, as render lays them out.
        if(cell != -1) {
          cell += Math.max(0, this.selectedRow - rows + 1);
          // touching the already selected slot confirms it
          if(cell == this.selectedRow) {
            key = 12;
          }

          this.selectedRow = (short)cell;
        }
      }
    }

    switch(key) {
      case -6:
      case 12:
      case 23:
        if(panelOpen == 0) {
          panelOpen = 1;
        } else {
          this.gameScreen.resetKeys();
          this.gameScreen.resetTouch();
          // The screen closes only when onMenuAction accepts; otherwise the list stays open and
          // input is reset.
          if(this.gameScreen.onMenuAction(this.selectedRow, 1)) {
            this.close();
            return;
          }
        }

        this.gameScreen.resetKeys();
        this.gameScreen.resetTouch();
        break;
      case -5:
        // Back from the open list returns to the closed state with the first slot selected; back
        // while closed leaves the screen.
        if(panelOpen == 1) {
          panelOpen = 0;
          this.selectedRow = 0;
          this.gameScreen.resetKeys();
          this.gameScreen.resetTouch();
          break;
        }

        this.scene.exitPending = false;
        this.close();
        return;
      case 9:
      case 11:
      case 13:
      case 15:
      case 19:
      case 20:
      case 21:
      case 22:
        if(panelOpen == 0) {
          if(key == 22 || key == 21 || key == 11 || key == 13) {
            this.turnPage(key, this.panelId);
          }

          if(key == 20 || key == 15) {
            panelOpen = 1;
          }
        } else {
          this.selectedRow = (byte)GameScreen.navigateIndex(this.selectedRow, 5, key, 6);
        }

        this.gameScreen.resetKeys();
        this.gameScreen.resetTouch();
        break;
      default:
        break;
    }

    // Every path that does not close the screen ends here and requests a repaint.
    this.panelId = 8;
    this.scene.dirtyFlags |= 1;
  }
}
