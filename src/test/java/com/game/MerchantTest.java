package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The merchant of map 0 (PetBattle mode 0): his stock (tables/1.txt) at the item tables'
 * prices, halved by the discount card; he buys back at a tenth of the price; the gold checks and the
 * quantity popup's bounds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantTest {
	private final GameHarness game = new GameHarness();
	private BattleScene2 scene;
	private BattleScene hero;
	private PetBattle page;

	@After
	public void stop() {
		game.stop();
	}

	/** A new game, the hero walked to the merchant (11,5) and his page open by his lines. */
	private void openTheMerchant() {
		scene = Pages.newGame(game);
		hero = scene.player;
		for (int x = 7; x <= 11; x++) {
			int to = x;
			Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> hero.state[0] == to && hero.state[10] == 0);
		}
		Pages.press(game, KeyEvent.KEYCODE_DPAD_UP, () -> hero.state[9] == 2);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> DialogHelper.current != null);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> Pages.page(game) instanceof PetBattle);
		page = (PetBattle) Pages.page(game);
	}

	/** The menu's entry (0 buy, 1 sell), then its grid with the cursor on cell. */
	private void enter(int entry, int cell) {
		while (page.selectedIndex != entry) {
			Pages.press(game, entry > page.selectedIndex ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP,
					() -> page.selectedIndex == entry || page.state != 0);
		}
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> page.state == 2 + entry);
		while (page.selectedIndex < cell) {
			int next = page.selectedIndex + 1;
			Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> page.selectedIndex == next);
		}
	}

	private void back() {
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> page.state == 0);
	}

	/**
	 * From the start (no gold, ten small HP potions): buying one is refused; he buys back all ten
	 * (the quantity popup, left from one goes round to ten) for a tenth of their price; that buys one.
	 */
	@Test
	public void theMerchantBuysBackSellsAndRefusesWithoutTheGold() {
		openTheMerchant();
		assertEquals(0, hero.money);
		assertEquals(10, hero.itemCounts[0][2]);
		enter(0, 0);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> page.buyMode == 1);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(() -> DialogHelper.current != null, 5000));
		Pages.answer(game, true);
		assertEquals(0, hero.money);
		assertEquals(10, hero.itemCounts[0][2]);

		back();
		enter(1, 0);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> page.buyMode == 2);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_LEFT, () -> page.quantity == 9);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		Pages.answer(game, true);
		assertEquals(20, hero.money);
		assertEquals(0, hero.itemCounts[0][2]);

		back();
		enter(0, 0);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> page.buyMode == 1);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		Pages.answer(game, true);
		assertEquals(0, hero.money);
		assertEquals(1, hero.itemCounts[0][2]);
	}

	/**
	 * The Wooden Sword (cell 2, price 100) costs 50 with the discount card; two buy it twice, and the
	 * third is refused; he buys one back for 10, a tenth of the full price. A stack held 97 times
	 * offers two more at most (the popup's count goes round 1, 2, 1), and none at 99.
	 */
	@Test
	public void pricesTheCardBuyingBackAndTheQuantity() {
		openTheMerchant();
		scene.gameScreen.slotBuffer[0] = 1;
		hero.money = 100;
		enter(0, 2);
		for (int i = 0; i < 3; i++) {
			game.key(KeyEvent.KEYCODE_DPAD_CENTER);
			Pages.answer(game, true);
		}
		assertEquals(0, hero.money);
		assertEquals(2, hero.bagEquipment.size());
		back();
		enter(1, 0);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		Pages.answer(game, true);
		assertEquals(10, hero.money);
		assertEquals(1, hero.bagEquipment.size());

		back();
		hero.itemCounts[4][2] = 99;
		hero.money = 1000;
		enter(0, 1);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(() -> DialogHelper.current != null, 5000));
		assertEquals(0, page.buyMode);
		Pages.answer(game, true);
		hero.itemCounts[4][2] = 97;
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> page.buyMode == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> page.quantity == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> page.quantity == 0);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> page.quantity == 1);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		Pages.answer(game, true);
		assertEquals(99, hero.itemCounts[4][2]);
		assertEquals(1000 - 2 * 10, hero.money);
	}
}
