/*
 * Button handler whose onClick is empty, so the press changes no state in the activity or the
 * game.
 */
package com.obvator.thor2enfree;

import android.content.DialogInterface;

final class NeutralClickListener implements DialogInterface.OnClickListener {
	final GameActivity activity;

	NeutralClickListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
