package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Saving and loading from the start, by input: a game saved from the save screen (the system page's row 0)
 * and one quick-saved come back from the system page's load row and from the title's after the app
 * restarts, with the hero where he stood and as he was.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveGameTest {
	private GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/** The map, the hero's tile and facing, his gold and level. */
	private String where() {
		BattleScene hero = game.hero();
		return "map " + game.scene().currentMap + " " + hero.state[0] + "," + hero.state[1] + " facing " + hero.state[9]
				+ " gold " + hero.money + " lv " + hero.stats[25];
	}

	private boolean walking() {
		return GameScreen.state == 101 && game.scene().packedStateSlot(0, 0, false) == 4;
	}

	/** Holds key down until done holds (the hero walks on while it is held). */
	private void hold(int key, BooleanSupplier done) {
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		assertTrue(game.stateLine(), game.waitFor(done, 20000));
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		assertTrue(game.waitFor(() -> game.hero().state[10] == 0, 2000));
	}

	/** A new game, and the hero walks from map 0 (where no save is allowed) along its east path to map 1. */
	private void newGameOnMap1() {
		game.toTitle();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(this::walking, 10000));
		hold(KeyEvent.KEYCODE_DPAD_DOWN, () -> game.hero().state[1] == 14);
		hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> game.scene().currentMap == 1);
		assertTrue(game.waitFor(this::walking, 10000));
	}

	private boolean pageList(int row) {
		return game.scene().handlers.size() > 0 && ((BaseScreen) game.scene().handlers.elementAt(0)).panelOpen == 1
				&& ((BaseScreen) game.scene().handlers.elementAt(0)).selectedRow == row;
	}

	/** The system page (the menu key, then left round the ring to the last page), its list, row taken with OK. */
	private void systemPage(int row) {
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_MENU, () -> MenuState.current == 0));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_LEFT, () -> MenuState.current == 8));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> pageList(0)));
		for (int i = 1; i <= row; i++) {
			int next = i;
			assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_DOWN, () -> pageList(next)));
		}
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 103));
	}

	/** The save screen from the system page: slot 2 (the one below the first), saved, and back to walking. */
	private void saveInSlot2() {
		systemPage(0);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_DOWN, () -> game.game().menuIndex == 1));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		answer();
		assertTrue(game.waitFor(() -> GameScreen.state == 101, 2000));
		assertEquals("the system page is open again", 8, MenuState.current);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_SOFT_RIGHT, () -> MenuState.current == -1));
		assertTrue(game.waitFor(this::walking, 5000));
	}

	/** Answers the game's box with OK. */
	private void answer() {
		assertTrue(game.waitFor(() -> DialogHelper.current != null, 5000));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> DialogHelper.current == null));
	}

	/** After a restart of the app: the title's load row, the slot below the first, OK. */
	private void loadFromTheTitle() {
		game.stop();
		game = new GameHarness();
		game.toTitle();
		GameScreen screen = game.game();
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> screen.menuIndex == 1));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 103));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_DOWN, () -> screen.menuIndex == 1));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 101));
		assertTrue(game.waitFor(this::walking, 10000));
	}

	/** A save from the save screen (slot 2), then a load: after a restart the title's load row brings the game back. */
	@Test
	public void aGameSavedOnTheSaveScreenComesBackFromTheTitlesLoadRow() {
		newGameOnMap1();
		hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> game.hero().state[0] >= 4);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_UP, () -> game.hero().state[9] == 2));
		String saved = where();
		saveInSlot2();
		hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> game.hero().state[0] >= 8);

		loadFromTheTitle();
		assertEquals(saved, where());
	}

	/**
	 * A save by the hero's quick save, into the slot the game was saved in; a load from the system page's load
	 * row, and from the title's after a restart.
	 */
	@Test
	public void aQuickSavedGameComesBackFromTheSystemPageAndTheTitle() {
		newGameOnMap1();
		saveInSlot2();
		hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> game.hero().state[0] >= 6);
		String saved = where();
		game.tap(455, 64); // SAVE
		answer();
		hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> game.hero().state[0] >= 9);
		systemPage(1);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 101));
		assertTrue(game.waitFor(this::walking, 10000));
		assertEquals("the screen starts on the game's slot", saved, where());
		hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> game.hero().state[0] >= 9);

		loadFromTheTitle();
		assertEquals(saved, where());
	}
}
