package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;

import com.obvator.thor2enfree.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The way from launch to the title menu, and the title's rows, driven by keys and taps. */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/** Logos, a sound prompt that waits for an answer, an intro skipped by a tap, and the title's banner. */
	@Test
	public void launchGoesThroughPromptAndIntroToTitle() {
		game.start();
		assertTrue(game.waitFor(() -> GameScreen.state == 107, 30000));
		game.pause(1000);
		assertEquals("the sound prompt waits for an answer", 107, GameScreen.state);
		GameScreen screen = game.game();
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_LEFT, () -> screen.menuIndex == 1)); // volume 2 -> 1
		assertTrue(game.tapUntil(10, 312, () -> GameScreen.state == 108)); // OK, the left soft key
		assertEquals(1, screen.volume);
		assertTrue(game.tapUntil(460, 305, () -> GameScreen.state == 100)); // Skip
		assertTrue("skipped, not played out", screen.introTick < screen.introFrames * 3 - 1);
		game.pause(200);
		assertEquals(View.VISIBLE, GameActivity.banner2View.getVisibility());
		assertEquals(View.GONE, GameActivity.bannerView.getVisibility());
	}

	/**
	 * Cursor keys move without opening a row; OK on row 6 asks to quit; the Full Story button
	 * asks for the purchase, whose SMS goes out but which stays unpaid.
	 */
	@Test
	public void titleRowsAnswerKeysAndTaps() {
		GameScreen screen = game.toTitle();
		for (int row = 1; row <= 6; row++) {
			int next = row;
			assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> screen.menuIndex == next));
			game.pause(100);
			assertEquals(100, GameScreen.state);
		}
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> "Quit game?".equals(game.dialogText())));
		game.dialogButton(false);
		assertEquals(100, GameScreen.state);
		assertTrue(game.tapUntil(340, 160, () -> game.dialogText() != null && game.dialogText().contains("购买剧情")));
		game.dialogButton(true);
		assertEquals("1065000000000001",
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		game.pause(500);
		assertFalse(GameConfig.unlocked);
		assertFalse(GameActivity.isPayForGame);
		assertEquals(100, GameScreen.state);
	}

	/** Help scrolls by keys and by its arrow; the right soft key and the Back label return to the title. */
	@Test
	public void helpAndAboutScrollAndReturn() {
		GameScreen screen = game.toTitle();
		assertTrue(game.tapUntil(150, 260, () -> GameScreen.state == 3)); // Help
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_DOWN, () -> screen.menuIndex > 0));
		game.pause(200);
		int line = screen.menuIndex;
		assertTrue(game.tapUntil(250, 305, () -> screen.menuIndex > line)); // the down arrow
		game.pause(200);
		int lower = screen.menuIndex;
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_UP, () -> screen.menuIndex < lower));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_SOFT_RIGHT, () -> GameScreen.state == 100));
		assertEquals(3, screen.menuIndex);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> screen.menuIndex == 4));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 4));
		assertTrue(game.tapUntil(460, 310, () -> GameScreen.state == 100)); // Back
		assertEquals(4, screen.menuIndex);
	}

	/** Back opens the quit dialog; Cancel stays in the game, OK ends it. */
	@Test
	public void backAsksToQuit() {
		GameScreen screen = game.toTitle();
		game.key(KeyEvent.KEYCODE_BACK);
		assertTrue(game.waitFor(() -> "Quit game?".equals(game.dialogText()), 3000));
		game.dialogButton(false);
		assertNull(game.dialog());
		assertFalse(game.activity.isFinishing());
		assertTrue("the game still answers", game.keyUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> screen.menuIndex == 1));
		game.key(KeyEvent.KEYCODE_BACK);
		assertTrue(game.waitFor(() -> game.dialog() != null, 3000));
		game.dialogButton(true);
		assertTrue(game.activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
