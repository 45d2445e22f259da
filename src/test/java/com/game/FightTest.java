package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.obvator.thor2enfree.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The fights from the start, by input only: on map 0 three slimes stand round 10,22, below the road
 * (tools/assets/tables/6.txt), and come at the hero once he is within six tiles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightTest {
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/** Title row 0, New game. */
	private void newGame() {
		assertTrue(game.tapUntil(150, 110, () -> GameScreen.state == 101 && game.scene().packedStateSlot(0, 0, false) == 4));
	}

	/** Presses key until the hero stands on the tile. */
	private void walkTo(int key, String tile) {
		for (int i = 0; i < 30 && !tile.equals(game.hero().state[0] + "," + game.hero().state[1]); i++) {
			game.key(key);
			game.pause(80);
		}
		assertEquals(tile, game.hero().state[0] + "," + game.hero().state[1]);
	}

	/** Down the road from 6,6, along it and down to 10,19, among the slimes. */
	private void toTheSlimes() {
		walkTo(KeyEvent.KEYCODE_DPAD_DOWN, "6,15");
		walkTo(KeyEvent.KEYCODE_DPAD_RIGHT, "10,15");
		walkTo(KeyEvent.KEYCODE_DPAD_DOWN, "10,19");
	}

	/** The attack key and a hotkey skill kill the slimes; their gold is picked up; EXP, level 2. */
	@Test
	public void attackAndSkillKillMonstersWhoseDropsArePickedUpForALevel() {
		game.toTitle();
		newGame();
		toTheSlimes();
		// The slime from below stops in front of him (he faces down); blows kill it.
		for (int i = 0; i < 20 && game.scene().killCount == 0; i++) {
			game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		assertEquals(game.stateLine(), 1, game.scene().killCount);
		assertEquals("no skill yet", 50, game.hero().stats[4]);
		// The two beside him: the skill of hotkey 1 strikes round him.
		int mp = 50;
		for (int i = 0; i < 12 && game.scene().killCount < 3; i++) {
			game.key(KeyEvent.KEYCODE_1);
			mp = Math.min(mp, game.hero().stats[4]);
		}
		assertEquals(game.stateLine(), 3, game.scene().killCount);
		assertTrue("the casts took MP", mp < 50);
		assertTrue(game.stateLine(), game.waitFor(() -> game.scene().encounters.drops.isEmpty(), 3000));
		assertEquals("12 gold each", 36, game.hero().money);
		assertEquals("120 EXP: level 2", 2, game.hero().stats[25]);
		assertEquals(20, game.hero().experience[0]);
	}

	/** Below half his MP, then his HP, a potion of each is used by itself. */
	@Test
	public void potionsAreUsedByThemselvesBelowTheThresholds() {
		game.toTitle();
		newGame();
		for (int i = 0; i < 12 && game.hero().itemCounts[4][2] == 10; i++) {
			game.key(KeyEvent.KEYCODE_1); // 5 MP a cast
		}
		assertEquals(game.stateLine(), 9, game.hero().itemCounts[4][2]);
		assertTrue(game.hero().stats[4] >= 25);
		toTheSlimes();
		assertTrue(game.stateLine(), game.waitFor(() -> game.hero().itemCounts[0][2] == 9, 20000));
		assertTrue(game.stateLine(), game.hero().vitals[0] >= 50);
	}

	/**
	 * With no auto-potion, the slimes bring his HP to 0; the revive (SMS product 8) is offered,
	 * refused, and the game ends back on the title.
	 */
	@Test
	public void atZeroHPTheReviveIsOfferedAndRefusedTheGameEnds() {
		game.toTitle();
		assertTrue(game.tapUntil(150, 210, () -> GameScreen.state == 2)); // Settings
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_DOWN, () -> game.game().optionIndex == 1));
		for (int regain : new int[] {40, 30, 20, 10, 0}) {
			assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_LEFT, () -> game.scene().autoRegain[0] == regain));
			game.pause(100);
		}
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_SOFT_LEFT, () -> GameScreen.state == 100));
		newGame();
		toTheSlimes();
		assertTrue(game.stateLine(), game.waitFor(() -> game.dialog() != null, 30000));
		assertTrue(game.dialogText(), game.dialogText().contains(GameActivity.shopItems[8][0]));
		assertEquals(0, game.hero().vitals[0]);
		game.dialogButton(false);
		assertTrue(game.waitFor(() -> DialogHelper.current != null, 3000)); // Game over
		assertFalse(GameActivity.debugMode);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 100));
	}

	/**
	 * The rate button opens the rate dialog; rating gives 30000 gold, once, and the
	 * gold's achievement shows its banner.
	 */
	@Test
	public void ratingGivesGoldOnceAndItsAchievementShowsItsBanner() {
		game.toTitle();
		newGame();
		assertTrue(game.tapUntil(410, 22, () -> game.dialog() != null));
		game.dialogButton(true);
		assertTrue(game.waitFor(() -> game.hero().money == 30000, 3000));
		assertTrue(game.waitFor(() -> game.scene().achievementPending, 1000));
		assertEquals("Madman of Golden Coin", game.scene().missionTitles[game.scene().achievementSlot]);
		// The banner's dark strip across the screen at y 200.
		assertTrue(game.waitFor(() -> {
			synchronized (game.view.getHolder()) {
				return game.frame().getPixel(20, 215) == 0xFF1F2F4F;
			}
		}, 1000));
		game.tap(410, 22);
		game.pause(1000);
		assertNull("rated: no button, no dialog", game.dialog());
		assertEquals(30000, game.hero().money);
	}
}
