package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The system page (ChoiceScreen, page 8): its five rows through GameScreen.onMenuAction(row, 1):
 * save, load, settings, help and quit to the title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemPageTest {
	private final GameHarness game = new GameHarness();
	private BattleScene2 scene;
	private ChoiceScreen page;

	@After
	public void stop() {
		game.stop();
	}

	/** A new game and the system page with its list open. */
	private void openThePage() {
		scene = Pages.newGame(game);
		page = (ChoiceScreen) Pages.ring(game, 8);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.panelOpen == 1);
	}

	/** The cursor on row, then OK until done. */
	private void take(int row, java.util.function.BooleanSupplier done) {
		while (page.selectedRow != row) {
			int next = (page.selectedRow + 1) % 5;
			Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedRow == next);
		}
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, done);
	}

	/** Back to the game with the page still open. */
	private void backToThePage() {
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> GameScreen.state == 101);
		assertEquals(8, MenuState.current);
	}

	/**
	 * From the start: quit asks; Back stays in the game; asked again, OK goes back to the title, and
	 * the title then starts a new game.
	 */
	@Test
	public void quitAsksThenReturnsToTheTitleWhichThenWorks() {
		openThePage();
		take(4, () -> DialogHelper.current != null);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> DialogHelper.current == null);
		game.pause(300);
		assertEquals(101, GameScreen.state);
		assertEquals(8, MenuState.current);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> DialogHelper.current != null);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 100);
		assertEquals(-1, MenuState.current);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 101);
		assertTrue(game.stateLine(), game.waitFor(() -> scene.player != null && scene.packedStateSlot(0, 0, false) == 4, 15000));
		assertEquals("a new game", 6, scene.player.state[0]);
	}

	/**
	 * Row 0 on map 0, one of the maps that refuse saving, says so; row 1 opens the load screen,
	 * row 2 the settings and row 3 the help, each going back to the page.
	 */
	@Test
	public void saveIsRefusedOnMap0AndLoadSettingsAndHelpOpenTheirScreens() {
		openThePage();
		take(0, () -> DialogHelper.current != null);
		Pages.answer(game, true);
		assertEquals(101, GameScreen.state);
		take(1, () -> GameScreen.state == 103);
		assertNotNull(game.game().purchaseFlow);
		backToThePage();
		take(2, () -> GameScreen.state == 2);
		backToThePage();
		take(3, () -> GameScreen.state == 3);
		backToThePage();
	}
}
