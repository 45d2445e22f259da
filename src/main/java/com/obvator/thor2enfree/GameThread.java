/*
 * Connects an Android drawing surface to the game: it owns the back-buffer bitmap, the scaling
 * from the fixed 480x320 logical screen to the device size, and the routing of touch events into
 * the game object. The expected order is construction, initGame, setScreenSize, then start; run
 * launches the game's own loop on a second thread and paints one frame. setScreenSize, pause,
 * unpause and drawFrame all lock on the surface holder, so size changes and pause state never
 * interleave with painting a frame.
 */
package com.obvator.thor2enfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Vector;

public final class GameThread extends Thread {
	private boolean active = false;
	private int screenHeight = 1;
	private int screenWidth = 1;
	private boolean paused = false;
	public static float scaleX = 1.0f;
	public static float scaleY = 1.0f;
	public com.game.GameScreen game = null;
	public static GameThread instance = null;
	public static Vector pendingDraws = new Vector();
	private Context context;
	private SurfaceHolder holder;
	private Handler handler;
	Bitmap backBuffer;
	private Canvas lockedCanvas = null;
	Thread gameLoop = null;
	private Matrix scaleMatrix = new Matrix();
	Canvas bufferCanvas;
	lib.midp.compat.ui.Canvas2 renderer;

	public static GameThread getInstance() {
		return instance;
	}

	public GameThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
		holder = surfaceHolder;
		this.context = context;
		this.handler = handler;
		instance = this;
	}

	public final void setScreenSize(int width, int height) {
		synchronized (holder) {
			screenWidth = width;
			screenHeight = height;
			com.game.GameScreen.deviceWidth = width;
			com.game.GameScreen.deviceHeight = height;
			 Log.i("GameThread screenWidth", com.game.GameScreen.deviceWidth + "");
			 Log.i("GameThread screenHeight", com.game.GameScreen.deviceHeight + "");
			// The game always lays out on a 480x320 logical screen and only the device size
			// varies; for example, an 800x480 device gives scales of 800/480 ≈ 1.667 and 480/320 =
			// 1.5.
			com.game.GameScreen.screenWidth = 480;
			com.game.GameScreen.screenHeight = 320;
			float xScale = (float) screenWidth / (float) com.game.GameScreen.screenWidth;
			float yScale = (float) screenHeight / (float) com.game.GameScreen.screenHeight;
			backBuffer = Bitmap.createBitmap(screenWidth, screenHeight, android.graphics.Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(backBuffer);
			scaleX = xScale;
			scaleY = yScale;
			scaleMatrix.setScale(xScale, yScale);
			 Log.e("scale", (float) screenWidth / (float) com.game.GameScreen.screenWidth + "," + (float) screenHeight / (float) com.game.GameScreen.screenHeight);
		}
	}

	public static void restoreState() {
	}

	public static void saveState() {
	}

	public final void setActive(boolean isActive) {
		active = isActive;
	}

	public final boolean handleTouch(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		int firstIndex = 0;
		int count = 0;
		int pointerIds[] = new int[pointerCount];
		float xs[] = new float[pointerCount];
		float ys[] = new float[pointerCount];
		for (int i = 0; i < pointerCount; i++) {
			pointerIds[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}

		// getAction is not masked, so secondary-pointer down and up events, whose action value
		// carries a pointer index, match no case and are ignored; true is still returned, so the
		// event counts as consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			count = event.getPointerCount();
			for (int i = firstIndex; i < count; i++) {
				game.onTouchDown(event.getX(i), event.getY(i));
			}
			break;

		case MotionEvent.ACTION_UP:
			event.getX();
			event.getY();
			game.resetTouchActive();
			break;

		case MotionEvent.ACTION_MOVE:
			int moveCount = event.getPointerCount();
			int skippedCount = 0;
			for (int index = 0; index < moveCount; index++) {
				if (com.game.GameScreen.state == 101) {
					int slot = game.scene.packedStateSlot(0, 0, false);
					com.game.BattleScene2 scene = game.scene;
					// Pointers resting on the player in slot 4 are not treated as moves
					if (slot == 4
							&& game.scene.player.resolveTouch((int) event.getX(index),
									(int) event.getY(index)) == 0) {
						skippedCount++;
						continue;
					}
				}
				game.onTouchMove(event.getX(index), event.getY(index));
			}

			// When every pointer was skipped, such as two fingers both resting on the player, the
			// gesture is handled like a release.
			if (skippedCount == moveCount) {
				event.getX();
				event.getY();
				game.resetTouchActive();
			}
			break;
		}
		return true;
	}

	public final void pause() {
		synchronized (holder) {
			paused = true;
			game.pauseGame();
		}
	}

	public final void unpause() {
		synchronized (holder) {
			paused = false;
			game.resumeGame();
		}
	}

	public final void drawFrame() {
		try
		{
		 lockedCanvas = holder.lockCanvas();
		 synchronized (holder)
		 {
		 Canvas canvas = lockedCanvas;
		 // The renderer is built only once and keeps the bufferCanvas that exists at that moment,
		 // so setScreenSize must run before the first frame.
		 if (renderer == null)
		 {
		 renderer = new lib.midp.compat.ui.Canvas2(bufferCanvas);
		 }
		 game.paint(renderer);
		 // The game paints into the back buffer, which is then drawn onto the locked surface
		 // canvas through the scale matrix.
		 canvas.drawBitmap(backBuffer, scaleMatrix, null);
		 lib.midp.compat.ui.Canvas2 screenRenderer = new lib.midp.compat.ui.Canvas2(canvas);
		 for (int i = 0; i < pendingDraws.size(); i++)
		 {
		  pendingDraws.elementAt(i);
		 }
		 pendingDraws.removeAllElements();
		 }
		}
		catch (Exception exception)
		{
		 exception.printStackTrace();
		}
		finally
		{
		 // The canvas is posted only when locking returned one; lockCanvas gives null while the
		 // surface is not available.
		 if (lockedCanvas != null)
		 {
		  holder.unlockCanvasAndPost(lockedCanvas);
		 }
		}
	}


	public final void initGame() {
		game = new com.game.GameScreen();
	}

	@Override
	public final void run() {
		// The game object itself is the Runnable, so initGame must already have run; this thread
		// ends after one frame while the game loop keeps going.
		gameLoop = new Thread(game);
		gameLoop.start();
		drawFrame();
	}
}
