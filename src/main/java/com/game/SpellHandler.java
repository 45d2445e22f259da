package com.game;

import lib.midp.compat.ui.Canvas2;

/**
 * The fairy page (scene state 12, page 6). What the fairy tutorial describes for it (call the fairy
 * back or dismiss it, points for its status, fruits for its properties, its skills) comes with the
 * fairy job; it has the page's two states (tab and open) and its keys.
 */
final class SpellHandler extends BaseScreen {

    SpellHandler(BattleScene2 scene) {
        super(scene);
    }

    @Override
    final void handleInput(int key, int touch) {
        if (!scene.player.drainFlag) {
            key = touchKey(key, touch);
        }
        switch (key) {
            case -6:
            case 12:
            case 23:
            case 15:
            case 20:
                menuState = 1;
                break;
            case -5:
                if (menuState == 0) {
                    close();
                    return;
                }
                menuState = 0;
                break;
            case 11:
            case 13:
            case 21:
            case 22:
                if (menuState == 0) {
                    applyAction(key, panelId);
                }
                break;
            default:
                break;
        }
        if (key != 0) {
            gameScreen.resetInput();
            gameScreen.clearTouch();
        }
        panelId = 6;
        scene.dirtyFlags |= 1;
    }

    @Override
    final void render(Canvas2 g) {
        drawPanel(g, panelId, 0);
        short[] corner = gameScreen.getSpritePoint(gameScreen.bannerVector, GameScreen.screenWidth / 2,
                GameScreen.screenHeight / 2, panelId, 1);
        drawSoftKeys(g, GameScreen.screenWidth - corner[0], corner[1], 3);
        scene.dirtyFlags = 0;
    }
}
