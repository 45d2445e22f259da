package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

import lib.midp.compat.ui.Canvas2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The arena of map 1 (PetBattle mode 5): the fights of text 13 (name, fee, the monster, the
 * prize), the fee taken first, the fight log replayed, the prize paid on a win.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArenaTest {
	private final GameHarness game = new GameHarness();
	private BattleScene2 scene;
	private PetBattle page;

	@After
	public void stop() {
		game.stop();
	}

	private BattleScene hero() {
		return scene.player;
	}

	/** The key, tile by tile, until done (the hero standing). */
	private void walk(int key, BooleanSupplier done) {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			game.key(key);
			game.waitFor(() -> done.getAsBoolean() || hero().state[10] == 0, 600);
		}
		assertTrue(game.stateLine(), game.waitFor(() -> done.getAsBoolean() && hero().state[10] == 0, 3000));
	}

	private boolean at(int x, int y) {
		return hero().state[0] == x && hero().state[1] == y;
	}

	/** From map 0 to map 1's arena master (3,10), whose lines open the arena. */
	private void openTheArena() {
		walk(KeyEvent.KEYCODE_DPAD_DOWN, () -> hero().state[1] == 14);
		walk(KeyEvent.KEYCODE_DPAD_RIGHT, () -> scene.currentMap == 1 && scene.packedStateSlot(0, 0, false) == 4);
		walk(KeyEvent.KEYCODE_DPAD_RIGHT, () -> at(3, 11));
		walk(KeyEvent.KEYCODE_DPAD_UP, () -> hero().state[9] == 2);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> DialogHelper.current != null);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> Pages.page(game) instanceof PetBattle);
		page = (PetBattle) Pages.page(game);
		assertEquals(5, page.state);
	}

	/** OK on the fight: its fee goes, the log plays to its end, and the result's box comes. */
	private void fight() {
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> page.state == 6, 3000));
		assertTrue(game.stateLine(), game.waitFor(() -> DialogHelper.current != null, 20000));
	}

	/**
	 * The elder's 100 gold pays the slime's fee of 50; with the dice fixed (every blow hits, none is
	 * critical) the fairy wins and the prize, 200 gold less 11%, is paid.
	 */
	@Test
	public void theArenaTakesTheFeeAndPaysThePrizeOnAWin() {
		scene = Pages.newGame(game);
		walk(KeyEvent.KEYCODE_DPAD_RIGHT, () -> at(9, 6));
		walk(KeyEvent.KEYCODE_DPAD_UP, () -> hero().state[9] == 2);
		for (int i = 0; i < 8 && !(scene.packedStateSlot(0, 0, false) == 4 && MenuState.current == -1 && hero().money > 0); i++) {
			game.key(KeyEvent.KEYCODE_DPAD_CENTER);
			game.pause(600);
		}
		assertEquals(100, hero().money);
		openTheArena();
		Pages.dice(game, 50);
		fight();
		assertEquals(50 + 178, hero().money);
		assertEquals(1, scene.arenaWins);
		Pages.answer(game, true);
		assertEquals(5, page.state);
	}

	/**
	 * Without the fee there is no fight; a lost fight keeps the fee and pays nothing (Back skips the
	 * log); a win pays the record's item (1 to 3 HP potions), and beating the last record gives
	 * achievement 26.
	 */
	@Test
	public void theFeeTheLossAndThePrizes() {
		scene = Pages.newGame(game);
		openTheArena();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.waitFor(() -> DialogHelper.current != null, 5000));
		assertEquals(5, page.state);
		Pages.answer(game, true);

		hero().money = 100;
		Pages.dice(game, 99); // the fairy's blows all miss
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> page.state == 6, 3000));
		assertEquals(50, hero().money);
		Pages.press(game, KeyEvent.KEYCODE_SOFT_RIGHT, () -> DialogHelper.current != null);
		Pages.answer(game, true);
		assertEquals(50, hero().money);
		assertEquals(0, scene.arenaWins);

		scene.companion.stats[10] = 10000;
		scene.companion.stats[8] = 100;
		hero().money = 5000;
		Pages.dice(game, 50);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedIndex == 1);
		fight();
		Pages.answer(game, true);
		assertEquals(3, hero().itemCounts[1][2]);
		assertEquals(5000 - 100, hero().money);
		for (int i = 2; i <= 6; i++) {
			int next = i;
			Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedIndex == next);
		}
		assertEquals(0, scene.achievementFlags[26]);
		fight();
		assertEquals(1, scene.achievementFlags[26]);
		assertEquals(2, scene.arenaWins);
		Pages.answer(game, true);
	}

	/**
	 * The scene frame by frame: a key that comes on the frame that settles a finished fight only
	 * settles it; it neither pays for nor starts another fight.
	 */
	@Test
	public void theKeyOnTheFrameThatSettlesAFightStartsNoOther() {
		scene = GameHarness.newScene(GameHarness.engine());
		scene.lastDirectionX = 5; // what the arena master's script asks: the arena's page
		scene.packedStateSlot(0, 17, true);
		scene.updateFrame(0, 0);
		page = (PetBattle) scene.handlers.elementAt(0);
		hero().money = 100;
		Pages.dice(game, 99); // the fairy's blows all miss: a loss, no prize
		scene.updateFrame(23, 0);
		assertEquals(6, page.state);
		Canvas2 canvas = new Canvas2(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
		for (int i = 0; i < 3000 && !page.resultPending; i++) {
			scene.updateFrame(0, 0);
			page.render(canvas);
		}
		assertTrue("the log played to its end", page.resultPending);
		new Thread(() -> { // the result's box waits for a key: OK, as the Activity passes it on
			while (DialogHelper.current == null) {
				GameScreen.sleep(5);
			}
			scene.gameScreen.keyPressed(KeyEvent.KEYCODE_DPAD_CENTER);
		}).start();
		scene.updateFrame(23, 0);
		assertEquals(5, page.state);
		assertEquals("one fee", 50, hero().money);
	}
}
