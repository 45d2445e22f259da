/*
 * Sets the static purchase wait flags on several game classes to false. It serves as the purchase
 * dialog's Cancel button and is also called directly by clearPayState.
 */
package com.obvator.thor2enfree;

import android.content.DialogInterface;

import com.game.BattleScene;
import com.game.Effect;
import com.game.EquipmentScreen;
import com.game.ShopScreen;

final class ResetFlagsClickListener implements DialogInterface.OnClickListener {

    ResetFlagsClickListener(GameActivity paramGameActivity) {
        activity = paramGameActivity;
    }

    final GameActivity             activity;

    // Clears the purchase flags when the purchase dialog is cancelled.
    public final void onClick(DialogInterface dialog, int which) {
        // None of these flags are read here; clearing them in any order gives the same end state.
        BattleScene.purchasePending = false;
        EquipmentScreen.bonusActive = false;
        Effect.purchasePending = false;
        Effect.purchaseConfirming = false;
        Effect.purchaseDialogOpen = false;
        ShopScreen.cardPurchaseDone = false;
        ShopScreen.flightPurchaseDone = false;
    }
}
