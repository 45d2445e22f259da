/*
 * Rating-button handler: it opens the app's store details page through the activity, then records
 * acceptance in the static rateAccepted flag.
 */
package com.obvator.thor2enfree;

import android.content.DialogInterface;

final class MarketClickListener implements DialogInterface.OnClickListener {
	final GameActivity activity;

	MarketClickListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.openUrl("market://details?id=com.obvator.thor2enfree");
		GameActivity.rateAccepted = true;
	}
}
