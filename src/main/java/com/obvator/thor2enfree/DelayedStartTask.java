/*
 * Wraps the activity so its quit dialog can be opened later, whenever some caller runs this task.
 */
package com.obvator.thor2enfree;

/** Runnable that shows the quit dialog. */
final class DelayedStartTask implements Runnable {
    final GameActivity activity;

    DelayedStartTask(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
    	this.activity.showQuitDialog();
    }
}
