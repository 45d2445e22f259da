/*
 * Checks that a new game draws the loading screen's texts and then shows the map banner. It swaps
 * GameThread's private renderer, by reflection, for a Canvas2 that records each drawString text,
 * then presses New Game and waits for the scene's free-walking state 4. It checks the recorded
 * texts against the game's tables for the current map, then checks which banner view is visible.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.obvator.thor2enfree.GameActivity;
import com.obvator.thor2enfree.GameThread;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import lib.midp.compat.ui.Canvas2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A new game's map loads behind the loading screen (progress, map name, recommended level, a
 * tip); on the map the map banner shows instead of the title's.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
	private final GameHarness game = new GameHarness();

	@After
	public void stop() {
		game.stop();
	}

	@Test
	public void newGameShowsTheLoadingScreenThenTheMapBanner() throws ReflectiveOperationException {
		game.toTitle();
		// Every text the game draws from now on is written down as well.
		List<String> drawn = new Vector<>();
		GameThread thread = GameThread.getInstance();
		Field buffer = GameThread.class.getDeclaredField("bufferCanvas");
		Field renderer = GameThread.class.getDeclaredField("renderer");
		buffer.setAccessible(true);
		renderer.setAccessible(true);
		// The recorder draws onto the same back-buffer canvas, so frames still render; the list is
		// a Vector because the game thread adds to it while the test thread reads it.
		renderer.set(thread, new Canvas2((Canvas) buffer.get(thread)) {
			@Override
			public void drawString(String text, int x, int y, int anchor) {
				drawn.add(text);
				super.drawString(text, x, y, anchor);
			}
		});
		GameScreen screen = game.game();
		assertTrue(game.keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state == 101)); // New Game
		assertTrue(game.waitFor(() -> screen.scene.packedStateSlot(0, 0, false) == 4, 30000));

		int map = screen.scene.currentMap;
		assertTrue(drawn.contains(GameScreen.getLine(screen.texts[7], map)));
		// The loading progress is drawn as a bare percentage such as "45%".
		assertTrue(drawn.stream().anyMatch(s -> s.matches("\\d+%")));
		String level = GameScreen.getLine(screen.texts[16], map);
		// The level line is drawn only when the map's table entry is not "0"; the equality checks
		// both cases.
		assertEquals(!level.equals("0"), drawn.contains("Recommend  Level " + level));
		assertTrue(drawn.contains("Tips:"));
		// Tips in texts[9] are split on '$' as well as newlines, and at least one whole tip must
		// have been drawn.
		List<String> tips = Arrays.asList(screen.texts[9].replace('$', '\n').split("\n"));
		assertTrue(drawn.stream().anyMatch(tips::contains));

		// Lets the game threads and main looper run before the banner views are checked.
		game.pause(200);
		assertEquals(View.VISIBLE, GameActivity.bannerView.getVisibility());
		assertEquals(View.GONE, GameActivity.banner2View.getVisibility());
	}
}
