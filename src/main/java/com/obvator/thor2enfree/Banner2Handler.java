/*
 * Shows or hides the second banner layout when a message's what is View.GONE or View.VISIBLE; it
 * ignores any other code.
 */
package com.obvator.thor2enfree;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class Banner2Handler extends Handler {
    Banner2Handler() {
    }

    public final void handleMessage(Message msg) {
        // Only these two codes count, so a View.INVISIBLE message does nothing.
        if (msg.what == View.GONE || msg.what == View.VISIBLE)
            GameActivity.banner2View.setVisibility(msg.what);
    }
}
