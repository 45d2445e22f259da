package com.game;

import com.obvator.thor2enfree.GameActivity;

/**
 * Run on its own thread from title row 5 once the full story is bought (More Games): opens the
 * games site in the browser, the page the game's own exit page (state 106) links to.
 */
final class BackgroundMenuTask implements Runnable {
	final GameScreen screen;

	BackgroundMenuTask(GameScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		GameActivity.getInstance().openUrl("http://wapgame.189.cn");
	}
}
