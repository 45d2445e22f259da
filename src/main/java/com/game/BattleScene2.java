package com.game;

import com.obvator.thor2enfree.GameActivity;

import java.util.Random;
import java.util.Vector;

import lib.midp.compat.ui.Canvas2;
import lib.midp.compat.ui.GameImage;

/**
 * Holds the play state for a game screen: startNewGame and enterMap refill its fields, and
 * exitToMenu drops the player, camera and minimaps. The map tables (mapGrid, mapMetrics,
 * maskValues, tileAttributes, eventTable, cellTexts, spriteIdTable) are read right after
 * gameScreen.loadMap(mapId, this) succeeds in enterMap.
 */
public final class BattleScene2 {
	/**
	 * Direction index 0-3 picks a (dx, dy) unit step; tileToScreen multiplies it by a level count
	 * and enterMap hands the same table to PathFinder.
	 */
	static short[][] directions =
	{
	{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
	protected Companion companion;
	protected Actor targetActor;
	protected Camera camera;
	protected Effect effectManager;
	protected Encounters encounters;
	protected PathFinder pathFinder;
	/**
	 * touchX/touchY and targetX/targetY are the pair that wait code 7 of state 18 passes to
	 * effectManager.hitsRect; that step ends when the test succeeds.
	 */
	public short touchX;
	public short touchY;
	public short targetX;
	public short targetY;
	public Actor selectedActor;
	public boolean paused;
	public int selectedIndex;
	/**
	 * Wait code 9 of state 18 counts stepIndex up to stepLimit, advancing effectManager once per
	 * tick, and also runs the spawners while autoRepeat is set.
	 */
	public int stepLimit;
	public int stepIndex;
	public boolean autoRepeat;
	/**
	 * Row of taskStates that wait code 13 refreshes before returning to free play.
	 */
	public int taskIndex;
	/**
	 * dialogIndex picks the text of cellTexts[scriptId] shown by wait code 8, textMode chooses how
	 * its lines are shown (1 and 2 parse line markers, 3-5 show plain text in dialog modes 4-6),
	 * and textIndex is the line being shown.
	 */
	public int dialogIndex;
	public int textMode;
	public int textIndex;
	public int scrollOffset;
	/**
	 * combineCount, killCount, arenaWins, hpBottlesUsed and mpBottlesUsed are compared with the
	 * thresholds in checkAchievement (50, 50 and 500, 10, 99, 99); startNewGame zeroes them.
	 */
	protected short combineCount;
	protected short killCount;
	protected short hitCount;
	protected short arenaWins;
	protected short hpBottlesUsed;
	protected short mpBottlesUsed;
	/**
	 * Combo keys stored as characters from '0', so key 3 is stored as 51; only the first
	 * comboLength entries are used.
	 */
	protected byte[] inputCombo;
	protected byte comboLength;
	protected boolean eventActive;
	protected boolean exitPending;
	protected byte lastDirectionX;
	protected byte lastDirectionY;
	protected long lastTick;
	protected boolean awaitingMenu;
	protected boolean cameraLocked;
	protected byte turnPhase;
	protected boolean achievementUnlocked;
	protected boolean achievementPending;
	protected int unlockCounter;
	protected int achievementSlot;
	protected short achievementPoints;
	/**
	 * Created only to save once after a purchase result in state 4 and then dropped again.
	 */
	protected PurchaseFlow rewardDialog;
	/**
	 * Chooses what state 19 does when the combo ends; 100 is the only value handled in this class.
	 */
	protected byte pendingAction;
	protected short comboTimer;
	protected byte comboIndex;
	/**
	 * minimap is drawn at half the per-tile scale of minimapFull; render picks one by minimapMode.
	 */
	public GameImage minimap;
	public GameImage minimapFull;
	Canvas2 minimapGraphics;
	Canvas2 minimapFullGraphics;
	/**
	 * Set by buildMinimaps: the origin is 1 px inside the border, halfWidth and halfHeight are the
	 * small minimap's pixel size, and mapPixelWidth/Height end as the full one's.
	 */
	int mapOriginX;
	int mapOriginY;
	int mapPixelWidth;
	int mapPixelHeight;
	int halfWidth;
	int halfHeight;
	/**
	 * Weather particles for the current map, or null when enterMap chose none; each map entry
	 * rolls again.
	 */
	private Particle[] particles;
	protected short[] spriteOffsets;
	protected short[] animFrames;
	protected String mapName;
	/**
	 * Per-map layout read by this class: [0] projection kind, [1]-[4] bit shifts of the tile id,
	 * map object, actor and parameter fields in each mapGrid cell, [6]-[9] projection factors and
	 * [10]-[11] the horizontal and vertical tile steps.
	 */
	protected byte[] mapMetrics;
	/**
	 * Masks applied after the matching mapMetrics shift: [0] tile id, [1] map object, [2] actor,
	 * [3] parameter.
	 */
	protected int[] maskValues;
	/**
	 * Indexed by id - 1, where id is twice a cell's tile id. Bits 0-3 mark walled quarters (0
	 * top-left, 1 top-right, 2 bottom-right, 3 bottom-left, all four meaning a solid tile), and
	 * bits 4-9 and 10-15 hold slide offsets biased by 31.
	 */
	protected short[] tileAttributes;
	protected String[][] cellTexts;
	/**
	 * Its length plus one sizes a map's script flag layer on the first visit.
	 */
	protected int[][] eventTable;
	/**
	 * Rows then columns; each int packs the fields described by mapMetrics and maskValues.
	 */
	protected int[][] mapGrid;
	public BattleScene player;
	/**
	 * Default only; enterMap sets the tile size from the map metrics.
	 */
	protected byte[] tileSize = {16, 16};
	/**
	 * Bit 0 asks for a redraw and bit 1 for rebuilding sortedActors at the end of updateFrame;
	 * render clears all bits when no menu page is open. The seven low bits start set.
	 */
	protected byte dirtyFlags = 127;
	/**
	 * True until startNewGame; while set, updateFrame does nothing and returns true.
	 */
	public boolean halted = true;
	public boolean debugOverlay = false;
	/**
	 * One row per quest, 60 rows: [0] active flag, [1] quest type, [2] item id, [3] a third
	 * questTable value, [4] the count last measured by wait code 13.
	 */
	protected byte[][] taskStates;
	/**
	 * [0] counts ticks, [1] packs byte slots 0-3 and [2] the 16-bit slots; apart from the tick
	 * counter and the clears in enterMap and startNewGame, slots are read and written through
	 * packedStateSlot.
	 */
	protected int[] packedState;
	/**
	 * Used as a stack: state 18 advances the last element and pushes child effects after it.
	 */
	protected Vector effectList;
	/**
	 * Holds the open menu page at index 0; updateFrame adds one only while the list is empty, and
	 * enterMap clears it.
	 */
	Vector handlers;
	private Random rng;
	public boolean pendingRestart;
	protected byte currentMap;
	protected byte[] spawnWeights;
	/**
	 * pendingTask and pendingItem are -1 when idle; while either holds another value, wait codes
	 * 12 and 13 keep updating the task list or task detail page.
	 */
	protected byte pendingTask;
	protected byte pendingItem;
	protected byte moveCount;
	protected byte idleCount;
	protected byte battleCount;
	protected boolean questActive;
	protected boolean textSkipped;
	protected boolean textShown;
	protected boolean sceneHidden;
	protected boolean arenaMode;
	protected String[] missionTitles;
	protected String[] missionObjectives;
	/**
	 * Points added to achievementPoints on each unlock, by achievement id 0-39.
	 */
	protected short[] achievementRewards;
	protected short[] lastUnlockedIds;
	protected byte[] lastUnlockedKinds;
	private final boolean mapReady;
	protected boolean isPaused;
	protected boolean isDialogOpen;
	/**
	 * Percent thresholds for automatic potion use: [0] for HP against vitals[1], [1] for MP
	 * against stats[6].
	 */
	protected byte[] autoRegain;
	protected byte[] usedFlags;
	protected boolean mapChanged;
	protected int cooldownTicks;
	protected boolean autoFight;
	/**
	 * damageFloats and messageQueue hold pairs whose second element is an int[]; for messageQueue
	 * the first is the text and the int[] holds the screen y and a colour value.
	 */
	protected Vector damageFloats;
	protected Vector messageQueue;
	protected boolean messagesHidden;
	protected boolean messageShowing;
	protected boolean transitioning;
	/**
	 * 0 hides the minimap, 1 shows the small image and any other value the full one.
	 */
	public int minimapMode;
	/**
	 * tileScale is set by buildMinimaps from the map size (4, 2 or 1); tileZoom is 1 or 2 and
	 * follows minimapMode through applyMinimapZoom.
	 */
	int tileScale;
	int tileZoom;
	protected GameScreen gameScreen;
	/**
	 * Shared view data: [0]-[1] scratch output of tileToScreen and screenToTile, [2]-[5] first and
	 * past-last visible tile column and row, [6]-[7] the camera's pixel offset, [8]-[9] the map's
	 * pixel width and height, [10]-[11] its width and height in tiles.
	 */
	protected short[] viewState;
	/**
	 * [0] maps a 1-based map object field to a sprite id and [1] does the same for actor fields;
	 * entry 0 of [1] is the player's sprite.
	 */
	protected short[][] spriteIdTable;
	/**
	 * screenBounds is the viewport and clip rectangle as left, top, right, bottom; fullBounds
	 * starts equal to it.
	 */
	protected short[] screenBounds;
	protected short[] fullBounds;
	/**
	 * One flag layer per map id, null until the map is first entered, so map ids must be below the
	 * layerCount passed to the constructor.
	 */
	protected byte[][] scriptFlags;
	protected Vector mapObjects;
	protected Vector actorList;
	/**
	 * Visible actors in ascending draw order, rebuilt through insertSorted when dirtyFlags bit 1
	 * is set.
	 */
	protected Vector sortedActors;
	public String[] hintStrings;
	/**
	 * visitedMaps (60 map ids), itemsCollected (8) and achievementFlags (50) are 0/1 flags read by
	 * checkAchievement and cleared by startNewGame.
	 */
	protected byte[] visitedMaps;
	protected byte[] itemsCollected;
	protected byte[] achievementFlags;

	/**
	 * layerCount sizes scriptFlags, so it bounds the map ids enterMap can take.
	 */
	public BattleScene2(GameScreen screen, int layerCount) {
		taskStates = new byte[60][5];
		packedState = new int[3];
		effectList = new Vector();
		handlers = new Vector();
		rng = new Random();
		pendingRestart = false;
		currentMap = -1;
		spawnWeights = new byte[] {
				40, 15, 20
		};
		pendingTask = -1;
		pendingItem = -1;
		moveCount = 0;
		idleCount = 0;
		battleCount = 0;
		questActive = false;
		textSkipped = false;
		textShown = false;
		sceneHidden = false;
		arenaMode = false;
		// The 40 titles and 40 objectives line up by index with achievementRewards and the ids
		// tested in checkAchievement: objective 0 matches the killCount >= 50 test of case 0, and
		// objectives 16-21 match the stats[25] thresholds 10 to 225 of cases 16-21.
		missionTitles = new String[] {
				"Go a try", "Monster Hunter", "Madman of Golden Coin", "The Riches Junior of Gods Wars",
				"Eliminator against Evils", "I am the Death God", "Snowy Memory", "Shrewd Dog",
				"Reminder of that year", "Leisure Idle", "Kind Ranger", "Ultimate Warrior",
				"Step on the Continent", "Archaeological Professor", "Terminator of Ice", "Bully Sister",
				"Graduating from Green Hand", "Advanturer", "Fighter", "Warrior", "Madman",
				"God~Egg Pain", "Dragon in the preexistence", "Fortune for Heros", "Unparalleled Craftsman",
				" Dog-walking Master ", " Unrivaled ChouChou ", " Not One Less ", " Orange Juice ",
				" Demand of Magic ", " Flashing Thurnder ", " All-way-long Sunshine ", " Son's Inheritage of Father's Cause ",
				" Congratulations, my Buddies ", " Blacksmithing Master ", " First Meeting ", " Boar Boss ",
				" Not Any Freezing ", " Friend's Entrust ", " Superman for Tunnel "
		};
		missionObjectives = new String[] {
				" Kill 50 Monsters ", " Kill 500 Monsters ", " Collect 10,000 Golden Coins ",
				" Collect 50,000 Golden Coins ", " Defeat the Phantom of Emiront Village in the alloted 2.5 minutes ",
				" Kill the shadow of Lucifer in the alloted 3 minutes ", " Finish the task in the Icy Phionex Village ",
				" Take the herbof Icy Phionex and defeat Kerpolois in this state ", " Defeat Norwa hidden under the identity of leader ",
				" Encounter Karp again ", " Rescue trapped Opu, the Sherby ", " Finish the purgatory in the Celestial Tower in the Hidden Labyrinth ",
				" Explore all the areas ", " Kill the hidden  bone dragon boss ", " Kill the Head of Frozen Evil hidden in the Snowy Palace ",
				" Defeat the Bully Sister ",
				" Arrive Level 10 ", " Arrive Level 30 ", " Arrive Level 50 ", " Arrive Level 100",
				" Arrive Level 175 ", " Arrive Level 225 ", " Obtain hidden fame prize of the Dragonkin ",
				" Pick the forgetten memory, Barlandis ", " Make the S.Thurnder Blade ", " 10 wins in the Arena ",
				" Win the final challenge in the Arena ", " Rescue Likka, Opuris girl ", " Use 99 bottles of Hp potion ",
				" Use 99 bottles of Mp potion ", " Strengthen the S.Thurnder Blade to +9 ", " Obtain the Aurora Sword ",
				" Obtain all the equipment of  Thurnder sets ", " Finish 100 constant beats ", " Combine 50 equipments ",
				" Break the Chronosphere of Lucifer ", " Finish the collection of pork in the Opuris Village on finding Hen-hen King ",
				" Finish the hidden tasks in the Snowy Palace", " Finish the will of Magmot ", " Use the key tunnel to pass the Icy Phionex Castle and defeat Vetna "
		};
		achievementRewards = new short[] {
				100, 100, 100, 100, 100, 100, 100, 100, 200, 100,
				200, 2500, 200, 500, 100, 500, 100, 100, 100, 200,
				500, 2000, 200, 1000, 1000, 100, 500, 100, 100, 100,
				500, 300, 1000, 200, 500, 100, 100, 200, 200, 200
		};
		lastUnlockedIds = new short[] {
				-1, -1
		};
		lastUnlockedKinds = new byte[] {
				-1, -1
		};
		mapReady = true;
		isPaused = false;
		isDialogOpen = false;
		// With 50 and 50, potions are used once HP or MP falls below half its maximum.
		autoRegain = new byte[] {
				50, 50
		};
		usedFlags = new byte[31];
		mapChanged = false;
		cooldownTicks = 0;
		autoFight = false;
		damageFloats = new Vector();
		messageQueue = new Vector();
		messagesHidden = false;
		transitioning = false;
		minimapMode = 0;
		tileScale = 2;
		tileZoom = 1;
		gameScreen = screen;
		viewState = new short[12];
		spriteIdTable = new short[2][];
		screenBounds = new short[4];
		screenBounds[0] = 0;
		screenBounds[1] = 0;
		screenBounds[2] = GameScreen.screenWidth;
		screenBounds[3] = GameScreen.screenHeight;
		fullBounds = new short[4];
		fullBounds[0] = 0;
		fullBounds[1] = 0;
		fullBounds[2] = GameScreen.screenWidth;
		fullBounds[3] = GameScreen.screenHeight;
		// Layers are allocated per map in enterMap on its first visit.
		scriptFlags = new byte[layerCount][];
		mapObjects = new Vector();
		actorList = new Vector();
		sortedActors = new Vector();
		// The raw hint text is released once split; texts[8] is null afterwards.
		hintStrings = GameScreen.splitString(screen.texts[8], '\n');
		screen.texts[8] = null;
		// Seeded from the clock, so particle rolls differ between runs.
		rng.setSeed(System.currentTimeMillis());
		visitedMaps = new byte[60];
		itemsCollected = new byte[8];
		achievementFlags = new byte[50];
	}

	/**
	 * Returns a copy in which pixels equal to keyColor become fully transparent (0) and every
	 * other pixel keeps its RGB with alpha 0x64, about 39% opaque; black 0xFF000000 becomes
	 * 0x64000000.
	 */
	private static GameImage makeColorKeyed(GameImage src, int keyColor) {
		int w = src.bitmap.getWidth();
		int h = src.bitmap.getHeight();
		int[] pixels = new int[w * h];
		src.getRGB(pixels, w, w, h);
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] != keyColor) {
				pixels[i] &= 0xFFFFFF;
				pixels[i] |= 0x64000000;
			} else {
				pixels[i] = 0;
			}
		}
		return GameImage.createRGBImage(pixels, w, h);
	}

	/**
	 * Sums 1..n, so n = 4 gives 1 + 2 + 3 + 4 = 10; zero or negative n gives 0.
	 */
	static int triangularSum(int n) {
		int sum = 0;
		if (n <= 0) return sum;
		for (int i = 0; i < n; i++) {
			sum += i + 1;
		}
		return sum;
	}

	static void onIdle() {}

	/* Pulls dropped items towards the player and picks them up on contact. */
	private void collectDrops() {
		// Each drop is short[5]: [0] item id, [1]-[2] pixel position, [3] table kind (see render),
		// [4] count. A drop more than 7 px from the player's stats[0]/stats[1] on an axis moves 8
		// px toward it per tick; at x 100 with the player at x 120 it goes to 108, then 116, where
		// it stops moving on x.
		for (int i = 0; i < encounters.drops.size(); ++i) {
			short[] drop = (short[]) encounters.drops.elementAt(i);
			short px = player.stats[0];
			short py = player.stats[1];
			if (drop[1] + 7 < px) drop[1] += 8;
			else if (drop[1] - 7 > px) drop[1] -= 8;
			if (drop[2] + 7 < py) drop[2] += 8;
			else if (drop[2] - 7 > py) drop[2] -= 8;
			// The 15x15 box around the drop; it is taken only if the player overlaps it and
			// addItemOrGold accepts it, so a refused drop stays where it is.
			short[] dropBox = new short[4];
			dropBox[0] = (short) (drop[1] - 7);
			dropBox[1] = (short) (drop[2] - 7);
			dropBox[2] = (short) (drop[1] + 7);
			dropBox[3] = (short) (drop[2] + 7);
			if (player.overlaps(dropBox) && player.addItemOrGold(drop[0], drop[3], drop[4], true)) {
				encounters.drops.removeElementAt(i);
			}
		}
	}

	/* Picks the minimap scale from the map size and draws the wall outlines into both minimap images. */
	void buildMinimaps() {
		// Maps up to 40x40 tiles get 4 px per tile on the full minimap, up to 80x80 get 2, larger
		// ones 1; the small minimap uses half that. A 60x30 map gets tileScale 2, so halfWidth 60
		// and halfHeight 30, giving a 62x32 small image and a 122x62 full image with the border.
		if (this.mapGrid[0].length <= 80 && this.mapGrid.length <= 80) {
			if (this.mapGrid[0].length <= 40 && this.mapGrid.length <= 40) {
				this.tileScale = 4;
			} else {
				this.tileScale = 2;
			}
		} else {
			this.tileScale = 1;
		}
		this.halfWidth = this.mapGrid[0].length * this.tileScale / 2;
		this.halfHeight = this.mapGrid.length * this.tileScale / 2;
		// Both images reserve a 1 px border on each side, which is why drawing starts at (1, 1).
		this.mapOriginX = 1;
		this.mapOriginY = 1;
		this.mapPixelWidth = this.halfWidth;
		this.mapPixelHeight = this.halfHeight;
		this.minimap = GameImage.createImage(this.mapPixelWidth + 2, this.mapPixelHeight + 2);
		this.minimapGraphics = this.minimap.getGraphics();
		this.mapPixelWidth = this.halfWidth * 2;
		this.mapPixelHeight = this.halfHeight * 2;
		this.minimapFull = GameImage.createImage(this.mapPixelWidth + 2, this.mapPixelHeight + 2);
		this.minimapFullGraphics = this.minimapFull.getGraphics();
		this.minimapGraphics.setColor(0);
		this.minimapFullGraphics.setColor(0);
		// The loop bounds turn the half sizes back into the map's row and column counts.
		for (int y = 0; y < this.halfHeight * 2 / this.tileScale; y++) {
			for (int x = 0; x < this.halfWidth * 2 / this.tileScale; x++) {
				// A raw tile id of 0 gives id 0, drawn as wall in all four quarters, matching
				// resolveMove, which treats it as solid.
				int id = (this.mapGrid[y][x] >> this.mapMetrics[1] & this.maskValues[0]) * 2;
				if (id < 2 || (this.tileAttributes[id - 1] & 15) != 0) {
					for (int quadrant = 0; quadrant < 4; quadrant++) {
						if (id < 2 || (this.tileAttributes[id - 1] >> quadrant & 1) == 1) {
							switch (quadrant) {
								case 0:
									// Each walled quarter becomes one pixel on the small minimap
									// (drawRect with size 0) and, on the full minimap, a 3x3
									// outline when tileScale is 4 or one pixel otherwise.
									this.minimapGraphics.drawRect(this.mapOriginX + this.tileScale * x / 2 + 0, this.mapOriginY + this.tileScale * y / 2 + 0, 0, 0);
									this.minimapFullGraphics.drawRect(this.mapOriginX + x * 2 * this.tileScale / 2 + 0, this.mapOriginY + y * 2 * this.tileScale / 2 + 0, this.tileScale > 2 ? 2 : 0, this.tileScale > 2 ? 2 : 0);
									break;
								case 1:
									this.minimapGraphics.drawRect(this.mapOriginX + this.tileScale * x / 2 + 1, this.mapOriginY + this.tileScale * y / 2 + 0, 0, 0);
									this.minimapFullGraphics.drawRect(this.mapOriginX + x * 2 * this.tileScale / 2 + 1, this.mapOriginY + y * 2 * this.tileScale / 2 + 0, this.tileScale > 2 ? 2 : 0, this.tileScale > 2 ? 2 : 0);
									break;
								case 2:
									this.minimapGraphics.drawRect(this.mapOriginX + this.tileScale * x / 2 + 1, this.mapOriginY + this.tileScale * y / 2 + 1, 0, 0);
									this.minimapFullGraphics.drawRect(this.mapOriginX + x * 2 * this.tileScale / 2 + 1, this.mapOriginY + y * 2 * this.tileScale / 2 + 1, this.tileScale > 2 ? 2 : 0, this.tileScale > 2 ? 2 : 0);
									break;
								case 3:
									this.minimapGraphics.drawRect(this.mapOriginX + this.tileScale * x / 2 + 0, this.mapOriginY + this.tileScale * y / 2 + 1, 0, 0);
									this.minimapFullGraphics.drawRect(this.mapOriginX + x * 2 * this.tileScale / 2 + 0, this.mapOriginY + y * 2 * this.tileScale / 2 + 1, this.tileScale > 2 ? 2 : 0, this.tileScale > 2 ? 2 : 0);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
		// Map objects of kind 40 add wall pixels from the signs of their hit box: a box reaching
		// left and up marks the top-left quarter of the object's tile, right and down the
		// bottom-right, and so on; state[0] and state[1] are its tile column and row.
		for (int i = 0; i < this.mapObjects.size(); i++) {
			Actor mapObject = (Actor) this.mapObjects.elementAt(i);
			if ((mapObject.spriteInfo >> 4 & 63) == 40) {
				if (mapObject.hitBox[0] < 0 && mapObject.hitBox[1] < 0) {
					this.minimapGraphics.drawRect(this.mapOriginX + mapObject.state[0] * this.tileScale / 2 + 0, this.mapOriginY + mapObject.state[1] * this.tileScale / 2 + 0, 0, 0);
					this.minimapFullGraphics.drawRect(this.mapOriginX + mapObject.state[0] * 2 * this.tileScale / 2 + 0, this.mapOriginY + mapObject.state[1] * 2 * this.tileScale / 2 + 0, this.tileScale > 2 ? 2 : 0, this.tileScale > 2 ? 2 : 0);
				}
				if (mapObject.hitBox[2] > 0 && mapObject.hitBox[1] < 0) {
					this.minimapGraphics.drawRect(this.mapOriginX + mapObject.state[0] * this.tileScale / 2 + 1, this.mapOriginY + mapObject.state[1] * this.tileScale / 2 + 0, 0, 0);
					this.minimapFullGraphics.drawRect(this.mapOriginX + mapObject.state[0] * 2 * this.tileScale / 2 + 1, this.mapOriginY + mapObject.state[1] * 2 * this.tileScale / 2 + 0, this.tileScale > 2 ? 2 : 0, this.tileScale > 2 ? 2 : 0);
				}
				if (mapObject.hitBox[2] > 0 && mapObject.hitBox[3] > 0) {
					this.minimapGraphics.drawRect(this.mapOriginX + mapObject.state[0] * this.tileScale / 2 + 1, this.mapOriginY + mapObject.state[1] * this.tileScale / 2 + 1, 0, 0);
					this.minimapFullGraphics.drawRect(this.mapOriginX + mapObject.state[0] * 2 * this.tileScale / 2 + 1, this.mapOriginY + mapObject.state[1] * 2 * this.tileScale / 2 + 1, this.tileScale > 2 ? 2 : 0, this.tileScale > 2 ? 2 : 0);
				}
				if (mapObject.hitBox[0] < 0 && mapObject.hitBox[3] > 0) {
					this.minimapGraphics.drawRect(this.mapOriginX + mapObject.state[0] * this.tileScale / 2 + 0, this.mapOriginY + mapObject.state[1] * this.tileScale / 2 + 1, 0, 0);
					this.minimapFullGraphics.drawRect(this.mapOriginX + mapObject.state[0] * 2 * this.tileScale / 2 + 0, this.mapOriginY + mapObject.state[1] * 2 * this.tileScale / 2 + 1, this.tileScale > 2 ? 2 : 0, this.tileScale > 2 ? 2 : 0);
				}
			}
		}
		// Outline frames around each image, drawn before the colour keying so they stay visible.
		this.minimapGraphics.drawRect(0, 0, this.halfWidth + 1, this.halfHeight + 1);
		this.minimapFullGraphics.drawRect(0, 0, this.mapPixelWidth + 1, this.mapPixelHeight + 1);
		// The white that the images start with becomes transparent; the rest are drawn translucent.
		this.minimap = BattleScene2.makeColorKeyed(this.minimap, 0xFFFFFFFF);
		this.minimapFull = BattleScene2.makeColorKeyed(this.minimapFull, 0xFFFFFFFF);
		this.applyMinimapZoom();
	}

	/**
	 * A negative mapId means the current map, taken from packed slot 2. Out-of-range positions and
	 * missing layers return 7; a store returns 0.
	 */
	final byte accessScriptFlag(int mapId, int position, int value, boolean store) {
		byte result = 7;
		// enterMap writes slot 2 before any script runs, so -1 reads the map being entered or
		// played.
		int layerIndex = mapId < 0 ? this.packedStateSlot(2, 0, false) : mapId;
		byte[] layer = this.scriptFlags[layerIndex];
		if (layer != null && position >= 0 && position < layer.length) {
			if (layer == null) {
				result = 0;
			} else if (store) {
				// The value is cut to a byte; enterMap fills each new layer with 1, so an
				// untouched flag reads 1.
				layer[position] = (byte) value;
				result = 0;
			} else {
				result = layer[position];
			}
		}
		return result;
	}

	/**
	 * With scan false, returns itemCounts[itemId][2]. With scan true, counts inventory entries
	 * of that id, plus one if includeEquipped is set and any of stats[15..20] holds itemId + 1.
	 * The result is a byte, so counts above 127 wrap.
	 */
	final byte countItems(int itemId, boolean scan, boolean includeEquipped) {
		int i = 0;
		byte cnt;
		if (scan) {
			cnt = 0;
			for (int k = 0; k < player.bagEquipment.size(); k++) {
				cnt = itemId == ((short[]) player.bagEquipment.elementAt(k))[0] ? (byte) (cnt + 1) : cnt;
			}
			if (includeEquipped) {
				for (; i < 6; i++) {
					// stats[15] to stats[20] hold equipped ids plus one, so 0 is an empty slot;
					// one is added even if several slots hold the item.
					if (itemId == player.stats[i + 15] - 1) {
						return (byte) (cnt + 1);
					}
				}
				return cnt;
			}
			return cnt;
		}
		// With scan false the count comes from itemCounts column 2, the same column the potion
		// code in updateFrame decrements.
		return (byte) player.itemCounts[itemId][2];
	}

	/**
	 * Gives 0 to limit - 1 from the shared Random; a limit of 0 or less yields 0.
	 */
	protected final int randomBelow(int limit) {
		int rnd = Math.abs(rng.nextInt());
		return limit > 0 ? rnd % limit : 0;
	}

	/*
	 * Checks a move to (x, y). Bit 1 of flags tests actors and drops, bit 2 tests the tile map.
	 * Returns the blocking actor, self when blocked by the map, or null when the way is free.
	 */
	final Actor resolveMove(int x, int y, Actor self, Spawner spawner, int flags) {
		byte left;
		byte top;
		byte right;
		byte bottom;
		// The tested box comes from the spawner's box, an empty point for the companion, or the
		// mover's own hitBox, all relative to (x, y).
		if (spawner != null) {
			left = spawner.box[0];
			top = spawner.box[1];
			right = spawner.box[2];
			bottom = spawner.box[3];
		} else if (self == this.companion) {
			left = 0;
			top = 0;
			right = 0;
			bottom = 0;
		} else {
			left = self.hitBox[0];
			top = self.hitBox[1];
			right = self.hitBox[2];
			bottom = self.hitBox[3];
		}
		short[] locBox = {(short) (left + x), (short) (top + y), (short) (right + x), (short) (bottom + y)};
		// x and y are pixels; with 16 px tiles x = 40 is column 2.
		int tileX = x / this.tileSize[0];
		int tileY = y / this.tileSize[1];
		Actor actor;
		// Spawner moves ignore flags bit 1: with data[12] other than 1 only the player blocks, and
		// with data[12] equal to 1 any visible sprite actor other than the player does.
		if (spawner != null) {
			// A box leaving the map's pixel area blocks: with 40 columns of 16 px, right edges
			// must stay below 640.
			if (locBox[0] < 0 || locBox[1] < 0 || locBox[2] >= this.viewState[10] * this.tileSize[0] || locBox[3] >= this.viewState[11] * this.tileSize[1]) {
				return self;
			}
			if (spawner.data[12] != 1 && this.player.overlaps(locBox)) {
				return this.player;
			}
			if (spawner.data[12] == 1) {
				for (int i = 0; i < this.sortedActors.size(); i++) {
					actor = (Actor) this.sortedActors.elementAt(i);
					if (actor.active && actor != this.player && actor.overlaps(locBox) && actor.sprite != null) {
						return actor;
					}
				}
			}
		} else {
			if (locBox[0] < 0 || locBox[1] < 0 || locBox[2] >= this.viewState[10] * this.tileSize[0] || locBox[3] >= this.viewState[11] * this.tileSize[1]) {
				return self;
			}
			if ((flags & 1) != 0) {
				// Non-player movers are blocked by the player, by any kind-49 actor and by every
				// map object, and all of these report the player.
				if (self != this.player) {
					if (this.player.overlaps(locBox)) {
						return this.player;
					}
					for (int i = 0; i < this.actorList.size(); i++) {
						Actor other = (Actor) this.actorList.elementAt(i);
						if ((other.spriteInfo >> 4 & 63) == 49 && other.overlaps(locBox)) {
							return this.player;
						}
					}
					for (int i = 0; i < this.mapObjects.size(); i++) {
						if (((Actor) this.mapObjects.elementAt(i)).overlaps(locBox)) {
							return this.player;
						}
					}
				}
				// The player is blocked by active overlapping actors; whether one with a sprite
				// blocks depends on the player's state[10] and arena mode.
				if (self == this.player) {
					for (int i = 0; i < this.actorList.size(); i++) {
						actor = (Actor) this.actorList.elementAt(i);
						if (actor.active && actor != this.player && actor.overlaps(locBox)) {
							if (actor.sprite != null) {
								// state[10] values 11 and 12 let the player pass through
								// sprite actors (null is returned), except in arena mode.
								if (self.state[10] != 11 && self.state[10] != 12 || this.arenaMode) {
									return actor;
								}
								return null;
							}
							// A spriteless actor blocks unless state[10] is below 2 or is 11,
							// 12 or 18. In those cases hasScriptPart(4) may succeed; that queues an
							// Effect, moves the scene to state 18 and sets pendingMode 4 so the
							// script returns to state 4.
							if (self.state[10] >= 2 && self.state[10] != 11 && self.state[10] != 12 && self.state[10] != 18) {
								return actor;
							}
							// The mover's state[42] is zeroed whenever a spriteless actor is
							// touched in an exempt state, whether or not a script starts.
							self.state[42] = 0;
							if (actor.hasScriptPart(4)) {
								Effect effect = new Effect(actor.state[8], 4, this.accessScriptFlag(-1, actor.state[8], 0, false), actor);
								this.effectList.addElement(effect);
								this.gameScreen.pendingMode = 4;
								this.packedStateSlot(0, 18, true);
								return actor;
							}
						}
					}
					for (int i = 0; i < this.mapObjects.size(); i++) {
						actor = (Actor) this.mapObjects.elementAt(i);
						if (actor.overlaps(locBox)) {
							if (actor.sprite != null) {
								// Kind-50 map objects block even in states 11 and 12.
								if (self.state[10] != 11 && self.state[10] != 12 || this.arenaMode || (actor.spriteInfo >> 4 & 63) == 50) {
									return actor;
								}
								return null;
							}
							// Unlike the actorList pass, state 18 does not exempt the player here.
							if (self.state[10] >= 2 && self.state[10] != 11 && self.state[10] != 12) {
								return actor;
							}
							self.state[42] = 0;
							if (actor.hasScriptPart(4)) {
								Effect effect = new Effect(actor.state[8], 4, this.accessScriptFlag(-1, actor.state[8], 0, false), actor);
								this.effectList.addElement(effect);
								this.gameScreen.pendingMode = 4;
								this.packedStateSlot(0, 18, true);
								return actor;
							}
						}
					}
					// Drops touching the player are collected during the player's move check as
					// well as in collectDrops.
					for (int i = 0; i < this.encounters.drops.size(); i++) {
						short[] drop = (short[]) this.encounters.drops.elementAt(i);
						short[] dropBox = {(short) (drop[1] - 7), (short) (drop[2] - 7), (short) (drop[1] + 7), (short) (drop[2] + 7)};
						// Drops are not picked up while state[10] is 11 or 12, and a drop is
						// removed only if addItemOrGold accepts it.
						if (this.player.overlaps(dropBox) && self.state[10] != 11 && self.state[10] != 12 && this.player.addItemOrGold(drop[0], drop[3], drop[4], true)) {
							this.encounters.drops.removeElementAt(i);
						}
					}
				}
			}
		}
		// Bit 2 tests the tile walls; in states 11 and 12 outside arena mode, and for movers of
		// kind 47, tiles never block.
		if ((flags & 2) != 0) {
			if (self.state[10] != 11 && self.state[10] != 12 || this.arenaMode) {
				if ((self.spriteInfo >> 4 & 63) == 47) {
					return null;
				}
				// Only the 2x2 block of tiles nearest (x, y) is tested, chosen by which half of
				// its tile the point lies in. With 16-px tiles and x = 40: tileX = 2 and
				// offsetX = 40 - (32 + 8) = 0, so colShift is -1 and columns 1 and 2 are tested,
				// starting at pixel 16.
				byte halfTileW = (byte) (this.tileSize[0] >> 1);
				byte halfTileH = (byte) (this.tileSize[1] >> 1);
				int offsetX = x - (this.tileSize[0] * tileX + halfTileW);
				int offsetY = y - (this.tileSize[1] * tileY + halfTileH);
				int rowShift = -1;
				int cellLeft = this.tileSize[0] * (tileX - 1);
				int cellTop = (tileY - 1) * this.tileSize[1];
				int colShift;
				if (offsetX > 0) {
					cellLeft += this.tileSize[0];
					colShift = 0;
				} else {
					colShift = -1;
				}
				if (offsetY > 0) {
					rowShift = 0;
					cellTop += this.tileSize[1];
				}
				// Quarter offsets in bit order: 0 top-left, 1 top-right, 2 bottom-right, 3
				// bottom-left.
				byte[][] offsets = {{0, 0}, {halfTileW, 0}, {halfTileW, halfTileH}, {0, halfTileH}};
				for (int row = 0; row < 2; row++) {
					for (int col = 0; col < 2; col++) {
						int cx = tileX + colShift + col;
						// Cells outside the map are skipped rather than blocking; the pixel bounds
						// test above already covers them.
						if (cx >= 0 && cx < this.viewState[10]) {
							int cy = tileY + rowShift + row;
							if (cy >= 0 && cy < this.viewState[11]) {
								short[] tileBox = new short[4];
								tileBox[0] = (short) (this.tileSize[0] * col + cellLeft);
								tileBox[1] = (short) cellTop;
								tileBox[2] = (short) (tileBox[0] + this.tileSize[0]);
								tileBox[3] = (short) (tileBox[1] + this.tileSize[1]);
								if (GameScreen.intersect(locBox, tileBox)) {
									int id = (this.mapGrid[cy][cx] >> this.mapMetrics[1] & this.maskValues[0]) * 2;
									// Tile id 0 (id < 2) is solid.
									if (id < 2) {
										return self;
									}
									// All four quarter bits set makes the whole tile solid, with
									// no slide.
									if ((this.tileAttributes[id - 1] & 15) == 15) {
										return self;
									}
									if ((this.tileAttributes[id - 1] & 15) != 0) {
										for (int quadrant = 0; quadrant < 4; quadrant++) {
											if ((this.tileAttributes[id - 1] >> quadrant & 1) != 0) {
												short[] wallBox = new short[4];
												// A walled quarter's box is inset 2 px on each side;
												// with 16 px tiles the top-right quarter of a tile
												// starting at pixel 16 spans pixels 26 to 30.
												wallBox[0] = (short) (this.tileSize[0] * col + cellLeft + offsets[quadrant][0] + 2);
												wallBox[1] = (short) (offsets[quadrant][1] + cellTop + 2);
												wallBox[2] = (short) (wallBox[0] + halfTileW - 4);
												wallBox[3] = (short) (wallBox[1] + halfTileH - 4);
												if (GameScreen.intersect(locBox, wallBox)) {
													// Only a mover with state[13] equal to 1 and no
													// spawner sets the player's slideDirection.
													if (self.state[13] == 1 && spawner == null) {
														// Bits 4-9 and 10-15 store a slide offset biased by
														// 31, so a field of 31 means no slide. The offset is
														// added to the facing in state[9] and reduced
														// mod 4.
														int dx = (this.tileAttributes[id - 1] >> 4 & 63) - 31;
														int dy = (this.tileAttributes[id - 1] >> 10 & 63) - 31;
														if (dx != 0 || dy != 0) {
															// An even facing uses the x offset and an odd one
															// the y offset.
															if (self.state[9] % 2 == 0) {
																this.player.slideDirection = (byte) ((dx + self.state[9]) % 4);
															} else {
																this.player.slideDirection = (byte) ((dy + self.state[9]) % 4);
															}
															// Java's % keeps the sign, so dx = -1 with facing 0
															// gives -1, which becomes 3.
															if (this.player.slideDirection < 0) {
																this.player.slideDirection = 3;
															}
														}
													}
													return self;
												}
											}
										}
									}
								}
							}
						}
					}
					// Moves the tested row down one tile; columns are offset per col from
					// cellLeft.
					cellTop = this.tileSize[1] + cellTop;
				}
				// No wall quarter was overlapped, so the way is free.
				return null;
			}
			return null;
		}
		return null;
	}

	/**
	 * Spawners whose data[3] is -1 are skipped; each other spawner gets one update per call.
	 */
	public final void updateSpawners() {
		for (int i = 0; i < encounters.spawners.size(); ++i) {
			Spawner spawner = (Spawner) encounters.spawners.elementAt(i);
			if (spawner.data[3] == -1) continue;
			spawner.update();
		}
	}

	/**
	 * Passes a touch to sprite actors in list order and stops at the first whose handleTouch
	 * returns true.
	 */
	public final void notifyTouch(int x, int y) {
		for (int i = 0; i < actorList.size(); ++i) {
			Actor actor = (Actor) actorList.elementAt(i);
			if (actor.sprite == null) continue;
			if (actor.handleTouch(x, y)) break;
		}
	}

	/**
	 * Draws nothing while pendingRestart is set. Otherwise the map layers go back to front
	 * (background, tiles, drops, entities, particles, minimap, player, message panel, HP bar,
	 * foreground), then either the open menu page or, with no page, the combo prompt and a black
	 * fill when there is no visible camera.
	 */
	final void render(Canvas2 canvas) {
		if (!pendingRestart) {
			if (!sceneHidden && camera != null) {
				canvas.setColor(0);
				canvas.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				camera.drawBackground(canvas);
				// Tiles are drawn only when neither a transition nor an overlay was drawn; the &&
				// stops at the first that returns true.
				if (!camera.drawTransition(canvas) && !camera.drawOverlay(canvas)) {
					camera.drawTiles(canvas);
				}
				for (int i = 0; i < encounters.drops.size(); ++i) {
					short[] drop = (short[]) encounters.drops.elementAt(i);
					byte spriteId;
					// drop[3] picks the table the drop's icon comes from. 4 is a fixed icon; 5, 6
					// and 7 use the state, consumable and skill tables; anything else uses the
					// equipment table.
					if (drop[3] == 4) {
						spriteId = 21;
					} else if (drop[3] == 5) {
						spriteId = (byte) GameScreen.readVectorValue(gameScreen.menuItemsD, drop[0], 6, null);
					} else if (drop[3] == 6) {
						spriteId = (byte) GameScreen.readVectorValue(gameScreen.itemData, drop[0], 14, null);
					} else if (drop[3] == 7) {
						spriteId = (byte) GameScreen.readVectorValue(gameScreen.menuItemsI, drop[0], 10, null);
					} else {
						spriteId = (byte) GameScreen.readVectorValue(gameScreen.equipmentData, drop[0], 14, null);
					}
					// Drops are drawn centred (offset -8) at their pixel position plus the camera
					// offset in viewState[6] and [7], clipped to screenBounds.
					gameScreen.drawVectorFrame(canvas, gameScreen.iconVector, drop[1] + viewState[6] - 8, drop[2] + viewState[7] - 8, 9, spriteId, screenBounds);
				}
				camera.drawEntities(canvas);
				// The flash timer counts down once per drawn frame, not per update.
				if (camera.flashTimer > 0) {
					camera.flashTimer--;
				}
				if (camera.shakeTimer > 0) {
					canvas.translate(-camera.shakeX, -camera.shakeY);
				}
				if (particles != null && !camera.hidden) {
					// Same mission ranges as in enterMap and updateFrame; all three must stay
					// in step.
					int pType = currentMap >= 2 && currentMap <= 3 || currentMap >= 13 && currentMap <= 15 || currentMap == 18 ? 2 : 0;
					if (currentMap >= 20 && currentMap <= 22 || currentMap >= 26 && currentMap <= 28) {
						pType = 1;
					}
					for (int i = 0; i < particles.length; ++i) {
						particles[i].draw(canvas, pType);
					}
				}
				// Markers use the tile-to-pixel rule of buildMinimaps with tileZoom applied, plus
				// 50 for the image's y. The player at tile (10, 6) with tileScale 4 and zoom 2 is
				// drawn at (41, 75) as a 4 px square.
				if (!player.hudHidden && minimapMode != 0) {
					if (minimapMode == 1) {
						canvas.drawImage(minimap, 0, 50, 0);
					} else {
						canvas.drawImage(minimapFull, 0, 50, 0);
					}
					canvas.setColor(0xFF0000);
					for (int i = 0; i < mapObjects.size(); i++) {
						Actor mapObject = (Actor) mapObjects.elementAt(i);
						// Kind-50 map objects are drawn in red; the player follows in blue (255).
						if ((mapObject.spriteInfo >> 4 & 0x3F) == 50) {
							canvas.fillRect(mapOriginX + mapObject.state[0] * tileZoom * tileScale / 2,
									mapOriginY + mapObject.state[1] * tileZoom * tileScale / 2 + 35 + 15, tileScale > 2 && tileZoom == 2 ? 4 : 2, tileScale > 2 && tileZoom == 2 ? 4 : 2);
						}
					}
					canvas.setColor(255);
					canvas.fillRect(mapOriginX + player.state[0] * tileZoom * tileScale / 2,
							mapOriginY + player.state[1] * tileZoom * tileScale / 2 + 35 + 15, tileScale > 2 && tileZoom == 2 ? 4 : 2, tileScale > 2 && tileZoom == 2 ? 4 : 2);
				}
				player.paint(canvas);
				if (!player.hudHidden && !messagesHidden) {
					// Only the first queued message is drawn, once its y has risen to screenHeight
					// - 30 or above; the panel sits at y 75.
					for (int i = 0; i < messageQueue.size() / 2; i++) {
						if (i == 0) {
							gameScreen.drawTiledFrame(canvas, -20, 75, GameScreen.screenWidth + 40, 30, 12, 12, 8, 0);
						}
						if (i > 0) {
							break;
						}
						int[] vals = (int[]) messageQueue.elementAt(1);
						if (vals[0] <= GameScreen.screenHeight - 30) {
							GameScreen.drawOutlinedCentered(messageQueue.elementAt(0).toString(), GameScreen.screenWidth / 2,
									(30 - gameScreen.font.getHeight()) / 2 + 75, canvas);
						}
					}
				}
				// The bar is screenWidth / 3 wide at full value; at width 240 it is 80 px, and
				// actionProgress 3 of 4 fills 80 * 3 / 4 = 60 px.
				if (player.showHpBar) {
					canvas.setColor(0);
					canvas.drawRect(GameScreen.screenWidth / 8 + 70, 77, GameScreen.screenWidth / 3, 8);
					canvas.setColor(0xFF0000);
					canvas.fillRect(GameScreen.screenWidth / 8 + 71, 78,
							GameScreen.screenWidth / 3 * player.actionProgress[1] / player.actionProgress[0], 7);
					canvas.setFont(gameScreen.font);
					GameScreen.drawLabel(player.hintText, GameScreen.screenWidth / 2 - gameScreen.font.stringWidth(player.hintText) / 2, 115, canvas, 0xFFFFFF, 0, 0x24);
				}
				camera.drawForeground(canvas);
			}
			// MenuState.current names the page class at handlers index 0; values 0-10 match the
			// pages updateFrame opens in states 6-15 and 17. Drawing a page clears sceneHidden.
			if (MenuState.current != -1) {
				if (handlers != null && handlers.size() != 0) {
					sceneHidden = false;
					switch (MenuState.current) {
					case 0: {
						((PropertyScreen) handlers.elementAt(0)).render(canvas);
						break;
					}
					case 1: {
						((EnchantScreen) handlers.elementAt(0)).render(canvas);
						break;
					}
					case 2: {
						((MagicHandler) handlers.elementAt(0)).render(canvas);
						break;
					}
					case 3: {
						((EquipmentScreen) handlers.elementAt(0)).render(canvas);
						break;
					}
					case 4: {
						((TaskDetailScreen) handlers.elementAt(0)).render(canvas);
						break;
					}
					case 5: {
						((TaskListScreen) handlers.elementAt(0)).render(canvas);
						break;
					}
					case 6: {
						((SpellHandler) handlers.elementAt(0)).render(canvas);
						break;
					}
					case 7: {
						((AchievementScreen) handlers.elementAt(0)).render(canvas);
						break;
					}
					case 8: {
						((ChoiceScreen) handlers.elementAt(0)).render(canvas);
						break;
					}
					case 9: {
						((ShopScreen) handlers.elementAt(0)).render(canvas);
						break;
					}
					case 10: {
						((PetBattle) handlers.elementAt(0)).render(canvas);
						break;
					}
					default:
						break;
					}
				}
			} else {
				// State 19 is the combo prompt. inputCombo holds keys as characters from '0' (key + 48),
				// so subtracting 48 gives the key's frame. The timer bar is 79 px at the full 60 ticks.
				if (packedStateSlot(0, 0, false) == 19) {
					gameScreen.drawVectorFrame(canvas, gameScreen.iconVector, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 80, 7,
							inputCombo[comboIndex] - 48, null);
					canvas.setColor(0xFFFFFF);
					canvas.drawRect(GameScreen.screenWidth / 2 - 40, GameScreen.screenHeight / 2 - 60, 80, 5);
					canvas.setColor(0xff00);
					canvas.fillRect(GameScreen.screenWidth / 2 - 39, GameScreen.screenHeight / 2 + 1 - 60,
							comboTimer * 79 / 60, 4);
				}
				// With no camera or a hidden one the screen is filled black.
				if (camera == null || camera.hidden) {
					canvas.setColor(0);
					canvas.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				}
				// dirtyFlags is reset only on this branch; while a page is open its bits stay as
				// updateFrame left them.
				dirtyFlags = 0;
			}
		}
	}

	/**
	 * Enters mapId at tile (x, y) facing direction; a negative x keeps the player's position and
	 * only swaps sprites, and keepState keeps the current actors and map objects. Returns false,
	 * with the scene halted, when the map fails to load; id 136 loads the map without resetting
	 * camera, menus, spawners or the path finder.
	 */
	public final boolean enterMap(int mapId, int x, int y, int direction, boolean keepState) {
		GameActivity.setBannerVisible(true);
		BattleScene.bannerVisible = true;
		if (player.resetPending) {
			player.resetPending = false;
			player.onEnter();
		}
		gameScreen.animStep = 0;
		player.state[75] = player.state[31];
		player.state[22] = player.state[32];
		player.lastAction = 0;
		player.messageLog.removeAllElements();
		messageQueue.removeAllElements();
		damageFloats.removeAllElements();
		this.currentMap = (byte) mapId;

		// These maps switch random encounters off; nothing in this method sets Encounters.enabled
		// back to true.
		if (this.currentMap == 0 || this.currentMap == 8 || this.currentMap == 15 || this.currentMap == 18 || this.currentMap == 19
				|| this.currentMap == 24 || this.currentMap == 31 || this.currentMap == 32 || this.currentMap == 40
				|| this.currentMap == 42 || this.currentMap == 43 || this.currentMap == 44 || this.currentMap == 48
				|| this.currentMap == 51 || this.currentMap == 54 || this.currentMap == 55 || this.currentMap == 56
				|| this.currentMap == 57 || this.currentMap == 58 || this.currentMap == 59) {
			Encounters.enabled = false;
		}

		int pType = 0;
		particles = null;
		// Maps 2-3, 13-15 and 18 get particle type 2 with a 30% chance, maps 20-22 and 26-28 type
		// 1 with 50%; pType is only 0, 1 or 2 here, so a created array has 100 entries.
		if ((this.currentMap >= 2 && this.currentMap <= 3 || this.currentMap >= 13 && this.currentMap <= 15 || this.currentMap == 18)
				&& randomBelow(100) < 30) {
			pType = 2;
		}
		if ((this.currentMap >= 20 && this.currentMap <= 22 || this.currentMap >= 26 && this.currentMap <= 28)
				&& randomBelow(100) < 50) {
			pType = 1;
		}
		if (pType > 0) {
			switch (pType) {
			case 1:
			case 2:
			case 3:
				particles = new Particle[100];
				break;
			case 4:
				particles = new Particle[5];
				break;
			case 5:
				particles = new Particle[1];
				break;
			default:
				break;
			}
			for (int i = 0; i < particles.length; ++i) {
				particles[i] = new Particle(this, pType);
			}
		}
		boolean loaded;
		// On a failed load the scene halts, a message built from texts[10] and the map id is
		// shown, and false is returned.
		if (!gameScreen.loadMap(mapId, this)) {
			String[] args = new String[] {
					"" + mapId
			};
			DialogHelper.getInstance(this).showMessage(GameScreen.format(gameScreen.texts[10], args), null, 0);
			halted = true;
			loaded = false;
		} else {
			System.gc();
			// Tile size follows the projection kind: kinds 2, 3 and 4 scale mapMetrics[10] by
			// 24/44, 24/42 and 24/33, so 44, 42 and 33 each give 24 px; kind 5 uses [10] for both
			// sides and other kinds use [10] and [11].
			switch (mapMetrics[0]) {
			case 2:
				tileSize[0] = tileSize[1] = (byte) (mapMetrics[10] * 24 / 44);
				break;
			case 3:
				tileSize[0] = tileSize[1] = (byte) (mapMetrics[10] * 24 / 42);
				break;
			case 4:
				tileSize[0] = tileSize[1] = (byte) (mapMetrics[10] * 24 / 33);
				break;
			case 5:
				tileSize[0] = tileSize[1] = mapMetrics[10];
				break;
			default:
				tileSize[0] = mapMetrics[10];
				tileSize[1] = mapMetrics[11];
				break;
			}
			// Slot 2 must hold the map id before any accessScriptFlag(-1) call. Clearing
			// packedState[2] afterwards resets both 16-bit slots.
			packedStateSlot(2, mapId, true);
			packedState[2] = 0;
			// Entry 0 of the actor sprite table is the player's sprite; with no entries the player
			// keeps its previous sprite and position.
			if (spriteIdTable[1].length > 0) {
				short spriteId = spriteIdTable[1][0];
				if (x >= 0) {
					player.init(x, y, gameScreen.spritePoses[spriteId], gameScreen.spriteInfos[spriteId], 0, spriteId);
					// Pose 0 is used when encounters are off and pose 12 when they are on.
					if (!Encounters.enabled) {
						player.setPose(direction, direction, 0);
					} else {
						player.setPose(direction, direction, 12);
					}
				} else {
					player.sprite = gameScreen.spritePoses[spriteId];
					player.spriteInfo = gameScreen.spriteInfos[spriteId];
				}
			}
			if (player.companionType > 0) {
				companion.state[40] = 0;
				int index = 0;
				// Finds the companion sprite whose kind (bits 4-9 of spriteInfos) equals companionType,
				// falling back to entry 0 when none does.
				while (true) {
					if (index >= spriteIdTable[1].length) {
						index = 0;
						break;
					}
					short spriteId = spriteIdTable[1][index];
					if ((gameScreen.spriteInfos[spriteId] >> 4 & 0x3F) == player.companionType) {
						break;
					}
					index++;
				}
				short spriteId = spriteIdTable[1][index];
				int spriteInfo = gameScreen.spriteInfos[spriteId];
				short[][] frames = gameScreen.spritePoses[spriteId];
				if (x >= 0) {
					companion.init(x, y, frames, spriteInfo, 0, spriteId);
					companion.setPose(direction, direction, 0);
				} else {
					companion.sprite = gameScreen.spritePoses[spriteId];
					companion.spriteInfo = gameScreen.spriteInfos[spriteId];
				}
			}
			// Without keepState all actors and map objects are rebuilt from mapGrid; a first visit
			// creates the flag layer (all 1) and sets state 2, a revisit sets state 1, and
			// updateFrame's state 2 calls effectManager.start twice more before joining state 1.
			if (!keepState) {
				mapObjects.removeAllElements();
				actorList.removeAllElements();
				if (scriptFlags[mapId] == null) {
					scriptFlags[mapId] = new byte[eventTable.length + 1];
					for (int i = 0; i < scriptFlags[mapId].length; i++) {
						scriptFlags[mapId][i] = 1;
					}
					packedStateSlot(0, 2, true);
				} else {
					packedStateSlot(0, 1, true);
				}
				for (int row = 0; row < mapGrid.length; row++) {
					for (int col = 0; col < mapGrid[row].length; col++) {
						// Each cell packs a map-object index (objectSprite), an actor sprite index
						// (actorSprite) and a parameter (param). The indices are 1-based, and 0
						// means none.
						int shifted = mapGrid[row][col] >> mapMetrics[2];
						int objectSprite = maskValues[1] & shifted;
						int actorSprite = mapGrid[row][col] >> mapMetrics[3] & maskValues[2];
						int param = mapGrid[row][col] >> mapMetrics[4] & maskValues[3];
						if (actorSprite > 0 || param > 0 || objectSprite > 0) {
							int spriteInfo = 0;
							short[][] frames = null;
							// Actor fields become sprite ids through spriteIdTable[1] and object
							// fields through spriteIdTable[0]; when both are set the object's
							// frames and info win.
							if (actorSprite > 0) {
								actorSprite = spriteIdTable[1][actorSprite - 1];
								spriteInfo = gameScreen.spriteInfos[actorSprite];
								frames = gameScreen.spritePoses[actorSprite];
							}
							if (objectSprite > 0) {
								short spriteId = spriteIdTable[0][objectSprite - 1];
								spriteInfo = gameScreen.spriteInfos[spriteId];
								frames = gameScreen.spritePoses[spriteId];
								objectSprite = spriteId;
							}
							// Objects of kind 50 or 40 are built non-collidable and go to
							// mapObjects; a cell whose object has any other kind creates no entry.
							// Cells without an object field go to actorList, with null frames when
							// only a parameter is set.
							boolean collidable = frames != null && (spriteInfo >> 4 & 0x3F) != 50 && (spriteInfo >> 4 & 0x3F) != 40;
							Actor actor = new Actor(this);
							actor.initialize(collidable);
							actor.init(col, row, frames, spriteInfo, param, actorSprite);
							if (objectSprite > 0) {
								if ((spriteInfo >> 4 & 0x3F) == 50 || (spriteInfo >> 4 & 0x3F) == 40) {
									actor.state[7] = 0;
									mapObjects.addElement(actor);
								}
							} else {
								actorList.addElement(actor);
							}
						}
					}
				}
			}

			// Rebuilt on every successful load, including keepState entries and id 136.
			buildMinimaps();

			// The id as passed: the byte field holds ids from 128 up as negative numbers.
			if (mapId != 136) {
				if (camera == null) {
					camera = new Camera(this);
				}
				camera.reset();
				handlers.removeAllElements();
				MenuState.current = -1;
				player.stateTimer = 0;
				exitPending = false;
				player.showHpBar = false;
				eventActive = false;
				cameraLocked = false;
				awaitingMenu = false;
				turnPhase = 0;
				player.selectMember(mapId);
				encounters.drops.removeAllElements();
				// Ten fresh spawners exist before encounters.enter sets up the map's encounters.
				encounters.spawners = new Vector(20);
				for (int i = 0; i < 10; ++i) {
					Spawner spawner = new Spawner(this);
					encounters.spawners.addElement(spawner);
				}
				encounters.enter(this.currentMap);
				messagesHidden = false;
				String mapName = GameScreen.getLine(gameScreen.texts[7], this.currentMap);
				// The map name is queued unless the second-to-last queue entry is hintStrings[39].
				// Its y starts one lineHeight lower per pair already queued, so with an empty
				// queue it is screenHeight - 30 and a second name starts one line below.
				if (messageQueue.size() <= 1
						|| !hintStrings[39].equals(messageQueue.elementAt(messageQueue.size() - 2).toString())) {
					int[] entry = new int[] {
							GameScreen.screenHeight - 30 + messageQueue.size() / 2 * gameScreen.lineHeight, 0xFFFFFF
					};
					messageQueue.addElement(mapName);
					messageQueue.addElement(entry);
				}
				// Only ids below 60 fit visitedMaps; achievement 12 needs all 60 marked.
				if (mapId < visitedMaps.length) {
					visitedMaps[mapId] = 1;
				}
				checkAchievement(12);
				// The path finder is rebuilt for the map's width and height in tiles.
				pathFinder = new PathFinder(this, directions, mapGrid[0].length, mapGrid.length);
				pathFinder.build(mapGrid);
			}
			loaded = true;
		}
		return loaded;
	}

	/* Inserts the actor into sortedActors, kept in ascending draw order. */
	public final boolean insertSorted(Actor actor) {
		boolean added;
		// Only actors with a sprite inside screenBounds are added; false means the actor was
		// skipped.
		if (actor.inBounds(screenBounds) && actor.sprite != null) {
			if (sortedActors.size() == 0) {
				sortedActors.addElement(actor);
			} else {
				int key = actor.drawOrderKey(mapMetrics[0]);
				int high = sortedActors.size() - 1;
				int mid = (high + 0) / 2;
				// Keys at or below the first go to the front and keys at or above the last go to
				// the end; others are placed by a binary search. With keys 10, 20, 30, 40 and key
				// 25, (low, mid, high) goes from (0, 1, 3) to (1, 2, 3) to (1, 1, 2) and the actor
				// is inserted at 2, giving 10, 20, 25, 30, 40.
				if (key <= ((Actor) sortedActors.elementAt(0)).drawOrderKey(mapMetrics[0])) {
					sortedActors.insertElementAt(actor, 0);
				} else if (key < ((Actor) sortedActors.elementAt(high)).drawOrderKey(mapMetrics[0])) {
					int low = 0;
					while (true) {
						if (high - low <= 1) {
							mid = low;
							break;
						}
						int midKey = ((Actor) sortedActors.elementAt(mid)).drawOrderKey(mapMetrics[0]);
						// An equal key inserts right after the matching element.
						if (key == midKey) {
							break;
						}
						if (key <= midKey) {
							high = mid;
							mid = low;
						}
						int next = (mid + high) / 2;
						low = mid;
						mid = next;
					}
					sortedActors.insertElementAt(actor, mid + 1);
				} else {
					high++;
					sortedActors.insertElementAt(actor, high);
				}
			}
			added = true;
		} else {
			added = false;
		}
		return added;
	}

	/**
	 * Moves (x, y) by zLevel unit steps along the direction, projected through mapMetrics[6]-[9]
	 * and divided by mapMetrics[11]. The result is written into viewState[0]-[1] and viewState
	 * itself is returned, so the next call overwrites it.
	 */
	final short[] tileToScreen(int x, int y, int zLevel, int direction) {
		int dx = directions[direction][0] * zLevel;
		int dy = directions[direction][1] * zLevel;
		int offsetX = mapMetrics[6] * dx / mapMetrics[11] + mapMetrics[9] * dy / mapMetrics[11];
		int yFromDy = dy * mapMetrics[8] / mapMetrics[11];
		int offsetY = -dx * mapMetrics[7] / mapMetrics[11] + yFromDy;
		viewState[0] = (short) (offsetX + x);
		viewState[1] = (short) (offsetY + y);
		return viewState;
	}

	/**
	 * Undoes tileToScreenInto's projection, giving column in [0] and row in [1] of the shared
	 * viewState. On a square grid with mapMetrics[6] and [8] at 16 and [7] and [9] at 0, pixel
	 * (40, 56) gives column 2, row 3. With pixel true a negative numerator yields -1, since
	 * integer division would round it toward 0 and report a tile on the map.
	 */
	final short[] screenToTile(int x, int y, boolean pixel) {
		short[] coords = this.viewState;
		int rowNumerator = this.mapMetrics[7] * x + this.mapMetrics[6] * y - this.viewState[10] * this.mapMetrics[7] * this.mapMetrics[6];
		if (!pixel) {
			rowNumerator *= this.tileSize[1];
		}
		if (rowNumerator < 0 && pixel) {
			coords[1] = -1;
		} else {
			coords[1] = (short) (rowNumerator / (this.mapMetrics[7] * this.mapMetrics[9] + this.mapMetrics[6] * this.mapMetrics[8]));
		}
		int shiftedX = this.mapMetrics[0] == 5 ? x - (this.mapMetrics[10] >> 1) : x;
		int colNumerator = this.mapMetrics[8] * shiftedX - this.mapMetrics[9] * y + this.mapMetrics[9] * this.mapMetrics[7] * this.viewState[10];
		if (!pixel) {
			colNumerator *= this.tileSize[0];
		}
		if (colNumerator < 0 && pixel) {
			coords[0] = -1;
		} else {
			coords[0] = (short) (colNumerator / (this.mapMetrics[6] * this.mapMetrics[8] + this.mapMetrics[9] * this.mapMetrics[7]));
		}
		return coords;
	}

	/**
	 * Gives the pixel centre of tile column x, row y; on the square grid above, tile (2, 3) maps
	 * to (16 * 2 + 8, 16 * 3 + 8) = (40, 56). Rows also shift by mapMetrics[7] per column counted
	 * from the right edge (viewState[10] - x - 1). A null coords writes into viewState.
	 */
	final short[] tileToScreenInto(int x, int y, short[] coords) {
		if (coords == null) {
			coords = this.viewState;
		}
		coords[0] = (short) (this.mapMetrics[6] * x + this.mapMetrics[9] * y);
		coords[1] = (short) (this.mapMetrics[8] * y + this.mapMetrics[7] * (this.viewState[10] - x - 1));
		// Kind 5 adds a second half tile on x, the same shift screenToTile removes.
		if (this.mapMetrics[0] == 5) {
			coords[0] += this.mapMetrics[10] >> 1;
		}
		coords[0] += this.mapMetrics[10] >> 1;
		coords[1] += this.mapMetrics[11] >> 1;
		return coords;
	}

	/**
	 * True in every scene state except free play (state 4).
	 */
	protected final boolean isOutsideFreeWalk() {
		return packedStateSlot(0, 0, false) != 4;
	}

	/**
	 * Runs one tick of the scene state machine, passing inputX and inputY to the active handler.
	 * Returns true only while halted; a tick that returns early (state 5, or state 4 when the
	 * player consumes the input) skips the end-of-frame sorting and message scrolling.
	 */
	final boolean updateFrame(int inputX, int inputY) {
		boolean finished;
		if (halted) {
			finished = true;
		} else {
			// Tick counter in packedState[0]; wait codes 12 and 13 add an extra count.
			++packedState[0];
			int state = packedStateSlot(0, 0, false);
			// pendingRestart blanks render until this tick, which clears it along with any held
			// keys and touch.
			if (pendingRestart) {
				pendingRestart = false;
				gameScreen.resetKeys();
				gameScreen.resetTouch();
			}
			// States 2 and 1 fall through into 3, so all three end in state 16 within this tick.
			switch (state) {
			case 2:
				effectManager.start(0, true);
				effectManager.start(0, false);
			case 1:
				effectManager.start(1, true);
				for (int i = 0; i < this.actorList.size(); i++) {
					if (((Actor) this.actorList.elementAt(i)).sprite != null) {
						((Actor) this.actorList.elementAt(i)).tick();
					}
				}
				// Bits 0 and 1 ask for a redraw and a rebuild of sortedActors.
				this.dirtyFlags |= 3;
			case 3: {
				this.packedStateSlot(0, 16, true);
				break;
			}
			case 4:
				// A purchase result waits in GameActivity.paused, with ShopScreen.selectedIndex
				// naming the product: 0 adds the current experience gap five times, 1 adds 30000
				// money capped at 99999999, and 4 gives items 179 to 182. paused is cleared and
				// the flags saved before granting, so each result is applied once.
				if (GameActivity.paused) {
					switch (ShopScreen.selectedIndex) {
					case 0:
						GameActivity.paused = false;
						GameActivity.savePayFlags();
						GameActivity.loadPayFlags();
						// slotBuffer[1] and [2] record that the PurchaseFlow save was done for
						// products 0 and 1, so it runs only the first time.
						if (this.gameScreen.slotBuffer[1] <= 0) {
							this.gameScreen.slotBuffer[1] = 1;
							rewardDialog = new PurchaseFlow(this);
							rewardDialog.save();
							rewardDialog = null;
						}
						for (int i = 0; i < 5; i++) {
							this.player.addExperience(this.player.experience[1] - this.player.experience[0], true);
						}
						DialogHelper.getInstance(this)
								.showMessage("\u8d2d\u4e70\u5df2\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58", null, 2);
						break;
					case 1:
						GameActivity.paused = false;
						GameActivity.savePayFlags();
						GameActivity.loadPayFlags();
						this.player.money += 30000;
						this.checkAchievement(2);
						this.checkAchievement(3);
						if (this.gameScreen.slotBuffer[2] <= 0) {
							this.gameScreen.slotBuffer[2] = 1;
							rewardDialog = new PurchaseFlow(this);
							rewardDialog.save();
							rewardDialog = null;
						}
						if (this.player.money > 99999999) {
							this.player.money = 99999999;
						}
						DialogHelper.getInstance(this)
								.showMessage("\u8d2d\u4e70\u5df2\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58", null, 2);
						break;
					case 4:
						GameActivity.paused = false;
						GameActivity.savePayFlags();
						GameActivity.loadPayFlags();
						for (int i = 0; i < 4; i++) {
							if (!this.player.addItemOrGold(i + 179, 0, 1, true)) {
								short[] drop = new short[5];
								short[] pos = new short[2];
								// An item that doesn't fit is dropped at the player's tile plus
								// encounters.offsets[0], converted to a pixel position; kind 0
								// draws it with the equipment icon table.
								int dropX = this.player.state[0] + this.encounters.offsets[0][0];
								int dropY = this.player.state[1] + this.encounters.offsets[0][1];
								drop[0] = (short) (i + 179);
								drop[3] = 0;
								drop[4] = 1;
								this.tileToScreenInto(dropX, dropY, pos);
								drop[1] = pos[0];
								drop[2] = pos[1];
								this.encounters.drops.addElement(drop);
							}
						}
						DialogHelper.getInstance(this)
								.showMessage("\u8d2d\u4e70\u5df2\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58", null, 2);
						break;
					default:
						break;
					}
				}
				// The rating reward of 30000 money is paid once: hasRated is set and saved right
				// after.
				GameActivity.loadPayFlags();
				if (GameActivity.rateAccepted && !GameActivity.hasRated) {
					this.player.money += 30000;
					this.checkAchievement(2);
					this.checkAchievement(3);
					if (this.player.money > 99999999) {
						this.player.money = 99999999;
					}
					GameActivity.hasRated = true;
					GameActivity.savePayFlags();
				}
				// Each timer counts down by one per tick and stops at 0; haste expiry also resets
				// weather to 0 and streak expiry resets hitStreak.
				for (int i = 0; i < 6; ++i) {
					if (this.player.actionTimers[i] > 0) {
						--this.player.actionTimers[i];
						if (this.player.actionTimers[i] <= 0) {
							this.player.actionTimers[i] = 0;
						}
					}
				}
				if (this.player.lastAction > 0) {
					--this.player.lastAction;
					if (this.player.lastAction <= 0) {
						this.player.lastAction = 0;
					}
				}
				if (this.player.hasteTimer > 0) {
					--this.player.hasteTimer;
					if (this.player.hasteTimer <= 0) {
						this.player.hasteTimer = 0;
						this.player.weather = 0;
					}
				}
				if (this.player.hitStreakTimer > 0) {
					--this.player.hitStreakTimer;
					if (this.player.hitStreakTimer <= 0) {
						this.player.hitStreakTimer = 0;
						this.player.hitStreak = 0;
					}
				}
				if (this.cooldownTicks > 0) {
					--this.cooldownTicks;
					if (this.cooldownTicks <= 0) {
						this.cooldownTicks = 0;
					}
				}
				this.collectDrops();
				// At HP 0 the defeat pose starts once, guarded by the static defeatHandled.
				// Otherwise, below autoRegain[0] percent of maximum HP, the first stocked potion
				// of rows 3, 2, 1, 0 is used; with maximum 200 at 50% the check fires from HP 99.
				if (this.player.vitals[0] <= 0 || this.player.vitals[0] < this.player.vitals[1] * this.autoRegain[0] / 100) {
					if (this.player.vitals[0] <= 0 && !BattleScene.defeatHandled) {
						this.player.state[46] = 7;
						BattleScene.defeatHandled = true;
						this.player.setPose(this.player.state[9], this.player.state[11], 5);
					} else if (!BattleScene.defeatHandled) {
						if (this.player.itemCounts[3][2] > 0) {
							this.player.useItem(3);
							this.encounters.spawn(3, 8, -1, false);
							this.player.itemCounts[3][2]--;
						} else if (this.player.itemCounts[2][2] > 0) {
							this.player.useItem(2);
							this.encounters.spawn(2, 8, -1, false);
							this.player.itemCounts[2][2]--;
						} else if (this.player.itemCounts[1][2] > 0) {
							this.player.useItem(1);
							this.encounters.spawn(1, 8, -1, false);
							this.player.itemCounts[1][2]--;
						} else if (this.player.itemCounts[0][2] > 0) {
							this.player.useItem(0);
							this.encounters.spawn(0, 8, -1, false);
							this.player.itemCounts[0][2]--;
						}
					}
				}
				// MP works the same way with rows 7 down to 4, comparing stats[4] with
				// autoRegain[1] percent of stats[6].
				if (this.player.stats[4] < this.player.stats[6] * this.autoRegain[1] / 100) {
					if (this.player.itemCounts[7][2] > 0) {
						this.player.useItem(7);
						this.encounters.spawn(7, 8, -1, false);
						this.player.itemCounts[7][2]--;
					} else if (this.player.itemCounts[6][2] > 0) {
						this.player.useItem(6);
						this.encounters.spawn(6, 8, -1, false);
						this.player.itemCounts[6][2]--;
					} else if (this.player.itemCounts[5][2] > 0) {
						this.player.useItem(5);
						this.encounters.spawn(5, 8, -1, false);
						this.player.itemCounts[5][2]--;
					} else if (this.player.itemCounts[4][2] > 0) {
						this.player.useItem(4);
						this.encounters.spawn(4, 8, -1, false);
						this.player.itemCounts[4][2]--;
					}
				}
				// If the player consumes the input, the rest of free play is skipped and
				// updateFrame returns false at once.
				if (!this.player.handleTouch(inputX, inputY)) {
					if (this.player.fairyCalled && !this.player.hudHidden) {
						this.companion.handleTouch(inputX, inputY);
					}
					this.notifyTouch(inputX, inputY);
					this.updateSpawners();
					if (this.particles != null) {
						int pType = 0;
						if (this.currentMap >= 2 && this.currentMap <= 3 || this.currentMap >= 13 && this.currentMap <= 15
								|| this.currentMap == 18) {
							pType = 2;
						}
						if (this.currentMap >= 20 && this.currentMap <= 22 || this.currentMap >= 26 && this.currentMap <= 28) {
							pType = 1;
						}
						for (int j = 0; j < this.particles.length; ++j) {
							this.particles[j].update(pType);
						}
					}
					// cameraLocked stops the camera from following the player; wait code 10
					// releases it.
					if (!this.cameraLocked) {
						this.camera.track(this.player);
					}
					break;
				}
				return false;
			case 5:
				return false;
			case 6: {
				// A page is created only on the first tick of its state, while handlers is empty;
				// MenuState.current then tells render which class sits at index 0, and later ticks
				// pass input to the same page.
				if (handlers.size() == 0) {
					MenuState.current = 0;
					PropertyScreen handler = new PropertyScreen(this);
					handlers.addElement(handler);
				}
				((PropertyScreen) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 7: {
				if (handlers.size() == 0) {
					MenuState.current = 1;
					EnchantScreen handler = new EnchantScreen(this);
					handlers.addElement(handler);
				}
				((EnchantScreen) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 8: {
				if (handlers.size() == 0) {
					MenuState.current = 2;
					MagicHandler handler = new MagicHandler(this);
					handlers.addElement(handler);
				}
				((MagicHandler) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 9: {
				if (handlers.size() == 0) {
					MenuState.current = 3;
					EquipmentScreen handler = new EquipmentScreen(this);
					handlers.addElement(handler);
				}
				((EquipmentScreen) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 10: {
				if (handlers.size() == 0) {
					MenuState.current = 4;
					TaskDetailScreen handler = new TaskDetailScreen(this);
					handlers.addElement(handler);
				}
				((TaskDetailScreen) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 11: {
				if (handlers.size() == 0) {
					MenuState.current = 5;
					TaskListScreen handler = new TaskListScreen(this);
					handlers.addElement(handler);
				}
				((TaskListScreen) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 12: {
				if (handlers.size() == 0) {
					MenuState.current = 6;
					SpellHandler handler = new SpellHandler(this);
					handlers.addElement(handler);
				}
				((SpellHandler) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 13: {
				if (handlers.size() == 0) {
					MenuState.current = 7;
					AchievementScreen handler = new AchievementScreen(this);
					handlers.addElement(handler);
				}
				((AchievementScreen) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 14: {
				if (handlers.size() == 0) {
					MenuState.current = 8;
					ChoiceScreen handler = new ChoiceScreen(this);
					handlers.addElement(handler);
				}
				((ChoiceScreen) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 15: {
				if (handlers.size() == 0) {
					MenuState.current = 9;
					ShopScreen handler = new ShopScreen(this);
					handlers.addElement(handler);
				}
				((ShopScreen) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 16: {
				// Queues script 1 with code 12 and its flag, sets free play as the state to return
				// to, and switches to effect running (18).
				Effect effect = new Effect(1, 12, this.accessScriptFlag(-1, 1, 0, false), null);
				this.effectList.addElement(effect);
				this.gameScreen.pendingMode = 4;
				this.packedStateSlot(0, 18, true);
				break;
			}
			case 17: {
				if (handlers.size() == 0) {
					MenuState.current = 10;
					PetBattle handler = new PetBattle(this);
					handlers.addElement(handler);
				}
				((PetBattle) handlers.elementAt(0)).handleInput(inputX, inputY);
				break;
			}
			case 18: {
				Effect current;
				// State 18 runs the newest effect. When none is left, the scene returns to the
				// state held in gameScreen.pendingMode.
				if (effectList.size() > 0) {
					current = (Effect) effectList.elementAt(effectList.size() - 1);
					current.advance();
				} else {
					current = null;
				}
				if (current == null) {
					this.packedStateSlot(0, this.gameScreen.pendingMode, true);
					break;
				}
				// Effect.waitingFor names what the running step is waiting for. Each branch resets
				// it to 0 and advances the step once the wait is over.
				switch (Effect.waitingFor) {
				case 0:
					effectManager.process(current);
					break;
				// Codes 1-5 push a child effect (9, 10, 13, 14, 11) for the same script, flag and
				// owner, which runs first as the newest entry; the parent's step moves on.
				case 1: {
					Effect effect = new Effect(current.scriptId, 9, current.flag, current.owner);
					effectList.addElement(effect);
					Effect.waitingFor = 0;
					current.step++;
					break;
				}
				case 2: {
					Effect effect = new Effect(current.scriptId, 10, current.flag, current.owner);
					effectList.addElement(effect);
					Effect.waitingFor = 0;
					current.step++;
					break;
				}
				case 3: {
					Effect effect = new Effect(current.scriptId, 13, current.flag, current.owner);
					effectList.addElement(effect);
					Effect.waitingFor = 0;
					current.step++;
					break;
				}
				case 4: {
					Effect effect = new Effect(current.scriptId, 14, current.flag, current.owner);
					effectList.addElement(effect);
					Effect.waitingFor = 0;
					current.step++;
					break;
				}
				case 5: {
					Effect effect = new Effect(current.scriptId, 11, current.flag, current.owner);
					effectList.addElement(effect);
					Effect.waitingFor = 0;
					current.step++;
					break;
				}
				// Waits for the camera fade: while fading in until fadeLevel reaches 40 and the
				// fade isn't paused, otherwise until fadeLevel falls to 0.
				case 6:
					this.dirtyFlags |= 1;
					if (camera.fadingIn) {
						if (camera.fadeLevel >= 40 && !camera.fadePaused) {
							Effect.waitingFor = 0;
							current.step++;
						}
						break;
					}
					if (camera.fadeLevel == 0) {
						Effect.waitingFor = 0;
						current.step++;
					}
					break;
				case 7:
					// Waits until effectManager.hitsRect succeeds for the touch and target
					// positions.
					if (effectManager.hitsRect(this.touchX, this.touchY, this.targetX, this.targetY)) {
						this.awaitingMenu = false;
						Effect.waitingFor = 0;
						current.step++;
					}
					break;
				case 8: {
					int touched = 0;
					// A line may start with '@' plus one digit of steps, one of portrait side and
					// two of portrait frame, or with '^' alone; then '$' and a two-digit (or
					// one-digit) target type; then 'Name:' for the speaker. '@1203$01Hero:Hello'
					// gives steps 1, side 2, frame 3, target 1, speaker Hero and text Hello.
					String[] lines = GameScreen.splitString(this.cellTexts[current.scriptId][this.dialogIndex], '\n');
					int len = lines.length;
					switch (this.textMode) {
					case 1:
					case 2: {
						// In mode 1, skipping shows nothing and only advances; lines without '@'
						// or '^' are not shown in modes 1 and 2.
						if (this.textSkipped && this.textMode == 1) {
							break;
						}
						char marker = lines[this.textIndex].charAt(0);
						if (marker != '@' && marker != '^') {
							break;
						}
						lines[this.textIndex] = lines[this.textIndex].substring(1);
						int steps;
						short[] portraitFrame;
						if (marker == '@') {
							steps = Integer.parseInt(lines[this.textIndex].substring(0, 1));
							lines[this.textIndex] = lines[this.textIndex].substring(1);
							int portrait = Integer.parseInt(lines[this.textIndex].substring(0, 1));
							lines[this.textIndex] = lines[this.textIndex].substring(1);
							int frame = Integer.parseInt(lines[this.textIndex].substring(0, 2));
							DialogHelper.getInstance(this).portraitSide = (byte) portrait;
							lines[this.textIndex] = lines[this.textIndex].substring(2);
							// Frame n is pose n - 1 of the first actor sprite of kind 51, or of
							// entry 0 when none has that kind.
							if (frame > 0) {
								int idx = 0;
								while (true) {
									if (idx >= this.spriteIdTable[1].length) {
										idx = 0;
										break;
									}
									short spriteId = this.spriteIdTable[1][idx];
									if ((this.gameScreen.spriteInfos[spriteId] >> 4 & 63) == 51) {
										break;
									}
									idx++;
								}
								portraitFrame = this.gameScreen.spritePoses[this.spriteIdTable[1][idx]][frame - 1];
							} else {
								portraitFrame = null;
							}
						} else {
							portraitFrame = null;
							steps = 0;
						}
						if (lines[this.textIndex].charAt(0) == '$') {
							lines[this.textIndex] = lines[this.textIndex].substring(1);
							String idText = lines[this.textIndex].substring(0, 2);
							byte targetType;
							try {
								// If the two characters after '$' don't parse, only one digit is
								// read.
								targetType = (byte) Integer.parseInt(idText);
								lines[this.textIndex] = lines[this.textIndex].substring(2);
							} catch (Exception e) {
								targetType = (byte) Integer.parseInt(lines[this.textIndex].substring(0, 1));
								lines[this.textIndex] = lines[this.textIndex].substring(1);
							}
							// Type 1 tracks the player; any other non-zero type applies to every
							// actor whose state[13] equals it. touched becomes 1 when the
							// touch hits the target.
							if (targetType == 1) {
								if (effectManager.hitsRect(this.touchX, this.touchY, this.player.stats[0], this.player.stats[1])) {
									touched = 1;
								}
								if (steps > 0) {
									this.player.pendingSteps = (byte) steps;
								}
							} else {
								for (int actorIndex = 0; actorIndex < this.actorList.size(); actorIndex++) {
									Actor actor = (Actor) this.actorList.elementAt(actorIndex);
									if (targetType != 0 && actor.state[13] == targetType) {
										if (effectManager.hitsRect(this.touchX, this.touchY, actor.stats[0], actor.stats[1])) {
											touched = 1;
										}
										if (steps > 0) {
											actor.pendingSteps = (byte) steps;
										}
									}
								}
							}
						}
						int colonPos = 0;
						while (colonPos < lines[this.textIndex].length()) {
							if (lines[this.textIndex].charAt(colonPos) != ':') {
								colonPos++;
								continue;
							}
							DialogHelper.getInstance(this);
							DialogHelper.speaker = lines[this.textIndex].substring(0, colonPos);
							lines[this.textIndex] = lines[this.textIndex].substring(colonPos + 1);
							break;
						}
						this.textShown = true;
						// Mode 1 shows a line only once the touch hits the target.
						if (touched == 0 && this.textMode == 1) {
							break;
						}
						DialogHelper.getInstance(this).showMessage(lines[this.textIndex], portraitFrame, this.textMode);
						break;
					}
					case 3:
						DialogHelper.getInstance(this).showMessage(lines[this.textIndex], null, 4);
						break;
					case 4:
						DialogHelper.getInstance(this).showMessage(lines[this.textIndex], null, 5);
						break;
					case 5:
						DialogHelper.getInstance(this).showMessage(lines[this.textIndex], null, 6);
						break;
					default:
						break;
					}
					// Mode 1 advances only on a hit or while skipping; other modes advance one
					// line per tick.
					if (touched != 0 || this.textMode != 1 || this.textSkipped) {
						++this.textIndex;
					}
					// After the last line the wait ends and skipping is turned off.
					if (this.textIndex >= len) {
						this.textSkipped = false;
						Effect.waitingFor = 0;
						current.step++;
					}
					break;
				}
				case 9:
					// collectDrops also runs on each step, so drops are picked up during scripted
					// moves.
					if (stepIndex < stepLimit) {
						stepIndex++;
						effectManager.advance(true, true);
						if (autoRepeat) {
							updateSpawners();
						}
						this.collectDrops();
						break;
					}
					Effect.waitingFor = 0;
					current.step++;
					break;
				case 10:
					// When effectManager reports done, redraw flags are cleared, sortedActors is
					// rebuilt, and the camera lock and menu wait are released.
					if (effectManager.isDone()) {
						for (int j = 0; j < this.actorList.size(); j++) {
							Actor actor = (Actor) this.actorList.elementAt(j);
							if (actor.sprite != null) {
								actor.needsRedraw = false;
							}
						}
						this.player.needsRedraw = false;
						this.player.guardFlag = false;
						this.dirtyFlags |= 2;
						this.cameraLocked = false;
						this.awaitingMenu = false;
						Effect.waitingFor = 0;
						current.step++;
					}
					break;
				case 11:
					// selectedActor must be set when this code is reached; its turnDone is
					// cleared.
					if (effectManager.isFinished()) {
						achievementUnlocked = false;
						awaitingMenu = false;
						selectedActor.turnDone = false;
						Effect.waitingFor = 0;
						current.step++;
					}
					break;
				case 12:
					// While a task is pending, the TaskListScreen at handlers index 0 updates
					// every 100 ms with the tick count advanced once more; when none is pending
					// the wait moves to code 13.
					if (pendingTask != -1) {
						packedState[0]++;
						((TaskListScreen) handlers.elementAt(0)).update(inputX, inputY);
						GameScreen.sleep(100);
						break;
					}
					Effect.waitingFor = 13;
					break;
				case 13:
					// Same for a pending item with the TaskDetailScreen, which is also made the
					// page render draws.
					if (pendingItem != -1) {
						packedState[0]++;
						MenuState.current = 4;
						((TaskDetailScreen) handlers.elementAt(0)).update(inputX, inputY);
						GameScreen.sleep(100);
						break;
					}
					// For an active quest row, type 1 reads the item count at slot [2] +
					// consumableCount and type 3 counts carried and equipped copies.
					if (taskStates[taskIndex][0] == 1) {
						if (taskStates[taskIndex][1] == 1) {
							taskStates[taskIndex][4] = countItems(taskStates[taskIndex][2] + player.consumableCount, false, false);
						} else if (taskStates[taskIndex][1] == 3) {
							taskStates[taskIndex][4] = countItems(taskStates[taskIndex][2], true, true);
						} else {
							taskStates[taskIndex][4] = 0;
						}
					}
					// Free play becomes the state that state 18 returns to once all effects
					// finish.
					this.gameScreen.pendingMode = 4;
					Effect.waitingFor = 0;
					current.step++;
					break;
				default:
					break;
				}
				break;
			}
			case 19: {
				updateSpawners();
				int comboResult;
				comboCheck: {
					// A correct key advances and resets the timer to 60 ticks; a wrong key is
					// consumed with no other effect. comboResult is 1 on completion and 2 on
					// timeout.
					if (inputX != 0) {
						// inputX is compared with the expected key; with combo '312' the keys 3, 1
						// and 2 must arrive in order, each within about 60 ticks of the last.
						if (inputX == this.inputCombo[this.comboIndex] - 48) {
							if (this.comboIndex >= this.comboLength - 1) {
								comboResult = 1;
								break comboCheck;
							}
							this.comboIndex++;
							this.comboTimer = 60;
						}
						this.gameScreen.resetKeys();
						this.gameScreen.resetTouch();
					}
					this.comboTimer--;
					if (this.comboTimer <= 0) {
						this.comboTimer = 0;
						comboResult = 2;
					} else {
						this.dirtyFlags |= 1;
						comboResult = 0;
					}
				}
				if (comboResult > 0) {
					// For action 100, success sets the player's pose 3 and a timeout spawns
					// encounter 3 at the player's unit position; either way free play resumes.
					switch (this.pendingAction) {
					case 100:
						if (comboResult == 1) {
							this.player.setPose(this.player.state[9], this.player.state[11], 3);
							break;
						}
						this.encounters.spawn(3, 3, this.player.unitX, this.player.unitY, 62);
						break;
					default:
						break;
					}
					this.packedStateSlot(0, 4, true);
					this.gameScreen.resetKeys();
					this.gameScreen.resetTouch();
				}
				break;
			}
			default:
				break;
			}

			// A page's quit to the title (exitToMenu) halts the scene and sets player to null.
			if (halted) {
				return false;
			}
			// End-of-frame upkeep runs only when something is marked dirty; while messages or
			// damage numbers exist the loops keep bit 0 set, so it repeats each tick.
			if (this.dirtyFlags != 0) {
				if ((this.dirtyFlags & 2) != 0) {
					// Bit 1 rebuilds the draw order from the player, the companion and every
					// actor, each through insertSorted's visibility test.
					this.sortedActors.removeAllElements();
					this.insertSorted(this.player);
					this.insertSorted(this.companion);
					for (int i = 0; i < this.actorList.size(); i++) {
						this.insertSorted((Actor) this.actorList.elementAt(i));
					}
				}
				// Messages rise 2 px per tick and are removed once they reach screenHeight - 80;
				// below screenHeight - 60 their value becomes (y - limit) * 255 / 30 + 140. At
				// screenHeight 320 the limit is 240, so y 258 gives 18 * 255 / 30 + 140 = 293.
				int logLimit = GameScreen.screenHeight - 30 - 50;
				for (int i = 0; i < this.player.messageLog.size() / 2; i++) {
					this.dirtyFlags |= 1;
					int[] val = (int[]) this.player.messageLog.elementAt(i * 2 + 1);
					if (val[0] > logLimit) {
						val[0] -= 2;
						if (val[0] < GameScreen.screenHeight - 60) {
							val[1] = (val[0] - logLimit) * 255 / 30 + 140;
						}
					} else {
						this.player.messageLog.removeElementAt(i * 2);
						this.player.messageLog.removeElementAt(i * 2);
					}
				}
				// The queued map names and messages scroll and expire by the same rule.
				int queueLimit = GameScreen.screenHeight - 30 - 50;
				for (int i = 0; i < this.messageQueue.size() / 2; i++) {
					this.dirtyFlags |= 1;
					int[] val = (int[]) this.messageQueue.elementAt(i * 2 + 1);
					if (val[0] > queueLimit) {
						val[0] -= 2;
						if (val[0] < GameScreen.screenHeight - 60) {
							val[1] = (val[0] - queueLimit) * 255 / 30 + 140;
						}
					} else {
						this.messageQueue.removeElementAt(i * 2);
						this.messageQueue.removeElementAt(i * 2);
					}
				}
				// The int[] of each damage pair counts up by one per tick.
				for (int i = 0; i < this.damageFloats.size() / 2; i++) {
					this.dirtyFlags |= 1;
					((int[]) this.damageFloats.elementAt(i * 2 + 1))[0]++;
				}
			}
			finished = false;
		}
		return finished;
	}

	/**
	 * Centres the view on pixel (x, y), clamped to the map edges, then recomputes the visible tile
	 * range. With a 240 px wide view and a 640 px map, x = 100 gives offset 0 and x = 600 gives
	 * 240 - 640 = -400. Returns true, marking a redraw, when the offset changed or force is set.
	 */
	final boolean clampCamera(int x, int y, boolean force) {
		boolean mapMoved = false;
		short prevX = viewState[6];
		short prevY = viewState[7];
		viewState[6] = (short) ((screenBounds[2] + screenBounds[0] >> 1) - x);
		if (viewState[6] > screenBounds[0]) {
			viewState[6] = screenBounds[0];
		}
		if (screenBounds[2] - viewState[6] > viewState[8]) {
			viewState[6] = (short) (screenBounds[2] - viewState[8]);
		}
		viewState[7] = (short) ((screenBounds[3] + screenBounds[1] >> 1) - y);
		if (viewState[7] > screenBounds[1]) {
			viewState[7] = screenBounds[1];
		}
		if (screenBounds[3] - viewState[7] > viewState[9]) {
			viewState[7] = (short) (screenBounds[3] - viewState[9]);
		}
		if (force || prevX != viewState[6] || prevY != viewState[7]) {
			// Kinds 0 and 1 draw only the visible tiles: at offset -400 with 16 px tiles, columns
			// 25 up to 40 are visible, clamped to the map size. Other projection kinds use the
			// whole map.
			if (mapMetrics[0] < 2) {
				viewState[2] = (short) ((screenBounds[0] - viewState[6]) / mapMetrics[10]);
				viewState[4] = (short) ((screenBounds[2] - viewState[6] + mapMetrics[10] - 1) / mapMetrics[10]);
				viewState[3] = (short) ((screenBounds[1] - viewState[7]) / mapMetrics[11]);
				viewState[5] = (short) ((screenBounds[3] - viewState[7] + mapMetrics[11] - 1) / mapMetrics[11]);
				if (viewState[2] < 0) {
					viewState[2] = 0;
				}
				if (viewState[3] < 0) {
					viewState[3] = 0;
				}
				if (viewState[5] > viewState[11]) {
					viewState[5] = viewState[11];
				}
				if (viewState[4] > viewState[10]) {
					viewState[4] = viewState[10];
				}
			} else {
				viewState[3] = 0;
				viewState[2] = 0;
				viewState[4] = viewState[10];
				viewState[5] = viewState[11];
			}
			dirtyFlags |= 1;
			mapMoved = true;
		}
		return mapMoved;
	}

	/* Slots 0-3 are bytes packed into packedState[1], higher slots are 16-bit values in packedState[2]. */
	public final int packedStateSlot(int index, int value, boolean store) {
		// Slot 2 holds the current map id, which accessScriptFlag uses for a negative index. Slot 0
		// holds the scene state that updateFrame switches on. A stored value is ORed in unmasked,
		// so it must be non-negative and fit its slot (0..255 for slots 0-3, 0..65535 above), or
		// it spills into the neighbouring slot.
		int result = 0;
		// Java uses only the low five bits of a shift count, so slot 4 (shift 64) works on bits
		// 0-15 and slot 5 (shift 80) on bits 16-31 of packedState[2]. Storing 18 in slot 0 while
		// slot 2 holds 5 leaves packedState[1] at 5 << 16 | 18 = 327698.
		if (store) {
			if (index < 4) {
				int shift = index * 8;
				packedState[1] &= ~(255 << shift);
				packedState[1] |= value << shift;
			} else {
				int shift = index * 16;
				packedState[2] &= ~(65535 << shift);
				packedState[2] |= value << shift;
			}
		} else if (index < 4) {
			result = packedState[1] >> index * 8 & 255;
		} else {
			result = packedState[2] >> index * 16 & 65535;
		}
		return result;
	}

	/**
	 * Each id unlocks at most once: the first call that meets its condition sets its flag, records
	 * it in achievementSlot, raises achievementPending and adds its reward points. Ids 23, 24, 26,
	 * 30, 31, 33 and any id without its own case unlock on the first call; the others test a
	 * counter, money, stats[25], or the visited and collected flags. With killCount at 50, id 0
	 * adds 100 points.
	 */
	public final void checkAchievement(int achievement) {
		switch (achievement) {
		case 0:
			if (killCount >= 50 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 1:
			if (killCount >= 500 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 2:
			if (player.money >= 10000 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 3:
			if (player.money >= 50000 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 12: {
			// Needs every entry of visitedMaps to be non-zero.
			int allVisited = 1;
			for (int i = 0; i < visitedMaps.length; i++) {
				if (visitedMaps[i] == 0) {
					allVisited = 0;
				}
			}
			if (allVisited != 0 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		}
		case 16:
			// stats[25] is compared with the thresholds 10, 30, 50, 100, 175 and 225 in cases
			// 16-21.
			if (player.stats[25] >= 10 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 17:
			if (player.stats[25] >= 30 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 18:
			if (player.stats[25] >= 50 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 19:
			if (player.stats[25] >= 100 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 20:
			if (player.stats[25] >= 175 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 21:
			if (player.stats[25] >= 225 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 23:
		case 24:
		case 26:
		case 30:
		case 31:
		case 33:
			if (achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 25:
			if (arenaWins >= 10 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 28:
			if (hpBottlesUsed >= 99 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 29:
			if (mpBottlesUsed >= 99 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		case 32: {
			// Needs all 8 itemsCollected entries set.
			int allCollected = 1;
			for (int i = 0; i < itemsCollected.length; i++) {
				if (itemsCollected[i] == 0) {
					allCollected = 0;
				}
			}
			if (allCollected != 0 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		}
		case 34:
			if (combineCount >= 50 && achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		default:
			if (achievementFlags[achievement] == 0) {
				achievementFlags[achievement] = 1;
				this.achievementSlot = achievement;
				achievementPending = true;
				achievementPoints += achievementRewards[achievement];
			}
			break;
		}
	}

	/**
	 * Resets everything for a new game and leaves the scene in state 16, so the first updateFrame
	 * tick queues script 1. Tables are loaded before their sizes are read, createManagers runs
	 * before effectManager.start, and the player's tables are allocated before player.onEnter.
	 */
	final boolean startNewGame() {
		gameScreen.loadTables();
		for (int i = 0; i < scriptFlags.length; i++) {
			scriptFlags[i] = null;
		}
		for (int i = 0; i < packedState.length; i++) {
			packedState[i] = 0;
		}
		halted = false;
		packedStateSlot(0, 16, true);
		createManagers();
		this.player = new BattleScene(this);
		companion = new Companion(this);
		effectManager.start(0, false);
		// Each table Vector holds two elements per row and size()/2 - 1 rows are used, so a table
		// of 42 elements gives 20 rows.
		player.equipTable = new short[gameScreen.menuItemsI.size() / 2 - 1][5];
		// Consumable rows come first, then menuItemsD rows; consumableCount marks where the latter
		// begin.
		player.itemCounts = new short[gameScreen.itemData.size() / 2 - 1 + gameScreen.menuItemsD.size() / 2 - 1][5];
		player.consumableCount = (short) (gameScreen.itemData.size() / 2 - 1);
		player.itemTypeCount = (short) (gameScreen.equipmentData.size() / 2 - 1);
		// Jewel and enchant ids count from 1 in the consumable rows of their type (11, 12): the rows
		// of id 1 are where the pages find a jewel's (firstJewelRow) and an enchant's (firstEnchantRow) row.
		for (int row = 0; row < player.consumableCount; row++) {
			if (GameScreen.readVectorValue(gameScreen.itemData, row, 2, null) == 1) {
				int type = GameScreen.readVectorValue(gameScreen.itemData, row, 1, null);
				// If several rows match, the last one wins.
				player.firstJewelRow = type == 11 ? (short) row : player.firstJewelRow;
				player.firstEnchantRow = type == 12 ? (short) row : player.firstEnchantRow;
			}
		}
		player.shopItems = new short[gameScreen.shopTable.size() / 2 - 1][5];
		// One row per skill of skillTable; onEnter and the skills page fill it.
		player.skills = new byte[gameScreen.skillTable.size() / 2 - 1][6];
		player.onEnter();
		companion.onEnter();
		MenuState.index = 0;
		// Rows are deactivated, then filled from questTable entries whose column 0 equals the row;
		// rows with no entry keep their older columns 1-4.
		for (int row = 0; row < taskStates.length; row++) {
			taskStates[row][0] = 0;
			for (int entry = 0; entry <= gameScreen.questTable.size() / 2 - 2; entry++) {
				if (GameScreen.readVectorValue(gameScreen.questTable, entry, 0, null) == row) {
					taskStates[row][0] = 0;
					taskStates[row][1] = (byte) GameScreen.readVectorValue(gameScreen.questTable, entry, 1, null);
					taskStates[row][2] = (byte) GameScreen.readVectorValue(gameScreen.questTable, entry, 2, null);
					taskStates[row][3] = (byte) GameScreen.readVectorValue(gameScreen.questTable, entry, 3, null);
					taskStates[row][4] = 0;
				}
			}
		}
		gameScreen.loadTrack(21);
		gameScreen.loadTrack(22);
		gameScreen.loadTrack(23);
		gameScreen.loadTrack(24);
		gameScreen.loadTrack(25);
		for (int i = 0; i < gameScreen.slotBuffer.length; i++) {
			gameScreen.slotBuffer[i] = 0;
		}
		killCount = 0;
		combineCount = 0;
		arenaWins = 0;
		hpBottlesUsed = 0;
		mpBottlesUsed = 0;
		for (int i = 0; i < visitedMaps.length; i++) {
			visitedMaps[i] = 0;
		}
		for (int i = 0; i < itemsCollected.length; i++) {
			itemsCollected[i] = 0;
		}
		for (int i = 0; i < achievementFlags.length; i++) {
			achievementFlags[i] = 0;
		}
		achievementPoints = 0;
		for (int i = 0; i < player.shopItems.length; i++) {
			byte type = (byte) GameScreen.readVectorValue(gameScreen.shopTable, i, 0, null);
			// Ids are read as bytes, so 256 is added to negative ones: a stored -56 becomes item
			// 200.
			int itemId = (byte) GameScreen.readVectorValue(gameScreen.shopTable, i, 1, null);
			if (itemId < 0) {
				itemId += 256;
				itemId = (short) itemId;
			}
			byte count = (byte) GameScreen.readVectorValue(gameScreen.shopTable, i, 2, null);
			player.shopItems[i][0] = type;
			if (player.shopItems[i][0] != 0) {
				player.shopItems[i][1] = (short) itemId;
				player.shopItems[i][2] = count;
				// Type 1 reads from the equipment table, 2 from menuItemsD and 3 from the
				// consumable table; type 0 rows stay empty.
				if (player.shopItems[i][0] == 1) {
					player.shopItems[i][3] = (short) GameScreen.readVectorValue(gameScreen.equipmentData, player.shopItems[i][1], 1, null);
					player.shopItems[i][4] = (short) GameScreen.readVectorValue(gameScreen.equipmentData, player.shopItems[i][1], 14, null);
				} else if (player.shopItems[i][0] == 2) {
					player.shopItems[i][3] = (short) GameScreen.readVectorValue(gameScreen.menuItemsD, player.shopItems[i][1], 2, null);
					player.shopItems[i][4] = (short) GameScreen.readVectorValue(gameScreen.menuItemsD, player.shopItems[i][1], 6, null);
				} else if (player.shopItems[i][0] == 3) {
					player.shopItems[i][3] = (short) GameScreen.readVectorValue(gameScreen.itemData, player.shopItems[i][1], 1, null);
					player.shopItems[i][4] = (short) GameScreen.readVectorValue(gameScreen.itemData, player.shopItems[i][1], 14, null);
				}
			}
		}
		gameScreen.saveLoaded = false;
		player.bonusCount = 0;
		player.bonusReady = false;
		for (int i = 0; i < usedFlags.length; i++) {
			usedFlags[i] = 0;
		}
		// The HUD starts hidden.
		player.hudHidden = true;
		achievementPending = false;
		gameScreen.onNewGame();
		return true;
	}

	/**
	 * Replaces the effect and encounter managers and zeroes the move, battle and idle counters.
	 */
	final void createManagers() {
		effectManager = new Effect(this);
		encounters = new Encounters(this);
		moveCount = 0;
		battleCount = 0;
		idleCount = 0;
	}

	/**
	 * Asks for confirmation with text 6. On yes it clears the map, drops the camera, minimaps,
	 * dialogs and player, and halts the scene, so later updateFrame calls return true without
	 * work. Returns whether the scene was left.
	 */
	final boolean exitToMenu() {
		boolean exited = false;
		if (DialogHelper.getInstance(this).confirm(gameScreen.getText(6, -1), 0)) {
			gameScreen.clearMap(this);
			if (camera != null) {
				camera = null;
			}
			if (minimap != null) {
				minimap = null;
			}
			if (minimapFull != null) {
				minimapFull = null;
			}
			DialogHelper.getInstance(this);
			DialogHelper.clear();
			this.player = null;
			halted = true;
			gameScreen.releaseAll();
			System.gc();
			exited = true;
		}
		return exited;
	}

	/**
	 * Mode 1 uses zoom 1 and any other non-zero mode zoom 2; mode 0 keeps the previous zoom.
	 */
	protected final void applyMinimapZoom() {
		if (minimapMode != 0) {
			if (minimapMode == 1) {
				tileZoom = 1;
			} else {
				tileZoom = 2;
			}
		}
	}
}
