package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The ring of menu pages: opened from the map, gone round by keys and by the tab bar, left with Back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuRingTest {
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	private int sceneState() {
		return game.scene().packedStateSlot(0, 0, false);
	}

	/**
	 * The menu key opens the status page; right goes round the pages and on from the system page to
	 * the shop (whose own keys move its cursor); left from the status page goes round to the system
	 * page; Back shuts it.
	 */
	@Test
	public void theMenuKeyOpensTheRingAndBackShutsIt() {
		Pages.newGame(game);
		Pages.press(game, KeyEvent.KEYCODE_MENU, () -> Pages.page(game) instanceof PropertyScreen);
		assertEquals(6, sceneState());
		for (int i = 1; i <= 9; i++) {
			int page = i;
			Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> MenuState.current == page && Pages.page(game) != null);
			assertEquals(6 + page, sceneState());
		}
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> MenuState.current == -1);
		Pages.press(game, KeyEvent.KEYCODE_MENU, () -> Pages.page(game) instanceof PropertyScreen);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_LEFT, () -> MenuState.current == 8 && Pages.page(game) != null);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> MenuState.current == -1);
		assertEquals(4, sceneState());
		assertEquals(0, game.scene().handlers.size());
	}

	/** The top-right corner of the map opens the menu; a tab of the bar opens its page. */
	@Test
	public void theCornerAndTheTabsOpenPages() {
		Pages.newGame(game);
		assertTrue(game.tapUntil(465, 20, () -> Pages.page(game) instanceof PropertyScreen));
		assertTrue(game.tapUntil(187, 15, () -> Pages.page(game) instanceof EquipmentScreen)); // FORGE
		assertEquals(9, sceneState());
		assertTrue(game.tapUntil(80, 15, () -> Pages.page(game) instanceof EnchantScreen)); // ITEMS
		assertTrue(game.tapUntil(460, 305, () -> MenuState.current == -1)); // Back
		assertEquals(4, sceneState());
	}
}
