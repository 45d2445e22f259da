/*
 * Posted to the UI thread by the shop for item 0; opens the purchase dialog for
 * ShopScreen.selectedIndex.
 */
package com.game;

import com.obvator.thor2enfree.GameActivity;

final class GiftRefreshTask implements Runnable {
	final ShopScreen shop;

	GiftRefreshTask(ShopScreen shop) {
		this.shop = shop;
	}

	@Override
	public final void run() {
		GameActivity.getInstance().showPurchaseDialog(ShopScreen.selectedIndex);
	}
}
