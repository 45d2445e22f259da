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
import org.robolectric.annotation.GraphicsMode;

/**
 * The fairy page (SpellHandler) as the fairy tutorial tells it: the fairy called back or
 * dismissed (row 0), the hero's property points added to its status (rows 1-4), the fruits
 * (tables/4.txt row 14, 2 points) increasing them (row 5), and its skills (Fairy Spark, skill 16:
 * cooldown 4 s, power 40) learnt on the skills page and released by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FairyPageTest {
	private static final int FRUIT = 14;
	private final GameHarness game = new GameHarness();
	private SpellHandler page;

	@After
	public void stop() {
		game.stop();
	}

	/** The fairy page (page 6 of the ring) with its rows open. */
	private void openThePage() {
		page = (SpellHandler) Pages.ring(game, 6);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.panelOpen == 1);
	}

	private void row(int row) {
		while (page.selectedIndex != row) {
			int key = row > page.selectedIndex ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
			int next = page.selectedIndex + (row > page.selectedIndex ? 1 : -1);
			Pages.press(game, key, () -> page.selectedIndex == next);
		}
	}

	/**
	 * From the start: at level 2 the fairy page calls the fairy back and puts a point on its
	 * strength; with no fruit the fruit row says so; Fairy Spark, learnt with the skill point (right
	 * three times on the tree), is released at the slimes by the fairy while the hero does nothing.
	 */
	@Test
	public void theFairyIsCalledBackGetsAPointAndReleasesTheSkillItLearnt() {
		BattleScene2 scene = Pages.newGame(game);
		BattleScene hero = scene.player;
		Pages.toLevelTwo(game);
		openThePage();
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> hero.fairyCalled);
		assertNotNull("the fairy is on the map", scene.companion.sprite);
		int strength = scene.companion.stats[7];
		row(1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> hero.propertyPoints == 2);
		assertEquals(strength + 1, scene.companion.stats[7]);
		row(5);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> DialogHelper.current != null);
		Pages.answer(game, true); // no fruit
		assertEquals(2, hero.propertyPoints);

		assertTrue(game.tapUntil(120, 15, () -> MenuState.current == 2 && Pages.page(game) != null)); // the skills tab
		MagicHandler skills = (MagicHandler) Pages.page(game);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> skills.panelOpen == 1);
		for (int to : new int[] { 4, 8, 16 }) {
			Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> skills.selectedIndex == to);
		}
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> skills.subMenu == 3);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> hero.skills[16][1] == 1);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> skills.panelOpen == 0);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> MenuState.current == -1);

		int kills = scene.killCount;
		int exp = hero.experience[0];
		assertTrue(game.stateLine(), game.waitFor(() -> scene.killCount > kills, 40000));
		assertTrue("its EXP is the hero's", hero.experience[0] > exp || hero.stats[25] > 2);
	}

	/**
	 * A point raises the chosen status (vitality also HP, spirit MP, by 5), none without points; a
	 * fruit gives 2 points and is used up, none left says so; dismissed, the fairy leaves the map and
	 * stops lending its strength.
	 */
	@Test
	public void pointsRaiseTheStatusAFruitGivesPointsAndADismissedFairyIsGone() {
		BattleScene2 scene = Pages.newGame(game);
		BattleScene hero = scene.player;
		Companion fairy = scene.companion;
		hero.propertyPoints = 2;
		hero.addItemOrGold(FRUIT, 6, 1, false);
		openThePage();
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> hero.fairyCalled);
		int vitality = fairy.stats[9];
		int hp = fairy.vitals[1];
		int spirit = fairy.stats[24];
		int mp = fairy.stats[6];
		row(3);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> hero.propertyPoints == 1);
		row(4);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> hero.propertyPoints == 0);
		assertEquals(vitality + 1, fairy.stats[9]);
		assertEquals(hp + 5, fairy.vitals[1]);
		assertEquals(spirit + 1, fairy.stats[24]);
		assertEquals(mp + 5, fairy.stats[6]);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.pause(400);
		assertEquals("no point, no change", spirit + 1, fairy.stats[24]);

		row(5);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> DialogHelper.current != null);
		Pages.answer(game, true);
		assertEquals(2, hero.propertyPoints);
		assertEquals(0, hero.itemCounts[FRUIT][2]);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> DialogHelper.current != null);
		Pages.answer(game, true);
		assertEquals(2, hero.propertyPoints);

		int attack = Spawner.attack(hero);
		hero.skills[18][1] = 10; // Bond: all the fairy's attack is his
		assertTrue(Spawner.attack(hero) > attack);
		row(0);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> !hero.fairyCalled);
		assertEquals(0, hero.companionType);
		assertNull(fairy.sprite);
		assertTrue("off the map", game.waitFor(() -> !scene.sortedActors.contains(fairy), 1000));
		assertEquals(attack, Spawner.attack(hero));
	}

	/**
	 * Frame by frame (no game loop): once the hero has learnt Fairy Spark, the called fairy strikes
	 * the monsters within two tiles of it every 4 seconds (100 frames) with its attack (twice its
	 * strength) raised by the skill; not before, not those farther off, and nothing once dismissed or
	 * for the hero's own skills.
	 */
	@Test
	public void theFairyReleasesItsLearntSkillOnMonstersInReachOnceItsCooldownHasPassed() {
		BattleScene2 scene = GameHarness.newScene(GameHarness.engine());
		BattleScene hero = scene.player;
		Companion fairy = scene.companion;
		hero.init(10, 15, hero.sprite, hero.spriteInfo, 0, 0);
		for (int i = 0; i < scene.encounters.spawners.size(); i++) {
			((Spawner) scene.encounters.spawners.elementAt(i)).data[3] = (short) (i == 2 ? 2 : -1);
		}
		Spawner slime = (Spawner) scene.encounters.spawners.elementAt(2);
		slime.body.init(10, 23, slime.body.sprite, slime.body.spriteInfo, 0, 0); // 8 tiles off: it stands
		hero.fairyCalled = true;
		fairy.init(10, 15, hero.sprite, hero.spriteInfo, 0, 0);
		hero.skills[4] = new byte[] { 0, 1, 2, 0, 2, 55 }; // Fire Bolt, the hero's
		for (int i = 0; i < 120; i++) {
			scene.updateFrame(0, 0);
		}
		assertEquals("the hero's skill is not the fairy's", 30, slime.data[4]);
		hero.skills[16] = new byte[] { 0, 1, 4, 1, 4, 40 };
		for (int i = 0; i < 120; i++) {
			scene.updateFrame(0, 0);
		}
		assertEquals("out of reach", 30, slime.data[4]);
		slime.body.init(10, 17, slime.body.sprite, slime.body.spriteInfo, 0, 0); // two tiles off
		scene.updateFrame(0, 0);
		int damage = (fairy.stats[7] * 2 * 140 / 100) - 2;
		assertEquals("charged: strength 5 twice, +40%, less the slime's defence 2", 30 - damage, slime.data[4]);
		for (int i = 0; i < 99; i++) {
			scene.updateFrame(0, 0);
			slime.body.init(10, 17, slime.body.sprite, slime.body.spriteInfo, 0, 0);
		}
		assertEquals("not before 4 s", 30 - damage, slime.data[4]);
		scene.updateFrame(0, 0);
		assertEquals(30 - 2 * damage, slime.data[4]);
		hero.fairyCalled = false;
		for (int i = 0; i < 120; i++) {
			scene.updateFrame(0, 0);
			slime.body.init(10, 17, slime.body.sprite, slime.body.spriteInfo, 0, 0);
		}
		assertEquals("dismissed", 30 - 2 * damage, slime.data[4]);
	}
}
