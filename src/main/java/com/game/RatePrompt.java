package com.game;

import com.obvator.thor2enfree.GameActivity;

/**
 * Run on the UI thread; opens the rate dialog.
 */
final class RatePrompt implements Runnable {
	final BattleScene hero;

	RatePrompt(BattleScene hero) {
		this.hero = hero;
	}

	@Override
	public final void run() {
		GameActivity.getInstance().showRateDialog();
	}
}
