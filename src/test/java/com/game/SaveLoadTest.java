package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules of saving and loading, on a scene driven frame by frame (the game loop is not started). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	private GameScreen game;
	private BattleScene2 scene;

	@Before
	public void newGame() {
		game = GameHarness.engine();
		scene = GameHarness.newScene(game);
		frames();
	}

	private void frames() {
		for (int i = 0; i < 10 && scene.packedStateSlot(0, 0, false) != 4; i++) {
			scene.updateFrame(0, 0);
		}
		assertEquals(4, scene.packedStateSlot(0, 0, false));
	}

	/**
	 * Runs action on a thread of its own, as the game loop would, waits for the box it shows and
	 * answers it with OK; the box's text.
	 */
	private String box(Runnable action) throws Exception {
		Thread loop = new Thread(action);
		loop.start();
		for (int i = 0; i < 500 && DialogHelper.current == null; i++) {
			Thread.sleep(10);
		}
		Field lines = DialogHelper.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String text = DialogHelper.current == null ? null : String.join(" ", (String[]) lines.get(DialogHelper.current));
		game.keyPressed(23);
		game.keyReleased(23);
		loop.join(5000);
		return text;
	}

	/** The save/load screen as GameScreen runs it in state 103: its first frame, then each key. */
	private PurchaseFlow screen(boolean saving, int... keys) throws Exception {
		PurchaseFlow flow = new PurchaseFlow(scene);
		game.confirmed = false;
		flow.update(saving, 0, 0);
		for (int key : keys) {
			if (saving && key == 12) {
				assertEquals("Successfully saved.", box(() -> flow.update(true, key, 0)));
			} else {
				flow.update(saving, key, 0);
			}
		}
		return flow;
	}

	/** A save (from the screen, into slot 2) holds what the game holds; loading it after a new game brings it all back. */
	@Test
	public void aSaveHoldsTheGameAndLoadingBringsItBack() throws Exception {
		scene.enterMap(1, 5, 7, 1, false);
		frames();
		BattleScene hero = scene.player;
		hero.money = 1234;
		hero.addExperience(500, true);
		hero.itemCounts[0][2] = 7;
		hero.equipSlots[0][0] = 3;
		hero.bagEquipment.addElement(new short[] { 5, 1, 2 });
		hero.skills[0][1] = 2;
		hero.hotkeySkills[1] = 0;
		hero.skillPoints = 3;
		hero.propertyPoints = 4;
		hero.fairyTutorial = true;
		hero.companionType = 1;
		scene.taskStates[3][4] = 2;
		scene.scriptFlags[1][0] = 0;
		scene.visitedMaps[5] = 1;
		scene.achievementFlags[12] = 1;
		scene.achievementPoints = 200;
		scene.killCount = 9;
		scene.autoRegain[0] = 30;
		Encounters.enabled = true;
		game.slotBuffer[1] = 1;
		int level = hero.stats[25];
		assertTrue(level > 1);
		screen(true, 20, 20, 12);
		assertEquals(2, GameScreen.pendingIndex);
		// A purchase made after the save stays with it: the shop and the rewards store it with save().
		game.slotBuffer[2] = 1;
		new PurchaseFlow(scene).save();

		scene.startNewGame();
		frames();
		Encounters.enabled = false;
		assertEquals(0, scene.currentMap);
		assertEquals(-1, GameScreen.pendingIndex);
		assertEquals(1, screen(false, 20, 20, 12).getResult());
		hero = scene.player;
		assertEquals(1, scene.currentMap);
		assertEquals("5,7", hero.state[0] + "," + hero.state[1]);
		assertEquals(1, hero.state[9]);
		assertEquals(level, hero.stats[25]);
		assertEquals(1234, hero.money);
		assertEquals(7, hero.itemCounts[0][2]);
		assertEquals(3, hero.equipSlots[0][0]);
		assertEquals(1, hero.bagEquipment.size());
		assertEquals(2, hero.skills[0][1]);
		assertEquals(0, hero.hotkeySkills[1]);
		assertEquals(3, hero.skillPoints);
		assertEquals(4, hero.propertyPoints);
		assertTrue(hero.fairyTutorial);
		assertEquals("the fairy came along", 1, hero.companionType);
		assertEquals(2, scene.taskStates[3][4]);
		assertEquals(0, scene.scriptFlags[1][0]);
		assertEquals(1, scene.visitedMaps[5]);
		assertEquals(1, scene.achievementFlags[12]);
		assertEquals(200, scene.achievementPoints);
		assertEquals(9, scene.killCount);
		assertEquals(30, scene.autoRegain[0]);
		assertTrue(Encounters.enabled);
		assertArrayEquals(new byte[] { 0, 1, 1, 0, 0, 0, 0, 0, 0 }, game.slotBuffer);
		assertEquals("quick saves go to the loaded slot", 2, GameScreen.pendingIndex);
		assertTrue(game.confirmed);
	}

	/** Loading an empty slot loads nothing and stays on the screen; Back leaves it. */
	@Test
	public void anEmptySlotLoadsNothing() throws Exception {
		BattleScene hero = scene.player;
		PurchaseFlow flow = screen(false, 20, 12);
		assertEquals(0, flow.getResult());
		assertFalse(game.confirmed);
		assertEquals(hero, scene.player);
		assertEquals(-1, GameScreen.pendingIndex);
		flow.update(false, -5, 0);
		assertTrue(game.confirmed);
		assertEquals(0, flow.getResult());
	}

	/**
	 * Saving from the system page and the hero's quick save are refused on the listed maps; the
	 * quick save needs a slot first and then saves into it.
	 */
	@Test
	public void refusedMapsAndTheQuickSave() throws Exception {
		GameScreen.state = 101;
		for (int map : new int[] { 0, 24, 59 }) {
			scene.currentMap = (byte) map;
			assertEquals("This map cannot save", box(() -> game.onMenuAction(0, 1)));
			assertEquals(101, GameScreen.state);
			assertEquals("This map cannot save", box(() -> scene.updateFrame(99, 0)));
		}
		scene.enterMap(1, 5, 7, 1, false);
		frames();
		game.onMenuAction(0, 1);
		assertEquals(103, GameScreen.state);
		GameScreen.state = 101;
		assertEquals("Quick saving failed, please create a record first.", box(() -> scene.updateFrame(99, 0)));
		GameScreen.pendingIndex = 1;
		assertEquals("Successfully saved.", box(() -> scene.updateFrame(99, 0)));
		scene.startNewGame();
		frames();
		assertEquals(1, screen(false, 20, 12).getResult());
		assertEquals(1, scene.currentMap);
		assertEquals("5,7", scene.player.state[0] + "," + scene.player.state[1]);
	}
}
