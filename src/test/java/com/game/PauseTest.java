/*
 * Takes the game to the title, then calls the controller's focus and lifecycle methods directly.
 * It checks that losing focus and pausing the Activity both move GameScreen.state to 102, that
 * focus loss also drops the music player, and that a key or a tap brings back state 100 with the
 * music playing.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game pauses when the window loses focus or the Activity pauses, and a key or a tap resumes it. */
@RunWith(RobolectricTestRunner.class)
public class PauseTest {
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	@Test
	public void focusOrActivityPausesAndKeyOrTapResumes() {
		game.toTitle();
		GameScreen screen = game.game();
		assertNotNull("the title music plays", screen.players[0]);

		game.controller.windowFocusChanged(false);
		assertEquals(102, GameScreen.state);
		assertNull("the music stops", screen.players[0]);
		game.controller.windowFocusChanged(true);
		// Frames run for 300 ms after focus returns, so the next assertion shows the game stays
		// paused until input instead of resuming by itself.
		game.pause(300);
		assertEquals("back in focus, the pause screen waits for input", 102, GameScreen.state);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 100));
		assertNotNull("the music plays again", screen.players[0]);

		game.controller.pause();
		assertEquals(102, GameScreen.state);
		game.controller.resume();
		assertTrue(game.tapUntil(240, 160, () -> GameScreen.state == 100)); // the pause text
		// Resuming by a tap leaves the title's menu cursor on row 0.
		assertEquals(0, screen.menuIndex);
	}
}
