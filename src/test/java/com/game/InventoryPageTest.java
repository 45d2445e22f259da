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
 * The inventory page: equip, use, enhance, sockets, enchant and discard. Items: equipment rows
 * 0 Wooden Sword (attack 10, a socket), 1 Iron Sword (attack 25, crit 2), 2 Leather Cap; consumable
 * rows 0 Small HP Potion, 9 Ruby (strength 3), 11 Fire Scroll (crit 5), 12 Iron Ore, 13 Star Stone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InventoryPageTest {
	private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/** Opens the action popup on the selected slot or cell and takes option (an action id). */
	private void act(EnchantScreen page, int option) {
		Pages.press(game, OK, () -> page.subMenu == 1);
		Pages.choose(game, page, option);
		Pages.press(game, OK, () -> page.subMenu != 1 || DialogHelper.current != null);
	}

	private short[] bag(BattleScene hero, int i) {
		return (short[]) hero.bagEquipment.elementAt(i);
	}

	/**
	 * From the start: the chest gives the Wooden Sword, which the inventory puts on; his attack rises
	 * by its 10 and he holds it (the swap layer of his look, on the page's avatar).
	 */
	@Test
	public void theChestsSwordIsWornAndChangesStatsAndLook() {
		BattleScene hero = Pages.newGame(game).player;
		Pages.openTheChest(game);
		EnchantScreen page = (EnchantScreen) Pages.open(game, 1);
		assertTrue(game.waitFor(() -> game.pixel(247, 47) == 0xFFC8A97E, 2000)); // empty hand on the avatar
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectMode == 1);
		act(page, 0);
		Pages.answer(game, true);
		assertEquals(1, hero.equipSlots[0][0]);
		assertEquals(1, hero.stats[15]);
		assertEquals(10, hero.stats[23]);
		assertEquals(0, hero.bagEquipment.size());
		assertTrue(game.waitFor(() -> game.pixel(247, 47) == 0xFF8D6E63, 2000));
	}

	/** A potion heals by its amount and is used up; at full HP it is refused and kept. */
	@Test
	public void aPotionHealsAndIsRefusedAtFullHp() {
		BattleScene hero = Pages.newGame(game).player;
		EnchantScreen page = (EnchantScreen) Pages.open(game, 1);
		hero.vitals[0] = 30; // on the page: no potion is taken by itself here
		Pages.press(game, KeyEvent.KEYCODE_1, () -> page.selectedSlot == 8); // the previous slot: the items
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectMode == 1);
		act(page, 2);
		assertTrue(game.stateLine(), game.waitFor(() -> hero.vitals[0] == 80, 3000));
		assertEquals(9, hero.itemCounts[0][2]);
		hero.vitals[0] = hero.vitals[1];
		act(page, 2);
		Pages.answer(game, true); // cannot use it
		assertEquals(9, hero.itemCounts[0][2]);
	}

	/**
	 * An enhance takes a material whether it works or not; it works by the chance of the level (all
	 * of it at +0, 1 in 10000 at +8) or always with the sure material, and +9 takes no more.
	 */
	@Test
	public void anEnhanceUsesAMaterialAndWorksByTheTablesChance() {
		BattleScene hero = Pages.newGame(game).player;
		hero.addItemOrGold(0, 0, 1, false);
		hero.addItemOrGold(0, 0, 1, false);
		bag(hero, 1)[8] = 8;
		hero.addItemOrGold(12, 6, 2, false);
		hero.addItemOrGold(13, 6, 1, false);
		Pages.dice(game, 9999); // the highest roll: only a chance of 10000 in 10000 passes
		EnchantScreen page = (EnchantScreen) Pages.open(game, 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectMode == 1);
		act(page, 4);
		Pages.press(game, OK, () -> DialogHelper.current != null); // the first material: Iron Ore
		Pages.answer(game, true);
		assertEquals(1, bag(hero, 0)[8]);
		assertEquals(1, hero.itemCounts[12][2]);

		Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> page.selectedIndex == 1);
		act(page, 4);
		Pages.press(game, OK, () -> DialogHelper.current != null);
		Pages.answer(game, true);
		assertEquals("it failed", 8, bag(hero, 1)[8]);
		assertEquals(0, hero.itemCounts[12][2]);

		act(page, 4);
		Pages.press(game, OK, () -> DialogHelper.current != null); // Star Stone, the only one left
		Pages.answer(game, true);
		assertEquals(9, bag(hero, 1)[8]);
		assertEquals(0, hero.itemCounts[13][2]);

		act(page, 4);
		Pages.answer(game, true); // it cannot go higher
		assertEquals(9, bag(hero, 1)[8]);
	}

	/**
	 * A jewel goes into the worn sword's socket and gives its strength; a scroll enchants it. The
	 * preview of another sword counts what the swap loses, and the swap gives the old sword back to
	 * the bag with its jewel and enchant, and their strength leaves the hero.
	 */
	@Test
	public void aJewelAndAScrollGoIntoTheirSlots() {
		BattleScene hero = Pages.newGame(game).player;
		hero.addItemOrGold(0, 0, 1, false);
		hero.addItemOrGold(1, 0, 1, false);
		hero.addItemOrGold(9, 6, 1, false);
		hero.addItemOrGold(11, 6, 1, false);
		int strength = hero.stats[7];
		EnchantScreen page = (EnchantScreen) Pages.open(game, 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectMode == 1);
		act(page, 0);
		Pages.answer(game, true);
		assertEquals(1, hero.equipSlots[0][0]);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_UP, () -> page.selectMode == 0);

		act(page, 5);
		Pages.press(game, OK, () -> page.subMenu == 5); // the socket list, then the jewels
		Pages.press(game, OK, () -> page.subMenu == 0);
		assertEquals(1, hero.equipSlots[0][5]);
		assertEquals(strength + 3, hero.stats[7]);
		assertEquals(0, hero.itemCounts[9][2]);

		act(page, 6);
		Pages.press(game, OK, () -> page.subMenu == 6); // the enchant, then the scrolls
		Pages.press(game, OK, () -> page.subMenu == 0);
		assertEquals(1, hero.equipSlots[0][4]);
		assertEquals(0, hero.itemCounts[11][2]);

		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectMode == 1); // the Iron Sword
		assertTrue(game.waitFor(() -> page.attackDelta == 25 - 10 - 2 * 3, 2000));
		assertEquals(2 - 5, page.critDelta); // its crit, less the Fire enchant it does not carry
		act(page, 0);
		Pages.answer(game, true);
		assertEquals(2, hero.equipSlots[0][0]);
		assertEquals(25, hero.stats[23]);
		assertEquals(strength, hero.stats[7]);
		short[] old = bag(hero, 0);
		assertEquals(0, old[0]);
		assertEquals(1, old[4]);
		assertEquals(1, old[5]);
	}

	/** Discard asks first: Back keeps the item, OK throws it away. */
	@Test
	public void discardAsksAndRemoves() {
		BattleScene hero = Pages.newGame(game).player;
		hero.addItemOrGold(2, 0, 1, false);
		EnchantScreen page = (EnchantScreen) Pages.open(game, 1);
		Pages.press(game, KeyEvent.KEYCODE_3, () -> page.selectedSlot == 1); // the next slot: the helm's
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectMode == 1);
		act(page, 9);
		Pages.answer(game, false);
		assertEquals(1, hero.bagEquipment.size());
		act(page, 9);
		Pages.answer(game, true);
		assertEquals(0, hero.bagEquipment.size());
	}
}
