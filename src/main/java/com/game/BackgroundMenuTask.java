package com.game;

/**
 * Run on its own thread from title row 5 of the unlocked build. The row's action is not known
 * yet (issue 6), so it does nothing.
 */
final class BackgroundMenuTask implements Runnable {
	final GameScreen screen;

	BackgroundMenuTask(GameScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
	}
}
