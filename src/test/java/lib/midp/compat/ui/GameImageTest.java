/*
 * Checks that GameImage.createImage loads a slash-prefixed path as the same asset the activity's
 * AssetManager opens, and throws IOException for an absent one.
 */
package lib.midp.compat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.BitmapFactory;
import com.obvator.thor2enfree.GameActivity;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameImageTest {
	@Test
	public void createImageReadsAnAssetNamedWithALeadingSlash() throws Exception {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
		GameImage read = GameImage.createImage("/cover.png");
		// The reference bitmap is decoded from the activity's assets using the name without the
		// leading slash.
		android.graphics.Bitmap expected = BitmapFactory.decodeStream(activity.getAssets().open("cover.png"));
		assertEquals(expected.getWidth(), read.bitmap.getWidth());
		assertEquals(expected.getHeight(), read.bitmap.getHeight());
		// Comparing the centre pixel as well as the size catches an image with the right
		// dimensions but different content.
		assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2),
				read.bitmap.getPixel(read.bitmap.getWidth() / 2, read.bitmap.getHeight() / 2));
		try {
			GameImage.createImage("/missing.png");
			// Reaching fail means no IOException was thrown, so the empty catch is the passing
			// path.
			fail();
		} catch (IOException missing) {
		}
	}
}
