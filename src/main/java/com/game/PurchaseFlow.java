package com.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvator.thor2enfree.GameActivity;

import lib.midp.compat.ui.Canvas2;

/**
 * The save system: the settings (volume and the auto HP/MP regain thresholds) kept in the
 * preferences, and the save/load screen of state 103. The save slots themselves are still to come
 * (issue 13): the screen only goes back, nothing is loaded and a quick save fails.
 */
final class PurchaseFlow {
	private final BattleScene2 scene;

	private final GameScreen screen;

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

	/** Stores the settings. */
	void save() {
		preferences().edit().putInt("volume", screen.volume).putInt("hpRegain", scene.autoRegain[0])
				.putInt("mpRegain", scene.autoRegain[1]).commit();
	}

	/** Saves the game into slot; false while there are no save slots. */
	boolean save(int slot) {
		return false;
	}

	void flush() {
	}

	/** 1 when a game was loaded, 2 to start a new one, 0 for neither. */
	byte getResult() {
		return 0;
	}

	/** Any key or touch leaves the screen. */
	void update(boolean saving, int key, int touch) {
		if (key != 0 || touch != 0) {
			screen.confirmed = true;
		}
	}

	void paint(Canvas2 g) {
		screen.drawTiledFrame(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 12, 12, 5, 0);
		MenuState.drawSoftKeys(g, "", "Back", 10, GameScreen.screenHeight - 4, 0);
	}
}
