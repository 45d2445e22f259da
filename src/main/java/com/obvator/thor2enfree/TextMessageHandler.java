package com.obvator.thor2enfree;

import android.os.Handler;
import android.os.Message;

/** Handler that sets the view's status text from a message's "text" entry. */
final class TextMessageHandler extends Handler {
	final GameSurfaceView surfaceView;

	TextMessageHandler(GameSurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}

	@Override
	public final void handleMessage(Message msg) {
		this.surfaceView.statusText.setText(msg.getData().getString("text"));
	}
}
