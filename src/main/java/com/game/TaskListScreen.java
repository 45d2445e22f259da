/*
 * Lists open tasks by the first line of their text in texts[task + 18], and shows the wrapped
 * remaining lines of the selected task below the list, with a progress count appended to the third
 * line. The constructor counts open tasks, fills the parallel taskNames and taskIndexes arrays,
 * and wraps the first task. Each change of task calls wrapText again to rebuild wrappedLines.
 * handleInput and update map touches to keys through hot rectangles, then switch between the
 * closed panel, where keys turn pages, and the open list, where keys pick a task or scroll its
 * description through selectedIndex. Both end by setting panelId 5 and dirtyFlags bit 0, which
 * render resets.
 */
package com.game;

import lib.midp.compat.ui.Canvas2;

import java.util.Vector;

/**
 * Shows open tasks, those whose taskStates state is 1 or 2. When game.pendingTask is set, it shows
 * only that one task, with no list.
 */
public final class TaskListScreen extends BaseScreen {
  
  /**
   * Parallel arrays with one slot per open task, in ascending task order: the task's name line and
   * its task number. Both are null when no task is open.
   */
  protected String[] taskNames;
  protected byte[] taskIndexes;
  
  /**
   * Index in taskNames of the first of the two names drawn. Moving to task n > 0 sets it to n - 1.
   */
  int scrollStart;

  /** The task shown alone (game.pendingTask when the page was built), or -1 for the list. */
  byte presetTask;

  /** The selected task's place in taskIndexes, and how many tasks are open. */
  byte selectedTask;
  /**
   * Set once in the constructor, and used as the range for task navigation.
   */
  int taskCount;

  /** The description lines that fit, and the width they are wrapped to. */
  short rowsVisible, wrapWidth;

  /** The lines of the shown task's text, and its description wrapped to the page. */
  String[] taskLines, wrappedLines;
  
  public TaskListScreen(BattleScene2 scene) {
    super(scene);
    this.gameScreen = scene.gameScreen;
    // Height between sprite points 4 and 5, less 8 px, divided by lineHeight: 100 px with
    // lineHeight 16 gives 92 / 16 = 5 lines.
    this.rowsVisible = (short)((heightBetween(this.panelId, 4, this.panelId, 5) - 8) / this.gameScreen.lineHeight);
    short[] textArea = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 2);
    // Leaves textArea[0] on each side plus 10 px: a screen 240 px wide with x 20 gives 190.
    this.wrapWidth = (short)(GameScreen.screenWidth - textArea[0] * 2 - 10);

    for(int task = 0; task < this.scene.taskStates.length; ++task) {
      if(this.scene.taskStates[task][0] == 1 || this.scene.taskStates[task][0] == 2) {
        ++this.taskCount;
      }
    }

    // Read only here, so a later change to scene.pendingTask does not switch this page's mode.
    this.presetTask = this.scene.pendingTask;

    int openCount;
    String[] splitLines;
    if(this.presetTask == -1) {
      openCount = 0;

      for(int task = 0; task < this.scene.taskStates.length; ++task) {
        if(this.scene.taskStates[task][0] == 1 || this.scene.taskStates[task][0] == 2) {
          // Each open task overwrites this, so it ends as the highest open task number.
          this.listSize = (short)task;
          ++openCount;
        }
      }

      // With no open task, the arrays and wrappedLines stay null, so render prints "No tasks" and
      // draws no description.
      if(openCount != 0) {
        this.taskNames = new String[openCount];
        this.taskIndexes = new byte[openCount];
        int slot = 0;

        for(int task = 0; task < this.scene.taskStates.length; ++task) {
          if(this.scene.taskStates[task][0] == 1 || this.scene.taskStates[task][0] == 2) {
            splitLines = GameScreen.splitString(this.gameScreen.texts[task + 18], '\n');
            this.taskNames[slot] = splitLines[0];
            this.taskIndexes[slot] = (byte)task;
            ++slot;
          }
        }

        // selectedTask is still 0, so the first open task is wrapped.
        this.wrapText(this.taskIndexes[this.selectedTask], this.wrapWidth);
      } else {
        this.taskNames = null;
        this.taskIndexes = null;
      }
    } else {
      this.rowsVisible = (short)((this.heightBetween(this.panelId, 4, this.panelId, 5) - 8) / this.gameScreen.lineHeight);
      short[] presetArea = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 2);
      this.wrapWidth = (short)(GameScreen.screenWidth - presetArea[0] * 2 - 10);
      this.wrapText(this.presetTask, this.wrapWidth);
    }

  }

  /**
   * Re-splits the task's text into taskLines and rebuilds wrappedLines from the lines after the
   * name. Each line is wrapped on its own, so a newline in the text always starts a new row.
   */
  private void wrapText(int task, int width) {
    Vector lines = new Vector();
    this.taskLines = GameScreen.splitString(this.gameScreen.texts[task + 18], '\n');

    // Starting at 1 leaves the name line out of the description.
    for(int line = 1; line < this.taskLines.length; ++line) {
      // the second description line carries the task progress
      if(line == 2 && this.scene.taskStates[task][1] != 0) {
        int progress;
        // Type 1 passes taskStates[task][2] + player.consumableCount to countItems and caps the count at
        // the target in [3], so 7 against a target of 5 shows "5/5". Type 3 shows the uncapped count.
        // Other types show the stored counter in [4].
        if(this.scene.taskStates[task][1] == 1) {
          progress = this.scene.countItems(this.scene.taskStates[task][2] + this.scene.player.consumableCount, false, false);
          progress = Math.min(progress, this.scene.taskStates[task][3]);
          String[] parts = this.taskLines;
          // The suffix replaces the element in taskLines. The String held in texts is not
          // altered, since Java strings are immutable.
          parts[line] = parts[line] + "   " + progress + "/" + this.scene.taskStates[task][3];
        } else if(this.scene.taskStates[task][1] == 3) {
          // Example: 7 against a target of 5 shows "7/5".
          progress = this.scene.countItems(this.scene.taskStates[task][2], true, true);
          String[] parts = this.taskLines;
          parts[line] = parts[line] + "   " + progress + "/" + this.scene.taskStates[task][3];
        } else {
          String[] parts = this.taskLines;
          // Example: a counter of 2 with a target of 5 shows "2/5".
          parts[line] = parts[line] + "   " + this.scene.taskStates[task][4] + "/" + this.scene.taskStates[task][3];
        }
      }

      String[] wrapped = this.scene.gameScreen.wrapText(this.taskLines[line], width, false);

      for(int i = 0; i < wrapped.length; ++i) {
        lines.addElement(wrapped[i]);
      }
    }

    // The Vector is copied into an array so render can index lines directly.
    this.wrappedLines = new String[lines.size()];

    for(int i = 0; i < lines.size(); ++i) {
      this.wrappedLines[i] = (String)lines.elementAt(i);
    }

    lines.removeAllElements();
  }

  @Override
  final void render(Canvas2 g) {
    this.drawPanel(g, this.panelId, 0);
    short[] namePoint = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 2);
    short nameX = namePoint[0];
    short nameY = namePoint[1];
    short[] arrowPoint = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 3);
    short arrowX = arrowPoint[0];
    short arrowY = arrowPoint[1];
    short[] textPoint = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 4);
    short textX = textPoint[0];
    short textY = textPoint[1];
    short[] scrollPoint = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 5);
    short scrollX = scrollPoint[0];
    short scrollY = scrollPoint[1];

    // The description frame is drawn at the text area's top before any text, so the labels appear
    // over it.
    this.gameScreen.drawVectorFrame(g, this.gameScreen.uiSet, GameScreen.screenWidth / 2, textY, 16, -1, null);
    int cursorX;
    int cursorY;
    int offset;
    int lineY;
    // -1 selects list mode. Any other value shows that one task with its title and no list.
    if(this.presetTask == -1) {
      cursorX = -1;
      cursorY = -1;
      int row;
      if(this.taskNames != null) {
        for(row = 0; row < this.taskNames.length; ++row) {
          // only two task names fit into the list
          if(row <= 1) {
            this.gameScreen.drawVectorFrame(g, this.gameScreen.hudSet, nameX + 5 + 6, nameY + 4 + this.gameScreen.lineHeight * row * 2 + 9, 11, 0, null);
            int labelX = nameX + 20;
            // The second name sits two line heights below the first.
            int labelY = nameY + 4 + this.gameScreen.lineHeight * row * 2;
            // Example: with 4 tasks and selectedTask 3, scrollStart is 2, so tasks 2 and 3 are
            // drawn and the cursor is on the second row.
            GameScreen.drawLabel(this.taskNames[this.scrollStart + row], labelX, labelY, g, 5912108, 13669736, 20);
            if(this.scrollStart + row == this.selectedTask) {
              cursorX = GameScreen.screenWidth / 2 - 120;
              cursorY = nameY + 10 + this.gameScreen.lineHeight * row * 2 + 2;
            }
          }
        }

        // The arrows show whenever an earlier or a later task exists.
        if(this.selectedTask > 0) {
          this.gameScreen.drawVectorFrame(g, this.gameScreen.uiSet, arrowX - 38, arrowY - 8, 4, 2, null);
        }

        if(this.selectedTask + 1 < this.taskNames.length) {
          this.gameScreen.drawVectorFrame(g, this.gameScreen.uiSet, arrowX - 10, arrowY - 8, 4, 3, null);
        }
      } else {
        GameScreen.drawLabel("No tasks", GameScreen.screenWidth / 2 - this.gameScreen.font.stringWidth("No tasks") / 2, nameY + 4 + (arrowY - nameY) / 2 - this.gameScreen.font.getHeight() / 2, g, 5912108, 13669736, 20);
      }

      int lineHeight = this.gameScreen.lineHeight;
      int rows = this.rowsVisible;
      lineY = textY + 4;
      if(this.wrappedLines != null) {
        for(int line = 0; line < rows; ++line) {
          // In this screen selectedIndex is the first description line shown, not a task.
          int index = this.selectedIndex + line;
          if(index >= this.wrappedLines.length) {
            break;
          }

          GameScreen.drawLabel(this.wrappedLines[index], textX + 5, lineY, g, 5912108, 13669736, 20);
          lineY += lineHeight;
        }
      }

      if(panelOpen == 1) {
        if(cursorX != -1 && cursorY != -1) {
          // The task cursor bobs 0 or 1 px: packedState[0] values 0 to 3 give 0, and 4 to 7 give
          // 1.
          offset = this.scene.packedState[0] / 4 % 2;
          this.gameScreen.drawVectorFrame(g, this.gameScreen.iconVector, cursorX + offset, cursorY + offset, 5, 2, null);
        }

        // The two scroll arrows move 1 to 3 px in opposite directions.
        offset = this.scene.packedState[0] / 2 % 3 + 1;
        if(this.selectedIndex > 0) {
          this.gameScreen.drawVectorFrame(g, this.gameScreen.uiSet, scrollX - 24 - offset, scrollY - 7, 4, 0, null);
        }

        // The down arrow shows while lines remain below: 8 lines with 5 rows shows it while
        // selectedIndex is below 3.
        if(this.wrappedLines != null && this.selectedIndex + rows < this.wrappedLines.length) {
          this.gameScreen.drawVectorFrame(g, this.gameScreen.uiSet, scrollX - 28 + offset, scrollY - 7, 4, 1, null);
        }
      }

      short[] framePoint = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 1);
      this.drawSoftKeys(g, GameScreen.screenWidth - framePoint[0], framePoint[1], 3);
    } else {
      // Preset mode draws the title straight from texts, since taskNames is not built for it.
      String[] titleLines = GameScreen.splitString(this.gameScreen.texts[this.presetTask + 18], '\n');
      GameScreen.drawLabel(titleLines[0], nameX + 5, nameY + 4, g, 5912108, 13669736, 20);
      int lineHeight = this.gameScreen.lineHeight;
      int rows = this.rowsVisible;
      lineY = textY + 4;
      if(this.wrappedLines != null) {
        for(int line = 0; line < rows; ++line) {
          int index = this.selectedIndex + line;
          if(index >= this.wrappedLines.length) {
            break;
          }

          GameScreen.drawLabel(this.wrappedLines[index], textX + 5, lineY, g, 5912108, 13669736, 20);
          lineY += lineHeight;
        }
      }

      offset = this.scene.packedState[0] / 2 % 3 + 1;
      if(this.selectedIndex > 0) {
        this.gameScreen.drawVectorFrame(g, this.gameScreen.uiSet, scrollX - 24 - offset, scrollY - 7, 4, 0, null);
      }

      if(this.wrappedLines != null && this.selectedIndex + rows < this.wrappedLines.length) {
        this.gameScreen.drawVectorFrame(g, this.gameScreen.uiSet, scrollX - 28 + offset, scrollY - 7, 4, 1, null);
      }

      short[] framePoint = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 1);

      // Preset mode uses soft key set 1, and list mode uses set 3.
      this.drawSoftKeys(g, GameScreen.screenWidth - framePoint[0], framePoint[1], 1);
    }

    this.scene.dirtyFlags = 0;
  }

  @Override
  final void handleInput(int key, int touch) {
    // While the fairy tutorial runs (player.fairyTutorial), touches are ignored but the key still goes
    // through the switch.
    if(!this.scene.player.fairyTutorial) {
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
        this.gameScreen.findHotKey(touchX, touchY);
        this.touchTabBar(touchX, touchY);
        if(panelOpen == 0) {
          this.gameScreen.setHotRect(2, 0, 30, GameScreen.screenWidth, GameScreen.screenHeight - 60, -6);
          key = this.gameScreen.findHotKey(touchX, touchY);
        } else {
          corner = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 3);
          // These 21 x 21 targets cover the arrows that render draws at arrowX - 38 and arrowX -
          // 10, mapped to keys 9 and 15.
          this.gameScreen.setHotRect(3, corner[0] - 43, corner[1] - 18, 21, 21, 9);
          this.gameScreen.setHotRect(4, corner[0] - 16, corner[1] - 18, 21, 21, 15);
          key = this.gameScreen.findHotKey(touchX, touchY);
        }
      }
    }

    switch(key) {
      case -6:
      case 12:
      case 23:
        // Opening the list returns to the first task and rewraps it, replacing text left from
        // earlier navigation.
        if(panelOpen == 0) {
          this.selectedTask = 0;
          this.scrollStart = 0;
          if(this.taskNames != null) {
            this.wrapText(this.taskIndexes[this.selectedTask], this.wrapWidth);
          }

          panelOpen = 1;
        } else {
          if(this.presetTask != -1) {
            // A confirmed preset task is set to state 1, pendingTask is cleared, this screen
            // closes, and pendingItem is set before the detail screen is built and pushed.
            this.scene.taskStates[this.presetTask][0] = 1;
            this.scene.pendingTask = -1;
            this.close();
            this.scene.pendingItem = this.presetTask;
            TaskDetailScreen detail = new TaskDetailScreen(this.scene);
            this.scene.handlers.addElement(detail);
            return;
          }

          // Confirming in list mode empties the screen stack and sets exitPending.
          // The detail page shows the selected task (MenuState.index).
          MenuState.index = this.taskNames != null ? this.taskIndexes[this.selectedTask] : -1;
          this.scene.packedStateSlot(0, 10, true);
          this.scene.handlers.removeAllElements();
          this.scene.handlers.trimToSize();
          this.scene.exitPending = true;
        }
        this.gameScreen.resetKeys();
        this.gameScreen.resetTouch();
      break;
      case -5:
        if(panelOpen == 1) {
          // In preset mode -5 never closes the screen and only clears input, so the page is left
          // by confirming.
          if(this.presetTask == -1) {
            panelOpen = 0;
            this.selectedIndex = 0;
            this.selectedRow = 0;
            this.selectedTask = 0;
            this.scrollStart = 0;
          }
          this.gameScreen.resetKeys();
          this.gameScreen.resetTouch();
        } else {
          if(this.presetTask == -1) {
            this.scene.exitPending = false;
            this.selectedIndex = 0;
            this.scene.pendingTask = -1;
            this.close();
            return;
          }

          this.gameScreen.resetKeys();
          this.gameScreen.resetTouch();
        }
      break;
      case 9:
      case 15:
      case 19:
      case 20:
        if(panelOpen == 0) {
          if(key == 20 || key == 15) {
            this.selectedTask = 0;
            this.scrollStart = 0;
            if(this.taskNames != null) {
              this.wrapText(this.taskIndexes[this.selectedTask], this.wrapWidth);
            }

            panelOpen = 1;
          }
        } else if(this.presetTask == -1) {
          // Choosing another task scrolls its description back to the top.
          this.selectedIndex = 0;
          if(this.taskNames != null) {
            this.selectedTask = (byte)GameScreen.navigateIndex(this.selectedTask, this.taskCount, key, 2);
            if(this.selectedTask > 0) {
              this.scrollStart = (short)(this.selectedTask - 1);
            }

            this.wrapText(this.taskIndexes[this.selectedTask], this.wrapWidth);
          }
        }
        this.gameScreen.resetKeys();
        this.gameScreen.resetTouch();
      break;
      case 11:
      case 13:
      case 21:
      case 22:
        if(panelOpen == 0) {
          if(key == 22 || key == 21 || key == 11 || key == 13) {
            this.turnPage(key, this.panelId);
          }
        } else if(this.wrappedLines != null) {
          // Example: 8 lines with 5 visible rows passes a limit of 4.
          this.selectedIndex = (byte)GameScreen.adjustAnchor(this.selectedIndex, this.wrappedLines.length - this.rowsVisible + 1, key, this.rowsVisible);
        }
        this.gameScreen.resetKeys();
        this.gameScreen.resetTouch();
      break;
      default:
      break;
    }

    this.panelId = 5;
    this.scene.dirtyFlags |= 1;
  }

  /**
   * Handles keys case for case like handleInput. Only the touch path differs: touchTabBar runs
   * only while the list is closed, after the full-screen target is added.
   */
  final void update(int key, int touch) {
    if(!this.scene.player.fairyTutorial) {
      this.gameScreen.clearHotRects();
      if(touch != 0) {
        int touchX = touch >> 16;
        int touchY = touch & 65535;
        this.gameScreen.resetTouch();
        short leftX = this.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 0)[0];
        short[] corner = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 1);
        this.gameScreen.setHotRect(0, leftX, corner[1] - 30, 30, 30, -6);
        this.gameScreen.setHotRect(1, corner[0] - 30, corner[1] - 30, 30, 30, -5);
        this.gameScreen.findHotKey(touchX, touchY);
        if(panelOpen == 0) {
          this.gameScreen.setHotRect(2, 0, 30, GameScreen.screenWidth, GameScreen.screenHeight - 60, -6);
          this.touchTabBar(touchX, touchY);
          key = this.gameScreen.findHotKey(touchX, touchY);
        } else {
          corner = super.gameScreen.getSpritePoint(super.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 3);
          this.gameScreen.setHotRect(3, corner[0] - 43, corner[1] - 18, 21, 21, 9);
          this.gameScreen.setHotRect(4, corner[0] - 16, corner[1] - 18, 21, 21, 15);
          key = this.gameScreen.findHotKey(touchX, touchY);
        }
      }
    }

    switch(key) {
      case -6:
      case 12:
      case 23:
        if(panelOpen == 0) {
          // Unlike handleInput, this path leaves scrollStart unchanged when the list opens.
          this.selectedTask = 0;
          if(this.taskNames != null) {
            this.wrapText(this.taskIndexes[this.selectedTask], this.wrapWidth);
          }

          panelOpen = 1;
        } else {
          if(this.presetTask != -1) {
            this.scene.taskStates[this.presetTask][0] = 1;
            this.scene.pendingTask = -1;
            this.close();
            this.scene.pendingItem = this.presetTask;
            TaskDetailScreen detail = new TaskDetailScreen(this.scene);
            this.scene.handlers.addElement(detail);
            return;
          }

          // Unlike handleInput, this path leaves MenuState.index unchanged before clearing the
          // handlers and setting exitPending.
          this.scene.packedStateSlot(0, 10, true);
          this.scene.handlers.removeAllElements();
          this.scene.handlers.trimToSize();
          this.scene.exitPending = true;
        }

        this.gameScreen.resetKeys();
        this.gameScreen.resetTouch();
        break;
      case -5:
        if(panelOpen == 1) {
          if(this.presetTask == -1) {
            // scrollStart is not reset here, unlike the -5 path in handleInput.
            panelOpen = 0;
            this.selectedIndex = 0;
            this.selectedRow = 0;
            this.selectedTask = 0;
          }

          this.gameScreen.resetKeys();
          this.gameScreen.resetTouch();
        } else {
          if(this.presetTask == -1) {
            this.scene.exitPending = false;
            this.selectedIndex = 0;
            this.scene.pendingTask = -1;
            this.close();
            return;
          }

          this.gameScreen.resetKeys();
          this.gameScreen.resetTouch();
        }
        break;
      case 9:
      case 15:
      case 19:
      case 20:
        if(panelOpen == 0) {
          if(key == 20 || key == 15) {
            this.selectedTask = 0;
            if(this.taskNames != null) {
              this.wrapText(this.taskIndexes[this.selectedTask], this.wrapWidth);
            }

            panelOpen = 1;
          }
        } else if(this.presetTask == -1) {
          this.selectedIndex = 0;
          if(this.taskNames != null) {
            this.selectedTask = (byte)GameScreen.navigateIndex(this.selectedTask, this.taskCount, key, 2);
            if(this.selectedTask > 0) {
              this.scrollStart = (short)(this.selectedTask - 1);
            }

            this.wrapText(this.taskIndexes[this.selectedTask], this.wrapWidth);
          }
        }

        this.gameScreen.resetKeys();
        this.gameScreen.resetTouch();
        break;
      case 11:
      case 13:
      case 21:
      case 22:
        if(panelOpen == 0) {
          if(key == 22 || key == 21 || key == 11 || key == 13) {
            this.turnPage(key, this.panelId);
          }
        } else if(this.wrappedLines != null) {
          this.selectedIndex = (byte)GameScreen.adjustAnchor(this.selectedIndex, this.wrappedLines.length - this.rowsVisible + 1, key, this.rowsVisible);
        }

        this.gameScreen.resetKeys();
        this.gameScreen.resetTouch();
        break;
      default:
        break;
    }

    // Every path that does not return ends here, so the next render redraws this page.
    this.panelId = 5;
    this.scene.dirtyFlags |= 1;
  }
}
