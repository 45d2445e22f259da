package com.game;

import com.obvator.thor2enfree.GameActivity;

/**
 * Run on the UI thread after the title's exit row saved; shows the quit dialog.
 */
final class ExitTask implements Runnable {
	final GameScreen screen;

	ExitTask(GameScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		GameActivity.getInstance().showQuitDialog();
	}
}
