/*
 * Runs the skill tree screen: handleInput turns a touch into a key code through hot rects and cell
 * lookups, then a single switch acts on that key according to panelOpen and subMenu, and render
 * draws the tree and the overlay for the current sub-menu from the same sprite points. Both
 * methods share selectedIndex, cursorIndex, slotIndex, menuList, textScroll and the
 * scrollY/scrollTick auto-scroll pair. menuList is built when the tree is confirmed and must exist
 * before subMenu 3 is handled or drawn. handleInput sets bit value 1 in scene.dirtyFlags and
 * render sets the flags back to 0 once it has drawn a frame.
 */
package com.game;

import lib.midp.compat.ui.Canvas2;

/**
 * Skill tree screen. panelOpen 0 is the overview and panelOpen 1 browses the tree. Within it, subMenu
 * 0 is the tree, 3 the option list, 1 the slot picker and 2 the full description.
 */
public final class MagicHandler extends BaseScreen {

    /**
     * Takes gameScreen from the scene and starts with the cursor on skill 0. Every lookup below
     * reads skillTable through that gameScreen.
     */
    public MagicHandler(BattleScene2 scene) {
        super(scene);
        gameScreen = scene.gameScreen;
        selectedIndex = 0;
    }
    /**
     * First wrapped line shown in the full-description view. It is set to 0 when that view opens
     * from the option list and is then moved only by navigateIndex.
     */
    int textScroll;

    /** The hot-key slot in the picker. */
    short slotIndex;

    /**
     * Column 0 of the skill's skillTable row is its name. readVectorValue writes strings into the
     * one-element array and returns numeric columns.
     */
    private String getSkillName(int index) {
        String[] text = new String[]{""};
        GameScreen.readVectorValue(gameScreen.skillTable, index, 0, text);
        return text[0];
    }
    /**
     * Pixel offset of the auto-scrolling description in the tree view. Every touch or move on the
     * tree sets it to 0, and render advances it while scrollTick counts frames.
     */
    short scrollY = 0;
    short scrollTick = 0;
    /**
     * Holds the description as wrapped by the last render. It is rewrapped on every frame in which
     * panelOpen is 1.
     */
    String[] descriptionLines = new String[]{""};

    @Override
    final void handleInput(int key, int touch) {
        // While the skills or fairy tutorial runs (skillsTutorial, fairyTutorial), touches are not
        // translated into keys, but the key passed in still goes through the switch below.
        if (!scene.player.skillsTutorial && !scene.player.fairyTutorial) {
            // Clears the previous frame's rects so that only the rects set below can match this
            // touch.
            gameScreen.clearHotRects();
            if (touch != 0) {
                // The touch packs x into the high 16 bits and y into the low 16 bits, so
                // 0x00C80064 gives x 200 and y 100.
                int touchX = touch >> 16;
                int touchY = touch & 0xffff;
                gameScreen.resetTouch();
                // Sprite points 0 and 1 of the panel place the OK and back buttons. Both rects
                // take their y from backPoint minus 30, so they share one row. OK maps to -6 and
                // back maps to -5.
                short okPoint[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 0);
                short backPoint[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 1);
                gameScreen.setHotRect(0, okPoint[0], backPoint[1] - 30, 30, 30, -6);
                gameScreen.setHotRect(1, backPoint[0] - 30, backPoint[1] - 30, 30, 30, -5);
                // Each branch below may add hot rects and call findHotKey again, so the last call
                // decides the key. With panelOpen 0, rect 2 covers the band between the top and bottom 30
                // pixels with key -6, so a tap there acts as confirm.
                key = gameScreen.findHotKey(touchX, touchY);
                touchTabBar(touchX, touchY);
                if (panelOpen == 0) {
                    gameScreen.setHotRect(2, 0, 30, GameScreen.screenWidth, GameScreen.screenHeight - 60, -6);
                    key = gameScreen.findHotKey(touchX, touchY);
                } else if (subMenu == 0) {
                    // Any touch on the tree restarts the description scroll, even one that hits no
                    // icon or button.
                    scrollY = 0;
                    scrollTick = 0;
                    boolean hit = false;
                    // Icons are tested only when no button was hit. All 19 skills use sprite
                    // points 4 to 22. Tapping the icon that is already selected gives key 12,
                    // which confirms. Tapping any other icon only selects it. If boxes overlap,
                    // the last skill that matches wins.
                    if (key == 0) {
                        int rect[] = new int[4];
                        for (int skill = 0; skill < 19; skill++) {
                            short origin[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 4);
                            // Subtracting these offsets moves skill 0's icon to (screenWidth/2 -
                            // 90, screenHeight/2 - 86), and every other icon keeps its spacing
                            // from skill 0. render uses the same offsets.
                            short offsetX = (short) (origin[0] - GameScreen.screenWidth / 2 + 58 + 32);
                            short offsetY = (short) (origin[1] - GameScreen.screenHeight / 2 + 58 + 28);
                            short iconPoint[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, skill + 4);
                            // icon hit box, shifted the same way as the icons are drawn
                            rect[0] = iconPoint[0] - offsetX - 15;
                            rect[1] = iconPoint[1] - offsetY - 15;
                            // Entries 2 and 3 are the right and bottom edges, not a width and
                            // height, so the box reaches 15 pixels to each side of the icon
                            // centre.
                            rect[2] = iconPoint[0] - offsetX + 15;
                            rect[3] = iconPoint[1] - offsetY + 15;
                            if (GameScreen.contains(rect, touchX, touchY)) {
                                if (skill == selectedIndex) {
                                    key = 12;
                                } else {
                                    scrollY = 0;
                                }
                                selectedIndex = (short) skill;
                                hit = true;
                            }
                        }

                    }
                    if (!hit) {
                        // The x coordinate comes from point 2, which is render's left edge, and
                        // the y coordinate from point 3, which is render's bottom edge. The reset
                        // rect therefore follows the reset icon drawn near the bottom-left corner.
                        short resetX = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 2)[0];
                        short resetY = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 3)[1];
                        // This rect is centred on the reset icon that render() places at left + 15.
                        // With width 60, x spans from left - 15 to left + 45. Unlike setHotRect,
                        // setTouchRect takes floats, here scaled by scaleX and scaleY. Key 7 triggers
                        // the reset case.
                        gameScreen.setTouchRect(2, (resetX + 15 - 30) * GameScreen.scaleX, (resetY - gameScreen.font.getHeight() - 2 - 10) * GameScreen.scaleY, 60F, 30F, 7);
                        key = gameScreen.findHotKey(touchX, touchY);
                    }
                } else if (subMenu == 3) {
                    // The list height is one 30-pixel row per option plus one row for the buttons.
                    // Three options give 120, so the frame spans screenHeight/2 - 60 to
                    // screenHeight/2 + 60 and both buttons sit at screenHeight/2 + 30.
                    short listHeight = (short) ((menuList.length + 1) * 30);
                    gameScreen.setHotRect(0, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + listHeight / 2 - 30, 30, 30, -6);
                    gameScreen.setHotRect(1, GameScreen.screenWidth / 2 + 80 - 30, GameScreen.screenHeight / 2 + listHeight / 2 - 30, 30, 30, -5);
                    key = gameScreen.findHotKey(touchX, touchY);
                    // Looks the touch up in a single column of menuList.length rows, each 160 by
                    // 30, starting at the top of the frame. It returns -1 when the touch is
                    // outside every row.
                    int cell = GameScreen.findCellIndex(touchX, touchY, menuList.length, 1, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - listHeight / 2, 160, 30);
                    if (cell != -1) {
                        // Tapping the highlighted row confirms it with key 12. Tapping another row
                        // moves the cursor there and keeps the key from the button lookup, which
                        // is 0 unless a button was hit.
                        key = cell != cursorIndex ? key : 12;
                        cursorIndex = (short) cell;
                    }
                } else if (subMenu == 1) {
                    // The first slot centre lies at (screenWidth/2 - 80, screenHeight/2 - 20), and
                    // the later slots are 40 pixels apart, the same positions render uses.
                    short slotX = (short) (GameScreen.screenWidth / 2 - 120 + 40);
                    short slotY = (short) (GameScreen.screenHeight / 2 - 45 + 25);
                    gameScreen.resetTouch();
                    gameScreen.setHotRect(0, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 45 - 30, 30, 30, -6);
                    gameScreen.setHotRect(1, GameScreen.screenWidth / 2 + 120 - 30, GameScreen.screenHeight / 2 + 45 - 30, 30, 30, -5);
                    key = gameScreen.findHotKey(touchX, touchY);
                    // There are five 40x40 cells, one per slot. They are centred on slotX + n *
                    // 40, as drawn in render().
                    int cell = GameScreen.findCellIndex(touchX, touchY, 1, 5, slotX - 20, slotY - 20, 40, 40);
                    if (cell != -1) {
                        // Works like the option list: tapping the current slot confirms it and
                        // tapping another slot only moves to it.
                        key = cell != slotIndex ? key : 12;
                        slotIndex = (short) cell;
                    }
                } else if (subMenu == 2) {
                    gameScreen.resetTouch();
                    // In the description view, two 21x21 rects just left and right of centre at
                    // the bottom give keys 9 and 15. The navigation case passes these keys to
                    // navigateIndex to scroll textScroll, and render draws the scroll arrows over
                    // them.
                    gameScreen.setHotRect(0, (GameScreen.screenWidth >> 1) - 25, GameScreen.screenHeight / 2 + 125 - 20, 21, 21, 9);
                    gameScreen.setHotRect(1, (GameScreen.screenWidth >> 1) + 6, GameScreen.screenHeight / 2 + 125 - 20, 21, 21, 15);
                    gameScreen.setHotRect(2, GameScreen.screenWidth / 2 + 120 - 30, GameScreen.screenHeight / 2 + 125 - 30, 30, 30, -5);
                    key = gameScreen.findHotKey(touchX, touchY);
                }
            }
        }
        // Keys -6, 12 and 23 confirm, the next group moves, 7 resets and -5 goes back. Any other
        // key skips every case and only reaches the panelId and dirtyFlags update at the end.
        switch (key) {
            case -6:
            case 12:
            case 23:
                if (panelOpen == 0) {
                    scrollY = 0;
                    scrollTick = 0;
                    panelOpen = 1;
                } else if (subMenu == 0) {
                    int skill = selectedIndex;
                    int count = 0;
                    // Option 1, the level-up, and option 8, the description, are always offered.
                    // Option 3, the slot assignment, is offered only when getSkillType for the
                    // skill does not return 1.
                    menuFlags[1] = 1;
                    if (scene.encounters.getSkillType((byte) skill) != 1) {
                        menuFlags[3] = 1;
                    }
                    menuFlags[8] = 1;
                    // This makes two passes: count the set flags, then fill menuList in ascending
                    // index order. Flags 1, 3 and 8 give {1, 3, 8}. The switch at the confirm step
                    // matches on these ids, not on list position.
                    for (int i = 0; i < menuFlags.length; i++) {
                        if (menuFlags[i] == 1) {
                            count++;
                            count = (byte) count;
                        }
                    }

                    menuList = new byte[count];
                    byte pos = 0;
                    for (int i = 0; i < menuFlags.length; i++) {
                        if (menuFlags[i] == 1) {
                            menuList[pos] = (byte) i;
                            pos++;
                        }
                    }

                    subMenu = 3;
                } else if (subMenu == 1) {
                    // Puts the selected skill into the chosen slot, then sets to -1 every other
                    // one of the six hotkeySkills entries that holds the same skill, so the skill
                    // sits in one slot only. For example, moving skill 4 from slot 2 to slot 0
                    // leaves slot 0 with 4 and slot 2 with -1.
                    scene.player.hotkeySkills[slotIndex] = (byte) selectedIndex;
                    for (int i = 0; i < 6; i++) {
                        if (i != slotIndex && selectedIndex == scene.player.hotkeySkills[i]) {
                            scene.player.hotkeySkills[i] = -1;
                        }
                    }

                    slotIndex = 0;
                    subMenu = 0;
                } else if (subMenu == 3) {
                    // cursorIndex is a position in menuList, while the switch matches the option
                    // id stored at that position.
                    short option = cursorIndex;
                    switch (menuList[option]) {
                        case 8:
                            textScroll = 0;
                            cursorIndex = 0;
                            subMenu = 2;
                            clearMenuFlags();
                            break;

                        case 3:
                            // Column 1 of skills is the learned level, which the tree shows
                            // as level/max. Only skills with a level above 0 can be put in a slot.
                            if (scene.player.skills[selectedIndex][1] > 0) {
                                cursorIndex = 0;
                                subMenu = 1;
                            } else {
                                DialogHelper.getInstance(scene).showMessage(scene.hintStrings[96], null, 2);
                            }
                            clearMenuFlags();
                            break;

                        case 1:
                            // Column 10 holds up to three '%'-separated entries of the form
                            // skill/level, and a skill of -1 means that entry sets no requirement.
                            // For example, "2/3%5/1" requires skill 2 at level 3 or more and skill
                            // 5 at level 1 or more. The first entry is always parsed, so it must
                            // be numeric or parseInt throws. Any entries after the third are
                            // ignored.
                            boolean prerequisitesMet = true;
                            String requirement[] = new String[]{""};
                            GameScreen.readVectorValue(gameScreen.skillTable, selectedIndex, 10, requirement);
                            // Column 9 is the maximum level, the same number render shows after
                            // the slash in level/max.
                            byte maxLevel = (byte) GameScreen.readVectorValue(scene.gameScreen.skillTable, selectedIndex, 9, null);
                            String requirements[] = GameScreen.splitString(requirement[0], '%');
                            String parts[] = GameScreen.splitString(requirements[0], '/');
                            if (Integer.parseInt(parts[0]) != -1 && scene.player.skills[Integer.parseInt(parts[0])][1] < Integer.parseInt(parts[1])) {
                                prerequisitesMet = false;
                            }
                            if (requirements.length > 1) {
                                parts = GameScreen.splitString(requirements[1], '/');
                                if (Integer.parseInt(parts[0]) != -1 && scene.player.skills[Integer.parseInt(parts[0])][1] < Integer.parseInt(parts[1])) {
                                    prerequisitesMet = false;
                                }
                            }
                            if (requirements.length > 2) {
                                parts = GameScreen.splitString(requirements[2], '/');
                                if (Integer.parseInt(parts[0]) != -1 && scene.player.skills[Integer.parseInt(parts[0])][1] < Integer.parseInt(parts[1])) {
                                    prerequisitesMet = false;
                                }
                            }
                            if (prerequisitesMet) {
                                // A level-up needs the level to be below the maximum and at least
                                // one point in skillPoints, and it spends one point. Columns 1, 8
                                // and 4 are then copied into entries 3, 5, and both 4 and 2.
                                if (scene.player.skills[selectedIndex][1] < maxLevel) {
                                    if (scene.player.skillPoints > 0) {
                                        scene.player.skills[selectedIndex][1]++;
                                        scene.player.skillPoints--;
                                        scene.player.skills[selectedIndex][3] = (byte) GameScreen.readVectorValue(scene.gameScreen.skillTable, selectedIndex, 1, null);
                                        scene.player.skills[selectedIndex][5] = (byte) GameScreen.readVectorValue(scene.gameScreen.skillTable, selectedIndex, 8, null);
                                        byte value = (byte) GameScreen.readVectorValue(scene.gameScreen.skillTable, selectedIndex, 4, null);
                                        scene.player.skills[selectedIndex][4] = scene.player.skills[selectedIndex][2] = value;
                                    } else {
                                        // Appends "1", the number of points a level-up costs, to
                                        // the hint text.
                                        DialogHelper.getInstance(scene).showMessage((new StringBuilder(String.valueOf(scene.hintStrings[93]))).append("1").toString(), null, 2);
                                    }
                                } else {
                                    DialogHelper.getInstance(scene).showMessage(scene.hintStrings[94], null, 2);
                                }
                            } else {
                                DialogHelper.getInstance(scene).showMessage("Must fulfill the last level skills", null, 2);
                            }
                            // Every level-up outcome, whether it succeeds or shows a message,
                            // returns to the tree.
                            subMenu = 0;
                            clearMenuFlags();
                            break;
                    }
                }
                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;

            case 20:
            case 21:
            case 22:
            case 15:
            case 13:
            case 19:
            case 11:
            case 9:
                // Column 6 lists the tree neighbours as "a/b/c/d". Keys 20 and 15 take a, 22 and
                // 13 take b, 19 and 9 take c, and 21 and 11 take d, so all four entries must
                // exist. For example, with "3/5/7/2" key 22 selects skill 5. An empty column
                // leaves the selection where it is.
                if (panelOpen != 0) {
                    if (subMenu == 0) {
                        scrollY = 0;
                        scrollTick = 0;
                        String neighbours[] = new String[]{""};
                        GameScreen.readVectorValue(gameScreen.skillTable, selectedIndex, 6, neighbours);
                        if (!neighbours[0].equals("")) {
                            String links[] = GameScreen.splitString(neighbours[0], '/');
                            if (key == 20 || key == 15) {
                                selectedIndex = (short) Integer.parseInt(links[0]);
                            } else if (key == 22 || key == 13) {
                                selectedIndex = (short) Integer.parseInt(links[1]);
                            } else if (key == 19 || key == 9) {
                                selectedIndex = (short) Integer.parseInt(links[2]);
                            } else {
                                selectedIndex = (short) Integer.parseInt(links[3]);
                            }
                        }
                    } else if (subMenu == 1) {
                        // Moves the slot cursor through the five picker slots. The trailing 1 is a
                        // mode argument that differs from the 2 passed in the other sub-menus.
                        slotIndex = (byte) GameScreen.navigateIndex(slotIndex, 5, key, 1);
                    } else if (subMenu == 2) {
                        String text[] = new String[]{""};
                        GameScreen.readVectorValue(gameScreen.skillTable, selectedIndex, 7, text);
                        // Wraps at the same width of 230 as render's description view, so both see
                        // the same line count. With a lineHeight of 16, visibleLines is 15. Twenty
                        // lines then give navigateIndex 6 positions, so textScroll stays in 0 to
                        // 5. Text that fits never scrolls.
                        String lines[] = gameScreen.wrapText((new StringBuilder(String.valueOf(getSkillName(selectedIndex)))).append("\uff1a\n").append(text[0]).toString(), 230, false);
                        int visibleLines = 240 / gameScreen.lineHeight;
                        if (lines.length > visibleLines) {
                            textScroll = GameScreen.navigateIndex(textScroll, (lines.length - visibleLines) + 1, key, 2);
                        }
                    } else if (subMenu == 3) {
                        // Moves the option cursor within the bounds of menuList.
                        cursorIndex = (byte) GameScreen.navigateIndex(cursorIndex, menuList.length, key, 2);
                    }
                } else {
                    // With panelOpen 0, these keys go to turnPage, while 20 and 15 enter the tree just
                    // like confirm does.
                    if (key == 22 || key == 21 || key == 11 || key == 13) {
                        turnPage(key, panelId);
                    }
                    if (key == 20 || key == 15) {
                        scrollY = 0;
                        scrollTick = 0;
                        panelOpen = 1;
                    }
                }
                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;

            case 7:
                // Reset works only on the tree, after the dialog returns true and only if money is
                // at least 30000. Every skill's level is refunded into skillPoints, so levels 2, 3
                // and 1 return 6 points. All levels are then set to 0, all six hot-key slots are
                // set to -1 and four skill-icon flags are cleared.
                if (panelOpen != 0 && subMenu == 0 && DialogHelper.getInstance(scene).confirm("Spend 30000 golds to reset the skill points?", 0)) {
                    if (scene.player.money >= 30000) {
                        scene.player.money -= 30000;
                        int total = 0;
                        for (int i = 0; i < scene.player.skills.length; i++) {
                            total += scene.player.skills[i][1];
                        }

                        scene.player.skillPoints += (short) total;
                        for (int i = 0; i < scene.player.skills.length; i++) {
                            scene.player.skills[i][1] = 0;
                        }

                        for (int i = 0; i < 6; i++) {
                            scene.player.hotkeySkills[i] = -1;
                        }

                        scene.player.showSkillIcon3 = false;
                        scene.player.showSkillIcon7 = false;
                        scene.player.showSkillIcon11 = false;
                        scene.player.showSkillIcon18 = false;
                        DialogHelper.getInstance(scene).showMessage(scene.hintStrings[90], null, 2);
                    } else {
                        DialogHelper.getInstance(scene).showMessage("Not enough money", null, 2);
                    }
                }
                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;

            // Back steps out one level. From the tree it returns to panelOpen 0, and from a sub-menu it
            // returns to the tree. Case 0 is reached only outside panelOpen 1; it leaves the screen and
            // returns early, so the panelId and frame-dirty updates at the end of this method are
            // skipped.
            case -5:
                if (panelOpen == 1 && subMenu == 0) {
                    panelOpen = 0;
                    scrollY = 0;
                    scrollTick = 0;
                    selectedIndex = 0;
                } else {
                    switch (subMenu) {
                        case 1:
                            slotIndex = 0;
                            subMenu = 0;
                            break;

                        case 2:
                            subMenu = 0;
                            break;

                        case 3:
                            cursorIndex = 0;
                            clearMenuFlags();
                            subMenu = 0;
                            break;

                        case 0:
                            scene.exitPending = false;
                            scrollY = 0;
                            scrollTick = 0;
                            selectedIndex = 0;
                            close();
                            return;
                    }
                }
                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;
        }
        // From the first handled input on, panelId is 2, the layout index that every
        // getSpritePoint call in both methods reads.
        panelId = 2;
        scene.dirtyFlags |= 1;
    }

    @Override
    final void render(Canvas2 g) {
        // Points 2 and 3 of the panel are the inner frame's top-left and bottom-right corners, and
        // most positions below are measured from them.
        drawPanel(g, panelId, 0);
        short topLeft[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 2);
        short left = topLeft[0];
        short top = topLeft[1];
        short bottomRight[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 3);
        short right = bottomRight[0];
        short bottom = bottomRight[1];
        // Frames 16 and 17 are drawn at the same point, the second on top of the first.
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, left + 142 + 16, top + 3, 22, 15, null);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, left + 208 + 45, top + 3, 22, 16, null);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, left + 208 + 45, top + 3, 22, 17, null);
        // Clips to the inner frame so that tree lines and icons outside it are cut off.
        g.setClip(left + 4, top + 4, bottomRight[0] - left - 7, bottomRight[1] - top - 8);
        String text[] = new String[]{""};
        short selectedPoint[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, selectedIndex + 4);
        int cursorX = selectedPoint[0] - 58 - 32;
        int cursorY = selectedPoint[1] - 58 - 28;
        short origin[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 4);
        short offsetX = (short) (origin[0] - GameScreen.screenWidth / 2 + 58 + 32);
        short offsetY = (short) (origin[1] - GameScreen.screenHeight / 2 + 58 + 28);
        // connection lines between skills
        for (int skill = 0; skill < 19; skill++) {
            short point[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, skill + 4);
            short pointX = point[0];
            short pointY = point[1];
            GameScreen.readVectorValue(gameScreen.skillTable, skill, 5, text);
            if (!text[0].equals("")) {
                g.setColor(0);
                text = GameScreen.splitString(text[0], '/');
                short parentPoint[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, Integer.parseInt(text[0]) + 4);
                g.drawLine(pointX - offsetX, pointY - offsetY, parentPoint[0] - offsetX, parentPoint[1] - offsetY);
                for (int n = 1; n < text.length; n++) {
                    if (Integer.parseInt(text[n]) != 0) {
                        short linkPoint[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, Integer.parseInt(text[n]) + 4);
                        g.drawLine(pointX - offsetX, pointY - offsetY, linkPoint[0] - offsetX, linkPoint[1] - offsetY);
                    }
                }

            }
        }

        // For each skill, frame 29 draws the slot background, then the frame whose index equals
        // the skill id draws the skill itself, then level/max is written above and to the left of
        // it. The clip array holds the left, top, right and bottom edges.
        for (int skill = 0; skill < 19; skill++) {
            short point[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, skill + 4);
            short pointX = point[0];
            short pointY = point[1];
            short clip[] = new short[]{
                (short) (left + 4), (short) (top + 4), (short) (right - 3), (short) (bottom - 4)
            };
            gameScreen.drawVectorFrame(g, gameScreen.iconVector, pointX - offsetX, pointY - offsetY, 8, 29, clip);
            gameScreen.drawVectorFrame(g, gameScreen.iconVector, pointX - offsetX, pointY - offsetY, 8, skill, clip);
            byte level = scene.player.skills[skill][1];
            String levelText = (new StringBuilder(String.valueOf(level))).append("/").append(GameScreen.readVectorValue(scene.gameScreen.skillTable, skill, 9, null)).toString();
            scene.gameScreen.drawCharString(g, (pointX - offsetX) - 8, (pointY - offsetY) - 14, levelText, clip, 6, 5);
        }

        // The skill-point count is placed after the width of a fixed label string plus 10 pixels,
        // on the bottom row of the frame.
        gameScreen.drawVectorFrame(g, gameScreen.uiSet, GameScreen.screenWidth / 2 + 145, bottom - gameScreen.font.getHeight() - 2, 16, 21, null);
        scene.gameScreen.drawCharString(g, GameScreen.screenWidth / 2 + 145 + gameScreen.font.stringWidth("\u5929\u8D4B:") + 10, (bottom - gameScreen.font.getHeight() - 2 + 1) + 3, (new StringBuilder()).append(scene.player.skillPoints).toString(), null, 14, 5);
        // The reset icon sits at left + 15 on the bottom row, the point that handleInput's touch
        // rect with key 7 is built around.
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, left + 15, bottom - gameScreen.font.getHeight() - 2, 16, 22, null);
        gameScreen.drawVectorFrame(g, gameScreen.iconVector, left + 15, bottom - gameScreen.font.getHeight() - 2, 16, 23, null);
        // Points 23 and 24 are the corners of the description box. The clip inside it trims 2
        // pixels from the top and left and a further 8 from the bottom.
        short boxOrigin[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 23);
        short boxLeft = boxOrigin[0];
        short boxTop = boxOrigin[1];
        short boxCorner[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 24);
        gameScreen.drawVectorFrame(g, gameScreen.uiSet, GameScreen.screenWidth / 2, boxTop, 16, -1, null);
        g.setClip(boxLeft + 2, boxTop + 2, boxCorner[0] - boxLeft - 4, boxCorner[1] - boxTop - 8);
        String description = (new StringBuilder(String.valueOf(""))).append(getSkillName(selectedIndex)).append("\uff1a").toString();
        GameScreen.readVectorValue(gameScreen.skillTable, selectedIndex, 7, text);
        description = (new StringBuilder(String.valueOf(description))).append(text[0]).toString();
        gameScreen.font.stringWidth(description);
        if (panelOpen == 1) {
            // lineY starts where two lines would be centred in the box, and scrollY then pulls the
            // whole block upward.
            descriptionLines = gameScreen.wrapText(description, boxCorner[0] - boxLeft - 10, false);
            int boxHeight = boxCorner[1] - boxTop;
            int lineY = (((boxCorner[1] - boxTop) - gameScreen.lineHeight * 2) / 2) + 2;
            for (int line = 0; line < boxHeight && line < descriptionLines.length; line++) {
                GameScreen.drawLabel(descriptionLines[line], GameScreen.screenWidth / 2 - (boxCorner[0] - boxLeft) / 2 + 5 + 1, (boxTop + lineY) - scrollY - 15, g, 5912108, 0xd09568, 20);
                lineY += gameScreen.lineHeight;
            }

            // auto-scroll long descriptions
            if (descriptionLines.length > 3 && subMenu == 0) {
                // With a lineHeight of 16, ticks 1 to 16 pause, ticks 17 to 32 each add 1 to
                // scrollY, and tick 33 sets the count back to 0. The text therefore moves one line
                // every 33 frames. With 5 lines it rewinds to the top once scrollY passes 32.
                scrollTick++;
                if (scrollTick > gameScreen.lineHeight) {
                    if (scrollTick <= gameScreen.lineHeight * 2) {
                        scrollY++;
                    } else {
                        scrollTick = 0;
                    }
                }
                if (scrollY > (descriptionLines.length - 3) * gameScreen.lineHeight) {
                    scrollTick = 0;
                    scrollY = 0;
                }
            }
        }
        // The cursor bob is packedState[0] / 2 % 3 + 1, so values 0 and 1 give 1, 2 and 3 give 2,
        // 4 and 5 give 3, and 6 gives 1 again. In any sub-menu the bob is fixed at 1 and the tree
        // cursor stays still.
        if (cursorX != -1 && cursorY != -1 && panelOpen == 1) {
            int bounce = 1;
            if (subMenu == 0) {
                bounce = (scene.packedState[0] / 2) % 3 + 1;
            }
            gameScreen.drawVectorFrame(g, gameScreen.iconVector, cursorX + bounce, cursorY + bounce, 5, 2, null);
        }
        // Removes the clip so that the overlays below can draw over the whole screen.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Draws the slot picker as a 250x90 frame holding five slots. Each slot shows its
        // background, then its assigned skill icon if the entry is not -1, then its label from
        // hintStrings 55 to 59.
        if (subMenu == 1) {
            gameScreen.drawTiledFrame(g, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 45, 250, 90, 16, 16, 5, 3);
            for (int slot = 0; slot < 5; slot++) {
                short slotX = (short) ((GameScreen.screenWidth / 2 - 120 + 40) + slot * 40);
                short slotY = (short) ((GameScreen.screenHeight / 2 - 45) + 25);
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, slotX, slotY, 8, 29, null);
                if (scene.player.hotkeySkills[slot] != -1) {
                    scene.gameScreen.drawVectorFrame(g, scene.gameScreen.iconVector, slotX, slotY, 8, scene.player.hotkeySkills[slot], null);
                }
                GameScreen.drawLabel(scene.hintStrings[slot + 55], slotX - gameScreen.font.stringWidth(scene.hintStrings[slot + 55]) / 2, slotY + 15, g, 5912108, 0xd09568, 20);
                if (slot == slotIndex) {
                    int bounce = (scene.packedState[0] / 2) % 3 + 1;
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, slotX + bounce, slotY + bounce, 5, 2, null);
                }
            }

            drawSoftKeys(g, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 45, 3);
        }
        // Rewraps the description each frame. The up arrow appears when textScroll is above 0 and
        // the down arrow while lines remain below the view. With 20 lines and 15 visible, position
        // 0 shows only the down arrow and position 5 shows only the up arrow.
        if (subMenu == 2) {
            gameScreen.drawTiledFrame(g, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - 125, 250, 250, 16, 16, 5, 3);
            String detail[] = new String[]{""};
            GameScreen.readVectorValue(gameScreen.skillTable, selectedIndex, 7, detail);
            String lines[] = gameScreen.wrapText((new StringBuilder(String.valueOf(getSkillName(selectedIndex)))).append("\uff1a\n").append(detail[0]).toString(), 230, false);
            int boxHeight = 240;
            DialogHelper.getInstance(scene).drawTextList(g, GameScreen.screenWidth / 2 - 120 + 5, GameScreen.screenHeight / 2 - 125 + 5, 250, boxHeight + 5, lines, textScroll, null, 5912108, 0xd09568, false);
            int visibleLines = 240 / gameScreen.lineHeight;
            if (textScroll > 0) {
                gameScreen.drawVectorFrame(g, gameScreen.uiSet, GameScreen.screenWidth / 2 - 20, GameScreen.screenHeight / 2 + 125 - 10, 4, 2, null);
            }
            if (visibleLines + textScroll < lines.length) {
                gameScreen.drawVectorFrame(g, gameScreen.uiSet, GameScreen.screenWidth / 2 + 12, GameScreen.screenHeight / 2 + 125 - 10, 4, 3, null);
            }
            drawSoftKeys(g, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + 125, 2);
        }
        if (subMenu == 3) {
            // This must match the listHeight used for the hit rects in handleInput, or taps will miss
            // the drawn rows.
            short listHeight = (short) ((menuList.length + 1) * 30);
            gameScreen.drawTiledFrame(g, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - listHeight / 2, 170, listHeight, 16, 16, 5, 3);
            drawSoftKeys(g, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + listHeight / 2, 3);
            // Stores the list geometry in gameScreen's menu fields. Each row's icon frame is the
            // option id itself, so ids 1, 3 and 8 each pick their own image.
            gameScreen.menuX = GameScreen.screenWidth / 2 - 80;
            gameScreen.menuY = (GameScreen.screenHeight / 2 - listHeight / 2) + 30 + 5;
            gameScreen.menuW = 160;
            gameScreen.menuH = 20;
            for (int row = 0; row < menuList.length; row++) {
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, GameScreen.screenWidth / 2, (GameScreen.screenHeight / 2 - listHeight / 2) + 5 + 3 + row * 30, 22, menuList[row], null);
                if (row == cursorIndex) {
                    int bounce = (scene.packedState[0] / 2) % 3 + 1;
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, GameScreen.screenWidth / 2 + 6 + bounce, (GameScreen.screenHeight / 2 - listHeight / 2) + 5 + row * 30 + 10 + bounce, 5, 2, null);
                }
            }

        }
        // Draws the back soft key at screenWidth minus the x of point 1, which mirrors that point
        // horizontally.
        short backPoint[] = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 1);
        drawSoftKeys(g, GameScreen.screenWidth - backPoint[0], backPoint[1], 3);
        // Cleared after a full redraw. handleInput sets bit 1 again whenever it handles input.
        scene.dirtyFlags = 0;
    }
}
