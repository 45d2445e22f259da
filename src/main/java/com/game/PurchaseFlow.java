package com.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.obvator.thor2enfree.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import lib.midp.compat.ui.Canvas2;

/**
 * The save system: the settings (volume and the auto HP/MP regain thresholds) kept in the
 * preferences, and the save/load screen of state 103 with its save slots. A slot's record is kept
 * in the same preferences ("save" + slot) and its purchase bytes (GameScreen.slotBuffer) beside it
 * ("purchase" + slot), so that a purchase stays with the game it was made in.
 */
final class PurchaseFlow {
	/** The save slots on the screen. */
	static final int SLOTS = 3;

	private final BattleScene2 scene;

	private final GameScreen screen;

	/** The slot record that save(int) made, written by flush. */
	private SharedPreferences.Editor pending;

	/** Each slot's saved map and level, null for an empty slot; read when the screen first shows. */
	private int[][] summaries;

	private byte result;

	PurchaseFlow(BattleScene2 scene) {
		this.scene = scene;
		this.screen = scene.gameScreen;
	}

	private static SharedPreferences preferences() {
		return GameActivity.getInstance().getSharedPreferences(GameActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Sets Prefs.initialized when settings were stored before. */
	void loadSettings() {
		Prefs.initialized = preferences().contains("volume");
	}

	/** Puts the stored volume and regain thresholds into the game, when there are any. */
	void applySettings() {
		if (Prefs.initialized) {
			SharedPreferences settings = preferences();
			screen.volume = (byte) settings.getInt("volume", screen.volume);
			scene.autoRegain[0] = (byte) settings.getInt("hpRegain", scene.autoRegain[0]);
			scene.autoRegain[1] = (byte) settings.getInt("mpRegain", scene.autoRegain[1]);
		}
	}

	/** Stores the settings, and the purchase bytes with the game's save slot when it has one. */
	void save() {
		SharedPreferences.Editor editor = preferences().edit().putInt("volume", screen.volume)
				.putInt("hpRegain", scene.autoRegain[0]).putInt("mpRegain", scene.autoRegain[1]);
		if (GameScreen.pendingIndex >= 0) {
			editor.putString("purchase" + GameScreen.pendingIndex, Base64.encodeToString(screen.slotBuffer, Base64.NO_WRAP));
		}
		editor.commit();
	}

	/**
	 * Makes the record of the game in slot (flush writes it): the values below, the arrays of
	 * arrays(), the image swaps of the worn equipment and the equipment bag. False if it cannot be
	 * made.
	 */
	boolean save(int slot) {
		BattleScene p = scene.player;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// [0] and [1] (map and level) are what the screen lists; the level comes back with stats.
			out.writeObject(new int[] { scene.currentMap, p.stats[25], screen.pendingMode, scene.achievementPoints,
					scene.killCount, scene.combineCount, scene.arenaWins, scene.hpBottlesUsed, scene.mpBottlesUsed,
					scene.hitCount, p.money, p.propertyPoints, p.skillPoints, p.mpBonus, p.critRate, p.hitCount, p.randomItemLevel,
					p.randomItemCount, p.plotStage, p.companionType, p.skillsTutorialFrame, p.equipTutorialFrame, p.enchantTutorialFrame,
					p.statusTutorialFrame, p.forgeTutorialFrame, p.enhanceTutorialFrame, p.arenaTutorialFrame, p.fairyTutorialFrame, scene.companion.critRate,
					p.activeMemberIndex });
			out.writeObject(new boolean[] { Encounters.enabled, p.fairyCalled, p.critBonus, p.resetPending, p.skillsTutorial,
					p.equipTutorial, p.enchantTutorial, p.statusTutorial, p.forgeTutorial, p.enhanceTutorial, p.arenaTutorial, p.fairyTutorial,
					p.showSkillIcon3, p.showSkillIcon7, p.showSkillIcon11, p.showSkillIcon18 });
			out.writeObject(arrays());
			out.writeObject(screen.swapIndices);
			out.writeObject(p.bagEquipment);
			out.close();
			pending = preferences().edit().putString("save" + slot, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
					.putString("purchase" + slot, Base64.encodeToString(screen.slotBuffer, Base64.NO_WRAP));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes the record that save(int) made. */
	void flush() {
		if (pending != null) {
			pending.commit();
			pending = null;
		}
	}

	/**
	 * The arrays a save holds, the game's own: saving writes them, loading copies the saved ones
	 * into them. Quests, map script flags, visited maps, collections, achievements, used flags,
	 * regain thresholds; the hero's state, stats, HP, flags, bonuses, worn equipment, bags, shop,
	 * skills, hotkeys, EXP, stat bonuses and map bonuses met; the fairy's state, stats, HP, flags and
	 * bonuses.
	 */
	private Object[] arrays() {
		BattleScene p = scene.player;
		Companion c = scene.companion;
		return new Object[] { scene.taskStates, scene.scriptFlags, scene.visitedMaps, scene.itemsCollected,
				scene.achievementFlags, scene.usedFlags, scene.autoRegain, p.state, p.stats, p.vitals, p.flags,
				p.bonuses, p.equipSlots, p.itemCounts, p.equipTable, p.shopItems, p.skills, p.hotkeySkills,
				p.experience, p.spentPropertyPoints, p.spBonuses, p.bonusTable, c.state, c.stats, c.vitals, c.flags, c.bonuses };
	}

	/**
	 * Copies the saved array from into the game's array to, rows in place as far as both reach (an
	 * array the game keeps under two names stays one); a missing row takes the saved one.
	 */
	private static void copy(Object from, Object to) {
		for (int i = 0; i < Math.min(Array.getLength(from), Array.getLength(to)); i++) {
			Object row = Array.get(from, i);
			Object old = Array.get(to, i);
			if (row != null && old != null && old.getClass().isArray()) {
				copy(row, old);
			} else {
				Array.set(to, i, row);
			}
		}
	}

	/** The record of slot, or null for an empty slot. */
	private ObjectInputStream open(int slot) throws IOException {
		String record = preferences().getString("save" + slot, null);
		return record == null ? null : new ObjectInputStream(new ByteArrayInputStream(Base64.decode(record, Base64.NO_WRAP)));
	}

	/**
	 * Loads the saved game of slot: a new game's scene takes it and enters its map where the hero
	 * stood, facing as he did.
	 */
	private void load(int slot) throws Exception {
		ObjectInputStream in = open(slot);
		scene.startNewGame();
		BattleScene p = scene.player;
		int[] v = (int[]) in.readObject();
		int i = 2;
		screen.pendingMode = (byte) v[i++];
		scene.achievementPoints = (short) v[i++];
		scene.killCount = (short) v[i++];
		scene.combineCount = (short) v[i++];
		scene.arenaWins = (short) v[i++];
		scene.hpBottlesUsed = (short) v[i++];
		scene.mpBottlesUsed = (short) v[i++];
		scene.hitCount = (short) v[i++];
		p.money = v[i++];
		p.propertyPoints = (short) v[i++];
		p.skillPoints = (short) v[i++];
		p.mpBonus = (short) v[i++];
		p.critRate = (short) v[i++];
		p.hitCount = (short) v[i++];
		p.randomItemLevel = (short) v[i++];
		p.randomItemCount = (byte) v[i++];
		p.plotStage = (short) v[i++];
		p.companionType = (byte) v[i++];
		p.skillsTutorialFrame = (short) v[i++];
		p.equipTutorialFrame = (short) v[i++];
		p.enchantTutorialFrame = (short) v[i++];
		p.statusTutorialFrame = (short) v[i++];
		p.forgeTutorialFrame = (short) v[i++];
		p.enhanceTutorialFrame = (short) v[i++];
		p.arenaTutorialFrame = (short) v[i++];
		p.fairyTutorialFrame = (short) v[i++];
		scene.companion.critRate = (short) v[i++];
		p.activeMemberIndex = (byte) v[i++];
		boolean[] b = (boolean[]) in.readObject();
		i = 0;
		Encounters.enabled = b[i++];
		p.fairyCalled = b[i++];
		p.critBonus = b[i++];
		p.resetPending = b[i++];
		p.skillsTutorial = b[i++];
		p.equipTutorial = b[i++];
		p.enchantTutorial = b[i++];
		p.statusTutorial = b[i++];
		p.forgeTutorial = b[i++];
		p.enhanceTutorial = b[i++];
		p.arenaTutorial = b[i++];
		p.fairyTutorial = b[i++];
		p.showSkillIcon3 = b[i++];
		p.showSkillIcon7 = b[i++];
		p.showSkillIcon11 = b[i++];
		p.showSkillIcon18 = b[i++];
		copy(in.readObject(), arrays());
		short[] swaps = (short[]) in.readObject();
		for (i = 0; i < swaps.length; i++) {
			screen.swapImage(i, swaps[i]);
		}
		p.bagEquipment.removeAllElements();
		p.bagEquipment.addAll((Vector) in.readObject());
		String purchase = preferences().getString("purchase" + slot, null);
		if (purchase != null) {
			copy(Base64.decode(purchase, Base64.NO_WRAP), screen.slotBuffer);
		}
		GameScreen.pendingIndex = slot;
		screen.saveLoaded = true;
		scene.enterMap(v[0], p.state[0], p.state[1], p.state[9], false);
	}

	/** 1 when a game was loaded, 2 to start a new one (the record could not be read), 0 for neither. */
	byte getResult() {
		return result;
	}

	/** Each slot's saved map and level, null for an empty slot; the cursor starts on the game's slot. */
	private int[][] summaries() {
		if (summaries == null) {
			summaries = new int[SLOTS][];
			for (int i = 0; i < SLOTS; i++) {
				try {
					ObjectInputStream in = open(i);
					summaries[i] = in == null ? null : (int[]) in.readObject();
				} catch (Exception e) {
					summaries[i] = null;
				}
			}
			screen.menuIndex = Math.max(GameScreen.pendingIndex, 0);
		}
		return summaries;
	}

	/**
	 * Up and down pick a slot, OK (or a touch on a slot) takes it, Back leaves. Saving writes the
	 * game into the slot, which becomes the game's slot (the hero's quick save writes there), and
	 * leaves; loading a saved slot loads it and leaves, an empty one loads nothing.
	 */
	void update(boolean saving, int key, int touch) {
		summaries();
		if (touch != 0) {
			screen.setHotRect(0, 0, GameScreen.screenHeight - 30, 50, 30, -6);
			screen.setHotRect(1, GameScreen.screenWidth - 50, GameScreen.screenHeight - 30, 50, 30, -5);
			int row = GameScreen.findCellIndex(touch >> 16, touch & 0xffff, SLOTS, 1, GameScreen.screenWidth / 2 - 150, 60, 300, 60);
			if (row != -1) {
				screen.menuIndex = row;
				key = 12;
			} else {
				key = screen.findHotKey(touch >> 16, touch & 0xffff);
			}
		}
		if (key == 0) {
			return;
		}
		screen.resetKeys();
		screen.resetTouch();
		screen.menuIndex = GameScreen.navigateIndex(screen.menuIndex, SLOTS, key, 6);
		int slot = screen.menuIndex;
		if (key == -6 || key == 12 || key == 23) {
			if (saving) {
				boolean saved = save(slot);
				flush();
				if (saved) {
					GameScreen.pendingIndex = slot;
				}
				summaries = null;
				DialogHelper.getInstance(scene).showMessage(saved ? "Successfully saved." : "Save failed.", null, 2);
				screen.confirmed = true;
			} else if (summaries[slot] != null) {
				try {
					load(slot);
					result = 1;
				} catch (Exception e) {
					result = 2;
				}
				screen.confirmed = true;
			}
		} else if (key == -5) {
			screen.confirmed = true;
		}
	}

	/** The page: its title, the slots (the chosen one lit) with each save's map and level, OK and Back. */
	void paint(Canvas2 g) {
		int[][] slots = summaries();
		int width = GameScreen.screenWidth;
		screen.drawTiledFrame(g, 0, 0, width, GameScreen.screenHeight, 12, 12, 5, 0);
		String title = screen.saving ? "Save game" : "Load game";
		GameScreen.drawLabel(title, width / 2 - screen.font.stringWidth(title) / 2, 20, g, 5912108, 13669736, 20);
		for (int i = 0; i < SLOTS; i++) {
			int top = 60 + i * 60;
			g.setColor(i == screen.menuIndex ? 0xFFD54F : 0xB5BABE);
			g.fillRect(width / 2 - 150, top, 300, 50);
			String text = slots[i] == null ? "Empty"
					: GameScreen.getLine(screen.texts[7], slots[i][0]) + "   Lv " + slots[i][1];
			GameScreen.drawLabel("Slot " + (i + 1), width / 2 - 140, top + 17, g, 5912108, 13669736, 20);
			GameScreen.drawLabel(text, width / 2 - 60, top + 17, g, 5912108, 13669736, 20);
		}
		MenuState.drawSoftKeys(g, "OK", "Back", 10, GameScreen.screenHeight - 4, 0);
	}
}
