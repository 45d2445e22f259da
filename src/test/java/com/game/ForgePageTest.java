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
 * The forge page and its recipes (tables/7.txt): the Iron Sword (equipment 1) from the Wooden
 * Sword (equipment 0) and 2 Iron Ore (consumable 12); the HP Potion (consumable 1) from 2 Small HP
 * Potions (consumable 0).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForgePageTest {
	private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/** Forge (option 7) on the selected recipe, and the message it ends with. */
	private void forge(BaseScreen page) {
		Pages.press(game, OK, () -> page.subMenu == 1);
		Pages.choose(game, page, 7);
		Pages.press(game, OK, () -> DialogHelper.current != null);
		Pages.answer(game, true);
	}

	/** From the start: the chest's sword alone is not enough for the Iron Sword; the forge refuses and keeps it. */
	@Test
	public void theForgeRefusesWhenAMaterialIsMissing() {
		BattleScene hero = Pages.newGame(game).player;
		Pages.openTheChest(game);
		EquipmentScreen page = (EquipmentScreen) Pages.open(game, 3);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectMode == 1);
		forge(page);
		assertEquals(1, hero.bagEquipment.size());
		assertEquals(0, ((short[]) hero.bagEquipment.elementAt(0))[0]);
		assertEquals(0, game.scene().combineCount);
	}

	/**
	 * The product takes its materials (a jewelled sword too): into the bag (a weapon excellent by the
	 * grade's chance), or in the worn material's place with its stats; a full stack of the product
	 * refuses.
	 */
	@Test
	public void theForgeMakesTheItemFromItsMaterials() {
		BattleScene2 scene = Pages.newGame(game);
		BattleScene hero = scene.player;
		hero.addItemOrGold(0, 0, 1, false);
		((short[]) hero.bagEquipment.elementAt(0))[5] = 1; // a Ruby in its socket goes with it
		hero.addItemOrGold(12, 6, 4, false);
		Pages.dice(game, 0); // every roll comes out lowest: grade 2's 60 % makes it excellent
		EquipmentScreen page = (EquipmentScreen) Pages.open(game, 3);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectMode == 1);
		forge(page);
		assertEquals(1, hero.bagEquipment.size());
		short[] sword = (short[]) hero.bagEquipment.elementAt(0);
		assertEquals(1, sword[0]);
		assertEquals(1, sword[9]);
		assertEquals(2, hero.itemCounts[12][2]);
		assertEquals(1, scene.combineCount);

		// The same recipe with the Wooden Sword worn: the Iron Sword takes its place, an excellent one.
		hero.addItemOrGold(0, 0, 1, false);
		page.applyEquipBonus(0, 1);
		page.applyEquipment((short[]) hero.bagEquipment.elementAt(1), 0, 0, false);
		assertEquals(10, hero.stats[23]);
		forge(page);
		assertEquals(2, hero.equipSlots[0][0]);
		assertEquals(2, hero.stats[15]);
		assertEquals(1, hero.equipSlots[0][9]);
		assertEquals(25 + 2, hero.stats[23]); // its attack and a tenth of it for excellence
		assertEquals(2 + 5, hero.bonuses[0]); // its crit and 5 for the excellence's bit 0
		assertEquals(0, hero.itemCounts[12][2]);
		assertEquals(1, hero.bagEquipment.size());

		Pages.press(game, KeyEvent.KEYCODE_1, () -> page.selectedSlot == 8); // the items' recipes
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectMode == 1);
		forge(page);
		assertEquals(8, hero.itemCounts[0][2]);
		assertEquals(1, hero.itemCounts[1][2]);
		hero.itemCounts[1][2] = 99;
		forge(page);
		assertEquals(8, hero.itemCounts[0][2]);
		assertTrue(scene.combineCount == 3);
	}
}
