package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The skills page (MagicHandler) and its tree (tools/assets/tables/0.txt): Whirl 0, Cleave 1
 * (needs Whirl 1), Fire Bolt 4 (needs nothing, 6 MP, cooldown 2 s, power 55), Ice Shard 8 (needs
 * Whirl 1 and Fire Bolt 1), Keen Eye 12 (passive), Fairy Spark 16, Fairy Storm 17 (the fairy's).
 * On the tree right goes 0, 4, 8, 16, 12 and down 0, 1, 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkillsPageTest {
	private final GameHarness game = new GameHarness();
	private BattleScene hero;
	private MagicHandler page;

	@After
	public void stop() {
		game.stop();
	}

	/** The skills page (page 2 of the ring) with its tree open, the cursor on Whirl. */
	private void openTheTree() {
		page = (MagicHandler) Pages.ring(game, 2);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.panelOpen == 1);
	}

	/** The cursor key until the tree's cursor is on skill. */
	private void to(int key, int skill) {
		Pages.press(game, key, () -> page.selectedIndex == skill);
	}

	/** OK on the tree: the skill's options. */
	private void options() {
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> page.subMenu == 3);
	}

	/** Options, LEARN: the level rises, or a message tells why not (answered). */
	private void learn(boolean learnt) {
		int level = hero.skills[page.selectedIndex][1];
		options();
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> page.subMenu == 0 || DialogHelper.current != null);
		if (!learnt) {
			Pages.answer(game, true);
		}
		assertTrue(game.waitFor(() -> page.subMenu == 0, 2000));
		assertEquals(level + (learnt ? 1 : 0), hero.skills[page.selectedIndex][1]);
	}

	/** Options, HOTKEY, the picker's slot, OK. */
	private void hotkey(int slot) {
		options();
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.cursorIndex == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> page.subMenu == 1);
		while (page.slotIndex < slot) {
			int next = page.slotIndex + 1;
			Pages.press(game, KeyEvent.KEYCODE_DPAD_RIGHT, () -> page.slotIndex == next);
		}
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> page.subMenu == 0);
	}

	/**
	 * From the start: level 2's skill point is refused for Cleave (Whirl not learnt) and learns Fire
	 * Bolt; Fire Bolt goes on the second hotkey (key 3) and, back among the slimes, is cast at them.
	 */
	@Test
	public void aPointLearnsASkillWhoseNeedsAreMetThatGoesOnAHotkeyAndIsCastInAFight() {
		BattleScene2 scene = Pages.newGame(game);
		hero = scene.player;
		Pages.toLevelTwo(game);
		openTheTree();
		to(KeyEvent.KEYCODE_DPAD_DOWN, 1);
		learn(false);
		assertEquals(1, hero.skillPoints);
		to(KeyEvent.KEYCODE_DPAD_UP, 0);
		to(KeyEvent.KEYCODE_DPAD_RIGHT, 4);
		learn(true);
		assertEquals(0, hero.skillPoints);
		hotkey(1);
		assertEquals(4, hero.hotkeySkills[1]);
		assertEquals("Whirl keeps the first", 0, hero.hotkeySkills[0]);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> page.panelOpen == 0);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> MenuState.current == -1);

		int kills = scene.killCount;
		int mp = hero.stats[4];
		for (int i = 0; i < 60 && scene.killCount == kills; i++) {
			game.key(KeyEvent.KEYCODE_3); // the slimes come back and at him
			game.pause(200);
		}
		assertTrue(game.stateLine(), scene.killCount > kills);
		assertEquals("Fire Bolt was cast", 4, hero.state[44]);
		assertTrue("its MP", hero.stats[4] < mp);
	}

	/**
	 * Learning needs every skill the table names at its level, a level below the top and a point,
	 * and copies the table's cooldown and power; the reset costs 30000 gold (refused below it) and
	 * gives every level back as points and empties the hotkeys.
	 */
	@Test
	public void learningNeedsTheSkillsBelowALevelBelowTheTopAndAPointAndTheResetCosts30000() {
		hero = Pages.newGame(game).player;
		hero.skillPoints = 1;
		openTheTree();
		to(KeyEvent.KEYCODE_DPAD_RIGHT, 4);
		to(KeyEvent.KEYCODE_DPAD_RIGHT, 8);
		learn(false);
		hero.skills[0][1] = 1;
		learn(false);
		hero.skills[4][1] = 1;
		learn(true);
		assertEquals(0, hero.skillPoints);
		assertArrayEquals("type 0, cooldown 2 s (charged), power 55", new byte[] { 0, 1, 2, 0, 2, 55 }, hero.skills[8]);
		learn(false); // no point
		hero.skillPoints = 1;
		hero.skills[8][1] = 10;
		learn(false); // the top level
		assertEquals(1, hero.skillPoints);

		hero.money = 29999;
		Pages.press(game, KeyEvent.KEYCODE_0, () -> DialogHelper.current != null);
		Pages.answer(game, true); // then: not enough money
		assertEquals(10, hero.skills[8][1]);
		assertEquals(29999, hero.money);
		hero.money = 30000;
		Pages.press(game, KeyEvent.KEYCODE_0, () -> DialogHelper.current != null);
		Pages.answer(game, true);
		assertEquals(0, hero.money);
		assertEquals("1 + Whirl 1 + Fire Bolt 1 + Ice Shard 10", 13, hero.skillPoints);
		for (int s = 0; s < hero.skills.length; s++) {
			assertEquals(0, hero.skills[s][1]);
		}
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1 }, hero.hotkeySkills);
	}

	/**
	 * A skill sits on one hotkey only; a passive skill (and the one opened after another's options)
	 * offers no hotkey, an unlearnt one refuses it; the details of a text that fits do not scroll.
	 */
	@Test
	public void aSkillHoldsOneHotkeyPassivesHaveNoneAndTheDetailsScrollOnlyPastTheBox() {
		hero = Pages.newGame(game).player;
		hero.skills[4][1] = 1;
		openTheTree();
		to(KeyEvent.KEYCODE_DPAD_RIGHT, 4);
		hotkey(2);
		assertEquals(4, hero.hotkeySkills[2]);
		hotkey(0);
		assertArrayEquals(new byte[] { 4, -1, -1, -1, -1, -1 }, hero.hotkeySkills);

		to(KeyEvent.KEYCODE_DPAD_RIGHT, 8);
		to(KeyEvent.KEYCODE_DPAD_RIGHT, 16);
		to(KeyEvent.KEYCODE_DPAD_RIGHT, 12);
		options();
		assertArrayEquals("LEARN and INFO", new byte[] { 1, 8 }, page.menuList);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> page.subMenu == 0);

		to(KeyEvent.KEYCODE_DPAD_LEFT, 16);
		to(KeyEvent.KEYCODE_DPAD_DOWN, 17);
		options();
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.cursorIndex == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> page.subMenu == 2);
		game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		game.pause(300);
		assertEquals("Fairy Storm's text fits the box", 0, page.textScroll);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> page.subMenu == 0);

		to(KeyEvent.KEYCODE_DPAD_LEFT, 9);
		to(KeyEvent.KEYCODE_DPAD_LEFT, 5);
		options();
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.cursorIndex == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> DialogHelper.current != null);
		Pages.answer(game, true); // learn it first
		assertArrayEquals(new byte[] { 4, -1, -1, -1, -1, -1 }, hero.hotkeySkills);
	}
}
