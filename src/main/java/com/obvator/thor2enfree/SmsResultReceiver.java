/*
 * Handles the result broadcast of a sent billing text message for the purchase selected by
 * GameActivity.pendingSmsIndex. Each purchase takes two messages, tracked per index in
 * GameActivity.secondSmsSent. A success with that flag clear marks the first message done and
 * closes dialog 0. A success with the flag set closes dialog 1, grants the purchase and clears the
 * flag again. Any other result code shows a failure toast and clears the payment state. All state
 * read and written here is static on GameActivity and the game screens, and flags are persisted
 * through saveSecondSms and savePayFlags.
 */
package com.obvator.thor2enfree;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.game.BattleScene;
import com.game.Effect;
import com.game.EquipmentScreen;
import com.game.ShopScreen;

// ---- BroadcastReceiver (payment result callback) ----
final class SmsResultReceiver extends BroadcastReceiver {
	final GameActivity activity;

	SmsResultReceiver(GameActivity activity2) {
		activity = activity2;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Only RESULT_OK is handled as a successful send; every other result code takes the
		// failure branch.
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			switch (GameActivity.pendingSmsIndex) {
			case 0:
				// First message confirmed: the flag is set and persisted before dialog 0 is
				// removed, so the next success on this index takes the second-message branch;
				// restored is raised and the break skips the check below.
				if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = true;
					Log.d("bSecondSMS", "bSecondSMS[" + GameActivity.pendingSmsIndex + "] = " + GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]);
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
					activity.removeDialog(0);
					GameActivity.restored = true;
					break;
				}
				// Second message confirmed: for this index the only grant is setting
				// GameActivity.paused; clearing and saving the flag lets a later purchase of the
				// same item start over at the first message.
				if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					activity.removeDialog(1);
					GameActivity.paused = true;
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = false;
					Log.d("bSecondSMS", "bSecondSMS[" + GameActivity.pendingSmsIndex + "] = " + GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]);
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
				}
				break;
			// Index 1 follows exactly the same two-step path as index 0, and it also ends with
			// paused set.
			case 1:
				if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = true;
					Log.d("bSecondSMS", "bSecondSMS[" + GameActivity.pendingSmsIndex + "] = " + GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]);
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
					activity.removeDialog(0);
					GameActivity.restored = true;
					break;
				}
				if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					activity.removeDialog(1);
					GameActivity.paused = true;
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = false;
					Log.d("bSecondSMS", "bSecondSMS[" + GameActivity.pendingSmsIndex + "] = " + GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]);
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
				}
				break;
			case 2:
				if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = true;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
					activity.removeDialog(0);
					GameActivity.restored = true;
					break;
				}
				// Each rewarded index from 2 on sets its own static pay flag, then savePayFlags
				// and loadPayFlags run in that order, so stored values are written and read back
				// before secondSmsSent is cleared.
				if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					activity.removeDialog(1);
					GameActivity.isPayForFly = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = false;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
				}
				break;
			case 3:
				if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = true;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
					activity.removeDialog(0);
					GameActivity.restored = true;
					break;
				}
				if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					activity.removeDialog(1);
					GameActivity.isPayForHalfPrice = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = false;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
				}
				break;
			// Index 4 works like indices 0 and 1: its second step only sets paused.
			case 4:
				if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = true;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
					activity.removeDialog(0);
					GameActivity.restored = true;
					break;
				}
				if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					activity.removeDialog(1);
					GameActivity.paused = true;
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = false;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
				}
				break;
			case 5:
				if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = true;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
					activity.removeDialog(0);
					GameActivity.restored = true;
					break;
				}
				if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					activity.removeDialog(1);
					GameActivity.isPayForBox = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = false;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
				}
				break;
			case 6:
				if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = true;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
					activity.removeDialog(0);
					GameActivity.restored = true;
					break;
				}
				if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					activity.removeDialog(1);
					GameActivity.isPayForWeapon = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = false;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
				}
				break;
			case 7:
				if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = true;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
					activity.removeDialog(0);
					GameActivity.restored = true;
					break;
				}
				if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					activity.removeDialog(1);
					GameActivity.isPayForGame = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = false;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
				}
				break;
			case 8:
				if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					Log.d("bSecondSMS", "" + GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]);
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = true;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
					activity.removeDialog(0);
					GameActivity.restored = true;
					break;
				}
				// Index 8's second step turns on debugMode instead of an item flag and persists it
				// the same way.
				if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					Log.d("bSecondSMS", "" + GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]);
					activity.removeDialog(1);
					GameActivity.debugMode = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = false;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
				}
				break;
			case 9:
				if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = true;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
					activity.removeDialog(0);
					GameActivity.restored = true;
					break;
				}
				// Index 9's second step raises exitRequested and persists the pay flags like the
				// other rewarded indices.
				if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
					activity.removeDialog(1);
					GameActivity.exitRequested = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.secondSmsSent[GameActivity.pendingSmsIndex] = false;
					GameActivity.saveSecondSms(GameActivity.pendingSmsIndex);
				}
				break;
			// An index outside 0 to 9 only writes and reloads the pay flags; no dialog is closed
			// and secondSmsSent is not changed here.
			default:
				GameActivity.savePayFlags();
				GameActivity.loadPayFlags();
				break;
			}
			break;
		default:
			// On failure the dialog for the current step is closed: dialog 1 if the first message
			// already went through, otherwise dialog 0.
			GameActivity.paused = false;
			Toast.makeText(GameActivity.instance, "计费短信发送失败", 0).show();
			if (GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
				activity.removeDialog(1);
			} else {
				activity.removeDialog(0);
			}
			GameActivity.clearPayState();
			break;
		}
		Log.d("onReceive", "经过一次onReceive");
		// Pending-purchase flags on the game screens are cleared whenever the index's flag reads
		// false here, which happens after a completed second step or before any first step. After
		// a first-step success the flag is true, so these flags stay set while the second message
		// is awaited.
		if (!GameActivity.secondSmsSent[GameActivity.pendingSmsIndex]) {
			BattleScene.purchasePending = false;
			EquipmentScreen.bonusActive = false;
			Effect.purchasePending = false;
			Effect.purchaseConfirming = false;
			Effect.purchaseDialogOpen = false;
			ShopScreen.cardPurchaseDone = false;
			ShopScreen.flightPurchaseDone = false;
		}
	}
}
