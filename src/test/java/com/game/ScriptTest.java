package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map scripts from the start, by keys only (tools/assets/maps/0.txt and 1.txt): the walk-in
 * trigger at map 0's east edge and map 1's west edge, the villager's lines, the elder's task, the
 * merchant, the arena master on map 1 and the training post's combo prompt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptTest {
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	private int state() {
		return game.scene().packedStateSlot(0, 0, false);
	}

	private void newGame() {
		game.toTitle();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> GameScreen.state == 101 && state() == 4, 10000));
	}

	/** Presses key until done holds (a press turns or walks a tile), at most 60 presses; then the hero stands. */
	private void walk(int key, BooleanSupplier done) {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			game.key(key);
			game.waitFor(() -> done.getAsBoolean() || standing(), 600);
		}
		assertTrue(game.stateLine(), game.waitFor(() -> done.getAsBoolean() && standing(), 3000));
	}

	/** Standing: pose 0, or 12 where monsters are about. */
	private boolean standing() {
		return game.hero() != null && (game.hero().state[10] == 0 || game.hero().state[10] == 12);
	}

	private boolean at(int x, int y) {
		return game.hero() != null && game.hero().state[0] == x && game.hero().state[1] == y;
	}

	/** Walks from the start (6,6) to x,6, then turns up (towards row 5, where the elder, merchant and post stand). */
	private void faceRow5(int x) {
		walk(KeyEvent.KEYCODE_DPAD_RIGHT, () -> at(x, 6));
		walk(KeyEvent.KEYCODE_DPAD_UP, () -> game.hero().state[9] == 2);
	}

	/** The trigger at map 0's east edge leads to map 1's west edge, and the one there back. */
	@Test
	public void walkingIntoTheTriggerChangesTheMapAndBack() {
		newGame();
		walk(KeyEvent.KEYCODE_DPAD_DOWN, () -> at(6, 14));
		walk(KeyEvent.KEYCODE_DPAD_RIGHT, () -> game.scene().currentMap == 1);
		assertTrue(game.waitFor(() -> state() == 4 && at(1, 11), 5000));
		walk(KeyEvent.KEYCODE_DPAD_LEFT, () -> game.scene().currentMap == 0);
		assertTrue(game.waitFor(() -> state() == 4 && at(38, 14), 5000));
		assertEquals(3, game.hero().state[9]);
	}

	/** The OK key facing the villager shows his three lines one box at a time, then he walks a tile and back. */
	@Test
	public void theVillagerSaysHisLinesOneByOne() {
		newGame();
		walk(KeyEvent.KEYCODE_DPAD_RIGHT, () -> at(12, 6));
		walk(KeyEvent.KEYCODE_DPAD_DOWN, () -> at(12, 9));
		Actor him = null;
		for (Object a : game.scene().actorList) {
			him = ((Actor) a).state[0] == 12 && ((Actor) a).state[1] == 10 ? (Actor) a : him;
		}
		Actor villager = him;
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		for (int line = 0; line < 3; line++) {
			int shown = line;
			assertTrue(game.stateLine(), game.waitFor(() -> DialogHelper.current != null && game.scene().textIndex == shown
					&& "Villager".equals(DialogHelper.speaker), 5000));
			assertEquals(18, state());
			game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		assertTrue(game.waitFor(() -> villager.state[0] == 13, 5000));
		assertTrue(game.waitFor(() -> state() == 4 && villager.state[0] == 12 && villager.state[10] == 0, 5000));
		assertNull(DialogHelper.current);
	}

	/** The elder gives gold and offers his task; accepted, it shows its detail page and then stands on the task page. */
	@Test
	public void theElderOffersATaskThatShowsOnTheTaskPage() {
		newGame();
		faceRow5(9);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(() -> DialogHelper.current != null, 5000));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(() -> DialogHelper.current != null && game.scene().textIndex == 1, 5000));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> MenuState.current == 5 && game.scene().pendingTask == 0, 5000));
		assertEquals(100, game.hero().money);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> ((BaseScreen) game.scene().handlers.elementAt(0)).panelOpen == 1));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> MenuState.current == 4 && game.scene().pendingItem == 0));
		assertEquals(1, game.scene().taskStates[0][0]);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> state() == 4 && MenuState.current == -1));
		assertEquals(-1, game.scene().pendingItem);
		// The menu's task page (ring page 5, its tab in the top bar) lists it.
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_MENU, () -> state() == 6));
		assertTrue(game.tapUntil(5 * 480 / 9 + 20, 15, () -> MenuState.current == 5));
		TaskListScreen page = (TaskListScreen) game.scene().handlers.elementAt(0);
		assertEquals("The Lost Sword", page.taskNames[0]);
	}

	/** The merchant's lines lead to his page (PetBattle, mode 0), and Back to the map. */
	@Test
	public void theMerchantOpensHisPage() {
		newGame();
		faceRow5(11);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(() -> DialogHelper.current != null, 5000));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> state() == 17 && MenuState.current == 10, 5000));
		assertEquals(0, game.scene().lastDirectionX);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DEL, () -> state() == 4 && MenuState.current == -1));
	}

	/** On map 1 the arena master's line leads to the arena (PetBattle, mode 5). */
	@Test
	public void theArenaMasterOpensTheArena() {
		newGame();
		walk(KeyEvent.KEYCODE_DPAD_DOWN, () -> at(6, 14));
		walk(KeyEvent.KEYCODE_DPAD_RIGHT, () -> game.scene().currentMap == 1 && state() == 4);
		walk(KeyEvent.KEYCODE_DPAD_RIGHT, () -> at(3, 11));
		walk(KeyEvent.KEYCODE_DPAD_UP, () -> game.hero().state[9] == 2);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(() -> DialogHelper.current != null, 5000));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> state() == 17 && MenuState.current == 10, 5000));
		assertEquals(5, game.scene().lastDirectionX);
	}

	/**
	 * The training post's combo prompt (state 19) takes up, up, right in time and the hero
	 * strikes; asked again, wrong keys leave it to run out.
	 */
	@Test
	public void theComboPromptTakesTheRightKeysAndTimesOutOnWrongOnes() {
		newGame();
		faceRow5(13);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(() -> DialogHelper.current != null, 5000));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> state() == 19, 5000));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_UP, () -> game.scene().comboIndex == 1));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_UP, () -> game.scene().comboIndex == 2));
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> state() == 4));
		assertTrue("in time", game.scene().comboTimer > 0);
		walk(KeyEvent.KEYCODE_DPAD_UP, () -> game.hero().state[9] == 2);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(() -> DialogHelper.current != null, 5000));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(() -> state() == 19, 5000));
		game.key(KeyEvent.KEYCODE_DPAD_LEFT);
		game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("wrong keys do not count", 0, game.scene().comboIndex);
		assertTrue(game.waitFor(() -> state() == 4, 6000));
		assertEquals("run out", 0, game.scene().comboTimer);
	}
}
