package com.game;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.obvator.thor2enfree.GameActivity;
import com.obvator.thor2enfree.GameThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The key map (res.png) turns device keys into game keys on the way in, through the Activity's
 * own key handlers, both when a key goes down and when it comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyMapTest {
	@Test
	public void mappedKeysAreTranslatedOnPressAndRelease() {
		GameScreen.state = 0;
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		GameScreen game = GameThread.getInstance().game; // built, its loop not started
		int[][] cases = { { KeyEvent.KEYCODE_MENU, -6 }, { KeyEvent.KEYCODE_SOFT_LEFT, -6 },
				{ KeyEvent.KEYCODE_SOFT_RIGHT, -5 }, { KeyEvent.KEYCODE_DPAD_LEFT, 21 } };
		for (int[] c : cases) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, c[0]));
			assertEquals(c[1], game.pollInput());
			assertEquals("held", c[1], game.pollInput());
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, c[0]));
			assertEquals("the release delivers it once more", c[1], game.pollInput());
			assertEquals("then it is up", 0, game.pollInput());
		}
	}
}
