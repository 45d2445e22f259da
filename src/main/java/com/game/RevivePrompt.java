package com.game;

import com.obvator.thor2enfree.GameActivity;

/**
 * Run on the UI thread when the hero has fallen; offers the revive on the spot (SMS product 8).
 * The hero waits on BattleScene.purchasePending, which the purchase's end clears.
 */
final class RevivePrompt implements Runnable {
	@Override
	public final void run() {
		GameActivity.getInstance().showPurchaseDialog(8);
	}
}
