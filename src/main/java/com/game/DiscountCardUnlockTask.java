/*
 * Posted to the UI thread by the shop for the discount card; raises cardPurchaseDone, then opens
 * the purchase dialog for ShopScreen.selectedIndex.
 */
package com.game;

import com.obvator.thor2enfree.GameActivity;

final class DiscountCardUnlockTask implements Runnable {
	final ShopScreen shop;

	DiscountCardUnlockTask(ShopScreen shop) {
		this.shop = shop;
	}

	@Override
	public final void run() {
		ShopScreen.cardPurchaseDone = true;
		GameActivity.getInstance().showPurchaseDialog(ShopScreen.selectedIndex);
	}
}
