/*
 * Handles the confirm button of an item's first-message purchase dialog. It sends that item's SMS
 * through GameActivity.sendSms and then opens the activity's dialog 0, the first-message progress
 * dialog.
 */
package com.obvator.thor2enfree;

import android.content.DialogInterface;
import android.util.Log;

final class FirstSmsClickListener implements DialogInterface.OnClickListener {

    FirstSmsClickListener(GameActivity paramGameActivity, int paramInt) {
        activity = paramGameActivity;
        smsIndex = paramInt;
    }

    final GameActivity             activity;
    private final int smsIndex;

    public final void onClick(DialogInterface dialog, int which) {
        GameActivity.sendSms(smsIndex);
        Log.d("Dialog", "Dialog_FIRST");
        activity.showDialog(0);
    }
}
