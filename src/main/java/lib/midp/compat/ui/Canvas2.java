package lib.midp.compat.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/** The MIDP Graphics over an android.graphics.Canvas. */
public class Canvas2 {
	/** MIDP anchors; LEFT 4, TOP 16 and 0 mean the top-left corner. */
	private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32;

	/** (a, b, d, e) of x' = a*u + b*v, y' = d*u + e*v for the MIDP transforms 0..7. */
	private static final int[][] TRANSFORMS = { { 1, 0, 0, 1 }, { 1, 0, 0, -1 }, { -1, 0, 0, 1 }, { -1, 0, 0, -1 },
			{ 0, 1, 1, 0 }, { 0, -1, 1, 0 }, { 0, 1, -1, 0 }, { 0, -1, -1, 0 } };

	private final Canvas canvas;
	private final int baseSave;
	private final Paint paint = new Paint();
	private GameFont font = GameFont.getFont(GameFont.FACE_SYSTEM, GameFont.STYLE_PLAIN, GameFont.SIZE_MEDIUM);
	private int tx, ty;

	public Canvas2(Canvas canvas) {
		this.canvas = canvas;
		baseSave = canvas.getSaveCount();
		paint.setColor(0xFF000000);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setTextSize(font.paint.getTextSize());
	}

	/** 0xRRGGBB; the top byte is ignored, so -1 is white. */
	public void setColor(int rgb) {
		paint.setColor(0xFF000000 | rgb);
	}

	public void setRGB(int r, int g, int b) {
		setColor(r << 16 | g << 8 | b);
	}

	public void setFont(GameFont font) {
		this.font = font;
		paint.setTextSize(font.paint.getTextSize());
		paint.setTypeface(font.paint.getTypeface());
	}

	/** Moves the origin by (dx, dy); the clip set before stays where it is, as in MIDP. */
	public void translate(int dx, int dy) {
		tx += dx;
		ty += dy;
	}

	/** Replaces the clip (in translated coordinates), as MIDP does. */
	public void setClip(int x, int y, int w, int h) {
		canvas.restoreToCount(baseSave);
		canvas.save();
		canvas.clipRect(x + tx, y + ty, x + tx + w, y + ty + h);
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			canvas.drawRect(x + tx, y + ty, x + tx + w, y + ty + h, paint);
		}
	}

	/** The MIDP outline: it covers w + 1 by h + 1 pixels. */
	public void drawRect(int x, int y, int w, int h) {
		if (w >= 0 && h >= 0) {
			fillRect(x, y, w + 1, 1);
			fillRect(x, y + h, w + 1, 1);
			fillRect(x, y, 1, h + 1);
			fillRect(x + w, y, 1, h + 1);
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1 + tx + 0.5f, y1 + ty + 0.5f, x2 + tx + 0.5f, y2 + ty + 0.5f, paint);
	}

	/** The 38 x 38 pie of a hotkey's cooldown: angle degrees from twelve o'clock, counter-clockwise. */
	public void fillArc(int x, int y, int angle) {
		canvas.drawArc(x + tx, y + ty, x + tx + 38, y + ty + 38, -90, -angle, true, paint);
	}

	/** The frame round the selected row of a list: 225 pixels wide, h high. */
	public void drawHighlight(int x, int y, int h) {
		drawRect(x, y, 225, h);
	}

	/** y is the top of the text (or its bottom with BOTTOM). */
	public void drawString(String text, int x, int y, int anchor) {
		int left = anchorX(x, font.stringWidth(text), anchor);
		int top = anchorY(y, font.getHeight(), anchor);
		canvas.drawText(text, left + tx, top + ty - paint.getFontMetricsInt().ascent, paint);
	}

	public void drawImage(GameImage image, int x, int y, int anchor) {
		Bitmap b = image.bitmap;
		canvas.drawBitmap(b, anchorX(x, b.getWidth(), anchor) + tx, anchorY(y, b.getHeight(), anchor) + ty, null);
	}

	/** Draws a bitmap centred on (x, y). */
	public void drawBitmap(Bitmap bitmap, int x, int y) {
		canvas.drawBitmap(bitmap, x + tx - bitmap.getWidth() / 2, y + ty - bitmap.getHeight() / 2, null);
	}

	/**
	 * Draws the region (sx, sy, w, h) of the image turned by the MIDP transform (0 none, 1 mirror
	 * rot180, 2 mirror, 3 rot180, 4 mirror rot270, 5 rot90, 6 rot270, 7 mirror rot90) with the top
	 * left of the turned region at (x, y).
	 */
	public void drawRegion(GameImage image, int sx, int sy, int w, int h, int transform, int x, int y) {
		int[] t = TRANSFORMS[transform];
		Matrix m = new Matrix();
		m.setValues(new float[] { t[0], t[1], t[0] < 0 ? w : t[1] < 0 ? h : 0, t[2], t[3], t[2] < 0 ? w : t[3] < 0 ? h : 0,
				0, 0, 1 });
		canvas.save();
		canvas.translate(x + tx, y + ty);
		canvas.concat(m);
		canvas.drawBitmap(image.bitmap, new Rect(sx, sy, sx + w, sy + h), new Rect(0, 0, w, h), null);
		canvas.restore();
	}

	/** Draws w x h ARGB pixels, rows scan apart, at the origin, alpha included. */
	public void drawRGB(int[] argb, int scan, int w, int h) {
		canvas.drawBitmap(Bitmap.createBitmap(argb, 0, scan, w, h, Bitmap.Config.ARGB_8888), tx, ty, null);
	}

	private static int anchorX(int x, int w, int anchor) {
		return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
	}

	private static int anchorY(int y, int h, int anchor) {
		return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
	}
}
