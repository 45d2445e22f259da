/*
 * Runs the game's screen: the constructor reads an index asset of offset tables, texts, numbers,
 * frame and sprite data, and run shows logo bitmaps, loads UI sets and then drives a loop of at
 * least 40 ms per frame that polls input, updates the current state and asks GameThread to draw.
 * Drawing goes through paint, which switches on the static state byte, and through
 * drawVectorFrame, drawAnimFrames and drawFrame, which turn packed animation and frame ints into
 * clipped image regions. Images and animation part lists are shared through reference counts that
 * loadUiSet, releaseSet, loadMap, clearMap and swapImage adjust through updateRefs, which loads
 * entries with a positive count and drops the rest. Input comes in through keyPressed, keyReleased
 * and the touch callbacks, is held in pressedKey, releaseFlag and the touch fields, and is taken
 * once per loop by pollInput and readTouch. Menu choices go through onMenuAction, which switches
 * state and hands saving and loading to PurchaseFlow.
 */
package com.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obvator.thor2enfree.GameActivity;
import com.obvator.thor2enfree.GameThread;
import com.obvator.thor2enfree.R;

import lib.midp.compat.media.PlayerFactory;
import lib.midp.compat.media.Player;
import lib.midp.compat.ui.Canvas2;
import lib.midp.compat.ui.GameFont;
import lib.midp.compat.ui.GameImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;

public final class GameScreen implements Runnable {
	/**
	 * Current screen state read by paint and the run loop: 0 logo bitmaps, 1 and 100 cover and
	 * title menu, 2 options, 3 and 4 scrolling text pages, 101 play, 102 pause, 103 save or load
	 * flow, 106 logo pages, 107 sound prompt, 108 intro.
	 */
	public static byte state;

	/**
	 * Set to 1 in run; the title menu touch rects in state 100 are multiplied by scaleX and
	 * scaleY.
	 */
	public static float scaleX;

	public static float scaleY;

	/**
	 * Reference count per animation entry, indexed like animations; a sync in updateRefs frees
	 * entries at zero or below and loads positive ones that are still null.
	 */
	private static byte[] frameRefCounts;

	/**
	 * Together with screenWidth, contains uses this to scale rect edges from screen units before
	 * comparing a touch point.
	 */
	public static int deviceWidth;

	public static int deviceHeight;

	/**
	 * Logical drawing width, read from the index asset when its screen-info flag is set; paint,
	 * hot rects and layout all use it.
	 */
	public static short screenWidth;

	public static short screenHeight;

	public static int counter = 0;

	public static boolean boss1 = false;

	/**
	 * Read from the index asset's screen-info block.
	 */
	static byte mapType = 0;

	/**
	 * Set by pauseGame and cleared by handlePauseInput and resumeGame; while true the run loop
	 * sleeps 40 ms per frame and skips confirmations and drawing.
	 */
	public static boolean paused = false;

	/**
	 * Set first thing in the constructor, so it holds this object even when reading the index
	 * asset fails.
	 */
	public static GameScreen instance = null;

	public static int canrebirth = 0;

	/**
	 * While true, paint draws only the current logo page image and nothing else.
	 */
	static boolean showLogoPages = false;

	public static boolean featureFlag = false;

	/**
	 * The save slot chosen by saving or loading, -1 while none (the hero's quick save needs one).
	 */
	public static int pendingIndex = -1;

	/**
	 * The state handlePauseInput restores on key 100; pauseGame records it only when not already
	 * paused.
	 */
	public byte stateBeforePause;

	/**
	 * Set to 4 by key -6 or -9 in play; after a load result of 1 a nonzero value is passed to
	 * packedStateSlot.
	 */
	public byte pendingMode;

	/**
	 * The state to go back to when the options, text pages or save and load flow confirm.
	 */
	public byte returnState;

	public BattleScene2 scene;

	/**
	 * Volume step 0 to 4 shown on the options page; navigateIndex with count 5 keeps it there and
	 * it is copied into volume.
	 */
	public int soundLevel;

	/**
	 * Regain step 0 to 9 on the options page; the stored percentage is ten times this.
	 */
	public int hpRegen;

	public int mpRegen;

	/**
	 * Selected row 0 to 2 of the options page: volume, HP regain, MP regain.
	 */
	public int optionIndex;

	int mapId;

	public int phaseTimer;

	public int actionCount;

	public int slotIndex;

	public int cursorRow;

	public int cursorCol;

	public int animStep;

	public boolean saveLoaded;

	/**
	 * Draws the outlines of the hero's touch buttons.
	 */
	public boolean showButtonOutlines = false;

	public boolean needsRedraw;

	/**
	 * The selection rect of the open list, written by the pages.
	 */
	public int menuX, menuY, menuW, menuH;

	/**
	 * Created for each save or load and for settings, and set to null once its result is used.
	 */
	protected PurchaseFlow purchaseFlow;

	/**
	 * Offscreen image that the grayscale play path renders into and reads back.
	 */
	GameImage captureImage;

	Canvas2 captureBuffer;

	/**
	 * Decoded in run during the logo countdown and drawn by paint in state 0.
	 */
	Bitmap logoBitmap;

	/**
	 * Menu text position and line count set by the title menu each frame; a negative x or y stands
	 * for a screen-relative value.
	 */
	private int textX;

	private int textY;

	private byte textLineCount;

	/**
	 * Wrapped from texts[3] on the first sound prompt confirm, after which texts[3] is set to
	 * null; drawn in state 3.
	 */
	private String[] helpTextLines;

	private String[] settingsTextLines;

	/**
	 * Last touch point in device units, -1 when there is none; readTouch packs and clears it.
	 */
	private short touchX;

	private short touchY;

	/**
	 * Cursor shared by the title menu, the text pages, the options return and the sound prompt,
	 * where it holds the volume step.
	 */
	public int menuIndex;

	/**
	 * Item count from the last handleScroll; handleSoftKeys uses it to decide whether the forward
	 * touch area works.
	 */
	public int itemCount;

	/**
	 * Loading percentage; paint draws the loading overlay while it is above 0 and showLoading is
	 * set, and -1 hides it.
	 */
	public byte loadProgress;

	/**
	 * Index asset read once by the constructor; its offset tables locate records in the other
	 * assets.
	 */
	private String dataFile = "res.png";

	/**
	 * UI set records, found through offsets[4].
	 */
	private String uiFile = "resUI.bin";

	/**
	 * Data table records, found through offsets[1].
	 */
	private String dataSetsFile = "resDataSets.bin";

	private String filesFile = "resFiles.bin";

	private String imageFile = "resimg.png";

	/**
	 * Animation part lists, found through offsets[6] and read by updateRefs.
	 */
	private String frameFile = "resFrame.bin";

	/**
	 * False during the logo countdown in run, so paint does not draw the loading overlay over the
	 * logos.
	 */
	private boolean showLoading = true;

	/**
	 * While false, updateRefs neither starts nor advances loadProgress; swapImage clears it around
	 * its reload.
	 */
	public boolean progressEnabled = true;

	/**
	 * Four extra sets created by the constructor and released by releaseAll.
	 */
	private Vector[] spareSets = new Vector[4];

	/**
	 * Pairs of device key and game key, read by keyPressed.
	 */
	public byte[] keyMap = null;

	/**
	 * Translated key held until pollInput sees a release; 0 means none.
	 */
	private int pressedKey = 0;

	/**
	 * Frames pollInput waits before delivering; -1 marks a fresh press that is delivered at once.
	 */
	private byte keyDelay = 0;

	/**
	 * Counts down once per poll; a key pressed while it is above zero gets keyDelay 0 instead of
	 * -1.
	 */
	private byte repeatDelay = 0;

	/**
	 * Nonzero means the held key was released, so the next pollInput returns it once and clears
	 * it.
	 */
	public int releaseFlag = 0;

	/**
	 * Frame counter advanced once per loop; run first uses it as a 200-step logo countdown, and
	 * paint derives arrow offsets from it.
	 */
	public int tick = 0;

	protected GameFont font = GameFont.getFont(GameFont.FACE_SYSTEM, GameFont.STYLE_PLAIN, GameFont.SIZE_MEDIUM);

	/**
	 * Font height plus 2; row spacing for the pause text and the scroll range of states 3 and 4.
	 */
	protected byte lineHeight = (byte) (font.getHeight() + 2);

	/**
	 * UI record 2, loaded at the end of the logo countdown; drawTiledFrame, the volume bar and
	 * arrows draw from it.
	 */
	public Vector uiSet = new Vector();

	/**
	 * UI record 1; paint in states 1 and 100 draws the cover only when this set is not empty.
	 */
	protected Vector coverSet = new Vector();

	/**
	 * Ends the run loop; set when pause input arrives while keepRunning is false.
	 */
	private boolean quit = false;

	private final byte MODE_OFF = 0;

	private final byte MODE_ON = 1;

	/**
	 * State codes above 100 compared against the static state; 0 to 4 and 100 appear as literals.
	 */
	public final byte STATE_PLAY = 101;

	public final byte STATE_PAUSE = 102;

	public final byte STATE_SAVE_LOAD = 103;

	public final byte STATE_104 = 104;

	public final byte STATE_105 = 105;

	public final byte STATE_LOGO = 106;

	public final byte STATE_SOUND_PROMPT = 107;

	public final byte STATE_INTRO = 108;

	public final byte INDEX_0 = 0;

	public final byte INDEX_1 = 1;

	public final byte INDEX_2 = 2;

	public final byte INDEX_3 = 3;

	public final byte INDEX_4 = 4;

	public final byte INDEX_5 = 5;

	public final byte INDEX_6 = 6;

	public final boolean OPTION_OFF = false;

	public final boolean OPTION_ON = true;

	public final boolean OPTION_OFF_2 = false;

	public boolean ready = false;

	/**
	 * playMusic does nothing while this is false, not even stop, so callers set it true for a
	 * moment to stop music.
	 */
	protected boolean soundOn = true;

	/**
	 * Volume step 0 to 4; playMusic sets the player level to volume * 25, so step 3 gives 75.
	 */
	protected byte volume = 2;

	/**
	 * Tells the save and load flow whether it is saving; only when false is its result used to
	 * start or resume a game.
	 */
	protected boolean saving = false;

	/**
	 * Volume restored when leaving logo page 0; a value of 0 leaves sound off.
	 */
	protected int savedVolume = 0;

	/**
	 * 1 during the logo phase, when paint fills the cover states with color 0; the first sound
	 * prompt confirm sets 0, so the cover image is drawn in state 100.
	 */
	private byte coverMode = 0;

	/**
	 * Lines of the title menu text; while set, drawMenu draws the menuSet cursor animation.
	 */
	private String[] menuLines = null;

	/**
	 * UI sets that loadMap loads when empty and releaseAll releases: HUD record 5, digits 3, icons
	 * 7, effects 8 and banner 10.
	 */
	protected Vector hudSet = new Vector();

	protected Vector digitSet = new Vector();

	protected Vector iconVector = new Vector();

	protected Vector effectSet = new Vector();

	protected Vector spareSet = new Vector();

	/**
	 * UI record 4, whose anim 0 parts place the title menu's touch rects and whose anims follow
	 * the cursor.
	 */
	protected Vector menuSet = new Vector();

	/**
	 * UI record 9, animated on the loading overlay with frames 0 to 3.
	 */
	protected Vector loadingSet = new Vector();

	protected Vector bannerSet = new Vector();

	/**
	 * UI record 0; its anim id count sets introFrames, and it is released with a sync when the
	 * intro ends.
	 */
	protected Vector introSet = new Vector();

	/**
	 * Data tables 0 to 8 loaded by loadTables in the layout built by loadDataTable and emptied by
	 * releaseAll.
	 */
	protected Vector skillTable = new Vector();

	protected Vector shopTable = new Vector();

	protected Vector questTable = new Vector();

	protected Vector equipmentData = new Vector();

	protected Vector monsterTable = new Vector();

	protected Vector menuItemsD = new Vector();

	protected Vector itemData = new Vector();

	protected Vector recipeTable = new Vector();

	protected Vector menuItemsI = new Vector();

	/**
	 * Advanced by each loading overlay paint and set back to 0 after 1000.
	 */
	public int loadingTick = 0;

	/**
	 * Advanced by each paint in state 108; the intro frame is introTick / 3.
	 */
	public int introTick = 0;

	/**
	 * Number of anim ids in introSet; the intro confirms when introTick reaches introFrames * 3 -
	 * 1.
	 */
	public int introFrames = 0;

	/**
	 * Slot 0 plays music; loadTrack puts tracks above 20 in slot track - 20.
	 */
	Player[] players = new Player[6];

	/**
	 * Track and loop count of the last playMusic start, used to restart music after a pause.
	 */
	byte currentTrack = -1;

	byte currentLoop = -1;

	protected byte channel = 0;

	protected byte[] pairBuffer = new byte[2];

	public byte[] slotBuffer = new byte[9];

	protected byte[] headerBuffer = new byte[12];

	/**
	 * Line of texts[9] shown as a tip on the loading overlay, chosen when a map starts loading.
	 */
	protected byte tipIndex = 0;

	/**
	 * When false, the next pause input sets quit and ends the run loop.
	 */
	boolean keepRunning = true;

	boolean loadingHold = false;

	int logoTicks = 0;

	final short maxValue = 40;

	/**
	 * Set by input handling in the first switch of the run loop and consumed by the second switch
	 * of the same frame.
	 */
	boolean confirmed = false;

	/**
	 * True from run's setup until the first sound prompt confirm, which then applies stored
	 * settings and wraps the text pages.
	 */
	boolean firstLaunch = false;

	boolean secondaryFlag = false;

	boolean tertiaryFlag = false;

	int spareCounter = 0;

	/**
	 * Frames between scripted tutorial steps; step n fires when its frame counter equals n times
	 * this.
	 */
	private short tutorialInterval = 10;

	public final byte CODE_1 = 1;

	public final byte CODE_2 = 2;

	public final byte CODE_3 = 3;

	public final byte CODE_4 = 4;

	public final byte CODE_5 = 5;

	public final byte CODE_6 = 6;

	public final byte CODE_7 = 7;

	public final byte CODE_8 = 8;

	public final byte CODE_9 = 9;

	public final byte CODE_10 = 10;

	public final byte CODE_11 = 11;

	public final byte CODE_12 = 12;

	public final byte CODE_13 = 13;

	public final byte CODE_14 = 14;

	public final byte CODE_15 = 15;

	public final byte CODE_16 = 16;

	public boolean menuFlag = false;

	// music track per map
	public byte[] mapMusic = new byte[] { 5, 5, 7, 7, 7, 1, 1, 1, 4, 3, 5, 5, 5, 7, 7, 7, 1, 1, 7, 7, 3,
			3, 3, 3, 4, 5, 5, 5, 5, 2, 2, 2, 2, 5, 5, 5, 2, 2, 2, 2, 4, 5, 3, 3, 4, 7, 7, 6, 4, 6, 6,
			4, 7, 7, 4, 1, 1, 1, 4, 4, 1, 4, 6, };

	/**
	 * Logo page shown while showLogoPages is set: 0 the first image, 1 the last.
	 */
	int logoPage = 0;

	GameImage logoImage = null;

	GameImage lastLogoImage = null;

	/**
	 * While set, pauseGame does nothing; resumeGame clears it.
	 */
	public boolean pauseLocked = false;

	public int highlightColor = -65281;

	public int textColor = 1677215;

	/**
	 * When set, play renders the scene offscreen and draws it in gray; a return to the title
	 * clears it.
	 */
	boolean grayscale = false;

	/**
	 * 1 from a touch down until resetTouch or resetTouchActive; onTouchMove updates the point only
	 * while it is set.
	 */
	private short touchActive = 0;

	/**
	 * 19 rows of left, top, right, bottom and key; see setHotRect.
	 */
	public int[][] touchRects = (int[][]) Array.newInstance(int.class, new int[] { 19, 5 });

	/**
	 * Offset tables from the index asset: [1] locates data tables, [3] sizes images, [4] UI sets,
	 * [5] counts maps and [6] locates animation part lists.
	 */
	private int[][] offsets;

	/**
	 * Loaded from '/<id>.png' by updateRefs for each positive count and set to null at zero or
	 * below.
	 */
	protected GameImage[] images;

	/**
	 * Reference count per image, changed by updateRefs and swapImage.
	 */
	private byte[] imageRefCounts;

	/**
	 * Multi-line strings read through getLine; several are selected by fixed index, such as 4 for
	 * pause, 7 for map names and 9 for tips.
	 */
	protected String[] texts;

	protected int[] params;

	/**
	 * Read through getItemValue, which returns 0 for an index out of range.
	 */
	protected int[] values;

	protected short[] shortParams;

	/**
	 * Two packed ints per frame, decoded by drawFrame, getFrameRect and drawTiledFrame.
	 */
	private int[] frames;

	/**
	 * Part lists per animation: each int holds a frame id in bits 20 to 31 and x and y offsets in
	 * bits 10 to 19 and 0 to 9, each stored plus 512; drawing skips parts whose top byte is 255.
	 */
	protected int[][] animations;

	protected int[] spriteInfos;

	protected short[][][] spritePoses;

	/**
	 * Rows from the index asset: element 0 is a base image id and later elements are alternatives;
	 * swapIndices holds the chosen element per row, 0 meaning the base.
	 */
	public short[][] imageSwaps;

	public short[] swapIndices;

	/**
	 * Cover art loaded from '/cover.png' and set to null when a game starts.
	 */
	public GameImage coverImage;

	/**
	 * Reads the index file in a fixed order. A header int holds the offset table count in its top
	 * byte and a screen-info flag in bit 23, followed by the offset tables, texts, params, values,
	 * frame table, sprites, optional screen info and key map, and image swap rows. Any failure
	 * stops reading and leaves later fields null.
	 */
	public GameScreen() {
		try {
			// Set first, so the static instance holds this object even when reading fails below.
			instance = this;
			InputStream input = GameActivity.getInstance().getAssets().open(dataFile);
			DataInputStream in = new DataInputStream(input);
			int header = in.readInt();
			// Bit 23 of the header says whether screen size and key map follow the sprites.
			int hasScreenInfo = (header >> 23 & 1) != 0 ? 1 : 0;
			// The top byte is the number of offset tables; each table is an int array with a short
			// length prefix.
			offsets = new int[header >> 24][];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = (int[]) readArray(in, 0, 1);
			}
			// One image slot per entry of offsets[3]; images load only when a reference count
			// rises above zero.
			images = new GameImage[offsets[3].length];
			imageRefCounts = new byte[images.length];
			for (int i = 0; i < imageRefCounts.length; i++) {
				imageRefCounts[i] = 0;
			}
			// A string between the offset tables and the texts is read and discarded to keep the
			// stream in step.
			in.readUTF();
			texts = (String[]) readArray(in, 0, 0);
			params = (int[]) readArray(in, 0, 1);
			values = (int[]) readArray(in, 0, 1);
			shortParams = (short[]) readArray(in, 0, 2);
			for (int i = 0; i < spareSets.length; i++) {
				spareSets[i] = new Vector();
			}
			// The short is a frame count and each frame takes two ints; with a positive length,
			// readArray reads exactly that many ints with no length prefix.
			frames = new int[in.readShort() << 1];
			frames = (int[]) readArray(in, frames.length, 1);
			// One entry per offset in offsets[6]; part lists stay null until updateRefs loads
			// them.
			int frameCount = offsets[6].length;
			animations = new int[frameCount][];
			frameRefCounts = new byte[frameCount];
			int spriteCount = in.readShort();
			// A count of zero or below is taken as that value plus 256, so 0 gives 256 sprites.
			if (spriteCount <= 0) {
				spriteCount += 256;
			}
			spriteInfos = new int[spriteCount];
			spritePoses = new short[spriteCount][][];
			// Each sprite is an info int, a pose count byte and that many short arrays with length
			// prefixes.
			for (int i = 0; i < spriteCount; i++) {
				spriteInfos[i] = in.readInt();
				byte poseCount = in.readByte();
				spritePoses[i] = new short[poseCount][];
				for (int j = 0; j < poseCount; j++) {
					spritePoses[i][j] = (short[]) readArray(in, 0, 2);
				}
			}
			// Screen info: map type byte, logical width and height, then keyCount pairs of key
			// bytes.
			if (hasScreenInfo != 0) {
				mapType = in.readByte();
				screenWidth = in.readShort();
				screenHeight = in.readShort();
				byte keyCount = in.readByte();
				if (keyCount > 0) {
					// keyCount pairs are read as keyCount * 2 raw bytes, the layout translateKey
					// walks.
					keyMap = (byte[]) readArray(in, keyCount << 1, 3);
				}
			}
			// Each swap row is a short length followed by that many shorts; swapIndices start at
			// 0, so the base images show first.
			short swapCount = in.readShort();
			if (swapCount > 0) {
				imageSwaps = new short[swapCount][];
				swapIndices = new short[swapCount];
				for (int i = 0; i < swapCount; i++) {
					short length = in.readShort();
					imageSwaps[i] = new short[length];
					for (int j = 0; j < length; j++) {
						imageSwaps[i][j] = in.readShort();
					}
				}
			}
			in.close();
			try {
				coverImage = GameImage.createImage("/cover.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			loadDataTable(0, new Vector());
		} catch (Exception e) {
		}
	}

	/**
	 * Moves index one step for key codes 20 or 15 and 22 or 13 forward, and 19 or 9 and 21 or 11
	 * back; flag value 2 enables 20, 15, 19 and 9, flag value 1 enables 22, 13, 21 and 11, and
	 * flag value 4 wraps at the ends. Example: index 4, count 5, key 20, flags 6: 5 is not below
	 * 5, the wrap bit is set, so the result is 0. With flags 5 the same key leaves index 4
	 * unchanged.
	 */
	static int navigateIndex(int index, int count, int key, int flags) {
		if ((key == 20 || key == 15) && (flags & 2) != 0 || (key == 22 || key == 13) && (flags & 1) != 0) {
			if (index + 1 < count) {
				index++;
			} else if ((flags & 4) != 0) {
				index = 0;
			}
		}
		if ((key == 19 || key == 9) && (flags & 2) != 0 || (key == 21 || key == 11) && (flags & 1) != 0) {
			if (index > 0) {
				index--;
			} else if ((flags & 4) != 0) {
				index = count - 1;
			}
		}
		return index;
	}

	/**
	 * Returns the row-major index of the grid cell containing the point, or -1; cells are in
	 * screen units and contains scales them. Example with device and screen sizes equal: 3 rows by
	 * 1 column at top 60 with 60-high cells, point y 130 misses row 0 (60 to 120) and hits row 1
	 * (120 to 180), giving 1. Edges are inclusive, so a point on a shared edge belongs to the
	 * earlier cell.
	 */
	static int findCellIndex(int x, int y, int rows, int cols, int left, int top, int cellWidth, int cellHeight) {
		int[] rect = new int[4];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				rect[0] = left + 0 + col * cellWidth;
				rect[1] = top + 0 + row * cellHeight;
				rect[2] = rect[0] + cellWidth;
				rect[3] = rect[1] + cellHeight;
				if (contains(rect, x, y)) {
					return col + row * cols;
				}
			}
		}
		return -1;
	}

	/**
	 * Reads a cell from a table built by loadDataTable: element 1 holds column infos, and row r
	 * keeps its strings at 2 + 2r and its ints at 3 + 2r. A column whose info has low byte 0 is a
	 * string: out[0] gets strings[slot] and the result is 0. Other columns return ints[slot]
	 * shifted right and masked. Example: info 0x08040301 gives slot 3, shift 4, 8 bits, so
	 * (ints[3] >> 4) & 255. A row or column out of range returns 0.
	 */
	static int readVectorValue(Vector table, int row, int column, String[] out) {
		int index = row * 2 + 2;
		int result;
		if (index + 1 >= table.size()) {
			result = 0;
		} else {
			int[] columns = (int[]) table.elementAt(1);
			if (column >= columns.length) {
				result = 0;
			} else {
				// low byte: type, then slot, shift and bit count
				int info = columns[column];
				int slot = info >> 8 & 0xff;
				int shift = info >> 16 & 0xff;
				int bits = info >> 24 & 0xff;
				if ((info & 0xff) == 0) {
					if (out != null) {
						out[0] = ((String[]) table.elementAt(index))[slot];
					}
					result = 0;
				} else {
					result = ((int[]) table.elementAt(index + 1))[slot] >> shift;
					if (bits < 32) {
						result &= (1 << bits) - 1;
					}
				}
			}
		}
		return result;
	}

	/**
	 * With length zero or below, a short length prefix is read first; otherwise the given length
	 * is used with no prefix. Type 0 reads UTF strings, 1 ints, 2 shorts and 3 raw bytes. A length
	 * of zero or less, or an unknown type, returns null, so a zero prefix comes back as null
	 * rather than an empty array.
	 */
	protected static Object readArray(DataInputStream stream, int length, int type) throws IOException {
		Object result = null;
		int i = 0;
		if (length <= 0) {
			length = stream.readShort();
		}
		if (length > 0) {
			switch (type) {
			case 0: {
				String[] strings = new String[length];
				result = strings;
				for (; i < length; i++) {
					strings[i] = stream.readUTF();
				}
				break;
			}
			case 1: {
				int[] ints = new int[length];
				result = ints;
				for (; i < length; i++) {
					ints[i] = stream.readInt();
				}
				break;
			}
			case 2: {
				short[] shorts = new short[length];
				result = shorts;
				for (; i < length; i++) {
					shorts[i] = stream.readShort();
				}
				break;
			}
			case 3: {
				byte[] bytes = new byte[length];
				result = bytes;
				stream.read(bytes);
				break;
			}
			default:
				break;
			}
		}
		return result;
	}

	static String getLine(String text, int line) {
		String current;
		while (text.length() > 0) {
			int newline = text.indexOf(10);
			if (newline < 0) {
				current = text;
				text = "";
			} else {
				current = text.substring(0, newline);
				newline++;
				text = text.substring(newline);
			}
			if (line <= 0) {
				return current;
			}
			line--;
		}
		return "";
	}

	/**
	 * Copies pattern, replacing '%' and a digit d with args[d]; an out-of-range or null argument
	 * inserts nothing. '%' before any other character inserts that character, so "%%" gives "%".
	 * Example: "HP %0/%1" with {"5", "9"} gives "HP 5/9".
	 */
	static String format(String pattern, String[] args) {
		String result = "";
		String source = pattern;
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			if (ch != '%') {
				result = new StringBuilder(String.valueOf(result)).append(ch).toString();
			} else {
				i++;
				int digit = source.charAt(i);
				if (digit >= 48 && digit <= 57) {
					digit -= 48;
					if (digit < args.length && args[digit] != null) {
						result = new StringBuilder(String.valueOf(result)).append(args[digit]).toString();
					}
				} else {
					result = new StringBuilder(String.valueOf(result)).append((char) digit).toString();
				}
			}
		}
		return result;
	}

	/**
	 * Asks GameThread to draw a frame at once.
	 */
	public static void requestRepaint() {
		GameThread.getInstance().drawFrame();
	}

	/**
	 * Sleeps for millis; an interruption ends the sleep early and is ignored.
	 */
	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/**
	 * Input for the text pages in states 3 and 4: four bottom hot rects send 19, 20, -6 and -5, a
	 * touch becomes the key of its rect, and menuIndex moves within count by 20 and 19 without
	 * wrap. Keys -8, -5, -6, 12 and 23 set confirmed, which the run loop turns into a return to
	 * returnState, and dirtyFlags 127 sets all seven low scene dirty bits.
	 */
	private void handleScroll(int count, int key, int touch) {
		itemCount = (short) count;
		setHotRect(0, screenWidth / 2 - 24, screenHeight - 26, 24, 20, 19);
		setHotRect(1, screenWidth / 2 + 5, screenHeight - 26, 24, 20, 20);
		setHotRect(2, 0, screenHeight - 27, 40, 27, -6);
		setHotRect(3, screenWidth - 40, screenHeight - 27, 40, 27, -5);
		if (touch != 0) {
			key = findHotKey(touch >> 16, 0xffff & touch);
		}
		if (key != 0) {
			menuIndex = navigateIndex(menuIndex, count, key, 2);
			switch (key) {
			case -8:
			case -5:
				confirmed = true;
				resetKeys();
				resetTouch();
				scene.dirtyFlags = 127;
				break;
			case -6:
			case 12:
			case 23:
				confirmed = true;
				resetKeys();
				resetTouch();
				scene.dirtyFlags = 127;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds delta to each 8-bit channel of color and clamps to 0 to 255; channels[0] is the low
	 * byte and is passed last to setRGB. Example: 0x102030 with delta -0x20 gives channels 0x00,
	 * 0x00, 0x10, that is 0x000010.
	 */
	static void setShadedColor(Canvas2 g, int color, int delta) {
		int[] channels = new int[3];
		for (int i = 0; i < 3; i++) {
			channels[i] = color >> i * 8 & 0xff;
			channels[i] += delta;
			channels[i] = Math.min(255, Math.max(0, channels[i]));
		}
		g.setRGB(channels[2], channels[1], channels[0]);
	}

	/**
	 * Writes the format readArray reads with a length of 0: a short length prefix, then strings,
	 * ints, shorts or raw bytes. Null writes a length of 0, as does an empty array, and readArray
	 * turns both back into null.
	 */
	protected static void writeArray(DataOutputStream stream, Object data, int type) throws IOException {
		int i = 0;
		if (data == null) {
			stream.writeShort(0);
		} else {
			switch (type) {
			case 0: {
				String[] strings = (String[]) data;
				stream.writeShort(strings.length);
				for (; i < strings.length; i++) {
					stream.writeUTF(strings[i]);
				}
				break;
			}
			case 1: {
				int[] ints = (int[]) data;
				stream.writeShort(ints.length);
				for (; i < ints.length; i++) {
					stream.writeInt(ints[i]);
				}
				break;
			}
			case 2: {
				short[] shorts = (short[]) data;
				stream.writeShort(shorts.length);
				for (; i < shorts.length; i++) {
					stream.writeShort(shorts[i]);
				}
				break;
			}
			case 3: {
				byte[] bytes = (byte[]) data;
				stream.writeShort(bytes.length);
				stream.write(bytes);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Draws text four times in color 0, one pixel left, right, up and down, then once in color
	 * 16777215 on top at the centre point, giving a one-pixel outline.
	 */
	static void drawOutlinedCentered(String text, int x, int y, Canvas2 g) {
		g.setColor(0);
		g.drawString(text, x - 1, y, 17);
		g.drawString(text, x + 1, y, 17);
		g.drawString(text, x, y - 1, 17);
		g.drawString(text, x, y + 1, 17);
		g.setColor(16777215);
		g.drawString(text, x, y, 17);
	}

	/**
	 * Draws the text in shadowColor and then in color at the same point and anchor, so the second
	 * pass covers the first.
	 */
	static void drawLabel(String text, int x, int y, Canvas2 g, int color, int shadowColor, int anchor) {
		g.setColor(shadowColor);
		g.drawString(text, x, y, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Removes the set's references with mode as given, then empties it; elements 0 and 2 are the
	 * image and frame ids loadUiSet stores. Mode 0 only lowers counts, and memory is freed at the
	 * next sync, while mode 2 lowers and syncs at once.
	 */
	private void releaseSet(Vector set, int mode) {
		if (set.size() > 0) {
			updateRefs((short[]) set.elementAt(0), (short[]) set.elementAt(2), mode);
		}
		set.removeAllElements();
	}

	// bit 0 of mode: add or remove references, bit 1: load or free resources
	private void updateRefs(short[] imageIds, short[] frameIds, int mode) {
		// index is only used by the image load loop of the sync pass.
		int index = 0;
		if (imageIds != null) {
			for (int i = 0; i < imageIds.length; i++) {
				short id = imageIds[i];
				// Ids outside the image array are skipped, and the same holds for frame ids below.
				if (id >= 0 && id < images.length) {
					if ((mode & 1) != 0) {
						imageRefCounts[id]++;
					} else {
						imageRefCounts[id]--;
					}
				}
			}
		}
		if (frameIds != null) {
			for (int i = 0; i < frameIds.length; i++) {
				short id = frameIds[i];
				if (id >= 0 && id < animations.length) {
					if ((mode & 1) != 0) {
						frameRefCounts[id]++;
					} else {
						frameRefCounts[id]--;
					}
				}
			}
		}
		// Sync pass: every count at zero or below drops its entry, and each positive count whose
		// entry is null is counted for loading.
		if ((mode & 2) != 0) {
			int missingFrames = 0;
			for (int i = 0; i < frameRefCounts.length; i++) {
				if (frameRefCounts[i] <= 0) {
					animations[i] = null;
				} else if (animations[i] == null) {
					missingFrames++;
				}
			}
			// Part lists are read in one forward pass from the first offset: each index is either
			// read or skipped up to the next offset. No skip follows a read, so each stored list
			// must end where the next list's offset begins.
			if (missingFrames > 0) {
				try {
					InputStream input = GameActivity.getInstance().getAssets().open(frameFile);
					DataInputStream in = new DataInputStream(input);
					in.skipBytes(offsets[6][0]);
					for (int i = 0; i < frameRefCounts.length; i++) {
						if (frameRefCounts[i] > 0 && animations[i] == null) {
							animations[i] = (int[]) readArray(in, 0, 1);
						} else if (i + 1 < frameRefCounts.length) {
							in.skipBytes(offsets[6][i + 1] - offsets[6][i]);
						}
					}
					in.close();
				} catch (Exception e) {
				}
			}
			int missingImages = 0;
			for (int i = 0; i < imageRefCounts.length; i++) {
				if (imageRefCounts[i] <= 0) {
					images[i] = null;
				} else if (images[i] == null) {
					missingImages++;
				}
			}
			// If a loading screen may show and none is showing, progress starts at 10, and each
			// loaded image moves it toward 100. Example: start 10 with 4 missing images leaves 90;
			// after 2 loads progress is 100 - 90 + 90 * 2 / 4 = 55.
			if (missingImages > 0) {
				if (state > 0 && loadProgress <= 0 && progressEnabled) {
					loadProgress = 10;
				}
				int remaining = 100 - loadProgress;
				int loaded = 0;
				try {
					for (; index < imageRefCounts.length; index++) {
						if (imageRefCounts[index] > 0 && images[index] == null) {
							images[index] = GameImage.createImage("/" + index + ".png");
							loaded++;
							if (state > 0 && progressEnabled) {
								loadProgress = (byte) (100 - remaining + remaining * loaded / missingImages);
								// A frame is drawn after each image, so the loading overlay shows
								// the new percentage while loading continues.
								GameThread.getInstance().drawFrame();
							}
						}
					}
					if (loadProgress >= 0 && progressEnabled && !loadingHold) {
						loadProgress = -1;
					}
					// The overlay ends once every missing image has been read.
					loadProgress = -1;
					return;
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	/**
	 * Builds table from the record at offsets[1][index]: element 0 is the column names, element 1
	 * the column infos, then a string array and an int array for each row, the layout
	 * readVectorValue reads. A read error keeps the rows read so far, and the method always
	 * returns true.
	 */
	private boolean loadDataTable(int index, Vector table) {
		table.removeAllElements();
		InputStream input = null;
		try {
			input = GameActivity.getInstance().getAssets().open(dataSetsFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		DataInputStream in = new DataInputStream(input);
		try {
			in.skip(offsets[1][index]);
			short columnCount = in.readShort();
			short rowCount = in.readShort();
			String[] names = (String[]) readArray(in, columnCount, 0);
			int[] columns = (int[]) readArray(in, columnCount, 1);
			table.addElement(names);
			table.addElement(columns);
			short stringCount = in.readShort();
			short intCount = in.readShort();
			for (int i = 0; i < rowCount; i++) {
				String[] strings = new String[stringCount];
				for (int j = 0; j < stringCount; j++) {
					strings[j] = in.readUTF();
				}
				table.addElement(strings);
				int[] ints = new int[intCount];
				for (int j = 0; j < intCount; j++) {
					ints[j] = in.readInt();
				}
				table.addElement(ints);
			}
		} catch (Exception e) {
		}
		try {
			in.close();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Replaces the contents of set with record index of the UI file. The file stores image ids,
	 * frame ids, then anims, but the set keeps them as image ids, anims, frame ids, and readers
	 * depend on element 1 being anims. With keepLoaded the resources are loaded now (mode 3);
	 * otherwise only references are added (mode 1) and loading waits for the next sync. Always
	 * returns true; a failed read leaves a short set, and drawVectorFrame draws nothing for a set with
	 * fewer than two elements.
	 */
	private boolean loadUiSet(int index, Vector set, boolean keepLoaded) {
		short[] frameIds = null;
		// Drops the old contents' references first with mode 0; nothing is freed until the sync
		// that follows.
		releaseSet(set, 0);
		InputStream input;
		try {
			input = GameActivity.getInstance().getAssets().open(uiFile);
		} catch (IOException e) {
			e.printStackTrace();
			input = null;
		}
		DataInputStream in = new DataInputStream(input);
		short[] imageIds = null;
		try {
			in.skip(offsets[4][index]);
			imageIds = (short[]) readArray(in, 0, 2);
			frameIds = (short[]) readArray(in, 0, 2);
			short[] anims = (short[]) readArray(in, 0, 2);
			set.addElement(imageIds);
			set.addElement(anims);
			set.addElement(frameIds);
		} catch (Exception e) {
		}
		try {
			// Each loaded set adds 5 to the loading percentage while the sum stays below 100: 90
			// becomes 95, while 95 stays 95 because 100 is not below 100.
			if (state > 0 && progressEnabled && this.loadProgress + 5 < 100) {
				this.loadProgress += 5;
			}
			in.close();
			// References are added only after the read, so ids from a failed read are null and add
			// nothing.
			updateRefs(imageIds, frameIds, keepLoaded ? 3 : 1);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Inclusive test of a point against rect [left, top, right, bottom] in screen units, with each
	 * edge scaled by device size over screen size and the point taken as given. Example: a
	 * 480-wide screen on a 960-wide device turns left 10 and right 50 into x 20 to 100.
	 */
	static boolean contains(int[] rect, int x, int y) {
		boolean inside = true;
		if (!(x < rect[0] * ((float) deviceWidth / screenWidth)) && !(x > rect[2] * ((float) deviceWidth / screenWidth))) {
			if (y < rect[1] * ((float) deviceHeight / screenHeight) || y > rect[3] * ((float) deviceHeight / screenHeight)) {
				inside = false;
			}
		} else {
			inside = false;
		}
		return inside;
	}

	/**
	 * Clips rect to bounds in place and returns whether an area above zero remains. Rect is
	 * changed even when the result is false, and its y values stay untouched when the x range is
	 * already empty.
	 */
	static boolean intersect(short[] bounds, short[] rect) {
		boolean overlaps = false;
		rect[0] = (short) Math.max(bounds[0], rect[0]);
		rect[2] = (short) Math.min(bounds[2], rect[2]);
		if (rect[2] > rect[0]) {
			rect[1] = (short) Math.max(bounds[1], rect[1]);
			rect[3] = (short) Math.min(bounds[3], rect[3]);
			if (rect[3] > rect[1]) {
				overlaps = true;
			}
		}
		return overlaps;
	}

	/**
	 * Splits text at each separator. A separator at index 0 stops splitting, so the rest,
	 * separator included, becomes the last part. Examples: "a\nb" gives {"a", "b"}, "\na" gives
	 * {"\na"}, and "a\n\nb" gives {"a", "\nb"}.
	 */
	static String[] splitString(String text, char separator) {
		Vector parts = new Vector();
		while (true) {
			int index = text.indexOf(separator);
			if (index <= 0) {
				break;
			}
			parts.addElement(text.substring(0, index));
			index++;
			text = text.substring(index);
		}
		parts.addElement(text);
		String[] result = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			result[i] = (String) parts.elementAt(i);
		}
		parts.removeAllElements();
		return result;
	}

	/**
	 * Pages index: keys 22 or 13 add pageSize while index + 1 is below count, and keys 21 or 11
	 * subtract pageSize when index is at least pageSize. Example: index 2, count 10, pageSize 4,
	 * key 22 gives 6, and key 21 then gives back 2.
	 */
	static int adjustAnchor(int index, int count, int key, int pageSize) {
		if ((key == 22 || key == 13) && index + 1 < count) {
			index += pageSize;
		}
		return (key == 21 || key == 11) && index > pageSize - 1 ? index - pageSize : index;
	}

	/**
	 * Sets rect to the frame's box centred on x and y, with width from bits 12 to 23 and height
	 * from bits 0 to 11 of the frame's second int. Example: 20 by 10 at (100, 50) gives 90, 45,
	 * 110, 55.
	 */
	private void getFrameRect(int x, int y, int frame, short[] rect) {
		int index = frame << 1;
		int width = frames[index + 1] >> 12 & 0xfff;
		int height = frames[index + 1] & 0xfff;
		rect[0] = (short) (x - (width >> 1));
		rect[1] = (short) (y - (height >> 1));
		rect[2] = (short) (width + rect[0]);
		rect[3] = (short) (height + rect[1]);
	}

	private void drawMenu(Canvas2 g) {
		if (this.menuLines != null) {
			String[] lines = this.menuLines;
			int left = this.textX;
			int top = this.textY;
			byte lineCount = this.textLineCount;
			int time = this.tick;
			int[] widths = new int[lines.length];
			if (lines != null) {
				widths[0] = font.stringWidth(lines[0]);
				for (int i = 1; i < lines.length; i++) {
					widths[i] = font.stringWidth(lines[i]);
				}
			}
			if (left < 0) {
				short width = screenWidth;
			}
			if (top < 0) {
				short height = screenHeight;
			}
			// Outside play the cursor animation is the menu row, except that row 5 uses anim 7
			// while GameConfig.unlocked is false.
			if (state != STATE_PLAY) {
				drawVectorFrame(g, menuSet, 0, 0, !GameConfig.unlocked && menuIndex == 5 ? 7 : menuIndex, -1, null);
			}
		}
	}

	/**
	 * Draws the text in color 0 and then in color 16777215 at the same point and anchor, so only
	 * the second pass shows where the two overlap.
	 */
	private static void drawOutlined(String text, int x, int y, Canvas2 g) {
		g.setColor(0);
		g.drawString(text, x, y, 20);
		g.setColor(16777215);
		g.drawString(text, x, y, 20);
	}

	/**
	 * Fills the whole logical screen with one fixed color; the pause, sound prompt, intro and
	 * loading screens start from it.
	 */
	private static void clearScreen(Canvas2 g) {
		g.setColor(2296324);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Only key 100 resumes: it restores the state from before the pause, restarts the last track
	 * with its loop count, resets the camera and sets scene dirty bit 2. Keys and touch are
	 * cleared whatever the key.
	 */
	private void handlePauseInput(int key) {
		if (!keepRunning) {
			quit = true;
		}
		if (key == 100) {
			System.gc();
			state = stateBeforePause;
			paused = false;
			playMusic(currentTrack, currentLoop);
			if (scene != null) {
				if (scene.camera != null) {
					scene.camera.reset();
					scene.camera.needsRedraw = true;
				}
				if (scene.player != null) {
					BattleScene.reset();
				}
				scene.dirtyFlags |= 2;
			}
		}
		resetKeys();
		resetTouch();
	}

	// width of the text without '&' / '|' markup characters
	final int textWidth(String text) {
		int i = 0;
		if (text != null) {
			int width = 0;
			for (; i < text.length(); i++) {
				// Skips '&', '|' and the character right after an '&'; for example, "a&rb"
				// measures only "a" and "b". Null text gives 0.
				if (text.charAt(i) != '&' && text.charAt(i) != '|' && (i <= 0 || text.charAt(i - 1) != '&')) {
					width += font.stringWidth("" + text.charAt(i));
				}
			}
			return width;
		}
		return i;
	}

	/**
	 * Returns the whole text for a negative line, otherwise one line of it through getLine, and
	 * null for an index outside texts.
	 */
	final String getText(int index, int line) {
		return index >= 0 && index < texts.length ? line < 0 ? texts[index] : getLine(texts[index], line) : null;
	}

	/**
	 * Stores the touch point and marks the touch active. In pause, a touch inside a rect centred
	 * on the resume line, two line heights tall, sends key 100; any other touch passes the held
	 * key, and handlePauseInput clears input either way.
	 */
	public final void onTouchDown(float x, float y) {
		touchX = (short) (int) x;
		touchY = (short) (int) y;
		touchActive = 1;
		if (state == STATE_PAUSE) {
			int top = (screenHeight - lineHeight * 2) / 2;
			if (contains(new int[] { screenWidth / 2 - font.stringWidth(getLine(texts[4], 7)) / 2, top,
					screenWidth / 2 + font.stringWidth(getLine(texts[4], 7)) / 2, top + lineHeight * 2 }, touchX, touchY)) {
				pressedKey = 100;
			}
			handlePauseInput(pressedKey);
		}
	}

	/**
	 * Converts float edges to int by truncation and stores them like setHotRect.
	 */
	final void setTouchRect(int slot, float left, float top, float width, float height, int key) {
		setHotRect(slot, (int) left, (int) top, (int) width, (int) height, key);
	}

	/**
	 * Stores a hot rect in screen units as left, top, right, bottom and the key findHotKey
	 * returns; a key of 0 disables the slot.
	 */
	final void setHotRect(int slot, int left, int top, int width, int height, int key) {
		touchRects[slot][0] = left;
		touchRects[slot][1] = top;
		touchRects[slot][2] = left + width;
		touchRects[slot][3] = top + height;
		touchRects[slot][4] = key;
	}

	/**
	 * Grows bounds to the union of the frame boxes of the anim's visible parts around x and y; the
	 * first visible part sets bounds outright. With no visible parts bounds is left as passed in.
	 */
	final void getFrameBounds(int x, int y, int anim, short[] bounds) {
		short[] rect = new short[4];
		(new int[1])[0] = anim;
		int[] parts = animations[anim];
		if (parts.length > 0) {
			int found = 0;
			for (int i = 0; i < parts.length; i++) {
				if ((parts[i] >> 24 & 0xff) != 255) {
					int frame = parts[i] >> 20 & 0xfff;
					int dx = (parts[i] >> 10 & 0x3ff) - 512;
					int dy = (parts[i] & 0x3ff) - 512;
					if (found == 0) {
						getFrameRect(x + dx, y + dy, frame, bounds);
						found = 1;
					} else {
						getFrameRect(dx + x, dy + y, frame, rect);
						if (bounds[0] > rect[0]) {
							bounds[0] = rect[0];
						}
						if (bounds[1] > rect[1]) {
							bounds[1] = rect[1];
						}
						if (bounds[2] < rect[2]) {
							bounds[2] = rect[2];
						}
						if (bounds[3] < rect[3]) {
							bounds[3] = rect[3];
						}
					}
				}
			}
		}
	}

	public final void paint(Canvas2 g) {
		try {
			int i = 0;
			g.setFont(font);
			// Logo pages replace every other kind of drawing, the loading overlay and dialogs
			// included.
			if (showLogoPages) {
				switch (logoPage) {
				case 0:
					if (logoImage != null) {
						g.drawImage(logoImage, 0, 0, 0);
					}
					break;
				case 1:
					if (lastLogoImage != null) {
						g.drawImage(lastLogoImage, 0, 0, 0);
					}
					break;
				default:
					break;
				}
			} else {
				switch (state) {
				// Logo phase of run: fills with color -1 and draws the current logo bitmap at the
				// screen centre.
				case 0:
					g.setColor(-1);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawBitmap(logoBitmap, screenWidth / 2, screenHeight / 2);
					break;
				// States 1 and 100 share the cover: coverMode 1 fills with color 0, coverMode 0
				// draws the cover image in state 100 only, and the menu is drawn only in state
				// 100.
				case 1:
				case 100:
					if (coverSet.size() > 0) {
						switch (coverMode) {
						case 0:
							if (state == 100) {
								g.setColor(0);
								g.fillRect(0, 0, screenWidth, screenHeight);
								g.drawImage(coverImage, screenWidth >> 1, screenHeight >> 1, 3);
							}
							break;
						case 1:
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							break;
						default:
							break;
						}
					}
					if (state == 100) {
						drawMenu(g);
					}
					break;
				// Options page: rows at y 66, 126 and 186 show the volume bar and the two regain
				// percentages, each between a pair of arrows.
				case 2: {
					drawTiledFrame(g, 0, 0, screenWidth, screenHeight, 12, 12, 5, 0);
					// offset runs 1, 1, 2, 2, 3, 3 over six ticks; the arrows of the selected row
					// move outward by it.
					int offset = tick / 2 % 3 + 1;
					drawLabel("Volume", screenWidth / 2 - 40 - font.stringWidth("Volume") / 2, 66, g, 5912108, 13669736, 20);
					if (soundLevel == 0) {
						drawVectorFrame(g, uiSet, screenWidth / 2 + 40, 68, 15, 2, null);
					} else {
						// Part 1 of the bar is clipped to show soundLevel steps: the clip starts 9
						// px left of the bar centre and is 4 px plus 5 px per step above 1 wide.
						// Example: centre 280 and soundLevel 3 clips x 271 to 285.
						short[] clip = { (short) (screenWidth / 2 + 40 - 9), 65,
								(short) (screenWidth / 2 + 40 - 9 + 4 + (soundLevel - 1) * 5), 85 };
						drawVectorFrame(g, uiSet, screenWidth / 2 + 40, 68, 15, 0, null);
						drawVectorFrame(g, uiSet, screenWidth / 2 + 40, 68, 15, 1, clip);
					}
					drawVectorFrame(g, uiSet, screenWidth / 2 + 40 - 22 - (optionIndex == 0 ? offset : 0), 75, 4, 0, null);
					drawVectorFrame(g, uiSet, screenWidth / 2 + 40 + 22 + (optionIndex == 0 ? offset : 0), 75, 4, 1, null);
					drawLabel("auto HP regain", screenWidth / 2 - 40 - font.stringWidth("auto HP regain") / 2 - 30, 126, g,
							5912108, 13669736, 20);
					// autoRegain holds percentages, and 0 is shown as "none".
					String hpText = (int) scene.autoRegain[0] + "%";
					if (scene.autoRegain[0] == 0) {
						hpText = "none";
					}
					drawLabel(hpText, screenWidth / 2 + 40 - font.stringWidth(hpText) / 2, 126, g, 5912108, 13669736, 20);
					drawVectorFrame(g, uiSet, screenWidth / 2 + 40 - 22 - (optionIndex == 1 ? offset : 0), 135, 4, 0, null);
					drawVectorFrame(g, uiSet, screenWidth / 2 + 40 + 22 + (optionIndex == 1 ? offset : 0), 135, 4, 1, null);
					MenuState.drawSoftKeys(g, "OK", "Back", 10, screenHeight - 4, 0);
					drawLabel("auto MP regain", screenWidth / 2 - 40 - font.stringWidth("auto MP regain") / 2 - 30, 186, g,
							5912108, 13669736, 20);
					String mpText = (int) scene.autoRegain[1] + "%";
					if (scene.autoRegain[1] == 0) {
						mpText = "none";
					}
					drawLabel(mpText, screenWidth / 2 + 40 - font.stringWidth(mpText) / 2, 186, g, 5912108, 13669736, 20);
					drawVectorFrame(g, uiSet, screenWidth / 2 + 40 - 22 - (optionIndex == 2 ? offset : 0), 195, 4, 0, null);
					drawVectorFrame(g, uiSet, screenWidth / 2 + 40 + 22 + (optionIndex == 2 ? offset : 0), 195, 4, 1, null);
					MenuState.drawSoftKeys(g, "OK", "Back", 10, screenHeight - 4, 0);
					break;
				}
				case 3:
					drawTiledFrame(g, 0, 0, screenWidth, screenHeight, 12, 12, 5, 0);
					DialogHelper.getInstance(scene).drawTextList(g, 10, 4, screenWidth - 10, screenHeight - 25, helpTextLines,
							menuIndex, null, 5912108, 13669736, true);
					MenuState.drawSoftKeys(g, "OK", "Back", 10, screenHeight - 4, 0);
					break;
				case 4:
					drawTiledFrame(g, 0, 0, screenWidth, screenHeight, 12, 12, 5, 0);
					DialogHelper.getInstance(scene).drawTextList(g, 10, 4, screenWidth - 10, screenHeight - 25,
							settingsTextLines, menuIndex, null, 5912108, 13669736, true);
					MenuState.drawSoftKeys(g, "OK", "Back", 10, screenHeight - 4, 0);
					break;
				case STATE_PLAY:
					if (grayscale) {
						// Each grayscale frame creates a new offscreen image, renders the scene
						// into it with dirty bit 1 set, copies its pixels out and drops the image.
						captureImage = GameImage.createImage(screenWidth, screenHeight);
						captureBuffer = captureImage.getGraphics();
						scene.dirtyFlags |= 1;
						scene.render(captureBuffer);
						int width = captureImage.bitmap.getWidth();
						int height = captureImage.bitmap.getHeight();
						int[] pixels = new int[width * height];
						captureImage.getRGB(pixels, width, width, height);
						captureImage = null;
						// convert the captured scene to gray, white stays white
						for (; i < pixels.length; i++) {
							// gray = (3 R + 6 G + B) / 10 with alpha kept; for example R 100, G
							// 50, B 0 gives 60. Pixels whose color bits equal 16777215 stay as
							// they are.
							int alpha = (pixels[i] & ~0xffffff) >> 24;
							int gray = (((pixels[i] & 0xff0000) >> 16) * 3 + ((pixels[i] & 0xff00) >> 8) * 6
									+ (pixels[i] & 0xff)) / 10;
							if ((pixels[i] & 0xffffff) == 16777215) {
								pixels[i] = 16777215;
							} else {
								pixels[i] = alpha << 24 | gray << 16 | gray << 8 | gray;
							}
						}
						g.drawRGB(pixels, screenWidth, screenWidth, screenHeight);
					} else {
						scene.render(g);
						if (scene.player.skillsTutorial && scene.player.skillsTutorialFrame != tutorialInterval
								&& (scene.player.skillsTutorialFrame < tutorialInterval * 2 || scene.player.skillsTutorialFrame >= tutorialInterval * 3)
								&& (scene.player.skillsTutorialFrame < tutorialInterval * 4 || scene.player.skillsTutorialFrame >= tutorialInterval * 5)) {
							short step = scene.player.skillsTutorialFrame;
						}
						if (scene.player.forgeTutorial && scene.player.forgeTutorialFrame != tutorialInterval
								&& scene.player.forgeTutorialFrame != tutorialInterval * 3) {
							short step = scene.player.forgeTutorialFrame;
						}
						if (scene.player.equipTutorial && scene.player.equipTutorialFrame != tutorialInterval
								&& scene.player.equipTutorialFrame != tutorialInterval * 3) {
							short step = scene.player.equipTutorialFrame;
						}
						if (scene.player.enchantTutorial && scene.player.enchantTutorialFrame != tutorialInterval * 2
								&& scene.player.enchantTutorialFrame != tutorialInterval * 3) {
							short step = scene.player.enchantTutorialFrame;
						}
						if (scene.player.enhanceTutorial && scene.player.enhanceTutorialFrame != tutorialInterval * 2
								&& scene.player.enhanceTutorialFrame != tutorialInterval * 3) {
							short step = scene.player.enhanceTutorialFrame;
						}
						if (scene.player.statusTutorial && scene.player.statusTutorialFrame != tutorialInterval) {
							short step = scene.player.statusTutorialFrame;
						}
						if (scene.player.arenaTutorial && scene.player.arenaTutorialFrame != tutorialInterval) {
							short step = scene.player.arenaTutorialFrame;
						}
						if (scene.player.fairyTutorial && scene.player.fairyTutorialFrame != tutorialInterval * 2
								&& scene.player.fairyTutorialFrame != tutorialInterval * 4 && scene.player.fairyTutorialFrame != tutorialInterval * 8) {
							short step = scene.player.fairyTutorialFrame;
						}
						// Achievement banner: the banner anim shows frame unlockCounter / 3 over
						// 36 paints, 12 frames, with the mission title on a strip at y 200, then
						// the pending flag clears.
						if (scene.achievementPending) {
							drawVectorFrame(g, bannerSet, screenWidth / 2, screenHeight / 2, scene.unlockCounter / 3, -1, null);
							drawTiledFrame(g, -20, 200, screenWidth + 40, 30, 12, 12, 8, 0);
							drawOutlinedCentered(scene.missionTitles[scene.achievementSlot], screenWidth / 2, (30 - font.getHeight()) / 2 + 200, g);
							scene.unlockCounter++;
							if (scene.unlockCounter == 36) {
								scene.unlockCounter = 0;
								scene.achievementPending = false;
							}
						}
						// Fixed outline rectangles in color 0 are drawn over every non-grayscale
						// play frame.
						g.setColor(0);
						g.drawRect(320, 365, 33, 33);
						g.drawRect(367, 365, 33, 33);
						g.drawRect(177, 352, 45, 45);
						g.drawRect(496, 352, 45, 45);
					}
					// The play menu is skipped while isOutsideFreeWalk holds and no menu lines are
					// set.
					if (scene.isOutsideFreeWalk() && menuLines == null) {
						break;
					}
					drawMenu(g);
					break;
				case STATE_PAUSE: {
					// Returns early, so neither the loading overlay nor a dialog is drawn over the
					// pause text.
					short height = screenHeight;
					byte rowHeight = lineHeight;
					clearScreen(g);
					g.setColor(16777215);
					g.drawString(getLine(texts[4], 7), screenWidth / 2 - font.stringWidth(getLine(texts[4], 7)) / 2,
							screenHeight / 2 - font.getHeight() / 2, 0);
					return;
				}
				case 103:
					if (purchaseFlow != null) {
						purchaseFlow.paint(g);
					}
					break;
				case STATE_SOUND_PROMPT: {
					// On first launch with stored prefs one blank frame is painted and confirmed
					// is set, so the run loop never shows the prompt.
					if (firstLaunch && Prefs.initialized) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						confirmed = true;
						break;
					}
					// The bar clip works as on the options page, with menuIndex as the level.
					int top = (screenHeight - 60) / 2;
					clearScreen(g);
					int offset = tick / 2 % 3 + 1;
					if (menuIndex == 0) {
						drawVectorFrame(g, uiSet, screenWidth / 2, top + 28, 15, 2, null);
					} else {
						short[] clip = { (short) (screenWidth / 2 - 9), (short) (top + 25),
								(short) (screenWidth / 2 - 9 + 4 + (menuIndex - 1) * 5), (short) (top + 45) };
						drawVectorFrame(g, uiSet, screenWidth / 2, top + 28, 15, 0, null);
						drawVectorFrame(g, uiSet, screenWidth / 2, top + 28, 15, 1, clip);
					}
					drawVectorFrame(g, uiSet, screenWidth / 2 - 22 - offset, top + 35, 4, 0, null);
					drawVectorFrame(g, uiSet, screenWidth / 2 + 22 + offset, top + 35, 4, 1, null);
					// If wrapText needs more than one line at screenWidth - 20, the prompt text is
					// drawn as two fixed halves at y 25 and 45; otherwise it is drawn whole at y
					// 40.
					String[] lines = wrapText("\u5173\u95ed\u6e38\u620f\u97f3\u4e50\u53ef\u4ee5\u63d0\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6",
							screenWidth - 20, false);
					g.setColor(16777215);
					if (lines.length > 1) {
						drawOutlined("\u5173\u95ed\u6e38\u620f\u97f3\u4e50\u53ef\u4ee5",
								screenWidth / 2 - font.stringWidth("\u5173\u95ed\u6e38\u620f\u97f3\u4e50\u53ef\u4ee5") / 2, 25, g);
						drawOutlined("\u63d0\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6",
								screenWidth / 2 - font.stringWidth("\u63d0\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6") / 2, 45, g);
					} else {
						drawOutlined("\u5173\u95ed\u6e38\u620f\u97f3\u4e50\u53ef\u4ee5\u63d0\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6",
								screenWidth / 2
								- font.stringWidth("\u5173\u95ed\u6e38\u620f\u97f3\u4e50\u53ef\u4ee5\u63d0\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6")
								/ 2, 40, g);
					}
					MenuState.drawSoftKeys(g, "OK", "", 5, screenHeight, 16777215);
					break;
				}
				case STATE_INTRO: {
					clearScreen(g);
					// The intro advances per paint call, not per loop frame, and shows animation
					// frame introTick / 3.
					introTick++;
					int frame = introTick / 3;
					drawVectorFrame(g, introSet, screenWidth / 2, screenHeight / 2, frame, -1, null);
					MenuState.drawSoftKeys(g, "", "Skip", 10, screenHeight - 4, 16777215);
					break;
				}
				default:
					break;
				}
				// The loading overlay covers whatever the state drew while loadProgress is above 0
				// and showLoading is set; a dialog is drawn only when the overlay is not.
				if (loadProgress > 0 && showLoading) {
					clearScreen(g);
					int top = screenHeight / 4;
					g.setColor(16777215);
					g.drawString(new StringBuilder(String.valueOf(loadProgress)).append("%").toString(), screenWidth - 50,
							screenHeight - 30, 0);
					// Map name, recommended level and tip need a map; with currentMap below 0 only
					// the percentage shows.
					if (scene != null && scene.currentMap >= 0) {
						loadingTick++;
						if (loadingTick > 1000) {
							loadingTick = 0;
						}
						int frame = loadingTick / 2 % 4;
						drawVectorFrame(g, loadingSet, screenWidth / 2, screenHeight - 30, frame, -1, null);
						String mapName = getLine(texts[7], scene.currentMap);
						int nameWidth = font.stringWidth(mapName);
						// Subtraction binds before >>, so this is (screenWidth - nameWidth) / 2,
						// centring the name.
						int nameX = screenWidth - nameWidth >> 1;
						g.setColor(16777215);
						g.drawString(mapName, nameX + 2, top - font.getHeight() / 2, 20);
						String level = getLine(texts[16], scene.currentMap);
						// The level comes from texts[16] by map, and a line of "0" hides the
						// recommendation.
						if (!level.equals("0")) {
							String recommend = "Recommend  Level " + level;
							int recommendWidth = font.stringWidth(recommend);
							int recommendX = screenWidth - recommendWidth >> 1;
							g.setColor(16777215);
							g.drawString(recommend, recommendX + 2, top - font.getHeight() / 2 + 20, 20);
						}
						// Tips wider than screenWidth - 40 go through drawTextList; a one-line tip
						// is drawn centred.
						String[] tips = wrapText(getLine(texts[9], tipIndex), screenWidth - 40, false);
						g.setColor(16777215);
						drawOutlined("Tips:", screenWidth / 2 - font.stringWidth("Tips:") / 2, screenHeight / 2 - 10, g);
						if (tips.length > 1) {
							DialogHelper.getInstance(scene).drawTextList(g, 20, screenHeight / 2 + 10, screenWidth - 40, 150, tips, 0,
									null, 16777215, 0, false);
						} else {
							drawOutlined(getLine(texts[9], tipIndex),
									screenWidth / 2 - font.stringWidth(getLine(texts[9], tipIndex)) / 2, screenHeight / 2 + 10, g);
						}
					}
				} else if (DialogHelper.current != null) {
					// A dialog is drawn on top of the state only when no loading overlay is
					// showing.
					DialogHelper.getInstance(scene).paint(g);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fills a rect with tiles of uiSet anim style modulo the anim count, taking the tile size from
	 * the anim's first part, then draws an edge of anim border when border is 0 or more. Anims
	 * above 8 step 2 px narrower than their frame, use part 0 for the first column and part 1 for
	 * the rest, and draw partial tiles right-aligned. Example: width 100 and a 24 px cell give 100
	 * / 24 + (4 + 23) / 24 = 5 columns, the fifth clipped to the rect.
	 */
	protected final void drawTiledFrame(Canvas2 g, int x, int y, int width, int height, int stepX, int stepY, int style,
			int border) {
		short[] anims = (short[]) uiSet.elementAt(1);
		int anim = style % anims.length;
		int[] ids = { anims[anim] };
		int[] parts = animations[ids[0]];
		if (parts.length > 0) {
			int index = (parts[0] >> 20 & 0xfff) << 1;
			int cellWidth = this.frames[index + 1] >> 12 & 0xfff;
			if (anim > 8) {
				cellWidth -= 2;
			}
			index++;
			int cellHeight = this.frames[index] & 0xfff;
			int cols = width / cellWidth + (width % cellWidth + (cellWidth - 1)) / cellWidth;
			int rows = height / cellHeight + (height % cellHeight + (cellHeight - 1)) / cellHeight;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// Tiles that fit whole are drawn unclipped; the rest are clipped to the part
					// of the rect from the tile's corner on.
					if ((row + 1) * cellHeight <= height && (col + 1) * cellWidth <= width) {
						if (anim > 8 && col != 0) {
							drawVectorFrame(g, uiSet, x + col * cellWidth, y + row * cellHeight, anim, 1, null);
						} else {
							drawVectorFrame(g, uiSet, x + col * cellWidth, y + row * cellHeight, anim, 0, null);
							// With a width of 24 or less, such an anim draws one tile per row and
							// leaves the column loop.
							if (width <= 24 && anim > 8) {
								break;
							}
						}
					} else if (anim > 8) {
						// A partial tile of an anim above 8 is drawn at x + width - 24 and clipped
						// to the strip it covers.
						drawVectorFrame(g, uiSet, x + width - 24, y + row * cellHeight, anim, 0,
								new short[] { (short) (col * cellWidth + x), (short) (row * cellHeight + y), (short) (x + width),
										(short) (y + height) });
					} else {
						drawVectorFrame(g, uiSet, x + col * cellWidth, y + row * cellHeight, anim, 0,
								new short[] { (short) (col * cellWidth + x), (short) (row * cellHeight + y), (short) (x + width),
										(short) (y + height) });
					}
				}
			}
			// Edge pieces every stepX along the top and bottom and every stepY down the sides use
			// parts 4 to 7 for top, left, bottom and right; the corners use parts 0 to 3, starting
			// top left and going clockwise.
			if (border >= 0) {
				for (int pos = stepX; pos < width - stepX; pos += stepX) {
					drawVectorFrame(g, uiSet, pos + x, y, border, 4, null);
					drawVectorFrame(g, uiSet, pos + x, y + height, border, 6, null);
				}
				for (int pos = stepY; pos < height - stepY; pos += stepY) {
					drawVectorFrame(g, uiSet, x, y + pos, border, 5, null);
					drawVectorFrame(g, uiSet, width + x, y + pos, border, 7, null);
				}
				drawVectorFrame(g, uiSet, x, y, border, 0, null);
				drawVectorFrame(g, uiSet, x + width, y, border, 1, null);
				drawVectorFrame(g, uiSet, x + width, y + height, border, 2, null);
				drawVectorFrame(g, uiSet, x, y + height, border, 3, null);
			}
		}
	}

	// frame data: image id, source x/y, transform and size packed into two ints
	final void drawFrame(Canvas2 g, int frame, int x, int y, short[] clip, int limitX, int limitY) {
		int index = frame << 1;
		// First int: image id in bits 22 to 31, source x in bits 11 to 21 and source y in bits 0
		// to 10, both stored plus 1024. Second int: transform in bits 24 to 31, width in bits 12
		// to 23, height in bits 0 to 11.
		int image = this.frames[index] >> 22 & 0x3ff;
		// Nothing is drawn when the frame's image is the base of swap row 0 and equipSlots[0][0]
		// is 0, or the base of row 2 and equipSlots[4][0] is 0.
		if (scene.player == null || scene.player.equipSlots == null
				|| (scene.player.equipSlots[0][0] != 0 || imageSwaps[0][0] != image)
						&& (scene.player.equipSlots[4][0] != 0 || imageSwaps[2][0] != image)) {
			if (imageSwaps != null) {
				// Each swap row with an index above 0 whose base matches replaces the image with
				// its chosen alternative; rows are tested in order against the id as replaced so
				// far.
				for (int i = 0; i < imageSwaps.length; i++) {
					if (swapIndices[i] > 0 && imageSwaps[i][0] == image) {
						image = imageSwaps[i][swapIndices[i]];
					}
				}
			}
			GameImage source = images[image];
			int srcX = (this.frames[index] >> 11 & 0x7ff) - 1024 + 0;
			int srcY = (this.frames[index] & 0x7ff) - 1024;
			int transform = this.frames[index + 1] >> 24 & 0xff;
			int width = this.frames[index + 1] >> 12 & 0xfff;
			index++;
			int height = this.frames[index] & 0xfff;
			// An image with no loaded bitmap, its count at zero, draws nothing.
			if (source != null) {
				int left = x - (width >> 1);
				int top = y - (height >> 1);
				int right = width + left;
				int bottom = height + top;
				int drawTop;
				int drawLeft;
				// With a clip, an empty overlap returns at once; otherwise the draw box is cut to
				// the clip. Example: a box from 90 to 110 with clip right 100 ends at 100.
				if (clip != null) {
					short maxLeft = (short) Math.max(left, clip[0]);
					if ((short) Math.min(right, clip[2]) <= maxLeft) {
						return;
					}
					short maxTop = (short) Math.max(top, clip[1]);
					if ((short) Math.min(bottom, clip[3]) <= maxTop) {
						return;
					}
					if (left < clip[0]) {
						drawLeft = clip[0];
					} else {
						drawLeft = left;
					}
					if (top < clip[1]) {
						drawTop = clip[1];
					} else {
						drawTop = top;
					}
					if (right > clip[2]) {
						right = clip[2];
					}
					if (bottom > clip[3]) {
						bottom = clip[3];
					}
				} else {
					drawTop = top;
					drawLeft = left;
				}
				// Frames that start at or beyond limitX or limitY, or end at or above 0, are
				// skipped; drawAnimFrames passes the clip's right and bottom or the screen size.
				if (right > drawLeft && bottom > drawTop && drawLeft < limitX && drawTop < limitY && right > 0 && bottom > 0) {
					// A negative source offset shrinks the region and moves the destination by the
					// same amount, and the region is then cut to fit the bitmap.
					if (srcX < 0) {
						width += srcX;
						left -= srcX;
						srcX = 0;
					}
					if (srcY < 0) {
						height += srcY;
						top -= srcY;
						srcY = 0;
					}
					if (srcX + width > source.bitmap.getWidth()) {
						width = source.bitmap.getWidth() - srcX;
					}
					if (srcY + height > source.bitmap.getHeight()) {
						height = source.bitmap.getHeight() - srcY;
					}
					// For transform codes 1, 3, 6 and 7 on a frame that is not square, the clip is
					// the frame box with width and height exchanged about the same centre.
					// Example: 20 by 10 at left 0, top 0 clips x 5 to 15 and y -5 to 15; codes 1
					// and 3 then widen the clip to the limits.
					if (transform == 3 && width != height) {
						g.setClip((width - height) / 2 + drawLeft, (height - width) / 2 + drawTop, height, width);
					} else if (transform == 1 && width != height) {
						g.setClip((width - height) / 2 + drawLeft, (height - width) / 2 + drawTop, height, width);
					} else if (transform == 6 && width != height) {
						g.setClip((width - height) / 2 + drawLeft, (height - width) / 2 + drawTop, height, width);
					} else if (transform == 7 && width != height) {
						g.setClip((width - height) / 2 + drawLeft, (height - width) / 2 + drawTop, height, width);
					} else {
						g.setClip(drawLeft, drawTop, right - drawLeft, bottom - drawTop);
					}
					// Frame transform codes map to drawRegion codes 0 to 0, 1 to 6, 2 to 3, 3 to
					// 5, 4 to 2, 5 to 1, 6 to 7 and 7 to 4; codes 1, 3, 6 and 7 also shift the
					// destination by half the width and height difference.
					switch (transform) {
					case 0:
						g.drawRegion(source, srcX, srcY, width, height, 0, left, top);
						break;
					case 1:
						g.setClip(0, 0, limitX, limitY);
						g.drawRegion(source, srcX, srcY, width, height, 6, left + (width - height) / 2, top + (height - width) / 2);
						break;
					case 2:
						g.drawRegion(source, srcX, srcY, width, height, 3, left, top);
						break;
					case 3:
						g.setClip(0, 0, limitX, limitY);
						g.drawRegion(source, srcX, srcY, width, height, 5, left + (width - height) / 2, top + (height - width) / 2);
						break;
					case 4:
						g.drawRegion(source, srcX, srcY, width, height, 2, left, top);
						break;
					case 5:
						g.drawRegion(source, srcX, srcY, width, height, 1, left, top);
						break;
					case 6:
						g.drawRegion(source, srcX, srcY, width, height, 7, left + (width - height) / 2, top + (height - width) / 2);
						break;
					case 7:
						g.drawRegion(source, srcX, srcY, width, height, 4, left + (width - height) / 2, top + (height - width) / 2);
						break;
					default:
						break;
					}
					// The clip is set back to the full screen after every drawn frame.
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	/**
	 * Draws each character as a part of digitSet anim: '0' to '9' are parts 0 to 9, '%' and '@'
	 * part 10, '-', '/' and ':' part 11, '*' and '+' part 12, and other characters their code
	 * minus 48. Only parts 0 to 17 are drawn, and every character advances x by step.
	 */
	protected final void drawCharString(Canvas2 g, int x, int y, String text, short[] clip, int anim, int step) {
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int glyph = ch - 48;
			switch (ch) {
			case '$':
				glyph = 18;
				break;
			case '%':
				glyph = 10;
				break;
			case '*':
				glyph = 12;
				break;
			case '+':
				glyph = 12;
				break;
			case '-':
				glyph = 11;
				break;
			case '/':
				glyph = 11;
				break;
			case ':':
				glyph = 11;
				break;
			case '@':
				glyph = 10;
				break;
			default:
				break;
			}
			if (glyph >= 0 && glyph <= 17) {
				drawVectorFrame(g, digitSet, x, y, anim, glyph, clip);
				x += step;
			} else {
				x += step;
			}
		}
	}

	/**
	 * Draws one part of anim, or every part when part is negative, from the anim id list in
	 * element 1 of the set.
	 */
	final void drawVectorFrame(Canvas2 g, Vector set, int x, int y, int anim, int part, short[] clip) {
		if (set.size() >= 2) {
			drawAnimFrames(g, (short[]) set.elementAt(1), x, y, anim, part, clip);
		}
	}

	/**
	 * Lays text over the anim's parts: character i is drawn at part i's offset, shifted left by
	 * half the text width plus 7, using digit anim 11, 12 or 13 when the part frame's image id is
	 * 3, 4 or 5, otherwise anim 7, with the frame's width as step. Only as many characters as
	 * there are parts are drawn.
	 */
	final void drawAnimText(Canvas2 g, Vector set, int x, int y, int anim, String text, short[] clip) {
		if (set.size() >= 2) {
			short[] anims = (short[]) set.elementAt(1);
			int[] ids = { anims[anim % anims.length] };
			int[] parts = animations[ids[0]];
			if (parts.length > 0) {
				for (int i = 0; i < parts.length && i < text.length(); i++) {
					int frame = parts[i] >> 20 & 0xfff;
					int dx = (parts[i] >> 10 & 0x3ff) - 512;
					int dy = (parts[i] & 0x3ff) - 512;
					int index = frame << 1;
					int width = frames[index + 1] >> 12 & 0xfff;
					int digitAnim = 7;
					if ((frames[index] >> 22 & 0x3ff) == 3) {
						digitAnim = 11;
					}
					if ((frames[index] >> 22 & 0x3ff) == 4) {
						digitAnim = 12;
					}
					int style = (frames[index] >> 22 & 0x3ff) == 5 ? 13 : digitAnim;
					drawCharString(g, x + dx - text.length() * width / 2 - 7, dy + y, "" + text.charAt(i), clip, style, width);
				}
			}
		}
	}

	final void drawAnimFrames(Canvas2 g, short[] anims, int x, int y, int anim, int part, short[] clip) {
		// The anim is taken modulo the list length, so 17 on a list of 16 ids selects entry 1.
		int[] ids = { anims[anim % anims.length] };
		int[] parts = animations[ids[0]];
		for (int i = 0; i < parts.length; i++) {
			if ((part < 0 || i == part) && (parts[i] >> 24 & 0xff) != 255) {
				int frame = parts[i] >> 20 & 0xfff;
				int dx = (parts[i] >> 10 & 0x3ff) - 512;
				int dy = (parts[i] & 0x3ff) - 512;
				short right;
				short bottom;
				if (clip != null) {
					right = clip[2];
					bottom = clip[3];
				} else {
					right = screenWidth;
					bottom = screenHeight;
				}
				drawFrame(g, frame, x + dx, y + dy, clip, right, bottom);
			}
		}
	}

	/**
	 * Empties the scene's actor, effect and damage lists and removes the map's sprite and frame
	 * references with mode 0, then nulls the map data. Nothing is freed here; the next sync, such
	 * as the one at the end of loadMap, drops what only the old map used.
	 */
	final void clearMap(BattleScene2 map) {
		map.sortedActors.removeAllElements();
		map.effectList.removeAllElements();
		map.damageFloats.removeAllElements();
		updateRefs(map.spriteOffsets, map.animFrames, 0);
		map.spriteOffsets = null;
		map.animFrames = null;
		map.mapName = null;
		map.mapMetrics = null;
		map.maskValues = null;
		map.tileAttributes = null;
		map.cellTexts = null;
		map.eventTable = null;
		map.mapGrid = null;
	}

	final boolean loadMap(int mapId, BattleScene2 map) {
		int row = 0;
		// clearMap runs first, so a map id that fails the check below still leaves the old map
		// cleared.
		this.mapId = mapId;
		clearMap(map);
		this.loadProgress = -1;
		boolean loaded;
		// A map exists only for ids that have an entry in offsets[5]; other ids return false.
		if (offsets[5] != null && mapId >= 0 && mapId < offsets[5].length) {
			String fileName = "resmap" + mapId + ".bin";
			// Outside the logo phase a loading tip is chosen and progress starts at 10.
			if (state > 0) {
				tipIndex = (byte) scene.randomBelow(8);
				this.loadProgress = 10;
			}
			InputStream input = null;
			try {
				input = GameActivity.getInstance().getAssets().open(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			DataInputStream in = new DataInputStream(input);
			try {
				// Map asset order: name, sprite ids, frame ids, strings and ints of table 0, 12
				// metric bytes, 5 mask ints, link pairs, two sprite id tables, further tables and
				// the grid.
				map.mapName = in.readUTF();
				map.spriteOffsets = (short[]) readArray(in, 0, 2);
				map.animFrames = (short[]) readArray(in, 0, 2);
				String[] names = (String[]) readArray(in, 0, 0);
				int[] data = (int[]) readArray(in, 0, 1);
				map.mapMetrics = new byte[12];
				in.read(map.mapMetrics);
				// A fixed length of 5 reads five ints with no length prefix.
				map.maskValues = (int[]) readArray(in, 5, 1);
				// linkCount pairs follow as linkCount * 2 shorts with no prefix; a count of 0 or
				// less leaves tileAttributes null.
				short linkCount = in.readShort();
				if (linkCount > 0) {
					map.tileAttributes = (short[]) readArray(in, linkCount * 2, 2);
				}
				for (int i = 0; i < 2; i++) {
					short count = in.readShort();
					map.spriteIdTable[i] = new short[count];
					for (int j = 0; j < count; j++) {
						map.spriteIdTable[i][j] = in.readShort();
					}
				}
				short tableCount = in.readShort();
				// Table 0 holds the strings and ints read above and tableCount more follow, so
				// both arrays get tableCount + 1 entries.
				map.cellTexts = new String[tableCount + 1][];
				map.eventTable = new int[tableCount + 1][];
				map.cellTexts[0] = names;
				map.eventTable[0] = data;
				for (int i = 0; i < tableCount; i++) {
					map.cellTexts[i + 1] = (String[]) readArray(in, 0, 0);
					map.eventTable[i + 1] = (int[]) readArray(in, 0, 1);
				}
				int columns = in.readByte();
				int rows = in.readByte();
				// Grid sizes are stored as unsigned bytes, so byte -56 becomes 200.
				if (columns < 0) {
					columns += 256;
					columns = (short) columns;
				}
				if (rows < 0) {
					rows += 256;
					rows = (short) rows;
				}
				// Each grid row is read as columns ints with no prefix.
				map.mapGrid = new int[rows][];
				for (; row < rows; row++) {
					map.mapGrid[row] = (int[]) readArray(in, columns, 1);
				}
				// Map extent from header steps. With mapMetrics[6]=16, mapMetrics[9]=0 and 20 columns by
				// 10 rows, viewState[8] is 16 * 20 + 0 * 10 = 320.
				map.viewState[8] = (short) (map.mapMetrics[6] * columns + map.mapMetrics[9] * rows);
				// Height follows the same rule as width with the other two metric steps, for
				// example 8 * rows + 0 * columns.
				map.viewState[9] = (short) (map.mapMetrics[8] * rows + map.mapMetrics[7] * columns);
				map.viewState[10] = (short) columns;
				map.viewState[11] = (short) rows;
			} catch (Exception e) {
			}
			try {
				in.close();
				// UI sets missing on the first map only add references here; the updateRefs call
				// with mode 3 below then loads them together with the map's resources.
				if (hudSet.size() == 0) {
					loadUiSet(5, hudSet, false);
				}
				if (digitSet.size() == 0) {
					loadUiSet(3, digitSet, false);
				}
				if (iconVector.size() == 0) {
					loadUiSet(7, iconVector, false);
				}
				if (effectSet.size() == 0) {
					loadUiSet(8, effectSet, false);
				}
				if (bannerSet.size() == 0) {
					loadUiSet(10, bannerSet, false);
				}
				loadTables();
				// This sync also frees resources whose counts clearMap brought to zero.
				updateRefs(map.spriteOffsets, map.animFrames, 3);
				if (this.loadProgress != -1) {
					this.loadProgress = 100;
					this.loadProgress = -1;
				}
			} catch (Exception e) {
			}
			// Starts the map's track from mapMusic with loop count -1.
			playMusic(mapMusic[mapId], -1);
			loaded = true;
		} else {
			loaded = false;
		}
		return loaded;
	}

	/** Loads the nine data tables that are not loaded yet; a new game reads them before any map. */
	final void loadTables() {
		// Each table loads only while empty, so releaseAll must empty the tables before they can
		// be read again.
		if (skillTable.size() == 0) {
			loadDataTable(0, skillTable);
		}
		if (shopTable.size() == 0) {
			loadDataTable(1, shopTable);
		}
		if (questTable.size() == 0) {
			loadDataTable(2, questTable);
		}
		if (menuItemsD.size() == 0) {
			loadDataTable(3, menuItemsD);
		}
		if (itemData.size() == 0) {
			loadDataTable(4, itemData);
		}
		if (equipmentData.size() == 0) {
			loadDataTable(5, equipmentData);
		}
		if (monsterTable.size() == 0) {
			loadDataTable(6, monsterTable);
		}
		if (recipeTable.size() == 0) {
			loadDataTable(7, recipeTable);
		}
		if (menuItemsI.size() == 0) {
			loadDataTable(8, menuItemsI);
		}
	}

	// breaks text into lines no wider than maxWidth; '\n' and '$' force a break
	final String[] wrapText(String text, int maxWidth, boolean skipMarkup) {
		int i = 0;
		Vector lines = new Vector();
		int length = text.length();
		int pos = 0;
		int markupWidth = 0;
		String line = "";
		while (pos < length) {
			char ch = text.charAt(pos);
			String next;
			if (ch != '\n' && ch != '$') {
				// With skipMarkup, the widths of '&', '|' and the character after '&' add up in
				// markupWidth and are taken off the measured line.
				if (skipMarkup && (ch == '&' || ch == '|' || pos > 0 && text.charAt(pos - 1) == '&')) {
					markupWidth += font.stringWidth(String.valueOf(ch));
				}
				next = new StringBuilder(String.valueOf(line)).append(ch).toString();
				// When adding ch brings the line to maxWidth, the current line is kept and ch
				// starts the next. Example: maxWidth 30 with 10 px characters turns "abcd" into
				// "ab" and "cd".
				if (font.stringWidth(next) - markupWidth + 0 >= maxWidth) {
					lines.addElement(line);
					next = "" + ch;
					markupWidth = 0;
				}
			} else {
				// '\n' and '$' end the line even when it is empty, so two in a row give an empty
				// line; the break character itself is dropped.
				lines.addElement(line);
				next = "";
			}
			pos++;
			line = next;
		}
		// A trailing empty line is not added.
		if (line.length() > 0) {
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		for (; i < lines.size(); i++) {
			result[i] = (String) lines.elementAt(i);
		}
		lines.removeAllElements();
		return result;
	}

	/**
	 * Returns the offset point of one part of the set's anim plus x and y, or null when the set
	 * has fewer than two elements or the part is past the list; the title menu places its touch
	 * rects from it.
	 */
	final short[] getSpritePoint(Vector set, int x, int y, int anim, int part) {
		short[] point;
		if (set.size() < 2) {
			point = null;
		} else {
			short[] anims = (short[]) set.elementAt(1);
			int[] ids = { anims[anim % anims.length] };
			int[] parts = animations[ids[0]];
			point = parts.length <= 0 ? null
					: part > parts.length - 1 ? null
					: new short[] { (short) ((parts[part] >> 10 & 0x3ff) - 512 + x), (short) ((parts[part] & 0x3ff) - 512 + y) };
		}
		return point;
	}

	/**
	 * Clears the held key, its release flag and both delays, so the next pollInput returns 0.
	 */
	protected final void resetKeys() {
		releaseFlag = 0;
		pressedKey = 0;
		keyDelay = 0;
		repeatDelay = 0;
	}

	public final void onTouchMove(float x, float y) {
		// Drag updates count only while a touch started and has not been reset.
		if (touchActive > 0) {
			touchX = (short) (int) x;
			touchY = (short) (int) y;
		}
	}

	/**
	 * Called for the key already recorded, this marks it released, so the next pollInput returns
	 * it once and then clears it. Calling keyPressed and then keyReleased with the same key
	 * therefore sends exactly one key.
	 */
	public final void keyReleased(int key) {
		key = translateKey(key);
		if (pressedKey != 0 && pressedKey == key) {
			releaseFlag = -1;
			// A release gives 8 frames of repeat delay only when the delay has already run out.
			if (repeatDelay <= 0) {
				repeatDelay = 8;
			}
		}
	}

	public final boolean onMenuAction(int item, int option) {
		boolean handled = true;
		switch (item) {
		// Item 0: option 0 starts a new game and option 1 opens the save flow.
		case 0:
			if (option == 0) {
				// Cover and menu references are removed with mode 0, so they are freed by the next
				// sync, which the new game's map load runs.
				releaseSet(coverSet, 0);
				releaseSet(menuSet, 0);
				coverImage = null;
				menuLines = null;
				System.gc();
				scene.startNewGame();
				state = STATE_PLAY;
				break;
			}
			if (option == 1) {
				// On the listed maps saving is refused and a message is shown instead.
				if (scene.currentMap != 0 && scene.currentMap != 8 && scene.currentMap != 15 && scene.currentMap != 19 && scene.currentMap != 24
						&& scene.currentMap != 40 && scene.currentMap != 44 && scene.currentMap != 48 && scene.currentMap != 51
						&& scene.currentMap != 54 && scene.currentMap != 55 && scene.currentMap != 56 && scene.currentMap != 57
						&& scene.currentMap != 58 && scene.currentMap != 59) {
					purchaseFlow = new PurchaseFlow(scene);
					returnState = state;
					state = 103;
					saving = true;
					break;
				}
				DialogHelper.getInstance(scene).showMessage("This map cannot save", null, 2);
			}
			break;
		case 1:
			// Both options open the flow with saving false, so its result decides between a new
			// game and a loaded one.
			if (option == 0) {
				purchaseFlow = new PurchaseFlow(scene);
				returnState = state;
				state = 103;
				saving = false;
				break;
			}
			if (option == 1) {
				purchaseFlow = new PurchaseFlow(scene);
				returnState = state;
				state = 103;
				saving = false;
			}
			break;
		// Item 2 opens the options page and turns regain percentages into steps, so 50 becomes 5.
		case 2:
			returnState = state;
			state = 2;
			optionIndex = 0;
			soundLevel = volume;
			hpRegen = scene.autoRegain[0] / 10;
			mpRegen = scene.autoRegain[1] / 10;
			break;
		case 3:
			// Item 3 opens the help text only for options 0 and 1.
			if (option != 0 && option != 1) {
				break;
			}
			returnState = state;
			state = 3;
			menuIndex = 0;
			break;
		case 4:
			// Item 4: option 0 opens the settings text page, and option 1 returns to the title
			// once exitToMenu agrees, reloading the menu and cover sets and the cover image.
			if (option == 0) {
				returnState = state;
				state = 4;
				menuIndex = 0;
				break;
			}
			if (option == 1 && scene.exitToMenu()) {
				MenuState.current = -1;
				scene.currentMap = -1;
				// The menu set only adds references while the cover set loads with mode 3, a sync
				// that loads both.
				loadUiSet(4, menuSet, false);
				loadUiSet(1, coverSet, true);
				try {
					coverImage = GameImage.createImage("/cover.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				state = 100;
				GameActivity.showSecondBanner();
				menuIndex = 0;
				playMusic(0, -1);
				Encounters.enabled = false;
				return handled;
			}
			break;
		case 5: {
			// Item 5 starts a background task when unlocked; otherwise it saves through a new flow
			// and posts a prompt task to the UI thread.
			if (GameConfig.unlocked) {
				new Thread(new BackgroundMenuTask(this)).start();
				break;
			}
			purchaseFlow = new PurchaseFlow(scene);
			purchaseFlow.save();
			purchaseFlow = null;
			GameActivity.getInstance().runOnUiThread(new MenuPromptTask(this));
			break;
		}
		case 6: {
			// Item 6 saves through a new flow, then posts the exit task to the UI thread.
			purchaseFlow = new PurchaseFlow(scene);
			purchaseFlow.save();
			purchaseFlow = null;
			GameActivity.getInstance().runOnUiThread(new ExitTask(this));
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Delivers the held key once per call until a release is flagged. After a release the key is
	 * cleared and repeatDelay is set to 16 frames. While repeatDelay is still above zero, a new
	 * key from keyPressed gets keyDelay 0 instead of -1.
	 */
	public final int pollInput() {
		if (repeatDelay > 0) {
			repeatDelay--;
		}
		int key;
		if (keyDelay > 0) {
			keyDelay--;
			key = 0;
		} else if (pressedKey != 0) {
			key = pressedKey;
			// A fresh press, keyDelay -1, is delivered at once and its marker cleared, so a held
			// key keeps coming each poll.
			if (keyDelay < 0) {
				keyDelay = 0;
			}
		} else {
			key = 0;
		}
		if (releaseFlag != 0) {
			releaseFlag = 0;
			pressedKey = 0;
			keyDelay = 0;
			repeatDelay = 16;
		}
		return key;
	}

	/** The game key of a device key: keyMap holds pairs of (device key, game key); others stay. */
	final int translateKey(int key) {
		if (this.keyMap != null) {
			// keyMap holds pairs of (device key, game key)
			for (int i = 0; i < this.keyMap.length; i += 2) {
				// The search steps by 2, so a game key is never taken for a device key, and only
				// the first matching pair is used.
				if (key == this.keyMap[i]) {
					i++;
					key = this.keyMap[i];
					break;
				}
			}
		}
		return key;
	}

	/**
	 * Records a key as pressed, after translating it through keyMap. It
	 * also resumes from pause in state 102.
	 */
	public final void keyPressed(int key) {
		key = translateKey(key);
		// A repeat of the held key changes nothing; a new key replaces it and cancels a pending
		// release.
		if (this.pressedKey != key) {
			if (this.pressedKey == 0 && repeatDelay <= 0) {
				keyDelay = -1;
			} else {
				keyDelay = 0;
			}
			this.pressedKey = key;
			releaseFlag = 0;
		}
		// In pause every key press becomes 100, which resumes the game.
		if (state == STATE_PAUSE) {
			this.pressedKey = 100;
			handlePauseInput(this.pressedKey);
		}
	}

	/**
	 * Moves one reference from the slot's current alternative to the chosen one, then syncs with
	 * mode 2 and progress off, so the change loads or frees without a loading screen. Example:
	 * slot 0 showing element 1 and swapped to 2 lowers the count of imageSwaps[0][1] and raises
	 * that of imageSwaps[0][2]. Index 0 selects the base, since drawFrame only swaps when
	 * swapIndices is above 0.
	 */
	public final void swapImage(int slot, int index) {
		if (imageSwaps != null) {
			short oldImage = imageSwaps[slot][swapIndices[slot]];
			short newImage = imageSwaps[slot][index];
			imageRefCounts[oldImage]--;
			imageRefCounts[newImage]++;
			swapIndices[slot] = (short) index;
			progressEnabled = false;
			updateRefs(null, null, 2);
			progressEnabled = true;
		}
	}

	/**
	 * Returns the anim's last part when its top byte is 255, the kind of part drawing skips, and
	 * -1 otherwise; (last >> 23 & 0x1fe) is twice the top byte, so 510 means 255.
	 */
	public final int getMapFlag(int anim) {
		int last = animations[anim][animations[anim].length - 1];
		return (last >> 23 & 0x1fe) != 510 ? -1 : last;
	}

	/**
	 * Stops music and records the current state only when not already paused, so a second pause
	 * keeps the first saved state.
	 */
	public final void pauseGame() {
		if (!pauseLocked) {
			if (scene != null && scene.player != null) {
				BattleScene.reset();
			}
			playMusic(-1, 0);
			if (state != STATE_PAUSE) {
				stateBeforePause = state;
			}
			state = STATE_PAUSE;
			paused = true;
		}
	}

	/**
	 * A different track closes the old player and loads the new one, while the same track reuses
	 * its player; either way the loop count and a level of volume * 25 are set and the player is
	 * started. Track -1 stops and closes the music player.
	 */
	public final void playMusic(int track, int loop) {
		try {
			if (soundOn) {
				if (track == -1) {
					if (this.players[0] != null) {
						this.players[0].stop();
						this.players[0].close();
						this.players[0] = null;
					}
				} else {
					if (this.players[0] == null) {
						loadTrack(track);
					} else if (currentTrack != track) {
						this.players[0].close();
						this.players[0] = null;
						loadTrack(track);
					}
					currentTrack = (byte) track;
					currentLoop = (byte) loop;
					this.players[0].setLoopCount(loop);
					this.players[0].setLevel(this.volume * 25);
					this.players[0].prefetch();
					this.players[0].start();
					try {
						Thread.sleep(10L);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns values[index], or 0 for an index outside the array.
	 */
	public final int getItemValue(int index) {
		return index >= 0 && index < values.length ? values[index] : 0;
	}

	/**
	 * A new game has no save slot yet.
	 * It starts on map 0 (no script leads there), with the hero's HUD shown.
	 */
	final void onNewGame() {
		pendingIndex = -1;
		scene.enterMap(0, 6, 6, 0, false);
		scene.player.hudHidden = false;
	}

	/**
	 * Clears both pause flags without restoring state and sets all seven low scene dirty bits.
	 */
	public final void resumeGame() {
		paused = false;
		pauseLocked = false;
		if (scene != null) {
			scene.dirtyFlags = 127;
		}
	}

	/**
	 * Touch areas beside the bottom centre: the left one sends 19 when menuIndex is above 0, the
	 * right one sends 20 when more items follow. Each keyPressed and keyReleased pair delivers
	 * exactly one key on the next poll.
	 */
	final void handleSoftKeys(int x, int y) {
		int center = screenWidth / 2;
		if (menuIndex > 0 && contains(new int[] { center - 8, screenHeight - 8, center - 1, screenHeight }, x, y)) {
			keyPressed(19);
			keyReleased(19);
		}
		if (menuIndex + 1 < itemCount) {
			int[] rect = new int[4];
			rect[0] = center + 1;
			rect[1] = screenHeight - 16;
			center += 8;
			rect[2] = center;
			rect[3] = screenHeight;
			if (contains(rect, x, y)) {
				keyPressed(20);
				keyReleased(20);
			}
		}
	}

	/**
	 * Returns the key of the first enabled hot rect, in slot order, that contains the point, or 0
	 * when none does.
	 */
	public final int findHotKey(int x, int y) {
		int key = 0;
		int[] rect = new int[4];
		for (int i = 0; i < touchRects.length; i++) {
			if (touchRects[i][4] != 0) {
				rect[0] = touchRects[i][0];
				rect[1] = touchRects[i][1];
				rect[2] = touchRects[i][2];
				rect[3] = touchRects[i][3];
				if (contains(rect, x, y)) {
					return touchRects[i][4];
				}
			}
		}
		return key;
	}

	/**
	 * Removes the HUD and spare set references without freeing and empties all data tables, so
	 * loadMap and loadTables read them again later.
	 */
	protected final void releaseAll() {
		releaseSet(hudSet, 0);
		releaseSet(digitSet, 0);
		releaseSet(iconVector, 0);
		releaseSet(effectSet, 0);
		releaseSet(bannerSet, 0);
		for (int i = 0; i < spareSets.length; i++) {
			releaseSet(spareSets[i], 0);
		}
		skillTable.removeAllElements();
		shopTable.removeAllElements();
		questTable.removeAllElements();
		menuItemsD.removeAllElements();
		itemData.removeAllElements();
		monsterTable.removeAllElements();
		equipmentData.removeAllElements();
		recipeTable.removeAllElements();
		menuItemsI.removeAllElements();
	}

	/**
	 * Tracks are consecutive raw resources counted from track00; tracks above 20 go to slot track
	 * - 20 so they do not replace the music player, for example track 23 to slot 3.
	 */
	final void loadTrack(int track) {
		try {
			if (track > 20) {
				players[track - 20] = PlayerFactory.createPlayer(R.raw.track00 + track);
			} else {
				players[0] = PlayerFactory.createPlayer(R.raw.track00 + track);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks every map file only as far as its table count, reading and discarding each field in
	 * the same order as loadMap. The two must be changed together. Each scene.scriptFlags[i] gets
	 * tableCount + 1 entries, all 1, matching the cellTexts and eventTable count in loadMap.
	 */
	final void initMapFlags() {
		if (offsets[5] != null) {
			for (int i = 0; i < offsets[5].length; i++) {
				String fileName = "resmap" + i + ".bin";
				InputStream input = null;
				try {
					input = GameActivity.getInstance().getAssets().open(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
				DataInputStream in = new DataInputStream(input);
				try {
					in.readUTF();
					readArray(in, 0, 2);
					readArray(in, 0, 2);
					readArray(in, 0, 0);
					readArray(in, 0, 1);
					// Twelve raw bytes here match the 12 metric bytes loadMap reads into
					// mapMetrics.
					readArray(in, 12, 3);
					readArray(in, 5, 1);
					short linkCount = in.readShort();
					if (linkCount > 0) {
						readArray(in, linkCount * 2, 2);
					}
					for (int j = 0; j < 2; j++) {
						short count = in.readShort();
						for (int k = 0; k < count; k++) {
							in.readShort();
						}
					}
					short tableCount = in.readShort();
					scene.scriptFlags[i] = new byte[tableCount + 1];
					for (int j = 0; j < scene.scriptFlags[i].length; j++) {
						scene.scriptFlags[i][j] = 1;
					}
				} catch (Exception e) {
				}
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * x of -1 marks no touch for readTouch.
	 */
	protected final void resetTouch() {
		touchX = -1;
		touchY = -1;
		touchActive = 0;
	}

	/**
	 * Marks the finger as lifted but keeps the point, so readTouch delivers it once more and then
	 * clears it.
	 */
	public final void resetTouchActive() {
		touchActive = 0;
	}

	// returns the touch point packed as x << 16 | y, or 0
	protected final int readTouch() {
		int result = 0;
		if (touchX >= 0) {
			int right;
			short bottom;
			int left;
			int top;
			if (state == STATE_PLAY) {
				if (scene.packedStateSlot(0, 0, false) == 4) {
					left = screenWidth - 40;
					right = screenWidth + 0;
					bottom = 45;
					top = 0;
				} else {
					bottom = 0;
					right = 0;
					top = 0;
					left = 0;
				}
			} else if (state == STATE_LOGO) {
				top = screenHeight - 35;
				right = 60;
				bottom = screenHeight;
				left = 0;
			} else {
				top = screenHeight - 25;
				right = 25;
				bottom = screenHeight;
				left = 0;
			}
			// A corner area works as soft key -6 and uses up the touch. In play it is the top
			// right 40 by 45 only when packedStateSlot returns 4; on logo pages it is the bottom left 60
			// by 35; elsewhere it is the bottom left 25 by 25.
			if (contains(new int[] { left, top, right, bottom }, touchX, touchY)) {
				keyPressed(-6);
				resetTouch();
			} else {
				int high = touchX << 16;
				// x goes in the high 16 bits and y in the low ones; (300, 200) packs to 19661000.
				// A touch at (0, 0) packs to 0 and reads as no touch.
				result = touchY | high;
				// While the finger is down the same point is returned on every call; after it
				// lifts the point is returned once and cleared.
				if (touchActive <= 0) {
					resetTouch();
				}
			}
		}
		return result;
	}

	/**
	 * Disables every slot except 15 and 16 by zeroing its key; their rects stay stored.
	 */
	final void clearHotRects() {
		for (int i = 0; i < touchRects.length; i++) {
			if (i != 15 && i != 16) {
				touchRects[i][4] = 0;
			}
		}
	}

	/**
	 * Thread body: logo countdown, UI loading and setup, the sound prompt, then the main loop
	 * until quit is set or an exception ends it.
	 */
	@Override
	public final void run() {
		showLoading = false;
		// A countdown of 200 frames shows the first logo bitmap, switching to the second at 100.
		tick = 200;
		logoBitmap = BitmapFactory.decodeResource(GameActivity.getInstance().getResources(),
				com.obvator.thor2enfree.R.drawable.logo2);
		while (tick > 0) {
			tick--;
			logoTicks++;
			if (tick == 100) {
				logoBitmap = BitmapFactory.decodeResource(GameActivity.getInstance().getResources(),
						com.obvator.thor2enfree.R.drawable.logo3);
			}
			// At 0 the UI set reference is added and state 1 with coverMode 1 begins, leaving the
			// loop before another draw.
			if (tick <= 0) {
				loadUiSet(2, uiSet, false);
				state = 1;
				coverMode = 1;
				break;
			}
			GameThread.getInstance().drawFrame();
		}
		scaleY = 1.0F;
		scaleX = 1.0F;
		System.gc();
		showLoading = true;
		// The intro, cover and loading sets only add references; menuSet loads with mode 3, a sync
		// that also loads everything referenced so far.
		loadUiSet(0, introSet, false);
		loadUiSet(1, coverSet, false);
		loadUiSet(9, loadingSet, false);
		loadUiSet(4, menuSet, true);
		resetKeys();
		resetTouch();
		// The sound prompt opens with menuIndex set to the stored volume. On first launch its
		// paint confirms at once if settings are stored, so they are applied without asking.
		state = STATE_SOUND_PROMPT;
		// The scene is sized by the number of maps in offsets[5], or 0 when there are none.
		scene = new BattleScene2(this, offsets[5] == null ? 0 : offsets[5].length);
		purchaseFlow = new PurchaseFlow(scene);
		// Stored settings are read and applied before menuIndex takes the volume, so the prompt
		// opens on the saved level.
		purchaseFlow.loadSettings();
		purchaseFlow.applySettings();
		menuIndex = volume;
		firstLaunch = true;
		try {
			// Each pass takes one key and one touch, updates the state, then confirms and draws,
			// and pads the frame to 40 ms.
			long frameStart = System.currentTimeMillis();
			while (!quit) {
				int key = pollInput();
				int touch = readTouch();
				switch (state) {
				// Options page: hot rects at the bottom send -6 and -5, and a touch first picks a
				// row, which places that row's arrow rects sending 21 and 22.
				case 2:
					setHotRect(0, 0, screenHeight - 30, 50, 30, -6);
					setHotRect(1, screenWidth - 50, screenHeight - 30, 50, 30, -5);
					if (touch != 0) {
						int x = touch >> 16;
						int y = 0xffff & touch;
						int row = findCellIndex(x, y, 3, 1, screenWidth / 2 - 80, 60, 160, 60);
						if (row != -1) {
							optionIndex = (short) row;
						}
						setHotRect(2, screenWidth / 2 - 5, optionIndex * 60 + 61, 25, 25, 21);
						setHotRect(3, screenWidth / 2 + 61, optionIndex * 60 + 61, 25, 25, 22);
						Log.i("x,y", x + "," + y);
						Log.i("nx,ny", (int) touchX + "," + (int) touchY);
						// A touch turns into the key of its hot rect, or 0 when it hits none.
						key = findHotKey(x, y);
						Log.i("key", "" + key);
					}
					if (key != 0) {
						// Flags 6 move between the three rows with 20, 15, 19 and 9 and wrap; the
						// values change with flags 5, keys 22, 13, 21 and 11, and wrap too.
						optionIndex = navigateIndex(optionIndex, 3, key, 6);
						switch (optionIndex) {
						case 0:
							// Volume wraps over 0 to 4, so key 22 at 4 gives 0. A level above 0
							// plays the title track when the page came from the title and the
							// map's track otherwise.
							soundLevel = navigateIndex(soundLevel, 5, key, 5);
							volume = (byte) soundLevel;
							if (volume > 0) {
								savedVolume = volume;
								soundOn = true;
								if (returnState == 100) {
									playMusic(0, -1);
									break;
								}
								playMusic(mapMusic[scene.currentMap], -1);
								break;
							}
							savedVolume = volume;
							// soundOn is set true only so playMusic stops the music, then
							// cleared.
							soundOn = true;
							playMusic(-1, -1);
							soundOn = false;
							break;
						case 1:
							// Regain steps wrap over 0 to 9 and are stored as percentages, so step
							// 7 gives 70.
							hpRegen = navigateIndex(hpRegen, 10, key, 5);
							scene.autoRegain[0] = (byte) (hpRegen * 10);
							break;
						case 2:
							mpRegen = navigateIndex(mpRegen, 10, key, 5);
							scene.autoRegain[1] = (byte) (mpRegen * 10);
							break;
						default:
							break;
						}
						// Non-confirm keys are cleared after use, so one press moves one step.
						if (key != -6 && key != 12 && key != 23 && key != -5 && key != -8) {
							resetKeys();
							resetTouch();
						}
						switch (key) {
						case -8:
						case -5:
							confirmed = true;
							resetKeys();
							resetTouch();
							scene.dirtyFlags = 127;
							break;
						case -6:
						case 12:
						case 23:
							confirmed = true;
							resetKeys();
							resetTouch();
							scene.dirtyFlags = 127;
							break;
						default:
							break;
						}
					}
					break;
				case 3: {
					// Scroll range is the line count plus 5 minus the lines that fit, at least 0;
					// 30 lines on a 320-high screen with 20 px lines gives 30 + 5 - 16 = 19.
					int scrollRange = helpTextLines.length + 5 - screenHeight / lineHeight;
					if (scrollRange < 0) {
						scrollRange = 0;
					}
					handleScroll(scrollRange, key, touch);
					break;
				}
				case 4: {
					int scrollRange = settingsTextLines.length + 5 - screenHeight / lineHeight;
					if (scrollRange < 0) {
						scrollRange = 0;
					}
					handleScroll(scrollRange, key, touch);
					break;
				}
				case 100: {
					// The menu text is texts[0] when unlocked and texts[11] otherwise, one item
					// per line, with at most 3 counted for the text block.
					String[] lines = splitString(texts[GameConfig.unlocked ? 0 : 11], '\n');
					int count = 3;
					int top = screenHeight - lineHeight * 3 - 10;
					if (3 > lines.length) {
						count = lines.length;
					}
					menuLines = lines;
					textLineCount = (byte) count;
					textX = -1;
					textY = top;
					if (state == 100) {
						clearHotRects();
						// Five 130 by 40 touch rects centred on parts 0 to 4 of menuSet anim 0
						// send keys 50 to 90 and are scaled by scaleX and scaleY.
						short[] point0 = getSpritePoint(menuSet, 0, 0, 0, 0);
						float left0 = (point0[0] - 65) * scaleX;
						float top0 = point0[1] - 20;
						setTouchRect(0, left0, scaleY * top0, scaleX * 130.0F, scaleY * 40.0F, 50);
						short[] point1 = getSpritePoint(menuSet, 0, 0, 0, 1);
						float left1 = (point1[0] - 65) * scaleX;
						float top1 = point1[1] - 20;
						setTouchRect(1, left1, scaleY * top1, scaleX * 130.0F, scaleY * 40.0F, 60);
						short[] point2 = getSpritePoint(menuSet, 0, 0, 0, 2);
						float left2 = (point2[0] - 65) * scaleX;
						float top2 = point2[1] - 20;
						setTouchRect(2, left2, scaleY * top2, scaleX * 130.0F, scaleY * 40.0F, 70);
						short[] point3 = getSpritePoint(menuSet, 0, 0, 0, 3);
						float left3 = (point3[0] - 65) * scaleX;
						float top3 = point3[1] - 20;
						setTouchRect(3, left3, scaleY * top3, scaleX * 130.0F, scaleY * 40.0F, 80);
						short[] point4 = getSpritePoint(menuSet, 0, 0, 0, 4);
						float left4 = (point4[0] - 65) * scaleX;
						float top4 = point4[1] - 20;
						setTouchRect(4, left4, scaleY * top4, scaleX * 130.0F, scaleY * 40.0F, 90);
					}
					if (touch != 0) {
						key = findHotKey(touch >> 16, 0xffff & touch);
					}
					if (key != 0) {
						Log.d("menu", "" + key);
						// Flags 5 move the cursor with 22, 13, 21 and 11 and wrap.
						menuIndex = navigateIndex(menuIndex, menuLines.length, key, 5);
						switch (key) {
						case -6:
						case 12:
						case 23:
							confirmed = true;
							break;
						default:
							break;
						}
						// Touch keys pick their row, and 90 goes to row 5, past row 4.
						switch (key) {
						case 50:
							menuIndex = 0;
							break;
						case 60:
							menuIndex = 1;
							break;
						case 70:
							menuIndex = 2;
							break;
						case 80:
							menuIndex = 3;
							break;
						case 90:
							menuIndex = 5;
							break;
						default:
							break;
						}
						// A touch button confirms its row at once; cursor keys only move.
						confirmed |= touch != 0;
						resetKeys();
						resetTouch();
						clearHotRects();
					}
					menuIndex = menuIndex;
					// Input is cleared every title frame, so keys left over after this frame are
					// dropped.
					resetKeys();
					resetTouch();
					break;
				}
				case STATE_PLAY:
					// scripted tutorials feed keys into the game at fixed steps
					if (scene.player.skillsTutorial) {
						// Each step fires once, when the frame counter equals a multiple of
						// tutorialInterval; on all other frames key is forced to 0, so player
						// input is ignored until the last step clears the flag. Example: frame 10
						// sends -6, 20 sends 13, 40 sends 15, and frame 80 sends -5 and ends the
						// tutorial.
						if (scene.player.skillsTutorialFrame == tutorialInterval) {
							DialogHelper.getInstance(scene).showMessage("Enter the skill page", null, 2);
							key = -6;
						} else if (scene.player.skillsTutorialFrame == tutorialInterval * 2) {
							DialogHelper.getInstance(scene).showMessage("Click the pic for skill", null, 2);
							key = 13;
						} else if (scene.player.skillsTutorialFrame == tutorialInterval * 3) {
							key = -6;
						} else if (scene.player.skillsTutorialFrame == tutorialInterval * 4) {
							DialogHelper.getInstance(scene).showMessage("Add point and set hot key", null, 2);
							key = 15;
						} else if (scene.player.skillsTutorialFrame == tutorialInterval * 5) {
							key = -6;
						} else if (scene.player.skillsTutorialFrame == tutorialInterval * 6) {
							DialogHelper.getInstance(scene).showMessage("Press the bottom key to use skill after setting the hot key",
									null, 2);
							key = -6;
						} else if (scene.player.skillsTutorialFrame == tutorialInterval * 7) {
							key = -5;
						} else if (scene.player.skillsTutorialFrame == tutorialInterval * 8) {
							key = -5;
							scene.player.skillsTutorial = false;
						} else {
							key = 0;
						}
						scene.player.skillsTutorialFrame++;
					}
					// Each tutorial block overwrites key, so when more than one flag is set the
					// later block decides the key.
					if (scene.player.forgeTutorial) {
						if (scene.player.forgeTutorialFrame == tutorialInterval) {
							DialogHelper.getInstance(scene).showMessage("Enter the combine page", null, 2);
							key = -6;
						} else if (scene.player.forgeTutorialFrame == tutorialInterval * 2) {
							key = 15;
						} else if (scene.player.forgeTutorialFrame == tutorialInterval * 3) {
							DialogHelper.getInstance(scene).showMessage("Choose the equipment to combine", null, 2);
							key = -6;
						} else if (scene.player.forgeTutorialFrame == tutorialInterval * 4) {
							DialogHelper.getInstance(scene).showMessage("Open the detailed menu to combine", null, 2);
							key = -5;
						} else if (scene.player.forgeTutorialFrame == tutorialInterval * 5) {
							key = -5;
							scene.player.forgeTutorial = false;
						} else {
							key = 0;
						}
						scene.player.forgeTutorialFrame++;
					}
					if (scene.player.equipTutorial) {
						if (scene.player.equipTutorialFrame == tutorialInterval) {
							DialogHelper.getInstance(scene).showMessage("Enter the item page", null, 2);
							key = -6;
						} else if (scene.player.equipTutorialFrame == tutorialInterval * 2) {
							key = 15;
						} else if (scene.player.equipTutorialFrame == tutorialInterval * 3) {
							DialogHelper.getInstance(scene).showMessage("Choose the equipment", null, 2);
							key = -6;
						} else if (scene.player.equipTutorialFrame == tutorialInterval * 4) {
							DialogHelper.getInstance(scene).showMessage("Open the detailed menu for equipment", null, 2);
							key = -6;
						} else if (scene.player.equipTutorialFrame == tutorialInterval * 5) {
							key = -5;
						} else if (scene.player.equipTutorialFrame == tutorialInterval * 6) {
							key = -5;
							scene.player.equipTutorial = false;
						} else {
							key = 0;
						}
						scene.player.equipTutorialFrame++;
					}
					if (scene.player.enchantTutorial) {
						if (scene.player.enchantTutorialFrame == tutorialInterval) {
							key = -6;
						} else if (scene.player.enchantTutorialFrame == tutorialInterval * 2) {
							DialogHelper.getInstance(scene).showMessage("Enter the item page for weapon", null, 2);
							key = -6;
						} else if (scene.player.enchantTutorialFrame == tutorialInterval * 3) {
							DialogHelper.getInstance(scene).showMessage("Open the detailed menu, choose enchant", null, 2);
							key = 15;
						} else if (scene.player.enchantTutorialFrame == tutorialInterval * 4) {
							key = 15;
						} else if (scene.player.enchantTutorialFrame == tutorialInterval * 5) {
							key = -6;
						} else if (scene.player.enchantTutorialFrame == tutorialInterval * 6) {
							key = -6;
						} else if (scene.player.enchantTutorialFrame == tutorialInterval * 7) {
							DialogHelper.getInstance(scene).showMessage("choose a scroll, click \u221a", null, 2);
							key = -6;
						} else if (scene.player.enchantTutorialFrame == tutorialInterval * 8) {
							key = -5;
						} else if (scene.player.enchantTutorialFrame == tutorialInterval * 9) {
							key = -5;
							scene.player.enchantTutorial = false;
						} else {
							key = 0;
						}
						scene.player.enchantTutorialFrame++;
					}
					if (scene.player.enhanceTutorial) {
						if (scene.player.enhanceTutorialFrame == tutorialInterval) {
							key = -6;
						} else if (scene.player.enhanceTutorialFrame == tutorialInterval * 2) {
							DialogHelper.getInstance(scene).showMessage("Choose an equipment in the item page", null, 2);
							key = -6;
						} else if (scene.player.enhanceTutorialFrame == tutorialInterval * 3) {
							DialogHelper.getInstance(scene).showMessage("Choose enhance in the detailed menu", null, 2);
							key = -6;
						} else if (scene.player.enhanceTutorialFrame == tutorialInterval * 4) {
							DialogHelper.getInstance(scene).showMessage("choose a refined stone, click \u221a", null, 2);
							key = -6;
						} else if (scene.player.enhanceTutorialFrame == tutorialInterval * 5) {
							key = -5;
						} else if (scene.player.enhanceTutorialFrame == tutorialInterval * 6) {
							key = -5;
							scene.player.enhanceTutorial = false;
						} else {
							key = 0;
						}
						scene.player.enhanceTutorialFrame++;
					}
					if (scene.player.statusTutorial) {
						if (scene.player.statusTutorialFrame == tutorialInterval) {
							DialogHelper.getInstance(scene).showMessage("Enter the status page", null, 2);
							key = -6;
						} else if (scene.player.statusTutorialFrame == tutorialInterval * 2) {
							DialogHelper.getInstance(scene).showMessage(
									"Can choose status, click + to add point, detailed instruction is showed below the menu", null, 2);
							key = 15;
						} else if (scene.player.statusTutorialFrame == tutorialInterval * 3) {
							key = 15;
						} else if (scene.player.statusTutorialFrame == tutorialInterval * 4) {
							key = 9;
						} else if (scene.player.statusTutorialFrame == tutorialInterval * 5) {
							key = 9;
						} else if (scene.player.statusTutorialFrame == tutorialInterval * 6) {
							key = -5;
						} else if (scene.player.statusTutorialFrame == tutorialInterval * 7) {
							key = -5;
							scene.player.statusTutorial = false;
						} else {
							key = 0;
						}
						scene.player.statusTutorialFrame++;
					}
					// Arena steps 1 to 3 only show messages; step 4 shows the last one, sends -6
					// and ends the tutorial.
					if (scene.player.arenaTutorial) {
						if (scene.player.arenaTutorialFrame == tutorialInterval) {
							DialogHelper.getInstance(scene).showMessage("Names of  the monsters to fight", null, 2);
						} else if (scene.player.arenaTutorialFrame == tutorialInterval * 2) {
							DialogHelper.getInstance(scene).showMessage("Gold coins for the fight", null, 2);
						} else if (scene.player.arenaTutorialFrame == tutorialInterval * 3) {
							DialogHelper.getInstance(scene).showMessage("A prize when winning each fight", null, 2);
						} else if (scene.player.arenaTutorialFrame == tutorialInterval * 4) {
							DialogHelper.getInstance(scene).showMessage(
									"Enter the fight, wait for the full information or X for the direct final result", null, 2);
							scene.player.arenaTutorial = false;
							key = -6;
						} else {
							key = 0;
						}
						scene.player.arenaTutorialFrame++;
					}
					// The fairy tutorial runs 18 steps, from frame 10 to frame 180, and ends on
					// the last -5.
					if (scene.player.fairyTutorial) {
						if (scene.player.fairyTutorialFrame == tutorialInterval) {
							DialogHelper.getInstance(scene).showMessage("Enter the fairy page", null, 2);
							key = -6;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 2) {
							DialogHelper.getInstance(scene).showMessage("Call back or dismiss the fairy", null, 2);
							key = -6;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 3) {
							key = 15;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 4) {
							DialogHelper.getInstance(scene).showMessage("Choose status, add point", null, 2);
							key = 15;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 5) {
							key = 15;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 6) {
							key = 15;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 7) {
							key = 15;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 8) {
							DialogHelper.getInstance(scene).showMessage("Use the Fruits to increase property points.", null, 2);
							key = -5;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 9) {
							key = 11;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 10) {
							key = 11;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 11) {
							key = 11;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 12) {
							key = 11;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 13) {
							key = -6;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 14) {
							key = 13;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 15) {
							key = 13;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 16) {
							key = 13;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 17) {
							DialogHelper.getInstance(scene).showMessage(
									"Can learn skills for fairy here and they will release the learnt skills automatically", null, 2);
							key = -5;
						} else if (scene.player.fairyTutorialFrame == tutorialInterval * 18) {
							key = -5;
							scene.player.fairyTutorial = false;
						} else {
							key = 0;
						}
						scene.player.fairyTutorialFrame++;
					}
					// A true result from updateFrame returns to the title: the scene, camera,
					// minimaps, dialogs, player and shared sets are dropped, then the menu and
					// cover sets and the cover image are loaded again.
					if (scene.updateFrame(key, touch)) {
						state = 100;
						GameActivity.showSecondBanner();
						grayscale = false;
						clearMap(scene);
						if (scene.camera != null) {
							scene.camera = null;
						}
						if (scene.minimap != null) {
							scene.minimap = null;
						}
						if (scene.minimapFull != null) {
							scene.minimapFull = null;
						}
						DialogHelper.getInstance(scene);
						DialogHelper.clear();
						scene.player = null;
						// data[3] of every spawner is set to -1.
						for (int i = 0; i < scene.encounters.spawners.size(); i++) {
							((Spawner) scene.encounters.spawners.elementAt(i)).data[3] = -1;
						}
						releaseAll();
						MenuState.current = -1;
						scene.currentMap = -1;
						playMusic(0, -1);
						loadUiSet(4, menuSet, false);
						loadUiSet(1, coverSet, true);
						try {
							coverImage = GameImage.createImage("/cover.png");
							break;
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}
					// While the scene is not outside free walk, a held -6 or -9 switches the
					// packed state to 6, clears the handlers and sets pendingMode 4.
					if (key != 0 && !scene.isOutsideFreeWalk()) {
						switch (key) {
						case -9:
						case -6:
							if (pressedKey != 0) {
								scene.packedStateSlot(0, 6, true);
								scene.handlers.removeAllElements();
								scene.handlers.trimToSize();
								pendingMode = 4;
								BattleScene.reset();
							}
							resetKeys();
							resetTouch();
							break;
						case -5:
							resetKeys();
							resetTouch();
							break;
						default:
							break;
						}
					}
					break;
				// The save and load flow takes the key and touch itself and sets confirmed when
				// done.
				case 103:
					purchaseFlow.update(saving, key, touch);
					break;
				case STATE_LOGO:
					// Logo pages: page 0 moves to page 1 on -6 or leaves to the title on -5; page
					// 1 exits on either key.
					switch (logoPage) {
					case 0:
						// Sound is enabled for a moment on every page 0 frame so playMusic can
						// stop the music.
						soundOn = true;
						playMusic(-1, -1);
						soundOn = false;
						if (key == -6) {
							try {
								lastLogoImage = GameImage.createImage("/logo/last.png");
							} catch (IOException e) {
							}
							logoImage = null;
							System.gc();
							logoPage = 1;
							resetKeys();
							resetTouch();
						}
						// Leaving restores savedVolume and the title track when it is above 0,
						// otherwise sound stays off.
						if (key == -5) {
							showLogoPages = false;
							logoImage = null;
							System.gc();
							resetKeys();
							resetTouch();
							if (savedVolume > 0) {
								soundOn = true;
								volume = (byte) savedVolume;
								playMusic(0, -1);
							} else {
								soundOn = false;
							}
							state = 100;
							GameActivity.showSecondBanner();
						}
						break;
					case 1:
						// Key -6 asks the activity to open a fixed address and then exits; a
						// failure to open is ignored.
						if (key == -6) {
							try {
								GameActivity.getInstance().openUrl("http://wapgame.189.cn");
							} catch (Exception e) {
							}
							GameActivity.getInstance().exit();
							resetKeys();
							resetTouch();
						}
						if (key == -5) {
							GameActivity.getInstance().exit();
							resetKeys();
							resetTouch();
						}
						break;
					default:
						break;
					}
					break;
				// Sound prompt: arrow rects send 21 and 22, and a bottom-left rect sends -6.
				case STATE_SOUND_PROMPT:
					setHotRect(0, screenWidth / 2 - 70, screenHeight / 2 - 6, 48, 48, 21);
					setHotRect(1, screenWidth / 2 + 22, screenHeight / 2 - 6, 48, 48, 22);
					setHotRect(2, 0, screenHeight - 25, 50, 25, -6);
					if (touch != 0) {
						key = findHotKey(touch >> 16, 0xffff & touch);
					}
					if (key != 0) {
						// Flags 5 keep the level in 0 to 4 with wrap, and -6, 12 or 23 confirm it.
						menuIndex = navigateIndex(menuIndex, 5, key, 5);
						resetKeys();
						resetTouch();
						switch (key) {
						case -6:
						case 12:
						case 23:
							confirmed = true;
							resetKeys();
							resetTouch();
							break;
						default:
							break;
						}
					}
					break;
				// The intro confirms by the skip rect's -5 or once introTick reaches introFrames *
				// 3 - 1, so 10 anims end at 29; introTick advances in paint, so the test needs
				// exact equality.
				case STATE_INTRO:
					setHotRect(0, screenWidth - 50, screenHeight - 30, 50, 30, -5);
					if (touch != 0) {
						key = findHotKey(touch >> 16, 0xffff & touch);
					}
					if (introTick == introFrames * 3 - 1) {
						confirmed = true;
						resetKeys();
					}
					switch (key) {
					case -5:
						confirmed = true;
						resetKeys();
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				// While paused, the frame only sleeps 40 ms and skips confirmations and drawing.
				if (paused) {
					try {
						Thread.sleep(40L);
					} catch (Exception e) {
					}
				} else {
					switch (state) {
					case 2:
						// Confirming a page returns to returnState with the cursor on the item
						// that opened it: 2, 3 or 4.
						if (confirmed) {
							state = returnState;
							menuIndex = 2;
							confirmed = false;
						}
						break;
					case 3:
						if (confirmed) {
							state = returnState;
							menuIndex = 3;
							confirmed = false;
						}
						break;
					case 4:
						if (confirmed) {
							state = returnState;
							menuIndex = 4;
							confirmed = false;
						}
						break;
					// A title confirm runs the cursor's item with option 0.
					case 100:
						if (confirmed) {
							onMenuAction(menuIndex, 0);
							confirmed = false;
						}
						break;
					case 103:
						// The flow result is used only after loading: 2 starts a new game and 1
						// continues the loaded one; both release the menu with a sync.
						if (confirmed) {
							confirmed = false;
							state = returnState;
							if (returnState == 100) {
								menuIndex = 1;
							}
							if (!saving) {
								byte result = purchaseFlow.getResult();
								if (result == 2) {
									releaseSet(coverSet, 0);
									releaseSet(menuSet, 2);
									coverImage = null;
									menuLines = null;
									System.gc();
									scene.startNewGame();
									state = 101;
								} else if (result == 1) {
									releaseSet(coverSet, 0);
									releaseSet(menuSet, 2);
									coverImage = null;
									menuLines = null;
									System.gc();
									state = 101;
									// A loaded game with pendingMode set reopens that packed state
									// and resets the menu position.
									if (pendingMode != 0) {
										scene.packedStateSlot(0, pendingMode, true);
										MenuState.current = -1;
										MenuState.scrollOffset = 0;
										MenuState.index = 0;
										scene.handlers.removeAllElements();
										resetKeys();
										resetTouch();
										if (scene.player != null) {
											BattleScene.reset();
										}
									}
								}
							}
							purchaseFlow = null;
						}
						break;
					case STATE_SOUND_PROMPT:
						if (confirmed) {
							// On first launch, missing prefs get 50 percent regain and are saved,
							// and the help and settings texts are wrapped once, after which their
							// source strings are set to null.
							if (firstLaunch) {
								if (!Prefs.initialized) {
									scene.autoRegain[0] = 50;
									scene.autoRegain[1] = 50;
									Prefs.initialized = true;
									purchaseFlow.save();
								}
								purchaseFlow = null;
								coverMode = 0;
								helpTextLines = wrapText(texts[3], screenWidth - 20, false);
								settingsTextLines = wrapText(texts[12], screenWidth - 20, false);
								texts[3] = null;
								texts[12] = null;
							}
							// Level 0 turns sound off; any other level becomes the volume and
							// starts the title track.
							if (menuIndex == 0) {
								soundOn = false;
								volume = 0;
								savedVolume = 0;
							} else {
								soundOn = true;
								volume = (byte) menuIndex;
								savedVolume = menuIndex;
								playMusic(0, -1);
							}
							// With one anim id or none the intro is skipped and its set released
							// with a sync.
							introFrames = ((short[]) introSet.elementAt(1)).length;
							if (introFrames <= 1) {
								state = 100;
								releaseSet(introSet, 2);
								GameActivity.showSecondBanner();
							} else {
								state = STATE_INTRO;
							}
							if (!firstLaunch) {
								menuIndex = 107;
							} else {
								menuIndex = 0;
							}
							confirmed = false;
							firstLaunch = false;
						}
						break;
					case STATE_INTRO:
						if (confirmed) {
							confirmed = false;
							state = 100;
							releaseSet(introSet, 2);
							GameActivity.showSecondBanner();
						}
						break;
					default:
						break;
					}
					// A frame is drawn once per unpaused loop pass, after any state change.
					GameThread.getInstance().drawFrame();
				}
				// keep a frame time of at least 40 ms
				long now = System.currentTimeMillis();
				// For example, 25 ms of work sleeps the remaining 15 ms.
				if (now - frameStart < 40L) {
					Thread.sleep(40L - (now - frameStart));
				}
				frameStart = System.currentTimeMillis();
				// tick drives the arrow offsets in paint.
				tick++;
			}
			return;
		} catch (Exception e) {
			// Any exception ends the loop and with it the thread.
			e.printStackTrace();
		}
	}
}
