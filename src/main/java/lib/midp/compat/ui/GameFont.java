package lib.midp.compat.ui;

import android.graphics.Paint;

/** The MIDP Font: the machine's default typeface at one size. */
public class GameFont {
	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int SIZE_MEDIUM = 0;

	private static GameFont medium;

	final Paint paint = new Paint();

	private GameFont(float size) {
		paint.setTextSize(size);
	}

	/** The game asks only for the plain medium system font. */
	public static GameFont getFont(int face, int style, int size) {
		if (medium == null) {
			medium = new GameFont(16);
		}
		return medium;
	}

	public int getHeight() {
		Paint.FontMetricsInt m = paint.getFontMetricsInt();
		return m.descent - m.ascent;
	}

	public int stringWidth(String text) {
		return (int) Math.ceil(paint.measureText(text));
	}
}
