/*
 * Tests the fight rules on a bare BattleScene2 that advances only when a test calls updateFrame,
 * so each step and its timing are exact. Before each test, the hero is set on 10,19 with slime 2
 * alone on the tile below him. The helpers step frames with or without a key, pin the scene's
 * random draws to 0 by reflection, and look for a damage number among the scene's effects. Each
 * assertion reads the hero's and the slime's arrays directly. The static defeat flag is cleared
 * after each test.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules of the fights, on a new game's scene driven frame by frame (the game loop is not
 * started): the damage of blows, skills and monsters' strikes, the cooldown and MP of a hotkey
 * skill, the levels, what a kill leaves and how it is picked up, and the auto-potions and the fall.
 * Map 0's slimes (tools/assets/tables/6.txt): 30 HP, attack 20, defence 2, 40 EXP, 12 gold; slime 2
 * stands on 10,23 and may leave MP potion row 4 (30%). A new hero: attack 10, defence 10, 100 HP, 50 MP.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightRulesTest {
	private BattleScene2 scene;
	private BattleScene hero;
	/**
	 * The only spawner left active; its data[4] is the slime's HP, 30 when whole.
	 */
	private Spawner slime;

	@Before
	public void newGame() {
		scene = GameHarness.newScene(GameHarness.engine());
		hero = scene.player;
		// The hero on 10,19 facing down, slime 2 alone just below him.
		hero.init(10, 19, hero.sprite, hero.spriteInfo, 0, 0);
		hero.setPose(0, 0, 0);
		for (int i = 0; i < scene.encounters.spawners.size(); i++) {
			// The tests use data[3] = -1 to take a spawner out of the fight, as later tests also
			// do with slime 2 itself.
			if (i != 2) {
				((Spawner) scene.encounters.spawners.elementAt(i)).data[3] = -1;
			}
		}
		slime = (Spawner) scene.encounters.spawners.elementAt(2);
		// On 10,20, the tile below the hero, so a blow aimed down reaches it.
		slime.body.init(10, 20, slime.body.sprite, slime.body.spriteInfo, 0, 0);
	}

	@After
	public void clearTheDefeat() {
		// defeatHandled is static, so a fall in one test would otherwise still be set in the next
		// test run in the same JVM.
		BattleScene.defeatHandled = false;
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++) {
			scene.updateFrame(0, 0);
		}
	}

	/** The attack key, then the blow's frames (it strikes on the third) and one to stand again. */
	private void blow() {
		// Key code 23 is Android's DPAD_CENTER, the attack key; the key frame plus three more make
		// up the four frames of a blow.
		scene.updateFrame(23, 0);
		frames(3);
	}

	/** Makes the scene's randomBelow always 0: every chance comes true, no blow is critical. */
	private void noLuck() throws ReflectiveOperationException {
		Field rng = BattleScene2.class.getDeclaredField("rng");
		rng.setAccessible(true);
		// Only nextInt() is overridden; it always returns 0.
		rng.set(scene, new Random() {
			@Override
			public int nextInt() {
				return 0;
			}
		});
	}

	private boolean shows(int number) {
		for (int i = 0; i < scene.encounters.effects.size(); i++) {
			int[] e = (int[]) scene.encounters.effects.elementAt(i);
			// A damage number is an effect whose e[0] is -1 and whose e[1] is the amount shown.
			if (e[0] == -1 && e[1] == number) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void blowsSkillsAndStrikesHurtByAttackLessDefence() throws ReflectiveOperationException {
		noLuck();
		hero.critRate = 0;
		blow();
		// 30 HP less (10 - 2) = 22, shown as 8.
		assertEquals("a blow: attack 10 less defence 2", 22, slime.data[4]);
		assertTrue("shown over the slime", shows(8));
		assertEquals("its strike on touching him: 20 less his defence 10", 90, hero.vitals[0]);
		assertTrue(shows(10));
		hero.critRate = 100;
		blow();
		// 22 less 2 × 8 = 6.
		assertEquals("a critical blow doubles", 6, slime.data[4]);
		hero.critRate = 0;
		slime.data[4] = 30;
		hero.skills[0] = new byte[] {0, 2, 2, 0, 2, 50};
		scene.updateFrame(8, 0);
		// 30 less (20 - 2) = 12.
		assertEquals("a level 2 skill of power 50: attack 20 less 2, on a foe beside him", 12, slime.data[4]);
		assertEquals("two hits in a row", 3, hero.hitStreak);
		// With stats[12] at 100, a strike of 20 less 100 would be negative; the floor of 1 leaves
		// 100 - 1 = 99.
		hero.stats[12] = 100;
		hero.vitals[0] = 100;
		frames(30);
		assertEquals("a strike does at least 1", 99, hero.vitals[0]);
		Encounters.enabled = true; // flying
		frames(30);
		// The flag is static and set back at once, so it does not spill into later frames or
		// tests.
		Encounters.enabled = false;
		assertEquals("a flying hero is left be", 99, hero.vitals[0]);
	}

	@Test
	public void aHotkeySkillCostsItsMPAndWaitsForItsCooldown() {
		// Zeroing this threshold keeps an MP potion from refilling MP, which later falls to 4 of
		// 50.
		scene.autoRegain[1] = 0;
		slime.data[3] = -1;
		hero.skills[0] = new byte[] {0, 1, 2, 0, 2, 50}; // learned: cooldown 2 s, charged
		scene.updateFrame(8, 0);
		assertEquals("MP 5", 45, hero.stats[4]);
		assertEquals("2 s of 25 frames", 50, hero.actionTimers[0]);
		frames(3);
		scene.updateFrame(8, 0);
		assertEquals("refused while it cools down", 45, hero.stats[4]);
		// Fifty-three frames outlast the 50-frame cooldown, so the next cast goes through: 45 - 5
		// = 40.
		frames(50);
		scene.updateFrame(8, 0);
		assertEquals("cast again once cooled down", 40, hero.stats[4]);
		frames(60);
		// Four MP is below the cost of 5.
		hero.stats[4] = 4;
		scene.updateFrame(8, 0);
		assertEquals("refused without its MP", 4, hero.stats[4]);
	}

	@Test
	public void experienceRaisesLevelsThatGrowTheHero() {
		hero.addExperience(99, false);
		assertEquals(1, hero.stats[25]);
		hero.vitals[0] = 10;
		hero.addExperience(1, false);
		assertEquals(2, hero.stats[25]);
		assertEquals("a point more in each attribute", 6, hero.stats[7]);
		assertEquals(6, hero.stats[24]);
		assertEquals("HP 100 + 25, refilled", 125, hero.vitals[0]);
		assertEquals(125, hero.vitals[1]);
		assertEquals("MP 50 + 15", 65, hero.stats[6]);
		assertEquals("3 points to spend and a skill point", 3, hero.propertyPoints);
		assertEquals(1, hero.skillPoints);
		assertEquals("the next level at 100 + 1 + 100", 201, hero.experience[1]);
		// 201 reaches level 3 and 305 reaches level 4; the 10 left over count toward the threshold
		// of 414.
		hero.addExperience(201 + 305 + 10, false);
		assertEquals("one gain, two levels, the rest kept", 4, hero.stats[25]);
		assertEquals(10, hero.experience[0]);
		assertEquals(414, hero.experience[1]);
		scene.gameScreen.slotBuffer[1] = 1; // the double EXP bought
		// Doubled, 10 + 2 × 202 = 414, exactly the threshold for level 5.
		hero.addExperience(202, false);
		assertEquals(5, hero.stats[25]);
		assertFalse(scene.achievementPending);
		hero.addExperience(530 + 655 + 791 + 940 + 1104, true);
		assertEquals(10, hero.stats[25]);
		assertTrue("level 10 unlocks its achievement", scene.achievementPending);
		assertEquals(16, scene.achievementSlot);
	}

	@Test
	public void aKillLeavesItsGoldAndItemThatArePickedUpAndItComesBack() throws ReflectiveOperationException {
		noLuck();
		// Raised so a single blow kills the 30-HP slime.
		hero.stats[23] = 30;
		scene.updateFrame(23, 0);
		frames(2); // the blow's last frame
		assertTrue("dead", slime.data[4] <= 0);
		assertEquals(1, scene.killCount);
		assertEquals(40, hero.experience[0]);
		assertEquals("its gold and, by chance, its item", 2, scene.encounters.drops.size());
		short[] gold = (short[]) scene.encounters.drops.elementAt(0);
		assertEquals(12, gold[0]);
		assertEquals(4, gold[3]);
		short[] item = (short[]) scene.encounters.drops.elementAt(1);
		assertEquals(4, item[0]);
		assertEquals(6, item[3]);
		// Sixty-four equipment entries fill the bag, and the zeroed count shows whether the
		// dropped item is taken.
		hero.itemCounts[4][2] = 0;
		for (int i = 0; i < 64; i++) {
			hero.bagEquipment.addElement(new short[11]);
		}
		frames(10);
		assertEquals("the gold is picked up", 12, hero.money);
		assertEquals("the item stays while the bag is full", 1, scene.encounters.drops.size());
		assertEquals(scene.hintStrings[39], hero.messageLog.elementAt(hero.messageLog.size() - 2));
		hero.bagEquipment.removeAllElements();
		// At 99 the item is taken off the map, but the stack does not grow.
		hero.itemCounts[4][2] = 99;
		frames(2);
		assertEquals("taken, but a stack stops at 99", 0, scene.encounters.drops.size());
		assertEquals(99, hero.itemCounts[4][2]);
		// Two hundred fifty frames are 10 s at 25 frames a second; the slime's stats[0] is 10 × 16
		// + 8 = 168.
		frames(250);
		assertEquals("back whole after 10 s", 30, slime.data[4]);
		assertEquals(10 * 16 + 8, slime.body.stats[0]);
		scene.gameScreen.slotBuffer[2] = 1; // the gold pack's double gold bought
		// Puts the respawned slime back on the tile below the hero for the next blow.
		slime.body.init(10, 20, slime.body.sprite, slime.body.spriteInfo, 0, 0);
		scene.updateFrame(23, 0);
		frames(2);
		assertEquals("double gold", 24, ((short[]) scene.encounters.drops.elementAt(0))[0]);
	}

	@Test
	public void potionsBelowTheThresholdsAndTheFallAtZeroHP() {
		slime.data[3] = -1;
		hero.itemCounts[3][2] = 1;
		// HP at 49 of 100 is below half, so the potion in row 3 is used and HP is refilled to 100.
		hero.vitals[0] = 49;
		frames(1);
		assertEquals("below 50%: the strongest HP potion first", 0, hero.itemCounts[3][2]);
		assertEquals(100, hero.vitals[0]);
		// MP at 24 of 50 is below half, so the MP potion in row 4 drops from 10 to 9.
		hero.stats[4] = 24;
		frames(1);
		assertEquals("below 50% MP: the first MP potion there is", 9, hero.itemCounts[4][2]);
		assertEquals(50, hero.stats[4]);
		scene.autoRegain[0] = 0;
		hero.vitals[0] = 30;
		frames(1);
		assertEquals("no auto-potion at 0%", 10, hero.itemCounts[0][2]);
		// At 0 HP state[10] becomes 5 and the defeat flag is set, even with the HP threshold at 0.
		hero.vitals[0] = 0;
		frames(1);
		assertEquals("at 0 HP he falls, even with no threshold", 5, hero.state[10]);
		assertTrue(BattleScene.defeatHandled);
	}
}
