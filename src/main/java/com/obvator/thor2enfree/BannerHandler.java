/*
 * Shows or hides the first banner layout when a message's what is View.GONE or View.VISIBLE; it
 * ignores any other code.
 */
package com.obvator.thor2enfree;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class BannerHandler extends Handler {

    BannerHandler() {
    }

    public final void handleMessage(Message msg) {
        // The what field carries the View visibility constant itself, which is passed straight to
        // setVisibility.
        if (msg.what == View.GONE || msg.what == View.VISIBLE)
            GameActivity.bannerView.setVisibility(msg.what);
    }
}
