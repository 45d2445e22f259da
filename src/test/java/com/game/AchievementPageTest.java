package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import lib.midp.compat.ui.Canvas2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The achievement page (AchievementScreen, page 7): the forty achievements (BattleScene2's
 * missionTitles and missionObjectives), three rows at a time, each "completed" or "Uncompleted", and
 * the selected one's description.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementPageTest {
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	/** Whether the frame has anything but the page's parchment (e8d8b0) in the box. */
	private boolean inked(int left, int top, int right, int bottom) {
		synchronized (game.view.getHolder()) {
			Bitmap frame = game.frame();
			for (int x = left; x < right; x++) {
				for (int y = top; y < bottom; y++) {
					if (frame.getPixel(x, y) != 0xFFE8D8B0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * From the start: the rating's 30000 gold completes the third achievement (10000 gold); on the
	 * page its row says "completed", the first's "Uncompleted" (right-aligned at x 445, only the
	 * longer word reaches x 355-368), with its description below.
	 */
	@Test
	public void theAchievementPageShowsWhichAreCompleted() {
		BattleScene2 scene = Pages.newGame(game);
		assertTrue(game.tapUntil(410, 22, () -> game.dialog() != null)); // rate the game
		game.dialogButton(true);
		assertTrue(game.waitFor(() -> scene.achievementFlags[2] == 1, 3000));
		AchievementScreen page = (AchievementScreen) Pages.ring(game, 7);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.panelOpen == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedIndex == 1);
		Pages.press(game, KeyEvent.KEYCODE_DPAD_DOWN, () -> page.selectedIndex == 2);
		game.pause(300);
		assertTrue("row 0 (y 50): Uncompleted", inked(355, 53, 368, 65));
		assertFalse("row 2 (y 94): completed", inked(355, 97, 368, 109));
		assertTrue("its description", inked(130, 155, 350, 170));
	}

	/**
	 * Each of the forty has its description, in step with what checkAchievement tests (the one after
	 * "Explore all the areas" was missing, so all the later ones were a row off and the last threw);
	 * the list goes down to the fortieth and no further, and it draws.
	 */
	@Test
	public void fortyDescriptionsInStepWithTheirAchievementsAndTheLastShows() {
		BattleScene2 scene = GameHarness.newScene(GameHarness.engine());
		assertEquals(40, scene.missionTitles.length);
		assertEquals(40, scene.missionObjectives.length);
		assertTrue(scene.missionObjectives[16].contains("Level 10")); // checkAchievement(16): level 10
		assertTrue(scene.missionObjectives[25].contains("10 wins in the Arena")); // 25: ten arena wins
		assertTrue(scene.missionObjectives[28].contains("99 bottles of Hp")); // 28: 99 HP potions
		assertTrue(scene.missionObjectives[34].contains("Combine 50")); // 34: 50 forged

		MenuState.current = 7;
		AchievementScreen page = new AchievementScreen(scene);
		page.handleInput(20, 0);
		for (int i = 0; i < 45; i++) {
			page.handleInput(20, 0);
		}
		assertEquals(39, page.selectedIndex);
		Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		page.render(new Canvas2(new Canvas(bitmap)));
	}
}
