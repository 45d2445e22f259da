/*
 * Button handler with an empty onClick, so pressing the button runs no activity or game code.
 */
package com.obvator.thor2enfree;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final GameActivity activity;

	DismissClickListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
