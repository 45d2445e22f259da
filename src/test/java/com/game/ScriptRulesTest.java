package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the map scripts rest on, on a new game's scene driven frame by frame (the game loop is
 * not started): which trigger meets which part of a script at the map's flag, each map's own flags,
 * and the waits of state 18 ending one after another (tools/assets/maps/0.txt and 1.txt; a test's
 * own script is put in map 0's script 1, which has no part).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptRulesTest {
	private BattleScene2 scene;
	private BattleScene hero;

	@Before
	public void newGame() {
		scene = GameHarness.newScene(GameHarness.engine());
		hero = scene.player;
		walkFree();
	}

	private void walkFree() {
		for (int i = 0; i < 10 && state() != 4; i++) {
			scene.updateFrame(0, 0);
		}
		assertEquals(4, state());
	}

	private int state() {
		return scene.packedStateSlot(0, 0, false);
	}

	private Actor actorAt(int x, int y) {
		for (Object o : scene.actorList) {
			Actor a = (Actor) o;
			if (a.state[0] == x && a.state[1] == y) {
				return a;
			}
		}
		throw new AssertionError("no actor on " + x + "," + y);
	}

	/** The hero on tile x,y facing dir, standing. */
	private void place(int x, int y, int dir) {
		hero.init(x, y, hero.sprite, hero.spriteInfo, 0, 0);
		hero.setPose(dir, dir, 0);
	}

	/** Runs script 1 of the map as code (and texts), queued as the map's entry script (type 12) of owner. */
	private void run(int[] code, Actor owner) {
		scene.eventTable[1] = code;
		scene.effectList.addElement(new Effect(1, 12, scene.accessScriptFlag(-1, 1, 0, false), owner));
		scene.gameScreen.pendingMode = 4;
		scene.packedStateSlot(0, 18, true);
	}

	@Test
	public void aTriggerRunsThePartOfItsTypeAtTheScriptsFlag() {
		Actor villager = actorAt(12, 10);
		Actor trigger = actorAt(39, 14);
		assertTrue("the villager's script talks", villager.hasScriptPart(7));
		assertFalse(villager.hasScriptPart(4));
		assertTrue("the spriteless actor is a walk-in trigger", trigger.hasScriptPart(4));
		assertFalse(trigger.hasScriptPart(7));
		// Walked into, the trigger queues its script as a walk-in (type 4) with its flag, and state 18 runs it.
		place(38, 14, 1);
		scene.updateFrame(22, 0);
		assertEquals(18, state());
		Effect walkIn = (Effect) scene.effectList.lastElement();
		assertEquals(2, walkIn.scriptId);
		assertEquals(4, walkIn.type);
		assertEquals(1, walkIn.flag);
		assertEquals("the hero stopped before it", 38, hero.state[0]);
		// The OK key facing the villager queues his script as a talk (type 7).
		scene.effectList.removeAllElements();
		walkFree();
		place(12, 9, 0);
		scene.updateFrame(23, 0);
		assertEquals(18, state());
		assertEquals(7, ((Effect) scene.effectList.lastElement()).type);
		assertEquals(villager, ((Effect) scene.effectList.lastElement()).owner);
		// At a flag with no part of that type nothing starts: the elder talks at flags 1 and 2 only.
		Actor elder = actorAt(9, 5);
		scene.accessScriptFlag(-1, 4, 2, true);
		assertTrue(elder.hasScriptPart(7));
		scene.accessScriptFlag(-1, 4, 3, true);
		assertFalse(elder.hasScriptPart(7));
	}

	@Test
	public void eachMapKeepsItsOwnScriptFlags() {
		scene.accessScriptFlag(-1, 2, 5, true);
		assertFalse("map 0's trigger is off at flag 5", actorAt(39, 14).hasScriptPart(4));
		assertTrue(scene.enterMap(1, 1, 11, 1, false));
		assertEquals("a first visit starts in state 2", 2, state());
		assertEquals(1, scene.accessScriptFlag(-1, 2, 0, false));
		assertTrue("map 1's own script 2 is at its first flag", actorAt(0, 11).hasScriptPart(4));
		walkFree();
		assertTrue(scene.enterMap(0, 38, 14, 3, false));
		assertEquals("a visit again starts in state 1", 1, state());
		assertEquals(5, scene.accessScriptFlag(-1, 2, 0, false));
		assertFalse(actorAt(39, 14).hasScriptPart(4));
	}

	@Test
	public void aScriptRunsToEachWaitAndGoesOnWhenTheWaitEnds() {
		Actor villager = actorAt(12, 10);
		run(new int[] {
				0, 12, 1, 0, // the part the map's entry runs at flag 1
				10, 4, 10, 0, // give 10 gold
				2, 1, 0, 0, // wait 1: the part of type 9 first
				10, 4, 100, 0, // give 100 gold
				2, 9, 3, 0, // wait 3 ticks
				3, 0, 1, 2, // the villager walks 2 tiles right
				2, 10, 0, 0, // wait for the walks
				4, 0, 2, 0, // he turns up (wait 11)
				6, 1, 2, 0, // flag 2 for script 1
				0, 9, 1, 0, // the child's part
				10, 4, 5, 0 }, villager);
		scene.updateFrame(0, 0);
		assertEquals("the commands up to the first wait, in one frame", 10, hero.money);
		assertEquals(1, Effect.waitingFor);
		scene.updateFrame(0, 0);
		assertEquals("wait 1 queues a child of type 9", 2, scene.effectList.size());
		assertEquals(9, ((Effect) scene.effectList.lastElement()).type);
		scene.updateFrame(0, 0);
		assertEquals("the child runs its part and ends", 15, hero.money);
		assertEquals(1, scene.effectList.size());
		scene.updateFrame(0, 0);
		assertEquals("then the script goes on after its wait", 115, hero.money);
		int ticks = 0;
		while (Effect.waitingFor == 9) {
			scene.updateFrame(0, 0);
			ticks++;
		}
		assertEquals("3 ticks and the frame that ends the wait", 4, ticks);
		assertEquals(3, scene.stepIndex);
		scene.updateFrame(0, 0);
		assertEquals(10, Effect.waitingFor);
		assertEquals("walking", 1, villager.state[10]);
		for (int i = 0; i < 40 && Effect.waitingFor == 10; i++) {
			assertEquals(18, state());
			scene.updateFrame(0, 0);
		}
		assertEquals("the walk ends standing two tiles on", 14, villager.state[0]);
		assertEquals(0, villager.state[10]);
		assertEquals(12 * 16 + 8 + 32, villager.stats[0]);
		for (int i = 0; i < 10 && state() == 18; i++) {
			scene.updateFrame(0, 0);
		}
		assertEquals("turned up", 2, villager.state[9]);
		assertEquals(2, scene.accessScriptFlag(-1, 1, 0, false));
		assertEquals("the end of the part ends the script, and state 18 goes back to walking", 4, state());
		assertEquals(0, scene.effectList.size());
	}

	@Test
	public void anOfferedTaskIsAcceptedAndItsDetailPageCountsItsProgress() {
		run(new int[] {
				0, 12, 1, 0,
				10, 0, 0, 1, // give the Wooden Sword (equipment row 0)
				7, 0, 0, 0, // offer task 0: carry it
				10, 4, 1, 0 }, null);
		scene.updateFrame(0, 0);
		assertEquals(12, Effect.waitingFor);
		assertEquals(5, MenuState.current);
		assertEquals(0, scene.pendingTask);
		scene.updateFrame(23, 0); // the task's text
		scene.updateFrame(23, 0); // accepted
		assertEquals(1, scene.taskStates[0][0]);
		scene.updateFrame(0, 0);
		assertEquals("then its detail page", 13, Effect.waitingFor);
		assertEquals(0, scene.pendingItem);
		scene.updateFrame(0, 0);
		assertEquals(4, MenuState.current);
		assertEquals(0, hero.money);
		scene.updateFrame(23, 0);
		assertEquals("closed, the page gives the task up", -1, scene.pendingItem);
		scene.updateFrame(0, 0);
		assertEquals("the sword carried: 1 of 1", 1, scene.taskStates[0][4]);
		scene.updateFrame(0, 0);
		assertEquals("and the script goes on", 1, hero.money);
	}
}
