package com.game;

import com.obvator.thor2enfree.GameActivity;

/**
 * Run on the UI thread from title row 5 of the locked build; opens the purchase dialog of the
 * full story (product 7).
 */
final class MenuPromptTask implements Runnable {
	final GameScreen screen;

	MenuPromptTask(GameScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		GameActivity.getInstance().showPurchaseDialog(7);
	}
}
