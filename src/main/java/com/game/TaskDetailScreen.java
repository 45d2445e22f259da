package com.game;

import lib.midp.compat.ui.Canvas2;

/**
 * The task detail page (scene state 10, page 4). A script shows it after the hero accepts a task
 * (scene.pendingItem is then the task, and BattleScene2 calls update until it is -1 again); in the
 * menu it is the page between the forge and the task list, with the page's two states (tab and
 * open) and its keys: it shows the task picked on the task list (MenuState.index; Back goes back
 * to the list), or else the first open one.
 */
final class TaskDetailScreen extends BaseScreen {

    TaskDetailScreen(BattleScene2 scene) {
        super(scene);
        // The task list builds this page after its own close(), while MenuState.current is -1.
        panelId = 4;
    }

    @Override
    final void handleInput(int key, int touch) {
        if (!scene.player.fairyTutorial) {
            key = touchKey(key, touch);
        }
        switch (key) {
            case -6:
            case 12:
            case 23:
            case 15:
            case 20:
                panelOpen = 1;
                break;
            case -5:
                if (scene.exitPending) {
                    scene.exitPending = false;
                    turnPage(13, panelId);
                    return;
                }
                if (panelOpen == 0) {
                    close();
                    return;
                }
                panelOpen = 0;
                break;
            case 11:
            case 13:
            case 21:
            case 22:
                if (panelOpen == 0) {
                    turnPage(key, panelId);
                }
                break;
            default:
                break;
        }
        if (key != 0) {
            gameScreen.resetKeys();
            gameScreen.resetTouch();
        }
        panelId = 4;
        scene.dirtyFlags |= 1;
    }

    /** Script step 13: OK (or Back) closes the page and lets the script go on. */
    final void update(int key, int touch) {
        key = touchKey(key, touch);
        if (key == -6 || key == 12 || key == 23 || key == -5) {
            scene.pendingItem = -1;
            close();
            return;
        }
        panelId = 4;
        scene.dirtyFlags |= 1;
    }

    /** The task shown: the script's (scene.pendingItem), the one picked on the list, or the first open one; -1 none. */
    int task() {
        if (scene.pendingItem != -1) {
            return scene.pendingItem;
        }
        int task = MenuState.index;
        if (task < 0 || task >= scene.taskStates.length || !isOpen(task)) {
            task = -1;
            for (int t = scene.taskStates.length - 1; t >= 0; t--) {
                task = isOpen(t) ? t : task;
            }
        }
        return task;
    }

    /** An accepted task (state 1) or one done (2), as the task list lists them. */
    private boolean isOpen(int task) {
        return scene.taskStates[task][0] == 1 || scene.taskStates[task][0] == 2;
    }

    /**
     * The task (task()): its title with the progress against the count, then its description
     * (texts 18 + task), in the text area (layout point 2); "No tasks" without one.
     */
    @Override
    final void render(Canvas2 g) {
        drawPanel(g, panelId, 0);
        int task = task();
        short[] area = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 2);
        if (task == -1) {
            GameScreen.drawLabel("No tasks", area[0] + 5, area[1] + 5, g, 5912108, 13669736, 20);
        } else {
            byte[] row = scene.taskStates[task];
            String text = gameScreen.texts[task + 18];
            int end = (text + '\n').indexOf('\n');
            text = text.substring(0, end) + "   " + (row[1] == 1 ? scene.countItems(row[2] + scene.player.consumableCount, false, false)
                    : row[1] == 3 ? scene.countItems(row[2], true, true) : row[4]) + "/" + row[3] + text.substring(end);
            int width = GameScreen.screenWidth - area[0] * 2;
            DialogHelper.getInstance(scene).drawTextList(g, area[0], area[1], width, GameScreen.screenHeight - area[1] - 40,
                    gameScreen.wrapText(text, width, false), 0, null, 5912108, 13669736, false);
        }
        short[] corner = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 1);
        drawSoftKeys(g, GameScreen.screenWidth - corner[0], corner[1], scene.pendingItem != -1 ? 1 : 3);
        scene.dirtyFlags = 0;
    }
}
