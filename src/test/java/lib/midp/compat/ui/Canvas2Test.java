/*
 * Tests the Canvas2 drawing calls on GameImage bitmaps: anchors, drawRegion's eight transforms,
 * clip under translate, drawRect's size and colour, and getRGB/drawRGB with a scan length. picture
 * turns an area into rows of characters, so each expected layout reads like a small drawing, and
 * solid builds filled source images. Each test draws on fresh images from createImage, which are
 * white and read as '.'.
 */
package lib.midp.compat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Canvas2Test {
	private static final int W = 0xFFFFFFFF, R = 0xFFFF0000, B = 0xFF0000FF;
	/** Letter pixels a..f (and x for the rest of the source image). */
	private static final String LETTERS = "abcdefx";
	/**
	 * Each colour's index picks its letter in LETTERS; R and B are not in the list, so they show
	 * as '#'.
	 */
	private static final int[] COLORS = { 0xFF110000, 0xFF220000, 0xFF330000, 0xFF440000, 0xFF550000, 0xFF660000, 0xFF000077 };

	/** Rows of the area, "/" between them: '.' white, '#' any colour not in COLORS, else its letter. */
	private static String picture(GameImage image, int x, int y, int w, int h) {
		StringBuilder s = new StringBuilder();
		for (int row = y; row < y + h; row++) {
			// A row is w characters and a "/" comes before every row but the first, so row r
			// starts at index r * (w + 1).
			s.append(row > y ? "/" : "");
			for (int col = x; col < x + w; col++) {
				int c = image.bitmap.getPixel(col, row);
				// i reaching COLORS.length means no match, which prints '#'.
				int i = 0;
				while (i < COLORS.length && COLORS[i] != c) {
					i++;
				}
				s.append(c == W ? '.' : i < COLORS.length ? LETTERS.charAt(i) : '#');
			}
		}
		return s.toString();
	}

	private static GameImage solid(int w, int h, int colour) {
		int[] argb = new int[w * h];
		java.util.Arrays.fill(argb, colour);
		return GameImage.createRGBImage(argb, w, h);
	}

	@Test
	public void anchorsPlaceImagesAndTextByTheirCorners() {
		GameImage target = GameImage.createImage(8, 8);
		Canvas2 g = target.getGraphics();
		GameImage dot = solid(2, 2, R);
		g.drawImage(dot, 0, 0, 0);
		// Anchor 3 centres the 2x2 dot on 4,4 so that it covers 3..4; anchor 24 puts its right
		// edge at 8 (columns 6..7), and anchor 36 puts its bottom at 8 (rows 6..7).
		g.drawImage(dot, 4, 4, 3);
		g.drawImage(dot, 8, 0, 24);
		g.drawImage(dot, 0, 8, 36);
		assertEquals("##....##/##....##/......../...##.../...##.../......../##....../##......", picture(target, 0, 0, 8, 8));

		// Text: y is its top; RIGHT and BOTTOM shift it by its width and height.
		GameFont font = GameFont.getFont(GameFont.FACE_SYSTEM, GameFont.STYLE_PLAIN, GameFont.SIZE_MEDIUM);
		int tw = font.stringWidth("HgH"), th = font.getHeight();
		GameImage a = GameImage.createImage(100, 60), b = GameImage.createImage(100, 60);
		a.getGraphics().drawString("HgH", 10, 20, 20);
		Canvas2 gb = b.getGraphics();
		gb.setFont(font);
		// The sameAs check holds only if a new Canvas2 starts with a font that measures like the
		// medium system font.
		gb.drawString("HgH", 10 + tw, 20 + th, 8 | 32);
		assertTrue(a.bitmap.sameAs(b.bitmap));
		String ink = picture(a, 0, 0, 100, 60);
		// The area is 100 wide, so each row takes 101 characters and dividing an index by 101
		// gives its row.
		int firstInkRow = ink.indexOf('#') / 101, lastInkRow = ink.lastIndexOf('#') / 101;
		// Ink that begins in the top third and ends past the middle of the font height shows that
		// y is the text's top, not its baseline.
		assertTrue(firstInkRow >= 20 && firstInkRow < 20 + th / 3);
		assertTrue(lastInkRow < 20 + th && lastInkRow > 20 + th / 2);
	}

	@Test
	public void drawRegionPutsEachTransformedRegionTopLeftAtXY() {
		// a source image of x pixels with the 3x2 region "abc/def" at (1, 1)
		int[] argb = new int[5 * 4];
		java.util.Arrays.fill(argb, COLORS[6]);
		for (int i = 0; i < 6; i++) {
			// For i = 4, the pixel lands at row 2, column 2, which is 'e'.
			argb[(1 + i / 3) * 5 + 1 + i % 3] = COLORS[i];
		}
		GameImage source = GameImage.createRGBImage(argb, 5, 4);
		String[] expected = { "abc./def./..../....", "def./abc./..../....", "cba./fed./..../....", "fed./cba./..../....",
				"ad../be../cf../....", "da../eb../fc../....", "cf../be../ad../....", "fc../eb../da../...." };
		for (int t = 0; t < 8; t++) {
			GameImage target = GameImage.createImage(6, 6);
			target.getGraphics().drawRegion(source, 1, 1, 3, 2, t, 1, 2);
			assertEquals("transform " + t, expected[t], picture(target, 1, 2, 4, 4));
			// Exactly six coloured pixels means no 'x' pixel from outside the region is drawn.
			assertEquals("transform " + t, 6, picture(target, 0, 0, 6, 6).replaceAll("[./]", "").length());
		}
	}

	@Test
	public void setClipReplacesTheClipAndFollowsTranslate() {
		GameImage target = GameImage.createImage(6, 6);
		Canvas2 g = target.getGraphics();
		g.setColor(R);
		g.setClip(0, 0, 2, 2);
		// Had the clips intersected, nothing would be filled; the fill covers only 3..5 on row 3.
		g.setClip(3, 3, 3, 1);
		g.fillRect(0, 0, 6, 6);
		assertEquals("....../....../....../...###/....../......", picture(target, 0, 0, 6, 6));

		target = GameImage.createImage(6, 6);
		g = target.getGraphics();
		g.translate(1, 2);
		// Under translate(1, 2) the clip lands on 1..2, 2..3 and stays there after translating
		// back, so the blue dot at 0,0 is clipped away.
		g.setClip(0, 0, 2, 2);
		g.translate(-1, -2);
		g.fillRect(0, 0, 6, 6);
		g.setColor(B);
		g.drawImage(solid(1, 1, B), 0, 0, 0);
		assertEquals("....../....../.##.../.##.../....../......", picture(target, 0, 0, 6, 6));
		g.setClip(0, 0, 6, 6);
		g.translate(4, 4);
		g.fillRect(0, 0, 1, 1);
		assertEquals(B, target.bitmap.getPixel(4, 4));
	}

	@Test
	public void drawRectOutlinesWPlusOneByHPlusOneInAnOpaqueColour() {
		GameImage target = GameImage.createImage(6, 6);
		Canvas2 g = target.getGraphics();
		// The colour's alpha is dropped: pixel 1,1 is opaque red.
		g.setColor(0x00FF0000);
		g.drawRect(1, 1, 3, 2);
		g.drawRect(5, 5, 0, 0);
		assertEquals("....../.####./.#..#./.####./....../.....#", picture(target, 0, 0, 6, 6));
		assertEquals(R, target.bitmap.getPixel(1, 1));
		g.setColor(-1);
		g.fillRect(0, 0, 6, 6);
		assertEquals(W, target.bitmap.getPixel(1, 1));
	}

	@Test
	public void getRGBAndDrawRGBKeepRowsScanApartAndAlpha() {
		GameImage target = GameImage.createImage(3, 2);
		Canvas2 g = target.getGraphics();
		g.setColor(R);
		g.fillRect(1, 0, 1, 1);
		int[] pixels = new int[4 * 2];
		// With a scan length of 4 the rows start 4 apart, and the fourth entry of each row stays
		// 0.
		target.getRGB(pixels, 4, 3, 2);
		assertEquals(java.util.Arrays.toString(new int[] { W, R, W, 0, W, W, W, 0 }), java.util.Arrays.toString(pixels));

		// a transparent pixel leaves the target as it was, a half-transparent one blends
		g.drawRGB(new int[] { 0, 0x800000FF, 0xFF0000FF, -1, B, 0, 0, -1 }, 4, 3, 2);
		int half = target.bitmap.getPixel(1, 0);
		assertTrue((half & 0xFF) > 0x70 && (half & 0xFF) < 0x90 && (half >> 16 & 0xFF) > 0x70 && (half >> 16 & 0xFF) < 0x90);
		assertEquals(W, target.bitmap.getPixel(0, 0));
		assertEquals(B, target.bitmap.getPixel(2, 0));
		assertEquals(B, target.bitmap.getPixel(0, 1));
		assertEquals(W, target.bitmap.getPixel(1, 1));
	}
}
