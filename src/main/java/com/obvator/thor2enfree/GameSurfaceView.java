/*
 * Draws the game on a SurfaceView that owns its GameThread. The constructor creates the thread on
 * this view's holder, touches go straight to it, and window focus pauses or resumes it. Surface
 * changes start the thread the first time.
 */
package com.obvator.thor2enfree;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public GameThread gameThread;
    TextView statusText;

    public GameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // The thread gets the holder it draws on and a TextMessageHandler bound to this view.
        gameThread = new GameThread(surfaceHolder, context, new TextMessageHandler(this));
        setFocusable(true);
    }

    /**
     * @return the gameThread
     */
    public final GameThread getGameThread() {
        return gameThread;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gameThread.handleTouch(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!hasWindowFocus)
            gameThread.pause();
        else
            gameThread.unpause();
    }

    /**
     * The first call sets the screen size and starts the thread, and later calls only unpause it.
     * A Thread can be started once only; a second start throws IllegalThreadStateException.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(getClass().getName(), "surfaceChanged()");
        gameThread.setActive(true);
        if (gameThread.getState() != Thread.State.NEW) {
            Log.v(getClass().getName(), "unpause gameThread");
            gameThread.unpause();
        } else {
            Log.v(getClass().getName(), "start gameThread");
            gameThread.setScreenSize(width, height);
            gameThread.start();
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {
        Log.v(getClass().getName(), "surfaceCreated()");
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.v(getClass().getName(), "surfaceDestroyed");
    }
}
