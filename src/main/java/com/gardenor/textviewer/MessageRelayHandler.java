/*
 * Relays line requests. For each message it reads the viewer's line for index msg.what and posts
 * the text to the viewer's cacheHandler under the same what.
 */
package com.gardenor.textviewer;

import android.os.Handler;
import android.os.Message;

class MessageRelayHandler extends Handler {
	
	final LooperThread owner;
	
	MessageRelayHandler(LooperThread lt) {
		owner = lt;
	}
	
	@Override
	public void handleMessage(Message msg) {
		String line = owner.viewer.readLine(msg.what);
		Message reply = owner.viewer.cacheHandler.obtainMessage(msg.what, line);
		owner.viewer.cacheHandler.sendMessage(reply);
	}

}
