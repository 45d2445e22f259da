package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The status page: attribute points spent by OK on the chosen attribute, and the 30000-gold reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusPageTest {
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/** Presses key until the hero stands on the tile. */
	private void walkTo(BattleScene hero, int key, String tile) {
		for (int i = 0; i < 30 && !tile.equals(hero.state[0] + "," + hero.state[1]); i++) {
			game.key(key);
			game.pause(80);
		}
		assertEquals(tile, hero.state[0] + "," + hero.state[1]);
	}

	/**
	 * From the start: three slimes make level 2 and its 3 points; one raises strength; the reset is
	 * refused with the slimes' gold, and after the rating's 30000 gold it gives the point back.
	 */
	@Test
	public void aLevelsPointsAreSpentAndResetForGold() {
		BattleScene2 scene = Pages.newGame(game);
		BattleScene hero = scene.player;
		walkTo(hero, KeyEvent.KEYCODE_DPAD_DOWN, "6,15");
		walkTo(hero, KeyEvent.KEYCODE_DPAD_RIGHT, "10,15");
		walkTo(hero, KeyEvent.KEYCODE_DPAD_DOWN, "10,19");
		for (int i = 0; i < 20 && scene.killCount == 0; i++) {
			game.key(KeyEvent.KEYCODE_DPAD_CENTER); // the blow at the slime below
		}
		for (int i = 0; i < 12 && scene.killCount < 3; i++) {
			game.key(KeyEvent.KEYCODE_1); // the skill round him
		}
		assertTrue(game.stateLine(), game.waitFor(() -> hero.stats[25] == 2 && hero.propertyPoints == 3, 3000));
		int strength = hero.stats[7];
		Pages.open(game, 0);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> hero.propertyPoints == 2);
		assertEquals(strength + 1, hero.stats[7]);
		int gold = hero.money;
		Pages.press(game, KeyEvent.KEYCODE_0, () -> DialogHelper.current != null);
		Pages.answer(game, true); // then: not enough money
		assertEquals(strength + 1, hero.stats[7]);
		assertEquals(gold, hero.money);

		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> MenuState.current == -1);
		assertTrue(game.tapUntil(410, 22, () -> game.dialog() != null)); // rate the game
		game.dialogButton(true);
		assertTrue(game.waitFor(() -> hero.money == gold + 30000, 3000));
		Pages.open(game, 0);
		Pages.press(game, KeyEvent.KEYCODE_0, () -> DialogHelper.current != null);
		Pages.answer(game, true); // then: all returned
		assertEquals(strength, hero.stats[7]);
		assertEquals(3, hero.propertyPoints);
		assertEquals(gold, hero.money);
	}

	/**
	 * A point raises the chosen attribute, vitality also max HP and spirit max MP by 5; without
	 * points OK does nothing. Back at the reset's question keeps all; the reset takes the maxima back.
	 */
	@Test
	public void pointsRaiseTheirAttributeAndTheResetTakesAllBack() {
		BattleScene hero = Pages.newGame(game).player;
		hero.propertyPoints = 2;
		hero.money = 30000;
		PropertyScreen page = (PropertyScreen) Pages.open(game, 0);
		int vitality = hero.stats[9];
		int spirit = hero.stats[24];
		int maxHp = hero.vitals[1];
		int maxMp = hero.stats[6];
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedIndex == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedIndex == 2);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> hero.propertyPoints == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedIndex == 3);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> hero.propertyPoints == 0);
		assertEquals(vitality + 1, hero.stats[9]);
		assertEquals(maxHp + 5, hero.vitals[1]);
		assertEquals(spirit + 1, hero.stats[24]);
		assertEquals(maxMp + 5, hero.stats[6]);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.pause(400);
		assertEquals(spirit + 1, hero.stats[24]);

		Pages.press(game, KeyEvent.KEYCODE_0, () -> DialogHelper.current != null);
		Pages.answer(game, false);
		assertEquals(0, hero.propertyPoints);
		assertEquals(30000, hero.money);
		Pages.press(game, KeyEvent.KEYCODE_0, () -> DialogHelper.current != null);
		Pages.answer(game, true);
		assertEquals(vitality, hero.stats[9]);
		assertEquals(maxHp, hero.vitals[1]);
		assertEquals(spirit, hero.stats[24]);
		assertEquals(maxMp, hero.stats[6]);
		assertEquals(2, hero.propertyPoints);
		assertEquals(0, hero.money);
	}
}
