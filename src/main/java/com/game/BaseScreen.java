package com.game;

import java.util.Vector;

import lib.midp.compat.ui.Canvas2;

/**
 * The one base of the menu pages. BattleScene2 sets MenuState.current to the page id and then
 * builds the page; after that it calls handleInput every frame and render while the page is open.
 * Pages 0 to 8 (status, inventory, skills, forge, task detail, tasks, fairy, achievements, system)
 * form the ring that the left and right keys and the tab bar go round; right from the system page,
 * and the bar's last tab, open the shop (9), whose own keys move its cursor (Back leaves it). The
 * merchant (10) stands outside them.
 */
abstract class BaseScreen {

    /** The scene that opened the page. */
    BattleScene2 scene;

    /** The engine. */
    GameScreen gameScreen;

    /** The page id, which is the page's panel anim in hudSet and its MenuState.current. */
    int panelId;

    /** 1 while the page's list is open and 0 while only its tab shows. */
    byte panelOpen;

    /** The popup over the open list, 0 for none. */
    byte subMenu;

    /** Inventory and forge: 0 while the worn slots have the cursor, 1 while the grid has it. */
    byte selectMode;

    /** The selected row, cell or entry. */
    short selectedIndex;

    /** The row the cursor shows in the system page and the shop; the shop's row is ShopScreen.selectedIndex. */
    int selectedRow;

    /** The worn slot (0 to 8) and the cursor in a popup list. */
    short selectedSlot, cursorIndex;

    /** The hole picked in the inventory's hole list. */
    short selectedHole;

    /** The count of rows or grid cells the page lays out. */
    short listSize;

    /** The layout bytes: [0] cells per line, [1] visible lines, [2] cell or row size in pixels. */
    byte[] gridLayout = new byte[] { 1, 0, 0 };

    /** The option flags of a popup, by option id (the part in iconVector anim 22). */
    byte[] menuFlags = new byte[10];

    /** The option ids of the open popup, in order. */
    byte[] menuList;

    /**
     * The item rows of the grid: [0] id, [1] table (0 equipment, 1 consumable, 2 category-5 item,
     * 3 category-7 item), [2] count, [3] category, [4] enchant, [5..7] gems, [8] enhance level,
     * [9] excellent, [10] icon.
     */
    short[][] items;

    /** Inventory: the hero's bagEquipment index of each grid row, and the owned consumables. */
    int[] listMap;
    short[][] countedItems;

    /** Forge: the recipe of each grid cell. */
    short[] recipeRows;

    /**
     * The stat preview of the selected equipment against the worn one. critDelta and luckDelta are the
     * crit rate and magic in the inventory, and the crit damage and crit rate in the forge.
     */
    short hpDelta, mpDelta, attackDelta, defenceDelta, dodgeDelta, critDelta, hitDelta, luckDelta, secondDefenceDelta,
            critDamageDelta, magicDelta;

    BaseScreen(BattleScene2 scene) {
        this.scene = scene;
        gameScreen = scene.gameScreen;
        panelId = MenuState.current;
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
        gameScreen.resetKeys();
        gameScreen.resetTouch();
    }

    /** Left (21, 11) and right (22, 13) go to the neighbouring page of the ring; right from the system page to the shop. */
    void turnPage(int key, int panel) {
        showPage(key == 21 || key == 11 ? (panel + 8) % 9 : panel + 1);
    }

    /** The tab bar: the top 30 px hold one tab per page of the ring and the shop's, and a tap opens that page. */
    void touchTabBar(int x, int y) {
        for (int page = 0; page < 10; page++) {
            int[] tab = new int[] { page * GameScreen.screenWidth / 10, 0, (page + 1) * GameScreen.screenWidth / 10, 30 };
            if (page != MenuState.current && GameScreen.contains(tab, x, y)) {
                showPage(page);
                return;
            }
        }
    }

    /**
     * The next frame builds page in place of this one (scene states 6 to 15 are pages 0 to 9). A page
     * that a running script shows stays.
     */
    private void showPage(int page) {
        if (scene.effectList.size() > 0) {
            return;
        }
        scene.handlers.removeAllElements();
        scene.packedStateSlot(0, page + 6, true);
        scene.dirtyFlags |= 1;
        gameScreen.resetKeys();
        gameScreen.resetTouch();
    }

    /** Draws the page's panel, anim panel of hudSet, centred; the arena's variant 1 draws the same panel. */
    void drawPanel(Canvas2 g, int panel, int variant) {
        gameScreen.drawVectorFrame(g, gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                panel, -1, null);
    }

    /**
     * The soft keys in the two bottom corners: bit 0 of keys is OK in the box right of x, bit 1 Back
     * in the mirrored box; y is the bottom of the boxes (the -6 and -5 hot rects of the pages). They
     * show whatever clip a page's box left.
     */
    void drawSoftKeys(Canvas2 g, int x, int y, int keys) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        MenuState.drawSoftKeys(g, (keys & 1) != 0 ? "OK" : "", (keys & 2) != 0 ? "Back" : "", x + 2, y - 8, 5912108);
    }

    /** The vertical distance between two layout points of hudSet. */
    int heightBetween(int panelA, int pointA, int panelB, int pointB) {
        return gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                panelB, pointB)[1]
                - gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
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
    void clearMenuFlags() {
        for (int i = 0; i < menuFlags.length; i++) {
            menuFlags[i] = 0;
        }
    }

    /**
     * Fills the item rows. Kind 2 is the bag for worn slot arg: the equipment of the slot's category
     * (slot s holds category s + 1), or for slot 8 the counted items (consumables and category-5
     * items), or all of it and the category-7 items for 10; listMap gives each equipment row's place
     * in the hero's bagEquipment. Kind 3 is the forge's recipes whose product goes to slot arg (8: the
     * items), recipeRows naming each one's recipe. The rows are copies. countedItems holds the counted
     * items. Kind 1 is the merchant's stock, the hero's shopItems (type 1 equipment, 2 a table 3
     * item, 3 a consumable; 0 none).
     */
    void loadItems(int kind, int arg) {
        BattleScene hero = scene.player;
        Vector rows = new Vector();
        Vector refs = new Vector();
        Vector counted = new Vector();
        for (int i = 0; i < hero.itemCounts.length + (arg == 10 ? hero.equipTable.length : 0); i++) {
            short[] item = i < hero.itemCounts.length ? hero.itemCounts[i] : hero.equipTable[i - hero.itemCounts.length];
            if (item[2] > 0) {
                counted.addElement(new short[] { item[0], item[1], item[2], item[3], 0, 0, 0, 0, 0, 0, item[4] });
            }
        }
        if (kind == 2) {
            for (int i = 0; i < hero.bagEquipment.size(); i++) {
                short[] entry = (short[]) hero.bagEquipment.elementAt(i);
                if (arg == 10 || entry[3] == arg + 1) {
                    rows.addElement(entry.clone());
                    refs.addElement(Integer.valueOf(i));
                }
            }
            for (int i = 0; arg >= 8 && i < counted.size(); i++) {
                rows.addElement(counted.elementAt(i));
                refs.addElement(Integer.valueOf(-1));
            }
        } else if (kind == 1) {
            for (int i = 0; i < hero.shopItems.length; i++) {
                short[] stock = hero.shopItems[i];
                if (stock[0] != 0) {
                    rows.addElement(new short[] { (short) (stock[0] == 2 ? stock[1] + hero.consumableCount : stock[1]),
                            (short) (stock[0] == 1 ? 0 : stock[0] == 2 ? 2 : 1), stock[2], stock[3], 0, 0, 0, 0, 0, 0,
                            stock[4] });
                    refs.addElement(Integer.valueOf(-1));
                }
            }
        } else if (kind == 3) {
            for (int recipe = 0; recipe < gameScreen.recipeTable.size() / 2 - 1; recipe++) {
                int table = GameScreen.readVectorValue(gameScreen.recipeTable, recipe, 0, null);
                int id = GameScreen.readVectorValue(gameScreen.recipeTable, recipe, 1, null);
                Vector data = table == 0 ? gameScreen.equipmentData : table == 1 ? gameScreen.itemData : gameScreen.menuItemsD;
                int category = GameScreen.readVectorValue(data, id, table == 2 ? 2 : 1, null);
                if (arg < 8 ? category == arg + 1 : category >= 9) {
                    rows.addElement(new short[] { (short) (table == 2 ? id + hero.consumableCount : id), (short) table, 1,
                            (short) category, 0, 0, 0, 0, 0, 0,
                            (short) GameScreen.readVectorValue(data, id, table == 2 ? 6 : 14, null) });
                    refs.addElement(Integer.valueOf(recipe));
                }
            }
        }
        items = new short[rows.size()][];
        rows.copyInto(items);
        countedItems = new short[counted.size()][];
        counted.copyInto(countedItems);
        listMap = new int[refs.size()];
        recipeRows = new short[refs.size()];
        for (int i = 0; i < refs.size(); i++) {
            listMap[i] = recipeRows[i] = (short) ((Integer) refs.elementAt(i)).intValue();
        }
    }

    /** The grid cells to lay out: the rows, rounded up to whole pages of the layout. */
    short countCells() {
        int page = gridLayout[0] * gridLayout[1];
        int rows = items == null ? 0 : items.length;
        return (short) (rows <= page ? page : (rows + page - 1) / page * page);
    }

    /** The gem holes of equipment row id (column 12 of the equipment table); none for -1. */
    byte getHoleCount(int id) {
        return id < 0 ? 0 : (byte) GameScreen.readVectorValue(gameScreen.equipmentData, id, 12, null);
    }

    /**
     * The three material rows {kind, id, count, category, icon} of recipe (a row of table 7: the
     * product's table (0 equipment, 1 consumable, 2 category-5 item) and row, then three materials of
     * kind 1 equipment, 2 category-5 item or 3 consumable, their row and count; kind 0: none).
     */
    short[][] getRecipeMaterials(int recipe) {
        short[][] slots = new short[3][5];
        for (int i = 0; i < 3; i++) {
            int kind = GameScreen.readVectorValue(gameScreen.recipeTable, recipe, 2 + i * 3, null);
            int id = GameScreen.readVectorValue(gameScreen.recipeTable, recipe, 3 + i * 3, null);
            Vector data = kind == 1 ? gameScreen.equipmentData : kind == 2 ? gameScreen.menuItemsD : gameScreen.itemData;
            if (kind != 0) {
                slots[i] = new short[] { (short) kind, (short) id,
                        (short) GameScreen.readVectorValue(gameScreen.recipeTable, recipe, 4 + i * 3, null),
                        (short) GameScreen.readVectorValue(data, id, kind == 2 ? 2 : 1, null),
                        (short) GameScreen.readVectorValue(data, id, kind == 2 ? 6 : 14, null) };
            }
        }
        return slots;
    }

    /** Puts count of the item of row into the bag; false if the bag refuses it. */
    boolean addToBag(short[] row, int count) {
        return addToBag(row[0], row[3], count, row[1], row[4], row[5], row[6], row[7], row[8], row[9]);
    }

    /**
     * Adds delta (below 0: takes) of an item to the bag: table 3 is a category-7 item, category 16
     * and up a category-5 item (its id counted from the hero's consumableCount), 9 to 15 a consumable,
     * and below 9 a piece of equipment, one bag entry each with the enchant, gems, enhance level and
     * excellence given, taken off only where they all match. False if the bag refuses it.
     */
    boolean addToBag(int id, int category, int delta, int table, int enchant, int gem1, int gem2, int gem3, int level,
            int excellent) {
        BattleScene hero = scene.player;
        if (table == 3 || category >= 9) {
            return hero.addItemOrGold(table == 3 ? id : category >= 16 ? id - hero.consumableCount : id,
                    table == 3 ? 7 : category >= 16 ? 5 : 6, delta, false);
        }
        short[] fields = { (short) id, 0, 1, (short) category, (short) enchant, (short) gem1, (short) gem2, (short) gem3,
                (short) level, (short) excellent };
        for (int n = 0; n < delta; n++) {
            if (!hero.addItemOrGold(id, 0, 1, false)) {
                return false;
            }
            System.arraycopy(fields, 4, (short[]) hero.bagEquipment.lastElement(), 4, 6);
        }
        for (int n = 0; n < -delta; n++) {
            for (int i = 0; i < hero.bagEquipment.size(); i++) {
                short[] entry = (short[]) hero.bagEquipment.elementAt(i);
                int k = 4;
                while (k < 10 && entry[k] == fields[k]) {
                    k++;
                }
                if (entry[0] == id && k == 10) {
                    hero.bagEquipment.removeElementAt(i);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * The stats an item gives (index: the hero's maximum HP and MP, stats 7, 8, 9, 12, 23 and 24,
     * bonuses 0 to 7, then the weapon enchant's columns 5 to 9), from each equipment column 2 to 11:
     * 2 HP, 3 MP, 4 magic, 5 defence, 6 attack, 7 crit, 9 dodge, 10 hit, 11 crit damage (8 holds the
     * excellent bonuses).
     */
    private static final byte[] GAIN_OF_COLUMN = { 0, 1, 10, 5, 6, 8, -1, 9, 12, 13 };

    /** Adds sign times the equipment table's stats of row id to gains. */
    private void addTableGains(int[] gains, int id, int sign) {
        for (int column = 2; column < 12; column++) {
            if (GAIN_OF_COLUMN[column - 2] >= 0) {
                gains[GAIN_OF_COLUMN[column - 2]] += sign
                        * GameScreen.readVectorValue(gameScreen.equipmentData, id, column, null);
            }
        }
    }

    /**
     * Adds sign times what piece row (of equipment row id) gives in worn slot beyond its table's
     * stats: its enhance level (3 times the triangular level times column 13 in attack for the
     * weapon, the level times column 13 in defence elsewhere), its gems (the jewel's columns 3 to 8:
     * stats 7, 8 and 9 (with 5 HP each), bonus 0, stat 24 (with 5 MP each), bonus 4), its excellence
     * (a tenth of column 6 in attack and 5 in each bonus that column 8 marks) and the weapon's enchant.
     */
    private void addPieceGains(int[] gains, short[] row, int id, int slot, int sign) {
        BattleScene hero = scene.player;
        int base = GameScreen.readVectorValue(gameScreen.equipmentData, id, 13, null);
        gains[slot == 0 ? 6 : 5] += sign * base * (slot == 0 ? 3 * BattleScene2.triangularSum(row[8]) : row[8]);
        for (int hole = 5; hole < 8; hole++) {
            for (int column = 3; row[hole] > 0 && column < 9; column++) {
                int value = sign * GameScreen.readVectorValue(gameScreen.itemData, row[hole] + hero.firstJewelRow - 1, column,
                        null);
                gains[new int[] { 2, 3, 4, 8, 7, 12 }[column - 3]] += value;
                gains[0] += column == 5 ? value * 5 : 0;
                gains[1] += column == 7 ? value * 5 : 0;
            }
        }
        if (row[9] > 0) {
            int bits = (byte) GameScreen.readVectorValue(gameScreen.equipmentData, id, 8, null) & 0xff;
            gains[6] += sign * (GameScreen.readVectorValue(gameScreen.equipmentData, id, 6, null) / 10);
            for (int bit = 0; bit < 8; bit++) {
                gains[8 + bit] += sign * 5 * (bits >> bit & 1);
            }
        }
        for (int column = 5; slot == 0 && row[4] > 0 && column < 10; column++) {
            gains[16 + column - 5] += sign * Math.max(0,
                    GameScreen.readVectorValue(gameScreen.itemData, row[4] + hero.firstEnchantRow - 1, column, null));
        }
    }

    /** Gives the hero gains (the enchant's part is read where it shows). */
    private void applyGains(int[] gains) {
        BattleScene hero = scene.player;
        hero.vitals[1] += gains[0];
        int[] stat = { 6, 7, 8, 9, 12, 23, 24 };
        for (int i = 0; i < 7; i++) {
            hero.stats[stat[i]] += gains[1 + i];
        }
        for (int i = 0; i < 8; i++) {
            hero.bonuses[i] += gains[8 + i];
        }
    }

    /** Adds (sign 1) or takes (-1) the table's stats of equipment row id; -1 is no equipment. */
    void applyEquipBonus(int id, int sign) {
        if (id >= 0) {
            int[] gains = new int[21];
            addTableGains(gains, id, sign);
            applyGains(gains);
        }
    }

    /**
     * Mode 0 wears bag row in slot: it leaves the bag for the hero's equipSlots[slot] (its id + 1,
     * also in stats[slot + 15]) and gives what the piece itself adds (its enhance level, gems and
     * excellence; applyEquipBonus gives the table's stats). Mode 1 takes worn row off slot: those go,
     * and the piece goes back to the bag, or is gone with drop. An empty slot stays as it is.
     */
    void applyEquipment(short[] row, int mode, int slot, boolean drop) {
        BattleScene hero = scene.player;
        int[] gains = new int[21];
        if (mode == 0) {
            addToBag(row[0], row[3], -1, 0, row[4], row[5], row[6], row[7], row[8], row[9]);
            System.arraycopy(row, 0, hero.equipSlots[slot], 0, 11);
            hero.equipSlots[slot][0] = hero.stats[slot + 15] = (short) (row[0] + 1);
            addPieceGains(gains, row, row[0], slot, 1);
        } else if (row[0] > 0) {
            addPieceGains(gains, row, row[0] - 1, slot, -1);
            if (!drop) {
                addToBag(row[0] - 1, row[3], 1, 0, row[4], row[5], row[6], row[7], row[8], row[9]);
            }
            java.util.Arrays.fill(hero.equipSlots[slot], (short) 0);
            hero.stats[slot + 15] = 0;
        }
        applyGains(gains);
    }

    /**
     * The stat preview of equipment row against what its slot wears: each delta is how much the
     * shown stat changes when row is worn instead (the forge's critDelta and luckDelta are its crit
     * damage and crit, the inventory's its crit and magic).
     */
    void computeStatDeltas(short[] row) {
        int slot = row[3] - 1;
        short[] worn = scene.player.equipSlots[slot];
        short[] stats = scene.player.stats;
        int[] gains = new int[21];
        addTableGains(gains, row[0], 1);
        addPieceGains(gains, row, row[0], slot, 1);
        if (worn[0] > 0) {
            addTableGains(gains, worn[0] - 1, -1);
            addPieceGains(gains, worn, worn[0] - 1, slot, -1);
        }
        int agility = (stats[8] + gains[3]) / 28 - stats[8] / 28;
        int crit = gains[8] + agility + (stats[24] + gains[7]) / 14 - stats[24] / 14 + gains[17];
        int critDamage = gains[13] + gains[19];
        hpDelta = (short) gains[0];
        mpDelta = (short) gains[1];
        attackDelta = (short) (gains[6] + 2 * gains[2]);
        defenceDelta = (short) (gains[5] + gains[3] + gains[4]);
        dodgeDelta = (short) (gains[9] + agility + gains[20]);
        hitDelta = (short) (gains[12] + gains[18]);
        magicDelta = (short) gains[10];
        secondDefenceDelta = (short) (gains[11] + gains[16]);
        critDamageDelta = (short) critDamage;
        boolean forge = this instanceof EquipmentScreen;
        critDelta = (short) (forge ? critDamage : crit);
        luckDelta = (short) (forge ? crit : gains[10]);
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
            gameScreen.resetTouch();
            short left = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                    GameScreen.screenHeight / 2, panelId, 0)[0];
            short[] corner = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2,
                    GameScreen.screenHeight / 2, panelId, 1);
            gameScreen.setHotRect(0, left, corner[1] - 30, 30, 30, -6);
            gameScreen.setHotRect(1, corner[0] - 30, corner[1] - 30, 30, 30, -5);
            key = gameScreen.findHotKey(x, y);
            touchTabBar(x, y);
        }
        return key;
    }

    /** A number or label string in the status page's digit style. */
    void drawText(Canvas2 g, int x, int y, String text) {
        gameScreen.drawCharString(g, x, y, text, null, 14, 5);
    }
}
