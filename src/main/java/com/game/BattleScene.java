/*
 * Drives the player character on the battle map: handleBattleInput turns key codes or packed touch
 * points into skill casts, attacks, interactions, walking, flight toggles, quick saves and
 * prompts, and stepForward moves the actor one probe ahead, stopping at other actors. Progress
 * lives in the same object: addExperience raises the level, addItemOrGold and useItem change gold,
 * stacked item rows and single equipment pieces, and both write short messages into messageLog
 * through addLogMessage. paint reads that state each frame to draw the HUD bars, hotkey slots with
 * cooldown arcs, the timer, the hit streak and the newest log line. hotkeySkills maps six slots to
 * skills rows and actionTimers holds each slot's countdown; onEnter and resetParty are the methods
 * here that build hotkeySkills, so one of them has to run before input or painting touches the
 * slots.
 */
package com.game;

import com.obvator.thor2enfree.GameActivity;

import lib.midp.compat.ui.Canvas2;

import java.util.Vector;

/**
 * Relies on the inherited arrays state, stats, vitals and flags: in this class state[9] is the
 * facing direction, state[10] the pose, state[6] the animation frame, stats[0..1] the screen
 * position, stats[4] and stats[6] current and maximum MP, vitals[0] and vitals[1] current and
 * maximum HP, and stats[25] the level.
 */
public final class BattleScene extends Actor {

	// ════════════════════════════════════════════
	// 字段
	// ════════════════════════════════════════════

	public static boolean bannerVisible = true;
	/**
	 * Top-left corners of the 54 px outline boxes, one [x, y] row per touch button.
	 * handleBattleInput writes rows 0–7, 10 and 11, and resolveTouch rewrites rows 0–7. The array
	 * is static, so every instance shares one layout.
	 */
	public static int[][] buttonBounds = new int[12][2];
	/**
	 * Static so that the revive prompt running on the UI thread can clear it; onUpdate sets it to
	 * true before posting the prompt and then blocks until it turns false.
	 */
	public static boolean purchasePending = true;

	/**
	 * Eight rows of eleven shorts, the same width as the pieces addItemOrGold stores in
	 * bagEquipment; slotCount mirrors the row count.
	 */
	protected short[][] equipSlots;
	protected short firstEnchantRow;
	protected short[][] shopItems;
	protected short scrollCount;
	protected short consumableCount;
	protected short stepCount;
	protected short[][] jewelItems;
	protected String statusText;
	protected String hintText;
	protected byte[] hotkeySkills;
	protected boolean battleOver;
	/**
	 * Stack rows addressed by item id: [0] the row's own index, [1] a kind code (1 for category 6,
	 * 2 for category 5), [2] the count held, capped at 99 by addItemOrGold, and [3] and [4] copied
	 * from the item table. Category 5 rows start at player.consumableCount. paint sums rows 0–3
	 * and rows 4–7 for its two item icons.
	 */
	protected short[][] itemCounts;
	/**
	 * Category 7 stack rows in the same five-column layout, with [1] set to 3 and [3] and [4]
	 * taken from menuItemsI columns 1 and 10.
	 */
	protected short[][] equipTable;
	protected short[][] scrollItems;
	protected short enchantTutorialFrame;
	protected byte weather;
	Actor parentScene;
	protected byte randomItemCount;
	protected short randomItemLevel;
	/**
	 * Countdown per hotkey slot, set to cooldown * 1000 / 40 when a skill starts. A slot refills
	 * its charge only once this value is 0, and paint turns the remaining value into the cooldown
	 * arc.
	 */
	protected int[] actionTimers = new int[6];
	/**
	 * Single equipment pieces, each a short[11] added by addItemOrGold: [0] the id, [1] 0, [2] 1,
	 * [3] and [10] from equipmentData columns 1 and 14, and every other slot 0.
	 */
	protected Vector bagEquipment = new Vector();
	protected short slotCount;
	protected short slotSpacing;
	protected short turnCounter;
	/**
	 * [0] is the experience gathered toward the next level and [1] the amount that level needs;
	 * addExperience carries any surplus over.
	 */
	public int[] experience;
	/**
	 * Alternating entries: a message String followed by its int[]{y, color}. paint reads only the
	 * pair at indexes 0 and 1.
	 */
	protected Vector messageLog;
	/**
	 * Gold. addItemOrGold caps it at 99999999, and meetsRequirement type 0 checks it in hundreds.
	 */
	public int money;
	protected short skillPoints;
	protected short[] cooldowns;
	protected int[] actionProgress;

	// —— 状态标记 ——
	protected byte messageTimer;
	protected short turnLimit;
	protected byte escapeChance;
	protected byte selectedAction;
	protected short propertyPoints;
	/**
	 * Row of bonusTable chosen by selectMember.
	 */
	protected byte activeMemberIndex;
	protected short hitCount;
	protected short[] spentPropertyPoints;
	protected short mpBonus;
	protected short[] spBonuses;
	protected boolean fairyCalled;

	// —— 操作锁定 ——
	protected boolean hudHidden;
	/**
	 * Combo count that paint draws after an "@" whenever it is above 0.
	 */
	protected short hitStreak;
	protected byte curMode;
	/**
	 * While this is 10, the flight key shows a not-available message instead of calling
	 * toggleFlight.
	 */
	protected short plotStage;

	// —— Scripted tutorials: each flag runs one; its counter counts its frames (GameScreen state 101) ——
	protected boolean skillsTutorial;
	protected short skillsTutorialFrame;
	protected boolean equipTutorial;
	protected short equipTutorialFrame;
	protected boolean enchantTutorial;
	protected short hasteTimer;
	protected boolean statusTutorial;
	protected short statusTutorialFrame;
	protected boolean forgeTutorial;
	protected short forgeTutorialFrame;
	protected boolean enhanceTutorial;
	protected short enhanceTutorialFrame;
	protected boolean arenaTutorial;
	protected short arenaTutorialFrame;
	protected boolean fairyTutorial;
	protected short fairyTutorialFrame;
	protected byte encounterRate;
	protected boolean resetPending;
	/**
	 * Level ceiling; addExperience reads it through scene.player and stops raising the level
	 * there.
	 */
	protected final short maxLevel = 255;
	/**
	 * Each row starts with a member id that selectMember matches; selecting a row sets its column
	 * 3 to 1.
	 */
	protected byte[][] bonusTable;
	protected byte defaultTerrain;
	protected boolean offMapTeleportFlag;
	protected boolean hasItemData;
	private boolean autoSaved;
	/**
	 * Same object as scene.gameScreen, captured in the constructor; the code here reaches it under
	 * both names.
	 */
	private GameScreen gameData; // 数据引擎
	protected short priceCap;
	// Set while a defeat is being played out; onUpdate clears it when the defeat ends.
	public static boolean defeatHandled;
	// One row per skill: [1] level, [2] cooldown, [3] type, [4] charge, [5] the table's column 8.
	protected byte[][] skills;
	// Skill icons 3, 7, 11 and 18, drawn on the HUD beside the level.
	protected boolean showSkillIcon3;
	protected boolean showSkillIcon7;
	protected boolean showSkillIcon11;
	protected boolean showSkillIcon18;
	protected boolean hoverPending;
	protected short[][] materialItems;
	protected short jewelCount;
	protected short materialCount;
	// Row of jewel 1 in the consumable table.
	protected short firstJewelRow;
	// +15% defence and +15 crit.
	protected boolean critBonus;
	protected short lastAction;
	protected short hitStreakTimer;
	protected int stateTimer;
	protected boolean guardFlag;
	protected boolean showHpBar;
	protected byte slideDirection;
	protected byte companionType;
	protected short unitX;
	protected short unitY;
	protected int bonusCount;
	protected boolean bonusReady;
	protected short itemTypeCount;

	/**
	 * Sets every default first, including gameData, and calls initialize(true) as its last step.
	 * Experience starts at 0 of 100, turnLimit at 600, escapeChance at 50, and plotStage at 10,
	 * which keeps the flight key locked.
	 */
	public BattleScene(BattleScene2 scene) {
		super(scene);
		equipSlots = new short[8][11];
		slotCount = 8;
		slotSpacing = 44;
		turnCounter = 0;
		experience = new int[] { 0, 100 };
		messageLog = new Vector();
		money = 0;
		skillPoints = 0;
		cooldowns = new short[5];
		actionProgress = new int[5];
		messageTimer = 0;
		turnLimit = 600;
		escapeChance = 50;
		selectedAction = -1;
		propertyPoints = 0;
		activeMemberIndex = 0;
		hitCount = 0;
		spentPropertyPoints = new short[4];
		mpBonus = 0;
		spBonuses = new short[4];
		fairyCalled = false;
		hudHidden = false;
		hitStreak = 0;
		curMode = 0;
		plotStage = 10;
		skillsTutorial = false;
		skillsTutorialFrame = 0;
		equipTutorial = false;
		equipTutorialFrame = 0;
		enchantTutorial = false;
		hasteTimer = 0;
		statusTutorial = false;
		statusTutorialFrame = 0;
		forgeTutorial = false;
		forgeTutorialFrame = 0;
		enhanceTutorial = false;
		enhanceTutorialFrame = 0;
		arenaTutorial = false;
		arenaTutorialFrame = 0;
		fairyTutorial = false;
		fairyTutorialFrame = 0;
		encounterRate = 0;
		resetPending = false;
		bonusTable = new byte[][] { { 1, 5, 28, 2 }, { 12, 18, 13, 0 } };
		defaultTerrain = 47;
		offMapTeleportFlag = false;
		hasItemData = false;
		autoSaved = false;
		gameData = scene.gameScreen;
		priceCap = 32000;
		initialize(true);
	}

	// 追加一条提示消息（与上一条相同的满包提示不重复追加）
	private void addLogMessage(String s) {
		// Clearing messagesHidden makes paint draw the log box again.
		scene.messagesHidden = false;
		// The log stores pairs: a String followed by int[]{y, color}. The full-bag hint
		// (hintStrings[39]) is not appended again while it is the newest stored message, so a
		// repeated one does not stack up; other messages always are.
		if (messageLog.size() <= 1 || !scene.hintStrings[39].equals(s)
				|| !scene.hintStrings[39].equals(messageLog.elementAt(messageLog.size() - 2).toString())) {
			// y is screenHeight - 30 plus one line per pair already stored; with screenHeight 320,
			// lineHeight 16 and two stored pairs it is 290 + 32 = 322. The second value, 16777215,
			// is white in 0xRRGGBB. paint draws the first pair only while its y is at most
			// screenHeight - 30.
			int[] pos = { GameScreen.screenHeight - 30 + messageLog.size() / 2 * gameData.lineHeight, 16777215 };
			messageLog.addElement(s);
			messageLog.addElement(pos);
		}
	}

	/**
	 * Reads column 3 of the skill's skillTable row; callers compare it with the current MP in
	 * stats[4] and subtract it from that MP.
	 */
	private short getSkillCost(int skill) {
		return (short) GameScreen.readVectorValue(scene.gameScreen.skillTable, skill, 3, null);
	}

	// ════════════════════════════════════════════
	//  角色倒下：已购买复活则满状态复活，否则游戏结束
	// ════════════════════════════════════════════
	@Override
	final void onUpdate() {
		// Set before the prompt is posted, so a prompt that finishes quickly cannot clear it
		// before the loop starts waiting.
		purchasePending = true;

		// Stays true while waiting; only the revive branch sets it back to false.
		this.scene.transitioning = true;

		defeatHandled = false;

		// The revive (SMS product 8) is offered; the end of its purchase clears purchasePending.
		GameActivity.getInstance().runOnUiThread(new RevivePrompt());
		// Polls every 20 ms on the calling thread until the prompt clears the flag.
		while (purchasePending) {
			GameScreen.sleep(20);
		}

		// A revive happens when autoSaved or GameActivity.debugMode is set. debugMode is cleared
		// inside, so it covers a single defeat.
		if (autoSaved || GameActivity.debugMode) {
			// Reloads the stored pay flags and then writes them back.
			GameActivity.loadPayFlags();
			GameActivity.savePayFlags();
			GameActivity.debugMode = false;
			defeatHandled = false;
			// Returns the actor to pose 0 with the same facing, and releases the scene transition
			// so play resumes.
			setPose(state[9], state[11], 0);
			this.scene.transitioning = false;
			this.scene.player.lastAction = 200;
			this.scene.effectList.removeAllElements();
			// Clears flags[8] through flags[14].
			for (int i = 0; i < 7; i++) {
				flags[i + 8] = 0;
			}
			state[43] = 0;
			// Copies the values held in state[31] and state[32] back into state[75] and state[22];
			// state[22] is also the step length that stepForward doubles.
			state[75] = state[31];
			state[22] = state[32];

			// Refills HP and MP to their maximums.
			vitals[0] = vitals[1];
			stats[4] = stats[6];
			DialogHelper.getInstance(scene).showMessage(
					"\u8d2d\u4e70\u5df2\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u4fdd\u5b58", null, 2);
			return;
		}
		// Without a revive the message is shown and scene.halted stops the scene.
		DialogHelper.getInstance(scene).showMessage("Game over", null, 2);
		scene.halted = true;
	}

	/**
	 * With forced set, exp is added as given; otherwise it is multiplied by gameData.slotBuffer[1]
	 * + 1, so 50 with slotBuffer[1] = 1 adds 100.
	 */
	public final void addExperience(int exp, boolean forced) {
		if (forced) {
			experience[0] += exp;
		} else {
			experience[0] += (gameData.slotBuffer[1] + 1) * (exp);
		}
		// Loops so that one large gain can give several levels; each pass spends the current need
		// and then raises it.
		while (experience[0] >= experience[1]) {
			if (this.stats[25] < scene.player.maxLevel) {
				experience[0] -= experience[1];

				// The need grows by level² + 100, using the level before the raise. At level 1
				// with {150, 100}, experience becomes 50 and the need becomes 100 + 1 + 100 = 201
				// as the level goes to 2.
				experience[1] += (this.stats[25] * this.stats[25] + 100);

				setLevel(this.stats[25] + 1, 1, true);

				// state[47] takes the length of the pose data reached through spriteIdTable[1][0].
				state[47] = (byte) (this.scene.gameScreen.spritePoses[this.scene.spriteIdTable[1][0]][1].length);
				// The skill point and the log line go to scene.player, while the level and
				// experience change on this object.
				scene.player.skillPoints++;
				this.addLogMessage(new StringBuilder(String.valueOf(
						this.scene.hintStrings[99])).append("lv ")
						.append(this.stats[25]).toString());
			} else {
				// 已达等级上限
				experience[0] = 0;
				// At the level cap the surplus is dropped, experience stays at 0 and the loop
				// ends.
				break;
			}
		}
	}

	@Override
	final void handleBattleInput(int keyCode, boolean isRepeat, int touchXY) {
		// 提示消息倒计时
		if (messageTimer > 0) {
			// One tick per call. Reaching 0 hides the scene's message and stops paint from drawing
			// statusText.
			--messageTimer;
			if (messageTimer <= 0) {
				scene.messageShowing = false;
			}
		}
		// Refills a slot's charge to its maximum once its action timer has reached 0. Empty slots
		// (negative ids) are skipped so they never index skills.
		for (int slot = 0; slot < 6; slot++) {
			if ((this.hotkeySkills[slot] >= 0)
					&& (skills[this.hotkeySkills[slot]][4] < skills[this.hotkeySkills[slot]][2])
					&& (this.actionTimers[slot] == 0)) {
				skills[this.hotkeySkills[slot]][4] = skills[this.hotkeySkills[slot]][2];
			}
		}

		// No key and no touch: only the idle fallbacks below run.
		if ((keyCode == 0) && (touchXY == 0)) {

			// Bit 1 of scene.dirtyFlags is set here and again by every handled action in this
			// method.
			scene.dirtyFlags |= 1;

			// On a repeat tick with no input, any pose other than 0 or 12 falls back to the idle
			// pose: 12 while flying (Encounters.enabled), otherwise 0.
			if ((isRepeat) && (state[10] != 0) && (state[10] != 12)) {
				if (Encounters.enabled) {
					this.setPose(state[9], state[11], 12);
				} else {
					this.setPose(state[9], state[11], 0);
				}
			}

			// A flying walk (pose 11) left with no input sets hoverPending for stepForward, which
			// then returns to pose 12 without advancing.
			if (state[10] == 11) {
				hoverPending = true;
			}
		} else if ((state[10] != 8) && (state[10] != 5)) {
			if (touchXY != 0) {
				// touchXY packs x in the upper 16 bits and y in the lower 16, so (200 << 16) | 100
				// gives x 200 and y 100.
				int x = touchXY >> 16;
				int y = touchXY & 0xFFFF;
				// A touch in the fixed rect {157, 287, 176, 306} resets the touch state, and the
				// button test below still runs.
				if (GameScreen.contains(new int[] { 157, 287, 176, 306 }, x, y)) {
					gameData.resetTouch();
				}
				// Each hot rect maps a button to a key code handled below. Rects 0–3 give 8, 10,
				// 14 and 16 for skill slots 0–3, rect 4 gives 7 (flight), rect 5 gives 17 (slot
				// 4), rect 6 gives 18 (minimap) and rect 7 gives 12 (attack).
				short[] point = this.gameData.getSpritePoint(gameData.iconVector,
						GameScreen.screenWidth, GameScreen.screenHeight, 0, 3);
				// buttonBounds keeps the top-left of a 54 px box (center - 27), which paint
				// outlines when gameData.showButtonOutlines is true. The hot rect itself is 38 px square,
				// centered on the sprite point. Slot 7 uses a 60 px rect instead.
				buttonBounds[0][0] = point[0] - 0x1B;
				buttonBounds[0][1] = point[1] - 0x1B;
				this.gameData.setHotRect(0, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 8);
				point = this.gameData.getSpritePoint(gameData.iconVector,
						GameScreen.screenWidth, GameScreen.screenHeight, 0, 4);
				buttonBounds[1][0] = point[0] - 0x1B;
				buttonBounds[1][1] = point[1] - 0x1B;
				this.gameData.setHotRect(1, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 10);
				point = this.gameData.getSpritePoint(gameData.iconVector,
						GameScreen.screenWidth, GameScreen.screenHeight, 0, 5);
				buttonBounds[2][0] = point[0] - 0x1B;
				buttonBounds[2][1] = point[1] - 0x1B;
				this.gameData.setHotRect(2, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 14);
				point = this.gameData.getSpritePoint(gameData.iconVector,
						GameScreen.screenWidth, GameScreen.screenHeight, 0, 6);
				buttonBounds[3][0] = point[0] - 0x1B;
				buttonBounds[3][1] = point[1] - 0x1B;
				this.gameData.setHotRect(3, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 16);
				point = this.gameData.getSpritePoint(gameData.iconVector,
						GameScreen.screenWidth, GameScreen.screenHeight, 0, 0xB);
				buttonBounds[4][0] = point[0] - 0x1B;
				buttonBounds[4][1] = point[1] - 0x1B;
				this.gameData.setHotRect(4, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 7);
				point = this.gameData.getSpritePoint(gameData.iconVector,
						GameScreen.screenWidth, GameScreen.screenHeight, 0, 7);
				buttonBounds[5][0] = point[0] - 0x1B;
				buttonBounds[5][1] = point[1] - 0x1B;
				this.gameData.setHotRect(5, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 17);
				point = this.gameData.getSpritePoint(gameData.iconVector,
						GameScreen.screenWidth, GameScreen.screenHeight, 0, 8);
				buttonBounds[6][0] = point[0] - 0x1B;
				buttonBounds[6][1] = point[1] - 0x1B;
				this.gameData.setHotRect(6, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 18);
				point = this.gameData.getSpritePoint(gameData.iconVector,
						GameScreen.screenWidth, GameScreen.screenHeight, 0, 12);
				buttonBounds[7][0] = point[0] - 0x1B;
				buttonBounds[7][1] = point[1] - 0x1B;
				this.gameData.setHotRect(7, point[0] - 0x1E, point[1] - 0x1E, 0x3C, 0x3C, 12);
				// Rects 10 and 11 are anchored to the top-right corner. Rect 10 gives 99 (quick
				// save), and rect 11 gives 98 (rating prompt) on the hudSet frame that paint draws
				// until the game is rated.
				point = this.gameData.getSpritePoint(this.gameData.iconVector,
						GameScreen.screenWidth, 0, 0, 0x22);
				buttonBounds[0xA][0] = point[0] - 0x1B;
				buttonBounds[0xA][1] = point[1] - 0x1B;
				this.gameData.setHotRect(0xA, point[0] - 0x12, point[1] - 0x13, 0x24, 0x26, 99);
				point = this.gameData.getSpritePoint(this.gameData.hudSet,
						GameScreen.screenWidth, 0, 0x1A, 0);
				buttonBounds[0xB][0] = point[0] - 0x1B;
				buttonBounds[0xB][1] = point[1] - 0x1B;
				this.gameData.setHotRect(0xB, point[0] - 0x12, point[1] - 0x13, 0x24, 0x26, 98);
				// findHotKey returns 0 on a miss, and the pad is then tried with its 40 px dead
				// zone.
				keyCode = this.gameData.findHotKey(x, y);
				if (keyCode == 0) {
					// 未命中按钮：按方向盘区域判断
					keyCode = hitTestPad(x, y, false);
				}
			}

			int attackPressed = 0;
			int direction = -1;
			switch (keyCode) {

			// Toggles flight with the current facing, except while plotStage is 10.
			case 7:
				if (plotStage == 10) {
					DialogHelper.getInstance(scene).showMessage("fight plot not available yet", null, 2);
				} else {
					scene.encounters.toggleFlight(state[9]);
				}
				scene.dirtyFlags |= 1;
				// Each one-shot action clears the pending key, the touch and the hot rects, which
				// the next touch builds again.
				gameData.resetKeys();
				gameData.resetTouch();
				gameData.clearHotRects();
				break;
			// The checks short-circuit in order, so startSkill is tried only when the slot is set,
			// fully charged and affordable. MP is taken only if the skill actually starts.
			case 8: // 技能槽0
				if (((hotkeySkills[0] >= 0)
						&& (skills[hotkeySkills[0]][4] >= skills[hotkeySkills[0]][2]))
						&& (stats[4] >= getSkillCost(hotkeySkills[0]))
						&& (scene.encounters.startSkill(this, skills[hotkeySkills[0]], state[9]))) {
					// state[44] records the id of the skill just started.
					state[44] = hotkeySkills[0];
					stats[4] -= getSkillCost(hotkeySkills[0]);
					// The cooldown is stored as ticks, skills[..][2]*1000/40, so 8 becomes 200.
					// paint maps the same formula back to a 360° arc. Setting [4] to 0 marks the
					// slot as cooling until the refill loop sees its timer at 0.
					actionTimers[0] = skills[hotkeySkills[0]][2] * 1000 / 40;
					skills[hotkeySkills[0]][4] = 0;
				}
				scene.dirtyFlags |= 1;
				gameData.resetKeys();
				gameData.resetTouch();
				gameData.clearHotRects();
				break;
			case 10: // 技能槽1
				if (((hotkeySkills[1] >= 0)
						&& (skills[hotkeySkills[1]][4] >= skills[hotkeySkills[1]][2]))
						&& (stats[4] >= getSkillCost(hotkeySkills[1]))
						&& (scene.encounters.startSkill(this, skills[hotkeySkills[1]], state[9]))) {
					state[44] = hotkeySkills[1];
					stats[4] -= getSkillCost(hotkeySkills[1]);
					actionTimers[1] = skills[hotkeySkills[1]][2] * 1000 / 40;
					skills[hotkeySkills[1]][4] = 0;
				}
				scene.dirtyFlags |= 1;
				gameData.resetKeys();
				gameData.resetTouch();
				gameData.clearHotRects();
				break;
			// Looks one probe ahead in the facing direction. An actor there with script part 7
			// gets an interaction effect and pendingMode 4 instead of an attack.
			case 12: // 攻击/交互
			case 23: {
				short[] ahead = scene.tileToScreen(stats[0], stats[1],
						state[22], state[9]);

				short newX = ahead[0];
				short newY = ahead[1];

				Actor hit = scene.resolveMove(newX, newY, this,
						null, 3);
				if ((hit != null) && (hit != this) && (hit.sprite != null) && hit.hasScriptPart(7)) {
					setPose(state[9], state[11], 0);
					Effect e = new Effect(hit.state[8], 7,
							scene.accessScriptFlag(-1, hit.state[8], 0, false), hit);
					scene.effectList.addElement(e);
					scene.gameScreen.pendingMode = 4;
					scene.packedStateSlot(0, 18, true);
					// break leaves attackPressed at 0, so no swing follows the interaction.
					break;
				}
				returnToMap();
				attackPressed = 1;
				break;
			}
			// Without mirroring, up is direction 2, down 0, left 3 and right 1.
			case 9: // ↑
			case 19: {
				// Direction keys only act in poses accepted by acceptsDirection. When flags[12] is
				// positive the mapping is mirrored (up↔down, left↔right).
				if (acceptsDirection(state[10]))
					if (flags[12] <= 0) {
						direction = 2;
					} else {
						direction = 0;
					}
				break;
			}
			case 15: // ↓
			case 20: {
				if (acceptsDirection(state[10]))
					if (flags[12] <= 0) {
						direction = 0;
					} else {
						direction = 2;
					}
				break;
			}
			case 11: // ←
			case 21: {
				if (acceptsDirection(state[10]))
					if (flags[12] <= 0) {
						direction = 3;
					} else {
						direction = 1;
					}
				break;
			}
			case 13: // →
			case 22: {
				if (acceptsDirection(state[10])) {
					if (flags[12] <= 0) {
						direction = 1;
					} else {
						direction = 3;
					}
				}
				break;
			}
			case 16: // 技能槽3
				if (((hotkeySkills[3] >= 0)
						&& (skills[hotkeySkills[3]][4] >= skills[hotkeySkills[3]][2]))
						&& (stats[4] >= getSkillCost(hotkeySkills[3]))
						&& (scene.encounters.startSkill(this, skills[hotkeySkills[3]], state[9]))) {
					state[44] = hotkeySkills[3];
					stats[4] -= getSkillCost(hotkeySkills[3]);
					actionTimers[3] = skills[hotkeySkills[3]][2] * 1000 / 40;
					skills[hotkeySkills[3]][4] = 0;
				}
				scene.dirtyFlags |= 1;
				gameData.resetKeys();
				gameData.resetTouch();
				gameData.clearHotRects();
				break;
			case 14: // 技能槽2
				if (((hotkeySkills[2] >= 0)
						&& (skills[hotkeySkills[2]][4] >= skills[hotkeySkills[2]][2]))
						&& (stats[4] >= getSkillCost(hotkeySkills[2]))
						&& (scene.encounters.startSkill(this, skills[hotkeySkills[2]], state[9]))) {
					state[44] = hotkeySkills[2];
					stats[4] -= getSkillCost(hotkeySkills[2]);
					actionTimers[2] = skills[hotkeySkills[2]][2] * 1000 / 40;
					skills[hotkeySkills[2]][4] = 0;
				}
				scene.dirtyFlags |= 1;
				gameData.resetKeys();
				gameData.resetTouch();
				gameData.clearHotRects();
				break;
			case 17: // 技能槽4
				if (((hotkeySkills[4] >= 0)
						&& (skills[hotkeySkills[4]][4] >= skills[hotkeySkills[4]][2]))
						&& (stats[4] >= getSkillCost(hotkeySkills[4]))
						&& (scene.encounters.startSkill(this, skills[hotkeySkills[4]], state[9]))) {
					state[44] = hotkeySkills[4];
					stats[4] -= getSkillCost(hotkeySkills[4]);
					actionTimers[4] = skills[hotkeySkills[4]][2] * 1000 / 40;
					skills[hotkeySkills[4]][4] = 0;
				}
				scene.dirtyFlags |= 1;
				gameData.resetKeys();
				gameData.resetTouch();
				gameData.clearHotRects();
				break;
			// Cycles minimapMode 0 → 1 → 2 → 0 and rebuilds the minimaps.
			case 18: // 切换小地图模式
				scene.minimapMode++;
				if (scene.minimapMode > 2) {
					scene.minimapMode = 0;
				}
				scene.buildMinimaps();
				scene.dirtyFlags |= 1;
				gameData.resetKeys();
				gameData.resetTouch();
				gameData.clearHotRects();
				break;
			// Posts the rating prompt on the UI thread unless GameActivity.hasRated is set.
			case 98: {
				if (!GameActivity.hasRated) {
					GameActivity.getInstance().runOnUiThread(new RatePrompt(this));
				}
				GameScreen.instance.resetKeys();
				GameScreen.instance.resetTouch();
				break;
			}
			// Quick save: refused on the listed maps; otherwise it writes into the record numbered
			// by GameScreen.pendingIndex.
			case 99: {
				if ((scene.currentMap == 0) || (scene.currentMap == 8)
						|| (scene.currentMap == 15) || (scene.currentMap == 19)
						|| (scene.currentMap == 24) || (scene.currentMap == 40)
						|| (scene.currentMap == 44) || (scene.currentMap == 48)
						|| (scene.currentMap == 51) || (scene.currentMap == 54)
						|| (scene.currentMap == 55) || (scene.currentMap == 56)
						|| (scene.currentMap == 57) || (scene.currentMap == 58)
						|| (scene.currentMap == 59)) {
					// 这些地图不允许存档
					DialogHelper.getInstance(scene).showMessage(
							"This map cannot save", null, 2);
				} else {

					// 快速存档
					if (gameData.purchaseFlow == null) {
						// The save writer (purchaseFlow) is created once and reused for later quick saves.
						gameData.purchaseFlow = new PurchaseFlow(scene);
					}
					// -1 means no save record exists yet.
					if (GameScreen.pendingIndex == -1) {
						// 尚未建立存档
						DialogHelper.getInstance(scene).showMessage(
								"Quick saving failed, please create a record first.", null, 2);
						break;
					}

					// flush runs only after save reports success.
					if (gameData.purchaseFlow.save(GameScreen.pendingIndex)) {
						gameData.purchaseFlow.flush();
						DialogHelper.getInstance(scene).showMessage(
								"Successfully saved.", null, 2);
					} else {
						DialogHelper.getInstance(scene).showMessage("Save failed.", null, 2);
					}

				}

				break;
			}
			default:
				break;
			}

			// attackPressed is set only by the attack key, after returnToMap.
			if (attackPressed > 0) {
				// The reaction to an attack press depends on the pose at the moment of the press.
				switch (state[10]) {
				// From idle or walking, state[12] and state[42] reset and pose 3 starts.
				case 0:
				case 1:
					state[12] = 0;
					state[42] = 0;
					setPose(state[9], state[11], 3);
					break;
				// Inside pose 3, a press in the last three frames advances state[12] once per
				// turnDone and wraps after 4, so the value cycles through 0–4.
				case 3:
					if (state[6] > this.sprite[state[7]].length - 4) {
						if (turnDone) {
							state[12] += 1;
							turnDone = false;
						}
						if (state[12] > 4) {
							state[12] = 0;
						}
					}

					break;
				// In these poses a late press only consumes turnDone and sets state[12] back to 0.
				case 13:
				case 14:
				case 15:
				case 17:
				case 18:
				case 19:
				case 21:
				case 22:
				case 23:
					if (state[6] > this.sprite[state[7]].length - 4) {
						if (turnDone) {
							turnDone = false;
						}
						state[12] = 0;
					}
					break;
				default:
				}

				scene.dirtyFlags |= 1;
			}

			if (direction >= 0) {
				hoverPending = false;

				// A new direction only turns in place and keeps the pose. Pressing the direction
				// already faced starts walking (11 while flying, 1 otherwise) unless already walking,
				// and state[6] = 1 restarts the walk frames.
				if (state[9] != direction) {
					setPose(direction, direction, state[10]);
				} else if ((state[10] != 1) && (state[10] != 11)) {
					if (Encounters.enabled) {
						setPose(direction, direction, 11);
					} else {
						setPose(direction, direction, 1);
					}
					state[6] = 1;
					scene.dirtyFlags |= 1;
				}
			}
		}
	}

	/**
	 * In this class 0 and 12 are the idle poses and 1 and 11 the walking poses (on foot and flying).
	 * Only these accept direction keys.
	 */
	private static boolean acceptsDirection(byte pose) {
		return (pose == 0) || (pose == 1) || (pose == 11) || (pose == 12);
	}

	/**
	 * Returns the arrow key code for a touch on the round pad around sprite point 37, or 0 when
	 * the touch is off the pad. handleBattleInput passes false to keep a 40 px dead zone at the
	 * center; resolveTouch passes true.
	 */
	private int hitTestPad(int x, int y, boolean noDeadZone) {

		// 方向盘：按触点相对圆心的角度返回方向键
		int minR = noDeadZone ? 0 : 40;
		short[] p = this.gameData.getSpritePoint(gameData.iconVector, 0,
				GameScreen.screenHeight, 0, 37);
		// The pad center is in screen coordinates and the touch is in device pixels, so the center
		// is scaled: with screen width 480 and device width 960, a center x of 60 becomes 120.
		int dx = x - p[0] * GameScreen.deviceWidth / GameScreen.screenWidth;
		int dy = y - p[1] * GameScreen.deviceHeight / GameScreen.screenHeight;
		// Forces a nonzero divisor for dy / dx below. A touch straight above or below the center
		// is then read as just right of it.
		if (dx == 0)
			dx = 1;
		// Only touches inside a 160 px radius and beyond minR count.
		if ((Math.pow(dx, 2) + Math.pow(dy, 2) < Math.pow(160, 2))
				&& (Math.pow(dx, 2) + Math.pow(dy, 2) > Math.pow(minR, 2))) {
			// dy / dx is integer division, so the angle is 0 whenever |dy| < |dx| (horizontal),
			// and at least π/4 in size otherwise (vertical). For example dx=50, dy=30 gives 0 and
			// returns right (13). dx=30, dy=50 gives atan(1) = π/4, fails the strict test and
			// returns down (15), so exact diagonals count as vertical.
			double angle = Math.atan(dy / dx);
			if (dx >= 0) {
				if ((angle < Math.PI / 4) && (angle > -Math.PI / 4)) {
					return 13;
				}
				// Screen y grows downward, so positive dy means down (15) and negative dy means up
				// (9).
				if (dy > 0) {
					return 15;
				} else {
					return 9;
				}
			} else {
				if ((angle < Math.PI / 4) && (angle > -Math.PI / 4)) {
					return 11;
				}
				if (dy > 0) {
					return 15;
				} else {
					return 9;
				}
			}

		}
		return 0;

	}

	static void reset() {
	}

	// 获得/失去金币或道具；category 为类别（4=金币, 5/6/7=各类道具, 其他=装备）
	final boolean addItemOrGold(int id, int category, int count,
			boolean log) {

		// The log argument only controls whether a log message is written.
		String[] name = { "" };
		// Gold is capped at 99999999 from above only. A negative id subtracts with no lower
		// bound.
		if (category == 4) {
			// For category 4, id is the gold amount and count is not used. Adding 50 to 99999990
			// is capped at 99999999.
			this.money += id;
			if (this.money > 99999999) {
				this.money = 99999999;
			}
			if (id < 0) {
				if (log) {
					this.addLogMessage("lose " + scene.hintStrings[41]
							+ -id);
				}
			} else if (log) {
				this.addLogMessage("get " + scene.hintStrings[41] + id);
			}
			// Achievements 2 and 3 are checked after every gold change, whether or not it is
			// logged.
			scene.checkAchievement(2);
			scene.checkAchievement(3);
		} else if (category == 5) {
			// Rows for this category sit at player.consumableCount + id. If the new count would
			// pass 99, it is set to 99, hintStrings[40] is logged, and true is returned without
			// calling hasRoom.
			if ((this.itemCounts[this.scene.player.consumableCount + id][2]
					+ count) > 99) {
				// For example, 95 held plus 10 gives 99 and the full-stack hint, and the extra 6
				// are dropped.
				this.itemCounts[(this.scene.player.consumableCount + id)][2] = 99;
				if (log) {
					this.addLogMessage(scene.hintStrings[40]);
				}
			} else {

				// When hasRoom refuses, no count changes, hintStrings[39] is logged and false is
				// returned.
				if (!this.scene.encounters.hasRoom(
						this.scene.player.consumableCount + id,
						GameScreen.readVectorValue(
								this.gameData.menuItemsD, id, 2, null),
						count, false)) {
					if (log) {
						this.addLogMessage(scene.hintStrings[39]);
					}
					return false;
				}

				// Columns 0, 1, 3 and 4 are refreshed on every add: the row index, kind 2, and
				// menuItemsD columns 2 and 6.
				this.itemCounts[(this.scene.player.consumableCount + id)][0] = (short) (this.scene.player.consumableCount + id);
				this.itemCounts[(this.scene.player.consumableCount + id)][1] = 2;
				this.itemCounts[(this.scene.player.consumableCount + id)][2] += count;
				this.itemCounts[(this.scene.player.consumableCount + id)][3] = (short) GameScreen
						.readVectorValue(this.gameData.menuItemsD, id, 2,
								null);
				this.itemCounts[(this.scene.player.consumableCount + id)][4] = (short) GameScreen
						.readVectorValue(this.gameData.menuItemsD, id, 6,
								null);

				GameScreen.readVectorValue(scene.gameScreen.menuItemsD, id, 0,
						name);
				// The logged name is the text before the first '/' in column 0 of the item's row.
				name[0] = GameScreen.splitString(name[0], '/')[0];
				if (count < 0) {
					if (log) {
						this.addLogMessage("lose " + name[0] + " X" + -count);
					}
				} else if (log) {
					this.addLogMessage("get " + name[0] + " X" + count);
				}
			}
		} else if (category == 6) {
			// Category 6 follows the same steps on itemCounts[id], with kind 1 and itemData
			// columns 1 and 14.
			if ((this.itemCounts[id][2] + count) > 99) {
				this.itemCounts[id][2] = 99;
				if (log) {
					this.addLogMessage(scene.hintStrings[40]);
				}
			} else {

				if (!this.scene.encounters.hasRoom(
						id,
						GameScreen.readVectorValue(
								this.gameData.itemData, id, 1, null),
						count, false)) {
					if (log) {
						this.addLogMessage(scene.hintStrings[39]);
					}
					return false;
				}

				this.itemCounts[id][0] = (short) id;
				this.itemCounts[id][1] = 1;
				this.itemCounts[id][2] += count;
				this.itemCounts[id][3] = (short) GameScreen
						.readVectorValue(this.gameData.itemData, id, 1,
								null);
				this.itemCounts[id][4] = (short) GameScreen
						.readVectorValue(this.gameData.itemData, id, 14,
								null);

				GameScreen.readVectorValue(scene.gameScreen.itemData, id, 0,
						name);
				name[0] = GameScreen.splitString(name[0], '/')[0];
				if (count < 0) {
					if (log) {
						this.addLogMessage("lose " + name[0] + " X" + -count);
					}
				} else if (log) {
					this.addLogMessage("get " + name[0] + " X" + count);
				}
			}
		} else if (category == 7) {
			// Category 7 updates equipTable directly without going through hasRoom.
			if ((this.equipTable[id][2] + count) > 99) {
				this.equipTable[id][2] = 99;
				if (log) {
					this.addLogMessage(scene.hintStrings[40]);
				}
			} else {

				this.equipTable[id][0] = (short) id;
				this.equipTable[id][1] = 3;
				this.equipTable[id][2] += count;
				this.equipTable[id][3] = (short) GameScreen
						.readVectorValue(this.gameData.menuItemsI, id, 1,
								null);
				this.equipTable[id][4] = (short) GameScreen
						.readVectorValue(this.gameData.menuItemsI, id, 10,
								null);

				GameScreen.readVectorValue(scene.gameScreen.menuItemsI, id, 0,
						name);
				name[0] = GameScreen.splitString(name[0], '/')[0];
				if (count < 0) {
					if (log) {
						this.addLogMessage("lose " + name[0] + " X" + -count);
					}
				} else if (log) {
					this.addLogMessage("get " + name[0] + " X" + count);
				}
			}
		} else {

			// Any other category is a single piece kept in bagEquipment. Each positive call adds
			// exactly one 11-slot entry, whatever count is.
			if (!this.scene.encounters.hasRoom(id, 1, count, false)) {
				if (log) {
					this.addLogMessage(scene.hintStrings[39]);
				}
				return false;
			}
			GameScreen.readVectorValue(scene.gameScreen.equipmentData, id, 0, name);
			name[0] = GameScreen.splitString(name[0], '/')[0];
			if (count < 0) {
				// Removal drops the first entry whose [0] and [1] match id and category; pieces
				// added below store 0 in [1].
				for (int i = 0; i < bagEquipment.size(); i++) {
					short[] held = (short[]) bagEquipment.elementAt(i);
					// 按 id 与类别移除
					if ((id == held[0]) && (category == held[1])) {
						bagEquipment.removeElementAt(i);
						break;
					}
				}
				if (log) {
					this.addLogMessage("lose " + name[0] + " X" + -count);
				}
				return true;
			}

			short[] piece = new short[11];
			piece[0] = (short) id;
			piece[1] = 0;
			piece[2] = 1;
			piece[3] = (short) GameScreen.readVectorValue(
					this.gameData.equipmentData, id, 1, null);
			piece[4] = 0;
			piece[5] = 0;
			piece[6] = 0;
			piece[7] = 0;
			piece[8] = 0;
			piece[9] = 0;
			piece[10] = (short) GameScreen.readVectorValue(
					this.gameData.equipmentData, id, 14, null);
			this.bagEquipment.addElement(piece);
			if (log) {
				this.addLogMessage("get " + name[0] + " X" + count);
			}

			// Some ids trigger achievements 23 or 31 or mark a slot in scene.itemsCollected;
			// achievement 32 is checked for every added piece.
			if (id == 40) {
				scene.checkAchievement(23);
			}
			if (id == 41) {
				scene.checkAchievement(31);
			}
			if (id == 13) {
				this.scene.itemsCollected[0] = 1;
			}
			if (id == 175) {
				this.scene.itemsCollected[1] = 1;
			}
			if (id == 176) {
				this.scene.itemsCollected[2] = 1;
			}
			if (id == 177) {
				this.scene.itemsCollected[3] = 1;
			}
			if (id == 178) {
				this.scene.itemsCollected[4] = 1;
			}
			if (id == 208) {
				this.scene.itemsCollected[5] = 1;
			}
			if (id == 223) {
				this.scene.itemsCollected[6] = 1;
			}
			if (id == 227) {
				this.scene.itemsCollected[7] = 1;
			}

			scene.checkAchievement(32);
		}
		return true;
	}

	/**
	 * Builds the same hot rects 0–7 as handleBattleInput, without the save and rating rects, and
	 * returns the key under (x, y). On a miss it falls back to the pad with no dead zone, and 0
	 * means nothing was hit.
	 */
	public final int resolveTouch(int x, int y) {
		if (GameScreen.contains(
				new int[] { 157, 287, 176, 306 }, x, y)) {
			gameData.resetTouch();
		}
		short[] point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight, 0, 3);
		buttonBounds[0][0] = point[0] - 0x1B;
		buttonBounds[0][1] = point[1] - 0x1B;
		this.gameData.setHotRect(0, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 8);
		point = this.gameData.getSpritePoint(this.gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight, 0, 4);
		buttonBounds[1][0] = point[0] - 0x1B;
		buttonBounds[1][1] = point[1] - 0x1B;
		this.gameData.setHotRect(1, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 10);
		point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight, 0, 5);
		buttonBounds[2][0] = point[0] - 0x1B;
		buttonBounds[2][1] = point[1] - 0x1B;
		this.gameData.setHotRect(2, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 14);
		point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight, 0, 6);
		buttonBounds[3][0] = point[0] - 0x1B;
		buttonBounds[3][1] = point[1] - 0x1B;
		this.gameData.setHotRect(3, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 16);
		point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight, 0, 0xB);
		buttonBounds[4][0] = point[0] - 0x1B;
		buttonBounds[4][1] = point[1] - 0x1B;
		this.gameData.setHotRect(4, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 7);
		point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight, 0, 7);
		buttonBounds[5][0] = point[0] - 0x1B;
		buttonBounds[5][1] = point[1] - 0x1B;
		this.gameData.setHotRect(5, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 17);
		point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight, 0, 8);
		buttonBounds[6][0] = point[0] - 0x1B;
		buttonBounds[6][1] = point[1] - 0x1B;
		this.gameData.setHotRect(6, point[0] - 0x13, point[1] - 0x13, 0x26, 0x26, 18);
		point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight, 0, 12);
		buttonBounds[7][0] = point[0] - 0x1B;
		buttonBounds[7][1] = point[1] - 0x1B;
		this.gameData.setHotRect(7, point[0] - 0x1E, point[1] - 0x1E, 0x3C, 0x3C, 12);
		int key = this.gameData.findHotKey(x, y);

		if (key == 0) {
			// 未命中按钮：按方向盘区域判断
			key = hitTestPad(x, y, true);
		}
		return key;
	}

	@Override
	final boolean stepForward(int stepType) {
		short newX;
		short newY;

		// The probe offset is twice state[22] in the facing direction state[9].
		byte distance = (byte) (this.state[22] * 2);

		// A pending hover (the flying walk stopped with no key) resets to pose 12 and probes with
		// offset 0 instead of state[22] * 2.
		if (this.hoverPending) {
			this.setPose(state[9], state[11], 12);
			this.hoverPending = false;
			distance = 0;
		}

		short[] ahead = this.scene.tileToScreen(this.stats[0], this.stats[1],
				distance, state[9]);

		newX = ahead[0];
		newY = ahead[1];

		Actor collision = scene.resolveMove(newX, newY, this,
				null, 3);
		// A hit on this actor itself is ignored.
		if ((collision != null) && (collision != this)) {

			// For stepType 1, an actor without frames blocks the move (returns true). An actor
			// accepting interaction type 4 queues its effect and switches scene instead.
			if (stepType == 1) {
				if (collision.sprite == null) {
					return true;
				}

				if (collision.hasScriptPart(4)) {
					Effect e = new Effect(collision.state[8], 4,
							this.scene.accessScriptFlag(-1, collision.state[8], 0, false),
							collision);
					this.scene.effectList.addElement(e);

					this.scene.gameScreen.pendingMode = 4;
					this.scene.packedStateSlot(0, 18, true);
					return true;
				}
			}

			// For other step types, an actor without frames is ignored and the move goes ahead.
			if (collision.sprite == null) {
				collision = null;
			}
		}

		// Only an unobstructed probe commits the move: stats[0..1] take the new position,
		// state[0..1] take its tile, and bit 2 of dirtyFlags is set.
		if (collision == null) {
			this.stats[0] = newX;
			this.stats[1] = newY;
			short tile[] = this.scene.screenToTile(this.stats[0], this.stats[1],
					true);
			this.state[0] = (byte) (tile[0]);
			this.state[1] = (byte) (tile[1]);

			this.scene.dirtyFlags |= 2;
		}

		// false is also returned when an actor with frames blocks a step type other than 1; the
		// position then stays where it was.
		return false;
	}

	final boolean meetsRequirement(int type, int row, int amount) {
		if (type == 0) {
			// Type 0 is a gold check in hundreds, so amount 5 needs 500 gold. Types other than 0–2
			// look up row offset by player.consumableCount.
			return scene.player.money >= amount * 100;
		}
		// Types 1 and 2 pass row unchanged and differ only in the two flags they give countItems.
		if (type == 1) {
			return scene.countItems(row, true, true) >= amount;
		}
		if (type == 2) {
			return scene.countItems(row, false, false) >= amount;
		}
		return scene.countItems(
				scene.player.consumableCount + row, false, false) >= amount;
	}

	// ════════════════════════════════════════════
	//  进入场景清理
	// ════════════════════════════════════════════
	@Override
	final void onEnter() {
		// 重置角色状态
		for (int i = 0; i < scene.player.skills.length; i++) {
			// Sets column 1, the level in the skills layout, to 0 in every skills row of
			// scene.player.
			scene.player.skills[i][1] = 0;
		}
		for (int i = 0; i < this.flags.length; i++) {
			this.flags[i] = 0;
		}
		stats[12] = 0;
		stats[23] = 0;
		// Fresh slot arrays. Only slot 0 gets a skill (id 0); the other five hold -1, which input
		// and paint skip.
		hotkeySkills = new byte[6];
		actionProgress = new int[5];

		state[13] = 1;
		// Level 1, with experience reset below to 0 of 100.
		setLevel(1, 0, false);
		turnCounter = 0;
		hotkeySkills[0] = 0;
		hotkeySkills[1] = -1;
		hotkeySkills[2] = -1;
		hotkeySkills[3] = -1;
		hotkeySkills[4] = -1;
		hotkeySkills[5] = -1;

		activeMemberIndex = 0;
		experience[0] = 0;
		experience[1] = 100;

		// Images 0–3 switch to variant 0; resetParty switches them to variant 1.
		gameData.swapImage(0, 0);
		gameData.swapImage(1, 0);
		gameData.swapImage(2, 0);
		gameData.swapImage(3, 0);

		// 添加新道具
		addItemOrGold(0x0, 0x6, 10, false);
		// Together with the call above, this grants ten each of category 6 items 0 and 4 without
		// logging; if hasRoom refuses, that item is not added.
		addItemOrGold(0x4, 0x6, 10, false);

		showSkillIcon3 = false;
		showSkillIcon7 = false;
		showSkillIcon11 = false;
		showSkillIcon18 = false;
	}

	// 重置玩家状态
	final void resetParty() {

		// Unlike onEnter, this leaves flags and skill levels as they are. The slots get skills 4–7
		// and the level is set to 40.
		hotkeySkills = new byte[6];
		actionProgress = new int[5];

		state[13] = 1;
		setLevel(40, 2, false);

		stats[12] = 0;
		turnCounter = 0;

		hotkeySkills[0] = 4;
		hotkeySkills[1] = 5;
		hotkeySkills[2] = 6;
		hotkeySkills[3] = 7;
		hotkeySkills[4] = -1;
		hotkeySkills[5] = -1;

		activeMemberIndex = 0;
		experience[0] = 0;
		// The next level needs 10,000,000 experience.
		experience[1] = 10000000;

		gameData.swapImage(0, 1);
		gameData.swapImage(1, 1);
		gameData.swapImage(2, 1);
		gameData.swapImage(3, 1);
		// 添加新道具
		addItemOrGold(0x0, 0x6, 10, false);
	}

	/**
	 * Marks the first bonusTable row whose [0] equals memberId; with no match nothing changes.
	 */
	final void selectMember(int memberId) {

		for (int i = 0; i < bonusTable.length; i++) {
			if (memberId == bonusTable[i][0]) {
				bonusTable[i][3] = 1;
				activeMemberIndex = (byte) i;
				break;
			}
		}

	}

	final void paint(Canvas2 g2) {
		// Banner visibility is applied before the early return, so it follows bannerVisible even
		// while the HUD is hidden.
		GameActivity.setBannerVisible(BattleScene.bannerVisible);

		if ((sprite == null) || hudHidden) {
			return;
		}

		int i;

		// Debug outlines: a red (0xFF0000) 54 px square at each buttonBounds corner.
		if (gameData.showButtonOutlines == true) {
			for (i = 0; i < buttonBounds.length; i++) {
				g2.setColor(16711680);
				g2.drawRect(buttonBounds[i][0], buttonBounds[i][1], 54, 54);
			}
		}

		// 绘制屏幕四角 UI
		gameData.drawVectorFrame(g2, gameData.iconVector, 0, 0, 0, -1, null);
		gameData.drawVectorFrame(g2, gameData.iconVector, 0, GameScreen.screenHeight, 0, -1, null);
		gameData.drawVectorFrame(g2, gameData.iconVector,
				GameScreen.screenWidth,
				0, 0, -1, null);
		gameData.drawVectorFrame(g2, gameData.iconVector,
				GameScreen.screenWidth,
				GameScreen.screenHeight, 0, -1, null);

		if (!GameActivity.hasRated) {

			gameData.drawVectorFrame(g2, gameData.hudSet,
					GameScreen.screenWidth,
					0, 26, -1, null);
		}

		// 画 HP 条
		g2.setColor(4670015);
		short[] point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight,
				0, 0);
		// Bar width in pixels is HP * 66 / max HP, multiplied first so the integer division keeps
		// precision: 30 of 120 gives 16.
		i = this.vitals[0] * 0x42 / this.vitals[1];
		short[] hpRegion = new short[] { point[0], point[1], (short) (i + point[0]),
				(short) (point[1] + 7) };
		gameData.drawVectorFrame(g2, gameData.iconVector,
				point[0], point[1], 1, 0, hpRegion);
		// 画 MP 条
		point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight,
				0, 1);
		// The MP bar uses the same 66 px scale.
		i = this.stats[4] * 0x42 / this.stats[6];
		short[] mpRegion = new short[] { point[0], point[1], (short) (i + point[0]),
				(short) (point[1] + 7) };
		gameData.drawVectorFrame(g2, gameData.iconVector,
				point[0], point[1], 1, 1, mpRegion);
		// 画 EXP 条
		point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight,
				0, 2);
		// A 54×2 strip in the color set above is drawn under the EXP bar. The bar itself scales to
		// 63 px, so 50 of 100 gives 31.
		g2.fillRect(point[0], point[1], 0x36, 2);
		i = this.experience[0] * 0x3F / this.experience[1];
		short[] expRegion = new short[] { point[0], point[1], (short) (i + point[0]),
				(short) (point[1] + 3) };
		gameData.drawVectorFrame(g2, gameData.iconVector,
				point[0], point[1], 1, 2, expRegion);

		// 画等级
		point = this.gameData.getSpritePoint(gameData.iconVector, 0, 0,
				0, 0x23);
		short levelX = point[0];
		short levelY = point[1];
		String textLv = this.scene.player.stats[25] + "";
		this.scene.gameScreen.drawCharString(g2, levelX, levelY, textLv, null, 6, 5);
		// The status icon row is derived from screenHeight for both x and y: with 320, x = 106 +
		// 65 = 171 and y = 300 / 4 * 3 = 225.
		short iconX = (short) (GameScreen.screenHeight / 3 + 15 + 50);
		short iconY = (short) ((GameScreen.screenHeight - 20) / 4 * 3);

		g2.setColor(1827328);

		// 状态图标
		if (showSkillIcon3) {
			this.gameData.drawVectorFrame(g2, gameData.iconVector, iconX + 10,
					iconY, 8, 3, null);
		}
		if (showSkillIcon7) {
			this.gameData.drawVectorFrame(g2, gameData.iconVector, iconX + 25,
					iconY, 8, 7, null);
		}
		if (showSkillIcon11) {
			this.gameData.drawVectorFrame(g2, gameData.iconVector, iconX + 40,
					iconY, 8, 11, null);
		}
		if (showSkillIcon18) {
			this.gameData.drawVectorFrame(g2, gameData.iconVector, iconX + 55,
					iconY, 8, 18, null);
		}

		// 显示计时器（分:秒）
		if (scene.autoFight) {
			// cooldownTicks counts 20 per second, so /1200 gives minutes and (%1200)/20 gives
			// seconds. 2500 ticks shows "02:05".
			int minutes = scene.cooldownTicks / 1200;
			if (minutes < 10) {
				scene.gameScreen.drawCharString(g2, GameScreen.screenWidth - 75, 45, "0" + minutes,
						null, 7, 15);
			} else {
				scene.gameScreen.drawCharString(g2, GameScreen.screenWidth - 75, 45, minutes + "",
						null, 7, 15);
			}
			scene.gameScreen.drawCharString(g2, GameScreen.screenWidth - 44, 45, ":", null, 7, 15);
			int seconds = (scene.cooldownTicks % 1200) / 20;

			if (seconds < 10) {
				scene.gameScreen.drawCharString(g2, GameScreen.screenWidth - 75 + 40, 45, "0" + seconds, null, 7, 15);
			} else {
				scene.gameScreen.drawCharString(g2, GameScreen.screenWidth - 75 + 40, 45, seconds + "", null, 7, 15);
			}
		}

		// The font height is used as the vertical base for the hit streak.
		int hudTitleY = gameData.font.getHeight();

		int hudLabelX = GameScreen.screenWidth - 66 + (0);

		if (messageTimer > 0) {
			g2.setFont(gameData.font);

			GameScreen.drawLabel(this.statusText,
					hudLabelX + 63,
					48, g2, 16777215, 0, 24);
		}
		// Digits shift left 25 px for each extra digit, so the number ends next to the "@".
		if (hitStreak > 0) {
			this.scene.gameScreen.drawCharString(g2, GameScreen.screenWidth - 68,
					hudTitleY + 60, "@", null, 7, 13);
			if (hitStreak < 10) {
				this.scene.gameScreen.drawCharString(g2, GameScreen.screenWidth - 68 - 25,
						hudTitleY + 60,
						hitStreak + "", null, 12, 25);
			} else if (hitStreak < 100) {
				this.scene.gameScreen.drawCharString(g2, GameScreen.screenWidth - 68 - 50,
						hudTitleY + 60,
						hitStreak + "", null, 12, 25);
			} else if (hitStreak < 1000) {
				this.scene.gameScreen.drawCharString(g2, GameScreen.screenWidth - 68 - 75,
						hudTitleY + 60,
						hitStreak + "", null, 12, 25);
			} else {
				this.scene.gameScreen.drawCharString(g2, GameScreen.screenWidth - 68 - 100,
						hudTitleY + 60,
						hitStreak + "", null, 12, 25);
			}
		}
		// Two item icons sit at sprite points 9 and 10. Each shows the total of four itemCounts
		// rows (rows 0–3, then rows 4–7), with x nudged by the number of digits.
		short count;
		// 物品图标和数量
		for (i = 0; i < 2; i++) {
			point = this.gameData.getSpritePoint(gameData.iconVector,
					GameScreen.screenWidth, GameScreen.screenHeight,
					0, 9 + i);
			gameData.drawVectorFrame(g2, gameData.iconVector,
					point[0] - 6,
					point[1] - 6, 9, 8 + i, null);
			count = 0;
			for (int iCounter = 0; iCounter < 4; iCounter++) {
				count += this.itemCounts[i * 4 + iCounter][2];
			}
			if (count > 99) {
				this.scene.gameScreen.drawCharString(g2, point[0] - 4, point[1] + 2,
						count + "", null, 6, 5);
			} else if (count > 9) {
				this.scene.gameScreen.drawCharString(g2, point[0], point[1] + 2, count + "",
						null, 6, 5);
			} else {
				this.scene.gameScreen.drawCharString(g2, point[0] + 4, point[1] + 2,
						count + "", null, 6, 5);
			}
		}

		// 技能槽
		for (int iParty = 0; iParty < 6; iParty++) {
			// The six hotkey slots sit at sprite points 3–8; an empty slot shows only its label.
			point = this.gameData.getSpritePoint(gameData.iconVector,
					GameScreen.screenWidth, GameScreen.screenHeight,
					0, iParty + 3);
			if (this.hotkeySkills[iParty] >= 0) {

				this.scene.gameScreen.drawVectorFrame(g2, scene.gameScreen.iconVector,
						point[0],
						point[1], 8, this.hotkeySkills[iParty], null);
				if (this.stats[4] < getSkillCost(this.hotkeySkills[iParty])) {
					// MP 不足
					this.scene.gameScreen.drawVectorFrame(g2,
							scene.gameScreen.iconVector,
							point[0],
							point[1], 8, 28, null);
				}
				if (skills[this.hotkeySkills[iParty]][4] < skills[this.hotkeySkills[iParty]][2]) {
					// 冷却进度扇形
					int arcWidth = actionTimers[iParty];
					// Remaining ticks are turned back into degrees. Cooldown 8 gives 200 full
					// ticks, and with 100 left the arc is 100 * 40 * 360 / 8000 = 180°.
					arcWidth = arcWidth * 40 * 360
							/ (skills[this.hotkeySkills[iParty]][2] * 1000);
					// Clips to the 19 px slot square; the clip is reset to the full screen at the
					// end of paint.
					g2.setClip(point[0] - 9, point[1] - 9, 19, 19);
					g2.setColor(1973790);
					g2.fillArc(point[0] - 15 - 4, point[1] - 15 - 4, arcWidth);
				}
			}
			// Label frame per slot: slots 0–1 use frames 1 and 3, slots 2–3 use 7 and 9, and slots
			// 4–5 use 14 and 15.
			this.gameData.drawVectorFrame(g2, gameData.iconVector,
					point[0] - 7,
					point[1] - 11, 6, iParty < 2 ? iParty * 2 + 1
							: iParty < 4 ? (iParty + 1) * 2 + 1 : iParty + 10, null);
		}

		// Labels for the flight button (point 11) and the attack button (point 12).
		point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight, 0, 0xB);
		this.gameData
				.drawVectorFrame(g2, gameData.iconVector, point[0] - 7, point[1] - 0xB,
						2 * 3, 0, null);
		point = this.gameData.getSpritePoint(gameData.iconVector,
				GameScreen.screenWidth, GameScreen.screenHeight, 0, 0xC);
		this.gameData.drawVectorFrame(g2, gameData.iconVector, point[0] - 2, point[1] - 3,
				2 * 3, 5, null);

		// Only the first stored message is drawn, centered in a 30 px box at y 250 that reaches 20
		// px past each screen edge.
		if ((scene.messagesHidden) == false) {
			// 画文本框（只显示第一条消息）
			for (int iLog = 0; iLog < (this.messageLog.size() / 2); iLog++) {

				if (iLog == 0) {
					gameData.drawTiledFrame(g2, -1 * 20, 250,
							GameScreen.screenWidth + 2 * 20, 30,
							12,
							12, 8, 0);
				}
				if (iLog > 0) {
					break;
				} // messageLog[1]=[y,color]；messageLog[0]=String
				if (((int[]) this.messageLog.elementAt(iLog * 2 + 1))[0] <= GameScreen.screenHeight - 30) {
					GameScreen
							.drawOutlinedCentered(this.messageLog.elementAt(iLog * 2)
									.toString(),
									GameScreen.screenWidth / 2,
									((30 - gameData.font.getHeight())
											/ 2 + 250), g2);
				}
			}
		}
		g2.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * Requests scene state slot 2 with value 0 and always returns true; the attack key calls it
	 * before swinging.
	 */
	final boolean returnToMap() {
		scene.packedStateSlot(2, 0, false);
		return true;
	}

	/**
	 * Applies the item according to its itemData column 1 type: 9 heals HP, 10 restores MP, 14
	 * opens a lucky bag, and other types only run the achievement checks. Returns false only when
	 * a potion is refused because the stat is full.
	 */
	final boolean useItem(int id) {
		int type = GameScreen.readVectorValue(scene.gameScreen.itemData, id, 1, null);

		if (type == 9) {
			if (vitals[0] == vitals[1]) {
				DialogHelper.getInstance(scene).showMessage("cannot use potion when HP/MP is full", null, 2);
				return false;
			}
			// Restores column 3 times 10, capped at the maximum, so a column 3 value of 5 heals
			// 50.
			int amount = GameScreen.readVectorValue(scene.gameScreen.itemData, id, 3, null) * 10;
			vitals[0] = amount + vitals[0];

			if (vitals[0] > vitals[1]) {
				vitals[0] = vitals[1];
			}
			scene.hpBottlesUsed++;
		} else if (type == 10) {
			if (stats[4] == stats[6]) {
				DialogHelper.getInstance(scene).showMessage("cannot use potion when HP/MP is full", null, 2);
				return false;
			}
			int amount = GameScreen.readVectorValue(scene.gameScreen.itemData, id, 3, null) * 10;
			stats[4] = (short) (amount + stats[4]);
			if (stats[4] > stats[6]) {
				stats[4] = stats[6];
			}
			scene.mpBottlesUsed++;
		} else if (type == 14) {
			// 福袋：最多三次按概率抽取奖励
			Vector prizes = new Vector();

			String[] name = { "" };
			int kind;
			int chance;
			int roll;
			int value;
			// Three independent draws: draw i reads kind, value and chance from columns 2+3i, 3+3i
			// and 4+3i, so draw 1 uses columns 5, 6 and 7. A draw wins when randomBelow(100) is
			// below chance and kind is not 0.
			for (int i = 0; i < 3; i++) {
				kind = GameScreen.readVectorValue(scene.gameScreen.itemData, id, 2 + i * 3, null);
				chance = GameScreen.readVectorValue(scene.gameScreen.itemData, id, 2 + i * 3 + 2, null);
				roll = scene.randomBelow(100);
				if ((kind != 0) && (roll < chance)) {
					value = GameScreen.readVectorValue(scene.gameScreen.itemData, id, 2 + i * 3 + 1, null);
					int count = scene.randomBelow(3) + 1;
					switch (kind) {
					case 1:
						// Kind 1 passes category 0, which addItemOrGold stores as a single
						// bagEquipment entry.
						addItemOrGold(value, 0, 1, false);
						GameScreen.readVectorValue(scene.gameScreen.equipmentData, value, 0, name);
						name[0] = GameScreen.splitString(name[0], '/')[0];
						prizes.addElement(name[0] + " X1");
						break;
					case 2:
						// Kind 2 picks a random menuItemsD row with the same level-code rule as
						// giveItemOfLevel; when no row matches, that draw gives nothing.
						Vector rows = new Vector();
						for (int row = 0; row <= (this.gameData.menuItemsD.size() / 2 - 2); row++) {
							int level = GameScreen.readVectorValue(this.gameData.menuItemsD, row, 4, null);
							if ((level / 10) == (value / 10)) {
								if ((value % 10) == 0) {
									rows.addElement(row + "");
								} else if ((level % 10) == (value % 10)) {
									rows.addElement(row + "");
								}
							}
						}

						if (rows.size() > 0) {
							byte index = (byte) Integer.parseInt(rows.elementAt((byte) scene.randomBelow(rows.size()))
									.toString());
							addItemOrGold(index, 5, count, false);
							GameScreen.readVectorValue(scene.gameScreen.menuItemsD, index, 0, name);
							name[0] = GameScreen.splitString(name[0], '/')[0];
							prizes.addElement(name[0] + " X" + count);
						}
						break;
					case 3:
						addItemOrGold(value, 6, count, false);
						GameScreen.readVectorValue(scene.gameScreen.itemData, value, 0, name);
						name[0] = GameScreen.splitString(name[0], '/')[0];
						prizes.addElement(name[0] + " X" + count);
						break;
					case 4:
						// percent is randomBelow(41) - 20, so the gold varies by that many percent. A
						// value of 500 with percent = -10 gives 450.
						int percent = scene.randomBelow(20 - -20 + 1) + -20;
						addItemOrGold(value * percent / 100 + value, 4, 0, false);
						prizes.addElement("gold " + (value * percent / 100 + value));
						break;
					case 5:
						addItemOrGold(value, 7, count, false);
						GameScreen.readVectorValue(scene.gameScreen.menuItemsI, value, 0, name);
						name[0] = GameScreen.splitString(name[0], '/')[0];
						prizes.addElement(name[0] + " X" + count);
						break;
					default:
						break;
					}
				}
			}

			// Up to three prizes are joined with commas into one message.
			String prize1 = "";
			String prize2 = "";
			String prize3 = "";
			if (prizes.size() > 0) {
				prize1 = prizes.elementAt(0).toString();
			}
			if (prizes.size() > 1) {
				prize2 = "," + prizes.elementAt(1).toString();
			}
			if (prizes.size() > 2) {
				prize3 = "," + prizes.elementAt(2).toString();
			}
			if (prizes.size() > 0) {
				DialogHelper.getInstance(scene).showMessage(
						"Congratulations on your getting " + prize1 + prize2 + prize3, null,
						2);
			} else {
				DialogHelper.getInstance(scene).showMessage(
						"Nothing in the Lucky Bag, sorry", null,
						2);
			}

		}
		// Achievements 28 and 29 are checked after every use that is not refused.
		scene.checkAchievement(28);
		scene.checkAchievement(29);

		return true;
	}

	// 按 randomItemLevel 随机选一件同级道具发放
	final void giveItemOfLevel() {
		// Scans rows 0 through menuItemsD.size() / 2 - 2 and keeps the indexes of matching rows as
		// strings.
		Vector rows = new Vector();
		int row;
		int level;
		for (row = 0; row <= (this.gameData.menuItemsD.size() / 2 - 2); row++) {
			level = GameScreen.readVectorValue(this.gameData.menuItemsD, row, 4, null);
			// Level codes match on the tens digit, and a ones digit of 0 is a wildcard. randomItemLevel
			// 30 matches any code from 30 to 39, while randomItemLevel 32 matches only 32.
			if ((level / 10) == (randomItemLevel / 10)) {
				if ((randomItemLevel % 10) == 0) {
					rows.addElement(row + "");
				} else if ((level % 10) == (randomItemLevel % 10)) {
					rows.addElement(row + "");
				}
			}
		}

		// When no row matches the level, nothing is granted.
		if (rows.size() > 0) {
			byte index = (byte) Integer.parseInt(rows.elementAt((byte) scene.randomBelow(rows.size()))
					.toString());
			// The amount granted is player.randomItemCount, and the gain is logged.
			addItemOrGold(index, 5, scene.player.randomItemCount,
					true);
		}
	}

}
