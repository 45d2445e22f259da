/*
 * Exit-button handler: on click it calls the activity's onDestroy directly, then finish closes the
 * activity.
 */
package com.obvator.thor2enfree;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
	final GameActivity activity;

	ExitDialogListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.onDestroy();
		activity.finish();
	}
}
