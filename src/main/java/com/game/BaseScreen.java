package com.game;

import lib.midp.compat.ui.Canvas2;

/**
 * The one base of the menu pages. BattleScene2 sets MenuState.current to the page id and then
 * builds the page; after that it calls handleInput every frame and render while the page is open.
 * Pages 0 to 8 (status, inventory, skills, forge, task detail, tasks, fairy, achievements, system)
 * form the ring that the left and right keys and the tab bar go round; the shop (9) and the
 * merchant (10) stand outside it.
 *
 * <p>Some members stand under several names, each the name one page's own lines use for it: the
 * scene and the engine are one object each, and the layout bytes and the option flags one array
 * each, set here once. The page id, the list state and the selection are plain values that only
 * their own page reads and writes.
 */
abstract class BaseScreen {

    /** The scene that opened the page (game, scene or battleScene in the pages). */
    BattleScene2 scene, game, battleScene;

    /** The engine (gameScreen or screen in the pages). */
    GameScreen gameScreen, screen;

    /**
     * The page id, which is the page's panel anim in bannerVector and its MenuState.current: panelId
     * (achievements, system, tasks, inventory), layer (skills, shop), focusIndex (status), frame
     * (forge), frameIndex (merchant).
     */
    int panelId, layer, focusIndex, frame, frameIndex;

    /** 1 while the page's list is open and 0 while only its tab shows: menuState, panelOpen, phase, open. */
    byte menuState, panelOpen, phase, open;

    /** The popup over the open list, 0 for none. */
    byte subMenu;

    /** Inventory and forge: 0 while the worn slots have the cursor, 1 while the grid has it. */
    byte menuMode, selectMode;

    /** The selected row, cell or entry (selectedItem in the inventory, selected in the merchant). */
    short selectedIndex, selectedItem, selected;

    /** The row the cursor shows in the system page and the shop; the shop's row is ShopScreen.selectedIndex. */
    int lastChoice;

    /** The worn slot (0 to 8) and the cursor in a popup list. */
    short selectedSlot, cursorIndex;

    /** The hole picked in the inventory's hole list. */
    short subSelect;

    /** The count of rows or grid cells the page lays out: slotCount, itemCount, rowCount, listSize. */
    short slotCount, itemCount, rowCount, listSize;

    /** The layout bytes: [0] cells per line, [1] visible lines, [2] cell or row size in pixels. */
    byte[] gridDims = new byte[] { 1, 0, 0 };
    byte[] grid, gridLayout, layoutSizes, layout;

    /** The option flags of a popup, by option id (the part in iconVector anim 22). */
    byte[] menuFlags = new byte[10];
    byte[] flags, skillFlags;

    /** The option ids of the open popup, in order. */
    byte[] menuList, subItems, skillIds;

    /**
     * The item rows of the grid: [0] id, [1] table (0 equipment, 1 consumable, 2 category-5 item,
     * 3 category-7 item), [2] count, [3] category, [4] enchant, [5..7] gems, [8] enhance level,
     * [9] excellent, [10] icon. options (inventory), items (forge), records (merchant).
     */
    short[][] options, items, records;

    /** Inventory: the hero's pendingItems index of each grid row, and the owned consumables. */
    int[] listMap;
    short[][] itemTable;

    /** Forge: the recipe of each grid cell. */
    short[] slotSkills;

    /** The stat preview of the selected equipment against the worn one, as the inventory names it. */
    short hpDelta, mpDelta, attackDelta, defenceDelta, hpMaxDelta, critDelta, pierceDelta, luckDelta, dodgeDelta,
            blockDelta;

    /** The same preview as the forge names it; its critDelta and luckDelta are other stats than above. */
    short atkDelta, defDelta, spdDelta, hitDelta, magDelta, defDelta2;

    BaseScreen(BattleScene2 scene) {
        this.scene = game = battleScene = scene;
        gameScreen = screen = scene.gameScreen;
        panelId = layer = focusIndex = frame = frameIndex = MenuState.current;
        grid = gridLayout = layoutSizes = layout = gridDims;
        flags = skillFlags = menuFlags;
    }

    /** key is a game key code (0 for none) and touch the touch point as x << 16 | y (0 for none). */
    abstract void handleInput(int key, int touch);

    abstract void render(Canvas2 g);

    /**
     * Leaves the menu: the page goes out of the scene's handlers, no page is open, and the scene goes
     * back to walking, or to the script runner while a script is running. Then a redraw and fresh input.
     */
    void close() {
        scene.handlers.removeAllElements();
        MenuState.current = -1;
        scene.packedStateSlot(0, scene.effectList.size() > 0 ? 18 : 4, true);
        scene.dirtyFlags |= 1;
        gameScreen.resetInput();
        gameScreen.clearTouch();
    }

    /** Left (21, 11) and right (22, 13) go to the neighbouring page of the ring. */
    void applyAction(int key, int panel) {
        showPage((panel + (key == 21 || key == 11 ? 8 : 1)) % 9);
    }

    /** The tab bar: the top 30 px hold one tab per page of the ring, and a tap opens that page. */
    void handleTouch(int x, int y) {
        for (int page = 0; page < 9; page++) {
            int[] tab = new int[] { page * GameScreen.screenWidth / 9, 0, (page + 1) * GameScreen.screenWidth / 9, 30 };
            if (page != MenuState.current && GameScreen.contains(tab, x, y)) {
                showPage(page);
                return;
            }
        }
    }

    /**
     * The next frame builds page in place of this one (scene states 6 to 14 are pages 0 to 8). A page
     * that a running script shows stays.
     */
    private void showPage(int page) {
        if (scene.effectList.size() > 0) {
            return;
        }
        scene.handlers.removeAllElements();
        scene.packedStateSlot(0, page + 6, true);
        scene.dirtyFlags |= 1;
        gameScreen.resetInput();
        gameScreen.clearTouch();
    }

    /** Draws the page's panel, anim panel of bannerVector, centred; variant 1 is the merchant's arena look. */
    void drawPanel(Canvas2 g, int panel, int variant) {
        gameScreen.drawVectorFrame(g, gameScreen.bannerVector, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                panel, -1, null);
    }

    /**
     * The soft keys in the two bottom corners: bit 0 of keys is OK in the box right of x, bit 1 Back
     * in the mirrored box; y is the bottom of the boxes (the -6 and -5 hot rects of the pages).
     */
    void drawSoftKeys(Canvas2 g, int x, int y, int keys) {
        MenuState.drawSoftKeys(g, (keys & 1) != 0 ? "OK" : "", (keys & 2) != 0 ? "Back" : "", x + 2, y - 8, 5912108);
    }

    /** The vertical distance between two layout points of bannerVector. */
    int computeSize(int panelA, int pointA, int panelB, int pointB) {
        return gameScreen.getSpritePoint(gameScreen.bannerVector, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                panelB, pointB)[1]
                - gameScreen.getSpritePoint(gameScreen.bannerVector, GameScreen.screenWidth / 2,
                        GameScreen.screenHeight / 2, panelA, pointA)[1];
    }

    /** Moves index in a grid of cols cells per line: up and down by a line, left and right by a cell, within 0..last. */
    int navigateGrid(int index, int rows, int cols, int last, int key) {
        switch (key) {
            case 9:
            case 19:
                if (index >= cols) {
                    index -= cols;
                }
                break;
            case 15:
            case 20:
                if (index / cols + 1 < rows && index + cols <= last) {
                    index += cols;
                }
                break;
            case 11:
            case 21:
                if (index > 0) {
                    index--;
                }
                break;
            case 13:
            case 22:
                if (index < last) {
                    index++;
                }
                break;
            default:
                break;
        }
        return index;
    }

    /** Clears the option flags after a popup closes. */
    void refreshMenu() {
        for (int i = 0; i < menuFlags.length; i++) {
            menuFlags[i] = 0;
        }
    }

    /**
     * Fills the item rows: kind 1 the merchant's stock, kind 2 the bag for worn slot arg (10: all of
     * it), kind 3 the forge's recipes for slot arg. The lists come with the inventory, forge and
     * merchant jobs; until then they are empty.
     */
    void updateView(int kind, int arg) {
        options = items = records = new short[0][];
        itemTable = new short[0][];
        listMap = new int[0];
        slotSkills = new short[0];
    }

    /** The grid cells to lay out: the rows, rounded up to whole pages of the layout. */
    short countItems() {
        int page = gridDims[0] * gridDims[1];
        int rows = options == null ? 0 : options.length;
        return (short) (rows <= page ? page : (rows + page - 1) / page * page);
    }

    /** The gem holes of equipment row id (the inventory and forge jobs give them; none until then). */
    byte getHoleCount(int id) {
        return 0;
    }

    /** The three material rows {kind, id, count, category, icon} of a recipe (kind 0: none). */
    short[][] getSkillSlots(int recipe) {
        return new short[3][5];
    }

    /** Puts count of the item of row into the bag; false if the bag refuses it (the jobs give the bag). */
    boolean applyItem(short[] row, int count) {
        return false;
    }

    /**
     * Adds delta (below 0: takes) of an item to the bag, an equipment row matched on all its fields.
     * The inventory, forge and merchant jobs give it its effect.
     */
    void applyItem(int id, int category, int delta, int table, int enchant, int gem1, int gem2, int gem3, int level,
            int excellent) {
    }

    /** Adds (sign 1) or takes (-1) the stats of equipment row id; -1 is no equipment. */
    void applyEquipBonus(int id, int sign) {
    }

    /** mode 0 wears row in slot, mode 1 takes the worn item off slot (into the bag, or dropped). */
    void applyEquipment(short[] row, int mode, int slot, boolean drop) {
    }

    /** The stat preview of row against the worn item of its slot; 0 where nothing changes. */
    void drawItemInfo(short[] row) {
        hpDelta = mpDelta = attackDelta = defenceDelta = hpMaxDelta = critDelta = pierceDelta = luckDelta = dodgeDelta
                = blockDelta = atkDelta = defDelta = spdDelta = hitDelta = magDelta = defDelta2 = 0;
    }

    /**
     * The two soft keys of a touch (the -6 box right of layout point 0 and the -5 box left of point 1,
     * both on point 1's bottom) and the tab bar; key stays as it is without a touch.
     */
    int touchKey(int key, int touch) {
        gameScreen.clearHotRects();
        if (touch != 0) {
            int x = touch >> 16;
            int y = touch & 0xFFFF;
            gameScreen.clearTouch();
            short left = gameScreen.getSpritePoint(gameScreen.bannerVector, GameScreen.screenWidth / 2,
                    GameScreen.screenHeight / 2, panelId, 0)[0];
            short[] corner = gameScreen.getSpritePoint(gameScreen.bannerVector, GameScreen.screenWidth / 2,
                    GameScreen.screenHeight / 2, panelId, 1);
            gameScreen.setHotRect(0, left, corner[1] - 30, 30, 30, -6);
            gameScreen.setHotRect(1, corner[0] - 30, corner[1] - 30, 30, 30, -5);
            key = gameScreen.findHotKey(x, y);
            handleTouch(x, y);
        }
        return key;
    }

    /** A number or label string in the status page's digit style. */
    void drawText(Canvas2 g, int x, int y, String text) {
        gameScreen.drawCharString(g, x, y, text, null, 14, 5);
    }
}
