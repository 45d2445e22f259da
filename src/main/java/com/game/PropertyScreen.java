/*
 * Runs the stats screen in two modes held in panelOpen: closed, where a touch or confirm key opens
 * the slot panel and page keys go to turnPage, and open, where a slot is chosen and spare points
 * are spent or all refunded. handleInput turns a touch into a key code through hot rects laid out
 * from hudSet points. One switch then changes the player's stats, spentPropertyPoints and
 * propertyPoints. Except on the exit path, it ends by zeroing panelId and setting bit 0 of
 * scene.dirtyFlags. render reads the same player fields and panel points to draw the values, the
 * slot buttons, the selection arrow and the scrolling description, then clears dirtyFlags. Spend
 * and refund must use the same per-slot multipliers so that a refund restores the stats from
 * before the spend.
 */
package com.game;

import android.util.Log;

import lib.midp.compat.ui.Canvas2;

/**
 * Shows the character's stats and lets spare points (propertyPoints) be spent on four slots, or all be
 * refunded for 30000 money.
 */
public final class PropertyScreen extends BaseScreen {
    /**
     * Added to the x of every value label in render, moving the text right of its icon. With the
     * usual +2+23, a point at x 100 puts the text at 145.
     */
    int labelIndent = 20;
    /**
     * Starts as one empty line, so its length is 1 before render first wraps text. render replaces
     * it only while the panel is open, and the scroll block reads its length.
     */
    String[] wrappedLines = {""};
    protected String[] descriptionLines;
    /**
     * Pixels subtracted from each description line's y in render. Both methods reset it to 0, with
     * scrollTimer, whenever the panel opens or closes or the selected slot changes, so new text
     * starts at its top.
     */
    short scrollOffset = 0;
    /**
     * Frame counter for the description scroll cycle in render; the phases are worked through
     * there.
     */
    short scrollTimer = 0;

    public PropertyScreen(BattleScene2 scene) {
        super(scene);
        // Must be set before the description split below, which reads texts through gameScreen.
        gameScreen = scene.gameScreen;
        // Entry 17 holds one description per line, one for each slot. render indexes it by
        // selectedIndex, so it needs at least 4 lines.
        descriptionLines = GameScreen.splitString(gameScreen.texts[17], '\n');
    }

    /**
     * Maps a raw key or a packed touch to one key code and acts on it. Each handled case ends with
     * resetKeys and resetTouch, clearing the input it acted on.
     */
    @Override
    final void handleInput(int key, int touch) {
        // While the status tutorial runs (statusTutorial), touches are ignored, but a key code passed in is still
        // dispatched below.
        if (!scene.player.statusTutorial) {
            // Cleared before this call registers its rects for the current panel state.
            gameScreen.clearHotRects();
            int x;
            int y;
            if (touch != 0) {
                // touch coordinates are packed as (x << 16) | y
                x = touch >> 16;
                y = touch & 0xFFFF;
                gameScreen.resetTouch();
                short okX = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 0)[0];
                short[] backPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 1);
                // Rect 0 (key -6, open or spend) and rect 1 (key -5, back) are 30x30 squares whose
                // bottom edge lies on point 1's y. Rect 0 starts at point 0's x and rect 1 ends at
                // point 1's x.
                gameScreen.setHotRect(0, okX, backPoint[1] - 30, 30, 30, -6);
                gameScreen.setHotRect(1, backPoint[0] - 30, backPoint[1] - 30, 30, 30, -5);
                // This key is kept when a different slot is touched, because only a touch on the
                // slot already selected replaces it.
                key = gameScreen.findHotKey(x, y);
                touchTabBar(x, y);
                if (panelOpen != 0) {
                    gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 15);
                    int touchedEntry = -1;

                    // Hit-tests the slot buttons at panel points 15 to 18. Each button is 60x30
                    // layout units around its point, scaled to device pixels by
                    // deviceWidth/screenWidth and deviceHeight/screenHeight. Example: device 960
                    // wide and screen 480 with point x 100 accept x strictly between 140 and 260.
                    // The loop does not stop on a hit, so the last matching slot wins.
                    for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
                        short[] buttonPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 15 + slotIndex);
                        if (x > (float) GameScreen.deviceWidth / GameScreen.screenWidth * (buttonPos[0] - 30) && x < (float) GameScreen.deviceWidth / GameScreen.screenWidth * (buttonPos[0] + 30) && y > (float) GameScreen.deviceHeight / GameScreen.screenHeight * (buttonPos[1] - 15) && y < (float) GameScreen.deviceHeight / GameScreen.screenHeight * (buttonPos[1] + 15)) {
                            touchedEntry = slotIndex;
                        }
                    }

                    boolean slotTouched = false;
                    if (touchedEntry != -1) {
                        // A second touch on the selected slot becomes key 12, which spends a
                        // point. A first touch on another slot moves the selection and keeps the
                        // key found earlier.
                        key = touchedEntry == selectedIndex ? 12 : key;
                        if (touchedEntry != selectedIndex) {
                            scrollOffset = 0;
                            scrollTimer = 0;
                        }
                        selectedIndex = (short) touchedEntry;
                        slotTouched = true;
                    }

                    // The reset button (hot key 7) is registered only when no slot was hit, and it
                    // is placed from frame 0, not from panelId. It is 40x25 layout units
                    // centred 5 to the right of point 6. Example: point x 100 puts it at 85..125
                    // before scaling by scaleX.
                    if (!slotTouched) {
                        short[] marginPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 6);
                        short resetCenterX = (short) (marginPoint[0] + 5);
                        short[] sparePoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 14);
                        int resetX = resetCenterX - 20;
                        short resetY = sparePoint[1];
                        // Unlike the setHotRect calls, this one gets coordinates already
                        // multiplied by scaleX and scaleY. Its key 7 feeds the refund case. render
                        // draws frames 22 and 23 at point 6's x + 5 and point 14's y, the same
                        // spot when panelId is 0.
                        gameScreen.setTouchRect(2, resetX * GameScreen.scaleX, resetY * GameScreen.scaleY, 40.0F * GameScreen.scaleX, 25.0F * GameScreen.scaleY, 7);
                        // These log calls only write the scale, the rect and the touch
                        // coordinates; they change no state.
                        Log.i("px,py", "" + GameScreen.scaleX + "," + GameScreen.scaleY);
                        Log.i("1", "x=" + resetX + ",y=" + resetY);
                        Log.i("1.6", "x=" + resetX * GameScreen.scaleX + ",y=" + resetY * GameScreen.scaleY);
                        Log.i("x,y", "" + x + "," + y);
                        // Looked up again after rect 2 is added, so a touch inside it can yield
                        // key 7.
                        key = gameScreen.findHotKey(x, y);
                    }
                } else {
                    // With the panel closed, the screen minus a 30-unit band at the top and bottom
                    // maps to key -6, which opens the panel.
                    gameScreen.setHotRect(2, 0, 30, GameScreen.screenWidth, GameScreen.screenHeight - 60, -6);
                    key = gameScreen.findHotKey(x, y);
                }
            }
        }

        // Codes -6, 12 and 23 open the panel or spend, -5 goes back, 7 refunds, and the direction
        // codes page or move the selection. Any other code skips to the common tail.
        switch (key) {
            case -6:
            case 12:
            case 23:
                if (panelOpen == 0) {
                    scrollOffset = 0;
                    scrollTimer = 0;
                    panelOpen = 1;
                } else if (scene.player.propertyPoints > 0) {
                    switch (selectedIndex) {
                        case 0:
                            ++scene.player.stats[7];
                            ++scene.player.spentPropertyPoints[0];
                            --scene.player.propertyPoints;
                            break;
                        case 1:
                            ++scene.player.stats[8];
                            ++scene.player.spentPropertyPoints[1];
                            --scene.player.propertyPoints;
                            break;
                        case 2:
                            ++scene.player.stats[9];
                            ++scene.player.spentPropertyPoints[2];
                            --scene.player.propertyPoints;
                            scene.player.vitals[1] += 5;
                            break;
                        case 3:
                            ++scene.player.stats[24];
                            ++scene.player.spentPropertyPoints[3];
                            --scene.player.propertyPoints;
                            scene.player.stats[6] += 5;
                    }
                }

                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;
            case -5:
                // With the panel open, back closes it, returns the selection to slot 0 and goes on
                // to the common tail. With the panel closed, it leaves the screen, and the return
                // skips the panelId and dirtyFlags updates at the end.
                if (panelOpen == 1) {
                    scrollOffset = 0;
                    scrollTimer = 0;
                    panelOpen = 0;
                    selectedIndex = 0;
                    gameScreen.resetKeys();
                    gameScreen.resetTouch();
                    break;
                } else {
                    scrollOffset = 0;
                    scrollTimer = 0;
                    scene.exitPending = false;
                    close();
                }

                return;
            case 7:
                if (panelOpen != 0) {
                    // A refund happens only with the panel open and after the dialog returns true.
                    // If the money check fails, only the message is shown.
                    if (DialogHelper.getInstance(scene).confirm("Spend 30000 golds to reset the property points?", 0)) {
                        if (scene.player.money >= 30000) {
                            scene.player.money -= 30000;
                            int totalRefunded = 0;

                            int j;
                            // Undo each slot with the same multipliers the spend cases use (one
                            // stat point, plus 5 max for slots 2 and 3); both sides must change
                            // together. Example: spentPropertyPoints[2] = 3 takes 3 from stats[9] and 15
                            // from vitals[1].
                            for (j = 0; j < scene.player.spentPropertyPoints.length; ++j) {
                                switch (j) {
                                    case 0:
                                        scene.player.stats[7] -= scene.player.spentPropertyPoints[j];
                                        break;
                                    case 1:
                                        scene.player.stats[8] -= scene.player.spentPropertyPoints[j];
                                        break;
                                    case 2:
                                        scene.player.stats[9] -= scene.player.spentPropertyPoints[j];
                                        scene.player.vitals[1] -= scene.player.spentPropertyPoints[j] * 5;
                                        break;
                                    case 3:
                                        scene.player.stats[24] -= scene.player.spentPropertyPoints[j];
                                        scene.player.stats[6] -= scene.player.spentPropertyPoints[j] * 5;
                                }

                                totalRefunded += scene.player.spentPropertyPoints[j];
                            }

                            // The sum is narrowed to short, so a total above 32767 wraps. Example:
                            // 12 spare points plus 3, 0, 3 and 4 refunded gives 22.
                            scene.player.propertyPoints = (short) (totalRefunded + scene.player.propertyPoints);

                            // The counts are cleared only after the loop above has read them for
                            // the refund sum.
                            for (j = 0; j < scene.player.spentPropertyPoints.length; ++j) {
                                scene.player.spentPropertyPoints[j] = 0;
                            }

                            DialogHelper.getInstance(scene).showMessage("Property points all returned, redistribute them.", null, 2);
                        } else {
                            DialogHelper.getInstance(scene).showMessage("Not enough money.", null, 2);
                        }
                    }
                }

                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;
            case 9:
            case 11:
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 22:
                if (panelOpen == 0) {
                    // With the panel closed, only these four codes go to turnPage, and 20 or
                    // 15 open the panel. Codes 9 and 19 just clear input.
                    if (key == 22 || key == 21 || key == 11 || key == 13) {
                        turnPage(key, panelId);
                    }

                    if (key == 20 || key == 15) {
                        scrollOffset = 0;
                        scrollTimer = 0;
                        panelOpen = 1;
                    }
                } else {
                    scrollOffset = 0;
                    scrollTimer = 0;
                    // A move resets the scroll so the new slot's text starts at the top.
                    // navigateIndex gets the direction key and a count of 4, and its result is
                    // narrowed to byte.
                    selectedIndex = (byte) GameScreen.navigateIndex(selectedIndex, 4, key, 2);
                }

                gameScreen.resetKeys();
                gameScreen.resetTouch();
        }

        // panelId returns to 0, and bit 0 of dirtyFlags is set; render clears it.
        panelId = 0;
        scene.dirtyFlags |= 1;
    }

    /**
     * Draws every value from the player's current fields on each call, so a spend or refund shows
     * on the next draw. Positions come from hudSet points of panelId, centred on the screen
     * middle.
     */
    @Override
    final void render(Canvas2 graphics) {
        drawPanel(graphics, panelId, 0);
        gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 2);
        gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 3);
        short[] titlePoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 4);
        short titleY = titlePoint[1];
        gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 5);
        gameScreen.drawVectorFrame(graphics, gameScreen.uiSet, GameScreen.screenWidth / 2, titleY, 16, -1, null);
        short[] iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 6);
        short leftMargin = iconPos[0];
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 5, iconPos[1] + 0, 16, 0, null);
        // The text in the rows at points 6 and 9 sits 37 + labelIndent right of the point and 5
        // below it.
        drawText(graphics, iconPos[0] + 2 + 35 + labelIndent, iconPos[1] + 2 + 3, "" + scene.player.stats[25]);
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 9);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 5, iconPos[1] + 0, 16, 1, null);
        // Whole percent, truncated: 30 of 120 gives 25%. experience[1] must not be 0.
        drawText(graphics, iconPos[0] + 2 + 35 + labelIndent, iconPos[1] + 2 + 3, scene.player.experience[0] * 100 / scene.player.experience[1] + "%");
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 7);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 5, iconPos[1] + 0, 16, 2, null);
        // The fill is progressWidth + 10 wide, so an empty bar still shows 10 pixels and a full
        // one (35 + 10) fits inside the 46-wide outline. Example: hp 50 of 200 gives 8, filled to
        // 18. vitals[1] must not be 0.
        int progressWidth = scene.player.vitals[0] * 35 / scene.player.vitals[1];
        graphics.setColor(0);
        graphics.drawRect(iconPos[0] + 2 + 15 + 3, iconPos[1] + 2, 46, 4);
        graphics.setColor(16711680);
        graphics.fillRect(iconPos[0] + 2 + 16 + 3, iconPos[1] + 3, progressWidth + 10, 3);
        // The clamp runs after the bar width is taken, so this frame's bar uses the unclamped
        // value and the text the clamped one. Example: 250 of 200 gives a fill of 53 while the
        // text reads 200/ 200.
        if (scene.player.vitals[0] > scene.player.vitals[1]) {
            scene.player.vitals[0] = scene.player.vitals[1];
        }

        drawText(graphics, iconPos[0] + 2 + 53 + labelIndent, iconPos[1] + 2, scene.player.vitals[0] + "/ " + scene.player.vitals[1]);
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 8);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 5, iconPos[1] + 0, 16, 3, null);
        // Same bar for stats[4] over stats[6], filled in blue (255) instead of red. Example: 30 of
        // 60 gives 17, filled to 27. stats[6] must not be 0.
        progressWidth = scene.player.stats[4] * 35 / scene.player.stats[6];
        graphics.setColor(0);
        graphics.drawRect(iconPos[0] + 2 + 15 + 3, iconPos[1] + 2, 46, 4);
        graphics.setColor(255);
        graphics.fillRect(iconPos[0] + 2 + 16 + 3, iconPos[1] + 3, progressWidth + 10, 3);
        if (scene.player.stats[4] > scene.player.stats[6]) {
            scene.player.stats[4] = scene.player.stats[6];
        }

        drawText(graphics, iconPos[0] + 2 + 53 + labelIndent, iconPos[1] + 2, scene.player.stats[4] + "/ " + scene.player.stats[6]);
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 10);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 4, null);
        // The values at points 10 to 13 are stats[7], 8, 9 and 24, the same fields the spend cases
        // raise for slots 0 to 3.
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2 + 3, "" + scene.player.stats[7]);
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 11);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 5, null);
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2 + 3, "" + scene.player.stats[8]);
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 12);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 6, null);
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2 + 3, "" + scene.player.stats[9]);
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 13);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 7, null);
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2 + 3, "" + scene.player.stats[24]);
        // Point 19 shows stats[23] plus twice stats[7], so each point spent in slot 0 raises it by
        // 2. Example: 10 and 20 give 50 before any companion share.
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 19);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 8, null);
        // The bonus term is scaled by skills[18][1] tenths. Example: a value of 5 adds half of
        // the base figure.
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + (scene.player.stats[23]
                + scene.player.stats[7] * 2
                + (scene.player.fairyCalled ? (scene.companion.stats[10] + scene.companion.stats[7] * 2) * scene.player.skills[18][1] / 10 : 0)));
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 20);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 9, null);
        // A 15% boost applies when critBonus is set. Example: a sum of 200 shows 230 with it and
        // 200 without.
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + ((100 + (scene.player.critBonus ? 15 : 0))
                * (scene.player.stats[12]
                + scene.player.stats[8]
                + scene.player.stats[9]) / 100
                + (scene.player.fairyCalled ? (scene.companion.stats[12] + scene.companion.stats[8] + scene.companion.stats[9]) * scene.player.skills[18][1] / 10 : 0)));
        // Points 21 and 22 show the maxima vitals[1] and stats[6], which slots 2 and 3 raise by 5
        // per point.
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 21);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 2, null);
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + scene.player.vitals[1]);
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 22);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 3, null);
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + scene.player.stats[6]);
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 23);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 10, null);
        // The weapon's enchant (equipSlots[0][4], 0 for none) adds a value read from itemData. It
        // uses row enchant + firstEnchantRow - 1 and a different column for each stat below (6, 9, 8, 7,
        // 5), and it counts only when that value is positive.
        int enchantBonus = 0;
        if (scene.player.equipSlots[0][4] > 0) {
            int enchant = scene.player.equipSlots[0][4];
            int enchantBase = scene.player.firstEnchantRow;
            // The value is read once for the test and again to store it. A zero or negative value
            // leaves the bonus at 0.
            if (GameScreen.readVectorValue(scene.gameScreen.itemData, enchant + enchantBase - 1, 6, null) > 0) {
                enchantBonus = GameScreen.readVectorValue(scene.gameScreen.itemData, enchant + enchantBase - 1, 6, null);
            }
        }

        // Point 23 sums bonuses[0], stats[8]/28, stats[24]/14, critRate, the column-6 enchant, the
        // companion share and skills[12][1]. Example: stats[8] 56 and stats[24] 28 add 2 each. A
        // spent point changes the row only when it crosses a multiple of 28 or 14.
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + (scene.player.bonuses[0]
                + scene.player.stats[8] / 28
                + scene.player.stats[24] / 14
                + scene.player.critRate
                + enchantBonus
                + (scene.player.fairyCalled ? (scene.companion.bonuses[0] + scene.companion.stats[8] / 28 + scene.companion.stats[24] / 14 + scene.companion.critRate) * scene.player.skills[18][1] / 10 : 0)
                + scene.player.skills[12][1]) + "%");
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 24);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 16, null);
        // The base is 85%, plus 15 with critBonus, plus 2 per point of skills[14][1].
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + (85 + (scene.player.critBonus ? 15 : 0) + scene.player.skills[14][1] * 2) + "%");
        // Reset before each lookup so that a column with no positive value does not keep the
        // previous row's bonus.
        enchantBonus = 0;
        if (scene.player.equipSlots[0][4] > 0) {
            int enchant = scene.player.equipSlots[0][4];
            int enchantBase = scene.player.firstEnchantRow;
            if (GameScreen.readVectorValue(scene.gameScreen.itemData, enchant + enchantBase - 1, 9, null) > 0) {
                enchantBonus = GameScreen.readVectorValue(scene.gameScreen.itemData, enchant + enchantBase - 1, 9, null);
            }
        }

        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 25);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 11, null);
        // Point 25 shows bonuses[1] plus the column-9 enchant plus stats[8]/28, so slot 1 feeds
        // this row as well.
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + (scene.player.bonuses[1] + enchantBonus + scene.player.stats[8] / 28) + "%");
        enchantBonus = 0;
        if (scene.player.equipSlots[0][4] > 0) {
            int enchant = scene.player.equipSlots[0][4];
            int enchantBase = scene.player.firstEnchantRow;
            if (GameScreen.readVectorValue(scene.gameScreen.itemData, enchant + enchantBase - 1, 8, null) > 0) {
                enchantBonus = GameScreen.readVectorValue(scene.gameScreen.itemData, enchant + enchantBase - 1, 8, null);
            }
        }

        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 26);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 24, null);
        // Point 26 uses bonuses[5] with column 8, and point 27 uses bonuses[4] with column 7.
        // Neither row reads a slot stat.
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + (scene.player.bonuses[5] + enchantBonus) + "%");
        enchantBonus = 0;
        if (scene.player.equipSlots[0][4] > 0) {
            int enchant = scene.player.equipSlots[0][4];
            int enchantBase = scene.player.firstEnchantRow;
            if (GameScreen.readVectorValue(scene.gameScreen.itemData, enchant + enchantBase - 1, 7, null) > 0) {
                enchantBonus = GameScreen.readVectorValue(scene.gameScreen.itemData, enchant + enchantBase - 1, 7, null);
            }
        }

        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 27);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 15, null);
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + (scene.player.bonuses[4] + enchantBonus) + "%");
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 28);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 17, null);
        // This row has no enchant term; it is bonuses[2] plus skills[13][1].
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + (scene.player.bonuses[2] + scene.player.skills[13][1]) + "%");
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 29);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 18, null);
        enchantBonus = 0;
        if (scene.player.equipSlots[0][4] > 0) {
            int enchant = scene.player.equipSlots[0][4];
            int enchantBase = scene.player.firstEnchantRow;
            if (GameScreen.readVectorValue(scene.gameScreen.itemData, enchant + enchantBase - 1, 5, null) > 0) {
                enchantBonus = GameScreen.readVectorValue(scene.gameScreen.itemData, enchant + enchantBase - 1, 5, null);
            }
        }

        // Point 29 shows bonuses[3], the column-5 enchant and skills[15][1].
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2, "" + (scene.player.bonuses[3] + enchantBonus + scene.player.skills[15][1]) + "%");
        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 14);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 19, null);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0] + 0, iconPos[1] + 0, 16, 20, null);
        // Spare points at point 14. Frames 22 and 23, drawn beside it at point 6's x + 5, mark
        // where handleInput places the reset touch rect.
        drawText(graphics, iconPos[0] + 2 + 23 + labelIndent, iconPos[1] + 2 + 3, "" + scene.player.propertyPoints);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, leftMargin + 5, iconPos[1] + 0, 16, 22, null);
        gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, leftMargin + 5, iconPos[1] + 0, 16, 23, null);

        // Each of the four slot buttons uses frame 13 while spare points remain and frame 14 at
        // zero; with zero, the spend case does nothing.
        for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
            iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 15 + slotIndex);
            if (scene.player.propertyPoints > 0) {
                gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0], iconPos[1], 16, 13, null);
            } else {
                gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, iconPos[0], iconPos[1], 16, 14, null);
            }
        }

        short[] arrowPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 15 + selectedIndex);
        short arrowX = arrowPos[0];
        short arrowY = arrowPos[1];
        // The arrow is drawn only with the panel open and with neither coordinate equal to -1. bob
        // cycles through 1, 2 and 3 as packedState[0] grows, changing every 2 counts. Example: 10
        // gives 5, 5 % 3 = 2, bob 3.
        if (arrowX != -1 && arrowY != -1 && panelOpen == 1) {
            int bob = scene.packedState[0] / 2 % 3 + 1;
            gameScreen.drawVectorFrame(graphics, gameScreen.iconVector, arrowX + bob, arrowY + bob, 5, 2, null);
        }

        short[] descStartPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 31);
        short descStartX = descStartPos[0];
        short descStartY = descStartPos[1];
        short[] descEndPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 32);
        short descEndX = descEndPos[0];
        short descEndY = descEndPos[1];
        gameScreen.drawVectorFrame(graphics, gameScreen.uiSet, GameScreen.screenWidth / 2, descStartY, 16, -1, null);
        // The box spans points 31 and 32, and the clip is inset 2 pixels from it so scrolled lines
        // are cut at its edges. Text is wrapped to the box width minus 10.
        graphics.setClip(descStartX + 2, descStartY + 2, descEndX - descStartX - 4, descEndY - descStartY - 2);
        if (panelOpen == 1) {
            // The selected slot's description is wrapped again on every frame while the panel is
            // open.
            wrappedLines = gameScreen.wrapText(descriptionLines[selectedIndex], descEndX - descStartX - 10, false);
            int availableHeight = descEndY - descStartY;
            int yOffset = 10;

            // Lines start 10 below point 31 and step by lineHeight, all shifted up by
            // scrollOffset. The bound compares the line index with availableHeight, which is a
            // height in pixels.
            for (int lineIndex = 0; lineIndex < availableHeight && lineIndex < wrappedLines.length; ++lineIndex) {
                GameScreen.drawLabel(wrappedLines[lineIndex], GameScreen.screenWidth / 2 - (descEndX - descStartX) / 2 + 5 + 1, descStartY + yOffset - scrollOffset, graphics, 5912108, 13669736, 20);
                yOffset += gameScreen.lineHeight;
            }

            // slowly scroll long descriptions, then restart from the top
            if (wrappedLines.length > 2 && subMenu == 0) {
                // Runs only for more than 2 lines with subMenu at 0. A cycle lasts 2 * lineHeight
                // + 1 frames: timer values 1 to lineHeight hold still, the next lineHeight frames
                // move one pixel each, and then the timer returns to 0, so each cycle scrolls one
                // line.
                ++scrollTimer;
                if (scrollTimer > gameScreen.lineHeight) {
                    if (scrollTimer <= gameScreen.lineHeight * 2) {
                        ++scrollOffset;
                    } else {
                        scrollTimer = 0;
                    }
                }

                // Restarts once the offset passes the height of all lines but two. Example:
                // lineHeight 12 and 4 lines allow up to 24, so the next step to 25 goes back to 0.
                if (scrollOffset > (wrappedLines.length - 2) * gameScreen.lineHeight) {
                    scrollTimer = 0;
                    scrollOffset = 0;
                }
            }
        }

        iconPos = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 1);
        // Soft keys are placed at screenWidth minus point 1's x, at point 1's y.
        drawSoftKeys(graphics, GameScreen.screenWidth - iconPos[0], iconPos[1], 3);
        // Clearing the flags marks the frame as drawn until handleInput sets bit 0 again.
        scene.dirtyFlags = 0;
    }
}
