/*
 * Responds to the attached dialog being dismissed, whether by the user or by removeDialog, by
 * opening the purchase dialog for whatever purchase index is pending at that moment.
 */
package com.obvator.thor2enfree;

import android.content.DialogInterface;
import android.util.Log;

final class WaitingDismissListener implements DialogInterface.OnDismissListener {
	final GameActivity activity;

	WaitingDismissListener(GameActivity activity2) {
		activity = activity2;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		Log.d("onDismiss", "onDismiss: DIALOG_WAITING_FOR_FIRST_SMS");
		activity.showPurchaseDialog(GameActivity.pendingSmsIndex);
	}
}
