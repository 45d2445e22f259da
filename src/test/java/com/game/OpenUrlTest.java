/*
 * Builds GameActivity under Robolectric and checks case by case that openUrl returns true and
 * starts an activity with the expected action and the unchanged data string for the view and dial
 * links, and that for a mailto link it returns false and starts nothing.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvator.thor2enfree.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** openUrl hands web and market links to a viewer and phone numbers to the dialer, and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class OpenUrlTest {
	@Test
	public void httpTelAndMarketOpenOthersDoNot() {
		GameScreen.state = 0;
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		String[][] cases = { { "http://wapgame.189.cn", Intent.ACTION_VIEW }, { "tel:10000", Intent.ACTION_DIAL },
				{ "market://details?id=com.obvator.thor2enfree", Intent.ACTION_VIEW } };
		for (String[] c : cases) {
			assertTrue(activity.openUrl(c[0]));
			// getNextStartedActivity consumes each recorded intent, so each case sees only its
			// own, and the final null check proves the mailto call started nothing.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(c[1], started.getAction());
			assertEquals(c[0], started.getDataString());
		}
		assertFalse(activity.openUrl("mailto:someone@example.com"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
