package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** New game from the title, then the hero walked by keys and the touch pad, and the minimap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {
	private static final int GRASS = 0xFF66BB6A;
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/** Answers the sound prompt, then takes title row 0 (New game) with the OK key. */
	private void newGame() {
		game.toTitle();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> GameScreen.state == 101 && game.scene().packedStateSlot(0, 0, false) == 4, 10000));
	}

	/** Presses key (one frame or two of it) until the hero's tile is the one given. */
	private boolean walkTo(int key, String tile) {
		for (int i = 0; i < 6; i++) {
			game.key(key);
			if (game.waitFor(() -> tile.equals(game.hero().state[0] + "," + game.hero().state[1]) && game.hero().state[10] == 0, 400)) {
				return true;
			}
		}
		return false;
	}

	/** New game loads map 0 with its music and shows the hero standing on tile 6,6. */
	@Test
	public void newGameShowsTheHeroOnTheFirstMap() {
		newGame();
		assertEquals(0, game.scene().currentMap);
		assertEquals("6,6", game.hero().state[0] + "," + game.hero().state[1]);
		assertFalse(game.hero().hudHidden);
		assertEquals(game.game().mapMusic[0], game.game().currentTrack);
		// The hero's red body, 4 px above and right of his tile's middle (104, 104; the view is at 0,0).
		assertTrue(game.waitFor(() -> game.pixel(108, 100) == 0xFFE53935, 2000));
	}

	/** The digit and cursor keys and the touch pad turn and walk the hero; the tree on 3,6 stops him. */
	@Test
	public void keysAndTheTouchPadWalkTheHero() {
		newGame();
		assertTrue(walkTo(KeyEvent.KEYCODE_4, "5,6"));
		assertTrue(walkTo(KeyEvent.KEYCODE_DPAD_LEFT, "4,6"));
		game.key(KeyEvent.KEYCODE_DPAD_LEFT);
		game.key(KeyEvent.KEYCODE_DPAD_LEFT);
		game.pause(300);
		assertEquals("4,6", game.hero().state[0] + "," + game.hero().state[1]);
		assertTrue(walkTo(KeyEvent.KEYCODE_8, "4,7"));
		for (int i = 0; i < 6 && game.hero().state[0] < 6; i++) {
			game.tap(76 + 60, 244); // right of the pad's middle
			game.pause(300);
		}
		assertEquals(1, game.hero().state[9]);
		assertEquals("6,7", game.hero().state[0] + "," + game.hero().state[1]);
	}

	/** The # key (or the MAP button) shows the small minimap, then the full one, then none. */
	@Test
	public void theMinimapOpensSmallThenFull() {
		newGame();
		// The map's trees in column 39 darken the minimap: 2 px a tile on the small map (x 79-80),
		// 4 px on the full one (x 157-160), drawn from 0,50 (clear of the map name's strip, 75-105).
		assertEquals(GRASS, game.pixel(79, 108));
		assertEquals(GRASS, game.pixel(159, 116));
		game.key(KeyEvent.KEYCODE_POUND);
		assertTrue(game.waitFor(() -> game.scene().minimapMode == 1, 2000));
		assertTrue(game.waitFor(() -> game.pixel(79, 108) != GRASS, 2000));
		assertEquals(GRASS, game.pixel(159, 116));
		game.tap(456, 160); // MAP
		assertTrue(game.waitFor(() -> game.scene().minimapMode == 2, 2000));
		assertTrue(game.waitFor(() -> game.pixel(159, 116) != GRASS, 2000));
		game.key(KeyEvent.KEYCODE_POUND);
		assertTrue(game.waitFor(() -> game.scene().minimapMode == 0, 2000));
		assertTrue(game.waitFor(() -> game.pixel(159, 116) == GRASS && game.pixel(79, 108) == GRASS, 2000));
	}
}
