/*
 * Posted to the UI thread by the shop for flight; raises flightPurchaseDone, then opens the
 * purchase dialog for ShopScreen.selectedIndex.
 */
package com.game;

import com.obvator.thor2enfree.GameActivity;

final class FlightUnlockTask implements Runnable {
	final ShopScreen shop;

	FlightUnlockTask(ShopScreen shop) {
		this.shop = shop;
	}

	@Override
	public final void run() {
		ShopScreen.flightPurchaseDone = true;
		GameActivity.getInstance().showPurchaseDialog(ShopScreen.selectedIndex);
	}
}
