package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

/** What the menu pages' tests share: a new game, a page opened by its keys, keys until they show. */
final class Pages {
	private Pages() {
	}

	/** Starts the game and takes New game, the hero walking on map 0. */
	static BattleScene2 newGame(GameHarness game) {
		game.toTitle();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.stateLine(), game.waitFor(() -> GameScreen.state == 101 && game.scene() != null
				&& game.scene().packedStateSlot(0, 0, false) == 4, 15000));
		return game.scene();
	}

	/** The open page, or null. */
	static BaseScreen page(GameHarness game) {
		BattleScene2 scene = game.scene();
		return MenuState.current == -1 || scene.handlers.size() == 0 ? null : (BaseScreen) scene.handlers.elementAt(0);
	}

	/** The menu key, then the right key until page n of the ring shows, with its list open (the down key). */
	static BaseScreen open(GameHarness game, int n) {
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_MENU, () -> page(game) != null));
		for (int i = 0; i < n; i++) {
			int next = i + 1;
			assertTrue(game.stateLine(), game.keyUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> MenuState.current == next && page(game) != null));
		}
		BaseScreen page = page(game);
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_DOWN, () -> page.panelOpen == 1));
		return page;
	}

	/** The menu key, then the right key round the ring until page n shows (its list still shut). */
	static BaseScreen ring(GameHarness game, int n) {
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_MENU, () -> page(game) != null));
		for (int i = 0; i < n; i++) {
			int next = i + 1;
			assertTrue(game.stateLine(), game.keyUntil(KeyEvent.KEYCODE_DPAD_RIGHT, () -> MenuState.current == next && page(game) != null));
		}
		return page(game);
	}

	/**
	 * From the start down the road to 10,19, among map 0's slimes: a blow at the one from below, the
	 * hotkey-1 skill at the two beside him; their EXP make level 2 (1 skill point, 3 attribute points).
	 */
	static void toLevelTwo(GameHarness game) {
		BattleScene2 scene = game.scene();
		BattleScene hero = scene.player;
		String[][] road = { { "6,15", "" + KeyEvent.KEYCODE_DPAD_DOWN }, { "10,15", "" + KeyEvent.KEYCODE_DPAD_RIGHT },
				{ "10,19", "" + KeyEvent.KEYCODE_DPAD_DOWN } };
		for (String[] leg : road) {
			for (int i = 0; i < 30 && !leg[0].equals(hero.state[0] + "," + hero.state[1]); i++) {
				game.key(Integer.parseInt(leg[1]));
				game.pause(80);
			}
			assertEquals(leg[0], hero.state[0] + "," + hero.state[1]);
		}
		for (int i = 0; i < 20 && scene.killCount == 0; i++) {
			game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		for (int i = 0; i < 12 && scene.killCount < 3; i++) {
			game.key(KeyEvent.KEYCODE_1);
		}
		assertTrue(game.stateLine(), game.waitFor(() -> hero.stats[25] == 2 && hero.skillPoints == 1, 3000));
	}

	/** Walks the hero from the start to the chest of map 0 and opens it: it gives the Wooden Sword. */
	static void openTheChest(GameHarness game) {
		BattleScene hero = game.scene().player;
		for (String tile : new String[] { "7,6", "8,6", "9,6", "10,6", "11,6", "12,6", "13,6", "14,6", "14,5" }) {
			int key = tile.equals("14,5") ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_RIGHT;
			press(game, key, () -> tile.equals(hero.state[0] + "," + hero.state[1]) && hero.state[10] == 0);
		}
		press(game, KeyEvent.KEYCODE_DPAD_CENTER, () -> DialogHelper.current != null); // the chest, above him
		answer(game, true);
		assertTrue(game.waitFor(() -> hero.bagEquipment.size() == 1, 3000));
	}

	/** From now on every roll of the scene's dice (randomBelow) comes out as value modulo its limit. */
	static void dice(GameHarness game, int value) {
		try {
			java.lang.reflect.Field rng = BattleScene2.class.getDeclaredField("rng");
			rng.setAccessible(true);
			rng.set(game.scene(), new java.util.Random() {
				@Override
				public int nextInt() {
					return value;
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The cursor key until the open popup's cursor is on the option (an action id of the inventory and forge). */
	static void choose(GameHarness game, BaseScreen page, int option) {
		assertTrue(game.waitFor(() -> page.subMenu == 1, 3000));
		for (int i = 0; i < 12 && page.menuList[page.cursorIndex] != option; i++) {
			game.key(KeyEvent.KEYCODE_DPAD_DOWN);
			game.pause(100);
		}
		assertEquals(option, page.menuList[page.cursorIndex]);
	}

	/** A key, sent again until the condition holds. */
	static void press(GameHarness game, int key, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
			game.key(key);
			if (game.waitFor(done, 3000)) {
				return;
			}
		}
		assertTrue(game.stateLine(), done.getAsBoolean());
	}

	/**
	 * The box on screen is answered by OK (or Back); it must come. A message that follows it is
	 * closed too (a key's release may already have closed it, as on a device).
	 */
	static void answer(GameHarness game, boolean ok) {
		assertTrue(game.stateLine(), game.waitFor(() -> DialogHelper.current != null, 5000));
		press(game, ok ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_SOFT_RIGHT, () -> DialogHelper.current == null);
		for (int i = 0; i < 5 && game.waitFor(() -> DialogHelper.current != null, 600); i++) {
			game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		assertTrue(game.waitFor(() -> DialogHelper.current == null, 2000));
	}
}
