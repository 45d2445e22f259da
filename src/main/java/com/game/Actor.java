package com.game;

/**
 * Anything that stands on the map: the hero (BattleScene), the companion and the actors and
 * objects that BattleScene2 builds from the map grid.
 */
class Actor {
	protected BattleScene2 scene;
	/**
	 * [0..1] tile position, [6] frame, [7] animation row, [8] script id, [9] facing, [10] pose,
	 * [11] second direction, [12] combo step, [13] mover group (1 = player), [22] step length,
	 * [44] skill being cast, [46] defeat stage.
	 */
	protected byte[] state = new byte[80];
	/**
	 * [0..1] pixel position, [4] MP, [6] MP maximum, [7..9] and [24] attributes, [12] defence,
	 * [15..22] worn item ids + 1, [23] attack bonus, [25] level.
	 */
	protected short[] stats = new short[26];
	/** HP, then its maximum. */
	protected int[] vitals = new int[2];
	/** Rows of animation record ids (GameScreen.spritePoses of the sprite); null for none. */
	protected short[][] sprite;
	/** GameScreen.spriteInfos of the sprite; bits 4-9 are its kind. */
	protected int spriteInfo;
	/** Status flags; [8..14] are cleared on revive, [12] > 0 mirrors the direction keys. */
	protected byte[] flags = new byte[15];
	/** [0] crit rate, [1] dodge, [2] magic, [3] second defence, [4] hit, [5] crit damage (percent). */
	protected short[] bonuses = new short[8];
	protected short critRate;
	/** Collision box offsets from the pixel position: left, top, right, bottom. */
	protected byte[] hitBox = new byte[4];
	/** Whether the actor is in play on the map: the hero's steps meet it. */
	protected boolean active;
	protected boolean needsRedraw;
	protected boolean turnDone;
	/** Steps a script still has this actor walk. */
	protected byte pendingSteps;

	Actor(BattleScene2 scene) {
		this.scene = scene;
		// A step moves state[22] * 2 pixels; [32] keeps the base that enterMap restores.
		state[22] = state[32] = 2;
	}

	/**
	 * Puts the actor into play: the hero's steps meet it (BattleScene2.resolveMove), where one with a
	 * sprite blocks him and a spriteless one is a walk-in trigger. collidable (false for those
	 * and for kinds 40 and 50) is read by nothing.
	 */
	final void initialize(boolean collidable) {
		active = true;
	}

	/** Places the actor on tile (x, y) with its sprite; script is the id of its script. */
	final void init(int x, int y, short[][] sprite, int spriteInfo, int script, int spriteId) {
		this.sprite = sprite;
		this.spriteInfo = spriteInfo;
		state[0] = (byte) x;
		state[1] = (byte) y;
		state[6] = 0;
		state[7] = 0;
		state[8] = (byte) script;
		short[] p = scene.tileToScreenInto(x, y, null);
		stats[0] = p[0];
		stats[1] = p[1];
		// A box 2 px inside the tile; one with a sprite other than the hero fills its tile, so the
		// hero's OK key, which looks state[22] = 2 px ahead of his box, meets the actor beside him.
		int inset = sprite != null && !(this instanceof BattleScene) ? 0 : 2;
		hitBox[0] = (byte) (-(scene.tileSize[0] >> 1) + inset);
		hitBox[1] = (byte) (-(scene.tileSize[1] >> 1) + inset);
		hitBox[2] = (byte) ((scene.tileSize[0] >> 1) - inset);
		hitBox[3] = (byte) ((scene.tileSize[1] >> 1) - inset);
	}

	/**
	 * Faces dir (and dir2) in the given pose and restarts its animation. A sprite has four rows a
	 * pose, one a direction (0 down, 1 right, 2 up, 3 left); a pose without rows of its own shows
	 * the standing row of the direction.
	 */
	final void setPose(int dir, int dir2, int pose) {
		state[9] = (byte) dir;
		state[11] = (byte) dir2;
		state[10] = (byte) pose;
		state[6] = 0;
		if (sprite != null) {
			int row = pose * 4 + dir;
			state[7] = (byte) (row < sprite.length ? row : dir % sprite.length);
		}
		turnDone = false;
		needsRedraw = true;
	}

	/**
	 * Sets the level (mode 0 new game, 1 level-up, 2 preset) and refills HP and MP. A new or preset
	 * hero starts from the attributes (stats 7, 8, 9, 24) 4, 75 HP and 35 MP of level 0; each level
	 * then gives a point to each attribute, 20 HP and 10 MP besides the 5 of the vitality and spirit
	 * points, and 3 points to spend (from level 2). A level-up checks the level achievements.
	 */
	final void setLevel(int level, int mode, boolean levelUp) {
		if (mode != 1) {
			stats[25] = 0;
			stats[7] = stats[8] = stats[9] = stats[24] = 4;
			vitals[1] = 75;
			stats[6] = 35;
		}
		for (; stats[25] < level; stats[25]++) {
			stats[7]++;
			stats[8]++;
			stats[9]++;
			stats[24]++;
			vitals[1] += 25;
			stats[6] += 15;
			if (stats[25] > 0) {
				scene.player.propertyPoints += 3;
			}
		}
		vitals[0] = vitals[1];
		stats[4] = stats[6];
		for (int a = 16; levelUp && a <= 21; a++) {
			scene.checkAchievement(a);
		}
	}

	/** Whether this actor's box at its position meets box (left, top, right, bottom). */
	final boolean overlaps(short[] box) {
		return stats[0] + hitBox[0] <= box[2] && box[0] <= stats[0] + hitBox[2] && stats[1] + hitBox[1] <= box[3]
				&& box[1] <= stats[1] + hitBox[3];
	}

	/** Whether the actor is within bounds (screen coordinates), with a margin of two tiles. */
	final boolean inBounds(short[] bounds) {
		int x = stats[0] + scene.viewState[6];
		int y = stats[1] + scene.viewState[7];
		int mx = scene.tileSize[0] * 2;
		int my = scene.tileSize[1] * 2;
		return x >= bounds[0] - mx && x <= bounds[2] + mx && y >= bounds[1] - my && y <= bounds[3] + my;
	}

	/** The draw-order key: actors lower on the map are drawn later. */
	final int drawOrderKey(int mapType) {
		return stats[1];
	}

	/** Advances the animation one frame, wrapping at the end of the row. */
	final void tick() {
		if (sprite != null && state[7] < sprite.length && ++state[6] >= sprite[state[7]].length) {
			state[6] = 0;
			turnDone = true;
		}
	}

	/**
	 * The actor's frame with the key and touch of this frame: the end of the defeat, the input
	 * (which counts as repeated once the animation has run through), a step while walking, and
	 * the animation. A step that the map turns aside (a slide tile) is taken in the slide
	 * direction instead. True when a step was stopped by an actor or started its script.
	 */
	boolean handleTouch(int key, int touch) {
		if (state[10] == 5 && turnDone) {
			onUpdate();
		}
		handleBattleInput(key, turnDone, touch);
		boolean stopped = false;
		if (state[10] == 1 || state[10] == 11) {
			short x = stats[0];
			short y = stats[1];
			scene.player.slideDirection = -1;
			stopped = stepForward(1);
			if (!stopped && this == scene.player && x == stats[0] && y == stats[1] && scene.player.slideDirection >= 0) {
				byte facing = state[9];
				state[9] = scene.player.slideDirection;
				stopped = stepForward(1);
				state[9] = facing;
			}
		}
		tick();
		return stopped;
	}

	/** Whether the actor's script (state[8]) has a part for this trigger (4 walk-in, 7 talk) at its flag. */
	boolean hasScriptPart(int type) {
		return state[8] > 0 && state[8] < scene.eventTable.length
				&& Effect.find(scene.eventTable[state[8]], type, scene.accessScriptFlag(-1, state[8], 0, false)) >= 0;
	}

	/** Called when the defeat animation has ended. */
	void onUpdate() {
	}

	void handleBattleInput(int key, boolean isRepeat, int touch) {
	}

	/** One step in the facing direction; true when blocked. */
	boolean stepForward(int stepType) {
		return false;
	}

	/** Resets the actor for a new game. */
	void onEnter() {
	}
}
