package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings page (volume 0-4, auto HP/MP regain 0-90%) and the settings kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/** One input and its effect, then a pause, so that the next input finds the last one handled. */
	private void step(BooleanSupplier inputShowing) {
		assertTrue(game.stateLine(), inputShowing.getAsBoolean());
		game.pause(100);
	}

	/**
	 * Volume and regain change by keys and taps, wrap at their ends, and come back after the
	 * title's exit row saved them and the game started again (the sound prompt then asks no more).
	 */
	@Test
	public void settingsChangeAndLastAcrossARestart() {
		game.toTitle();
		assertTrue(game.tapUntil(150, 210, () -> GameScreen.state == 2)); // Settings
		GameScreen screen = game.game();
		for (int volume : new int[] { 1, 0, 4 }) { // 2 down to 0, then round to 4
			step(() -> game.keyUntil(KeyEvent.KEYCODE_DPAD_LEFT, () -> screen.volume == volume));
		}
		step(() -> game.keyUntil(KeyEvent.KEYCODE_DPAD_DOWN, () -> screen.optionIndex == 1));
		step(() -> game.keyUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> screen.scene.autoRegain[0] == 60));
		step(() -> game.tapUntil(248, 193, () -> screen.scene.autoRegain[1] == 40)); // the MP row's left arrow
		for (int regain : new int[] { 30, 20, 10, 0, 90 }) { // down to 0, then round to 90
			step(() -> game.keyUntil(KeyEvent.KEYCODE_DPAD_LEFT, () -> screen.scene.autoRegain[1] == regain));
		}
		step(() -> game.tapUntil(10, 310, () -> GameScreen.state == 100)); // OK
		for (int row = 3; row <= 6; row++) { // to row 6, Exit: saves, then asks
			int next = row;
			step(() -> game.keyUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> screen.menuIndex == next));
		}
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> game.dialog() != null));
		game.dialogButton(false);
		game.stop();

		game = new GameHarness().start();
		assertTrue("no prompt once settings are stored", game.waitFor(() -> GameScreen.state == 100, 30000));
		assertEquals(4, game.game().volume);
		assertEquals(60, game.game().scene.autoRegain[0]);
		assertEquals(90, game.game().scene.autoRegain[1]);
	}

	/** The rule the settings, the sound prompt, the title and the text pages step by. */
	@Test
	public void valuesWrapRowsWrapPagesStop() {
		// Left and right (flag 1) with wrap (flag 4): volume 0-4, regain 0-9 tens of percent.
		assertEquals(4, GameScreen.navigateIndex(0, 5, 21, 5));
		assertEquals(0, GameScreen.navigateIndex(4, 5, 22, 5));
		assertEquals(0, GameScreen.navigateIndex(9, 10, 13, 5));
		assertEquals("up and down leave a value alone", 3, GameScreen.navigateIndex(3, 5, 20, 5));
		// Up and down (flag 2) pick the settings row with wrap.
		assertEquals(2, GameScreen.navigateIndex(0, 3, 19, 6));
		assertEquals(0, GameScreen.navigateIndex(2, 3, 20, 6));
		assertEquals("left and right leave the row alone", 1, GameScreen.navigateIndex(1, 3, 21, 6));
		// The help and about pages scroll without wrap.
		assertEquals(0, GameScreen.navigateIndex(0, 8, 19, 2));
		assertEquals(7, GameScreen.navigateIndex(7, 8, 20, 2));
	}
}
