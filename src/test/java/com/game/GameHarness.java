package com.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obvator.thor2enfree.GameActivity;
import com.obvator.thor2enfree.GameSurfaceView;
import com.obvator.thor2enfree.GameThread;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts GameActivity under Robolectric the way Android starts the app (create, start, resume,
 * window focus, then the surface's surfaceChanged at 480 x 320, which starts the game's threads)
 * and sends it input through the Activity and the view, as a device would. Used by the start
 * (Play) and by the tests; it sets nothing in the game.
 */
public class GameHarness {
	public ActivityController<GameActivity> controller;
	public GameActivity activity;
	public GameSurfaceView view;

	public GameHarness start() {
		// A new process starts with these statics as declared; tests share one JVM per class.
		GameScreen.state = 0;
		GameScreen.pendingIndex = -1;
		MenuState.current = -1;
		DialogHelper.current = null;
		ShopScreen.selectedIndex = 0;
		GameActivity.paused = false;
		// Robolectric's MediaPlayer plays nothing unless it is told a length for each source.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(GameActivity.class).create().start().resume().visible();
		activity = controller.get();
		controller.windowFocusChanged(true);
		view = activity.surfaceView;
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 480, 320);
		return this;
	}

	/**
	 * For the rule tests, the game without its threads: a new process's statics, the Activity
	 * created and the screen 480 x 320; the engine.
	 */
	public static GameScreen engine() {
		GameScreen.state = 0;
		GameScreen.pendingIndex = -1;
		MenuState.current = -1;
		DialogHelper.current = null;
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.buildActivity(GameActivity.class).create();
		GameThread.getInstance().setScreenSize(480, 320);
		return GameThread.getInstance().game;
	}

	/** A new game (as the title's row 0 starts it), framed by hand up to free walking (scene state 4). */
	public static BattleScene2 newScene(GameScreen game) {
		BattleScene2 scene = game.scene = new BattleScene2(game, 2);
		scene.startNewGame();
		for (int i = 0; i < 10 && scene.packedStateSlot(0, 0, false) != 4; i++) {
			scene.updateFrame(0, 0);
		}
		return scene;
	}

	/** start(), then the sound prompt answered with the centre key, up to the title menu (GameScreen.state 100). */
	public GameScreen toTitle() {
		start();
		Assert.assertTrue(waitFor(() -> GameScreen.state == 107, 30000));
		Assert.assertTrue(keyUntil(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameScreen.state != 107));
		Assert.assertTrue(waitFor(() -> GameScreen.state == 100, 10000));
		return game();
	}

	/** The running GameScreen. */
	public GameScreen game() {
		return GameThread.getInstance().game;
	}

	/** The running game's scene, and its hero. */
	public BattleScene2 scene() {
		return game().scene;
	}

	public BattleScene hero() {
		return scene().player;
	}

	/** A key goes down and up through the Activity, as a keyboard sends it. */
	public void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		pause(40);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		pause(80);
	}

	/** A touch down and up on the game view, in device pixels. */
	public void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pause(40);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		pause(80);
	}

	/** The dialog on screen (an Android one, not the game's own box), or null. */
	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public String dialogText() {
		Dialog d = dialog();
		TextView message = d == null ? null : d.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Presses the positive or negative button of the dialog on screen. */
	public void dialogButton(boolean positive) {
		Dialog d = dialog();
		if (!(d instanceof AlertDialog)) {
			throw new IllegalStateException("no dialog with buttons on screen");
		}
		((AlertDialog) d).getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		pause(80);
	}

	/** The current frame: GameThread's back buffer. */
	public Bitmap frame() {
		try {
			Field f = GameThread.class.getDeclaredField("backBuffer");
			f.setAccessible(true);
			return (Bitmap) f.get(GameThread.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A pixel of the last whole frame (the game draws a frame while it holds the surface's lock). */
	public int pixel(int x, int y) {
		synchronized (view.getHolder()) {
			return frame().getPixel(x, y);
		}
	}

	public void shot(String file) throws IOException {
		try (FileOutputStream png = new FileOutputStream(file)) {
			synchronized (view.getHolder()) {
				frame().compress(Bitmap.CompressFormat.PNG, 100, png);
			}
		}
	}

	/** Lets the game's threads run for ms while the main looper does its posted work. */
	public void pause(int ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the game until the condition holds; false if it does not within ms. */
	public boolean waitFor(BooleanSupplier condition, int ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pause(20);
		}
		return true;
	}

	/**
	 * A key, sent again (up to three times) while its effect does not show: the game clears its
	 * input after it handles a frame's key, so a key that comes in during that is lost, as on a
	 * device. False if the effect never shows.
	 */
	public boolean keyUntil(int code, BooleanSupplier effect) {
		for (int i = 0; i < 3; i++) {
			key(code);
			if (waitFor(effect, 1500)) {
				return true;
			}
		}
		return false;
	}

	/** A tap, sent again while its effect does not show, as keyUntil. */
	public boolean tapUntil(float x, float y, BooleanSupplier effect) {
		for (int i = 0; i < 3; i++) {
			tap(x, y);
			if (waitFor(effect, 1500)) {
				return true;
			}
		}
		return false;
	}

	/** One line of the game's state, as the start prints it after each step. */
	public String stateLine() {
		StringBuilder b = new StringBuilder("state=" + GameScreen.state);
		GameScreen game = game();
		BattleScene2 scene = game == null ? null : game.scene;
		if (scene != null) {
			b.append(" scene=").append(scene.packedStateSlot(0, 0, false)).append(" map=").append(scene.currentMap);
			BattleScene hero = scene.player;
			if (hero != null) {
				b.append(" tile=").append(hero.state[0]).append(',').append(hero.state[1])
						.append(" hp=").append(hero.vitals[0]).append('/').append(hero.vitals[1])
						.append(" mp=").append(hero.stats[4]).append('/').append(hero.stats[6])
						.append(" gold=").append(hero.money).append(" lv=").append(hero.stats[25]);
			}
		}
		b.append(" page=").append(MenuState.current);
		if (dialog() != null) {
			b.append(" dialog=\"").append(dialogText() == null ? "" : dialogText()).append('"');
		}
		if (DialogHelper.current != null) {
			b.append(" box");
		}
		// The last SMS the game sent (SmsManager only records it here): its number.
		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault())
				.getLastSentTextMessageParams();
		if (sms != null) {
			b.append(" sms=").append(sms.getDestinationAddress());
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			b.append(" toast=\"").append(toast).append('"');
		}
		return b.toString();
	}

	/** Ends the game loop (a test's own cleanup, so that the next test starts alone). */
	public void stop() {
		GameScreen game = game();
		if (game == null) {
			return;
		}
		try {
			Field quit = GameScreen.class.getDeclaredField("quit");
			quit.setAccessible(true);
			quit.setBoolean(game, true);
			Field loop = GameThread.class.getDeclaredField("gameLoop");
			loop.setAccessible(true);
			Thread t = (Thread) loop.get(GameThread.getInstance());
			if (t != null) {
				t.join(5000);
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
