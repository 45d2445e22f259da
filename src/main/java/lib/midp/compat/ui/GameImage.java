package lib.midp.compat.ui;

import com.obvator.thor2enfree.GameActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import java.io.IOException;
import java.io.InputStream;

/** The MIDP Image over an android.graphics.Bitmap. */
public class GameImage {
	public Bitmap bitmap;

	private GameImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Reads an image from the app's assets; "/cover.png" is the asset "cover.png". */
	public static GameImage createImage(String name) throws IOException {
		InputStream in = GameActivity.getInstance().getAssets().open(name.startsWith("/") ? name.substring(1) : name);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("not an image: " + name);
			}
			return new GameImage(bitmap);
		} finally {
			in.close();
		}
	}

	/** A mutable image, white all over as in MIDP. */
	public static GameImage createImage(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFFFFFF);
		return new GameImage(bitmap);
	}

	public static GameImage createImage(byte[] data, int length) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
		if (bitmap == null) {
			throw new IllegalArgumentException("not an image");
		}
		return new GameImage(bitmap);
	}

	public static GameImage createRGBImage(int[] argb, int width, int height) {
		return new GameImage(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
	}

	public Canvas2 getGraphics() {
		return new Canvas2(new Canvas(bitmap));
	}

	/** Copies the top-left width x height pixels as ARGB, rows scan apart. */
	public void getRGB(int[] pixels, int scan, int width, int height) {
		bitmap.getPixels(pixels, 0, scan, 0, 0, width, height);
	}
}
