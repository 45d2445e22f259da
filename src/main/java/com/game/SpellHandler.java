package com.game;

import lib.midp.compat.ui.Canvas2;

/**
 * The fairy page (scene state 12, page 6), as the fairy tutorial tells it: the fairy is called back
 * or dismissed (row 0), points are added to its status (rows 1-4: strength, agility, vitality and
 * spirit, from the hero's property points), and the fruits increase the property points (row 5).
 * The fairy's skills are learnt on the skills page; the fairy releases them by itself (Companion).
 * Called back, the fairy (the hero's companionType, sprite kind 1) follows the hero and lends him its
 * attack and defence (the Bond skill); dismissed, it leaves the map.
 */
final class SpellHandler extends BaseScreen {

    /** The sprite kind of the fairy (sprites.txt). */
    private static final byte FAIRY = 1;

    /** The fairy's stats that rows 1-4 raise. */
    private static final int[] STATS = { 7, 8, 9, 24 };

    /** The help line of each row. */
    private static final String[] HELP = {
            "Call the fairy back: it follows you and lends you its strength (Bond). Or dismiss it.",
            "Strength: more attack for the fairy.", "Agility: more speed, dodge and crit for the fairy.",
            "Vitality: more defence and 5 HP a point for the fairy.", "Spirit: more crit and 5 MP a point for the fairy.",
            "Use the Fruits to increase property points; add them to the fairy's status or yours." };

    SpellHandler(BattleScene2 scene) {
        super(scene);
    }

    /** The layout point of row (3 the call button, 4-7 the status, 8 the fruit). */
    private short[] point(int part) {
        return gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                panelId, part);
    }

    /** The row's button: its middle and its half width (row 0 the call button, 5 the fruit's USE, else ADD). */
    private int[] button(int row) {
        short[] p = point(row + 3);
        return row == 0 ? new int[] { p[0], p[1], 40 } : new int[] { p[0] + 90, p[1], row == 5 ? 40 : 12 };
    }

    /** The consumable row of the fruit (type 15), -1 if the table has none. */
    private int fruit() {
        for (int row = 0; row < scene.player.consumableCount; row++) {
            if (GameScreen.readVectorValue(gameScreen.itemData, row, 1, null) == 15) {
                return row;
            }
        }
        return -1;
    }

    @Override
    final void handleInput(int key, int touch) {
        if (!scene.player.fairyTutorial) {
            key = touchKey(key, touch);
            int x = touch >> 16;
            int y = touch & 0xFFFF;
            if (touch != 0 && key == 0 && panelOpen == 0) {
                // Closed, a tap between the tab bar and the soft keys opens the page.
                key = y > 30 && y < GameScreen.screenHeight - 30 ? -6 : 0;
            } else if (touch != 0 && key == 0) {
                // A tap on a row selects it; a tap on the selected row is OK.
                for (int row = 0; row < 6; row++) {
                    int[] b = button(row);
                    if (GameScreen.contains(new int[] { row == 0 ? b[0] - b[2] : b[0] - 110, b[1] - 15, b[0] + b[2], b[1] + 15 }, x, y)) {
                        key = row == selectedIndex ? 12 : 0;
                        selectedIndex = (short) row;
                    }
                }
            }
        }
        switch (key) {
            case -6:
            case 12:
            case 23:
                if (panelOpen == 0) {
                    panelOpen = 1;
                    selectedIndex = 0;
                } else {
                    choose(selectedIndex);
                }
                break;
            case 15:
            case 20:
            case 9:
            case 19:
                if (panelOpen == 0 && (key == 15 || key == 20)) {
                    panelOpen = 1;
                    selectedIndex = 0;
                } else if (panelOpen == 1) {
                    selectedIndex = (short) GameScreen.navigateIndex(selectedIndex, 6, key, 2);
                }
                break;
            case -5:
                if (panelOpen == 0) {
                    scene.exitPending = false;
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
        panelId = 6;
        scene.dirtyFlags |= 1;
    }

    /** OK on a row: call back or dismiss, a point to a status, or a fruit. */
    private void choose(int row) {
        BattleScene hero = scene.player;
        Companion fairy = scene.companion;
        if (row == 0) {
            callBack(!hero.fairyCalled);
        } else if (row < 5) {
            if (hero.propertyPoints > 0) {
                hero.propertyPoints--;
                fairy.stats[STATS[row - 1]]++;
                fairy.vitals[1] += row == 3 ? 5 : 0;
                fairy.stats[6] += row == 4 ? 5 : 0;
            }
        } else {
            int fruit = fruit();
            if (fruit >= 0 && hero.itemCounts[fruit][2] > 0) {
                hero.addItemOrGold(fruit, 6, -1, false);
                int points = GameScreen.readVectorValue(gameScreen.itemData, fruit, 3, null);
                hero.propertyPoints += points;
                DialogHelper.getInstance(scene).showMessage("Property points +" + points, null, 2);
            } else {
                DialogHelper.getInstance(scene).showMessage("You have no fruit", null, 2);
            }
        }
    }

    /**
     * Calls the fairy back (it appears on the hero's tile, as a map entry puts it there, and follows
     * him) or dismisses it (it leaves the map, and the next maps leave it out).
     */
    private void callBack(boolean call) {
        BattleScene hero = scene.player;
        Companion fairy = scene.companion;
        hero.fairyCalled = call;
        hero.companionType = call ? FAIRY : 0;
        fairy.sprite = null;
        for (int i = 0; call && i < scene.spriteIdTable[1].length; i++) {
            short id = scene.spriteIdTable[1][i];
            if ((gameScreen.spriteInfos[id] >> 4 & 0x3F) == FAIRY && fairy.sprite == null) {
                fairy.init(hero.state[0], hero.state[1], gameScreen.spritePoses[id], gameScreen.spriteInfos[id], 0, id);
                fairy.setPose(hero.state[9], hero.state[9], 0);
            }
        }
        scene.dirtyFlags |= 2;
    }

    @Override
    final void render(Canvas2 g) {
        drawPanel(g, panelId, 0);
        BattleScene hero = scene.player;
        Companion fairy = scene.companion;
        short[] state = point(2);
        String text = hero.fairyCalled ? "With you" : "Dismissed";
        GameScreen.drawLabel(text, state[0] - gameScreen.font.stringWidth(text) / 2, state[1], g, 5912108, 13669736, 20);
        int[] b = button(0);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, b[0] + 16, b[1] - 8, 22, hero.fairyCalled ? 19 : 18, null);
        int fruit = fruit();
        for (int row = 1; row < 6; row++) {
            short[] p = point(row + 3);
            b = button(row);
            if (row < 5) {
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, p[0], p[1], 16, 3 + row, null);
                drawText(g, p[0] + 20, p[1] - 4, "" + fairy.stats[STATS[row - 1]]);
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, b[0], b[1], 16, hero.propertyPoints > 0 ? 13 : 14, null);
            } else {
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, p[0] - 7, p[1] - 7, 9, 15, null);
                drawText(g, p[0] + 20, p[1] - 4, "" + (fruit >= 0 ? hero.itemCounts[fruit][2] : 0));
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, b[0] + 16, b[1] - 8, 22, 2, null);
            }
        }
        // The fairy's attack and defence (as the arena and the Bond skill take them), HP, level,
        // and the hero's property points.
        int[] values = { fairy.stats[10] + fairy.stats[7] * 2, fairy.stats[12] + fairy.stats[8] + fairy.stats[9], fairy.vitals[1],
                fairy.stats[25], hero.propertyPoints };
        int[] icons = { 8, 9, 2, 0, 19 };
        for (int i = 0; i < 5; i++) {
            short[] p = point(9 + i);
            gameScreen.drawVectorFrame(g, gameScreen.iconVector, p[0], p[1], 16, icons[i], null);
            drawText(g, p[0] + 20, p[1] - 4, "" + values[i]);
        }
        if (panelOpen == 1) {
            b = button(selectedIndex);
            int bounce = scene.packedState[0] / 2 % 3 + 1;
            gameScreen.drawVectorFrame(g, gameScreen.iconVector, b[0] + b[2] - 12 + bounce, b[1], 5, 2, null);
            short[] top = point(14);
            short[] bottom = point(15);
            gameScreen.drawVectorFrame(g, gameScreen.uiSet, GameScreen.screenWidth / 2, top[1], 16, -1, null);
            DialogHelper.getInstance(scene).drawTextList(g, top[0] + 5, top[1] + 4, bottom[0] - top[0] - 10, bottom[1] - top[1] - 4,
                    gameScreen.wrapText(HELP[selectedIndex], bottom[0] - top[0] - 10, false), 0, null, 5912108, 13669736, false);
        }
        short[] corner = point(1);
        drawSoftKeys(g, GameScreen.screenWidth - corner[0], corner[1], 3);
        scene.dirtyFlags = 0;
    }
}
