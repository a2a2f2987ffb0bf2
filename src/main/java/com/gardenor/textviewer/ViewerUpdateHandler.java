/*
 * Ignores the message content. On each message it asks the viewer whether an update is pending,
 * then applies it or skips it.
 */
package com.gardenor.textviewer;

import android.os.Handler;
import android.os.Message;

class ViewerUpdateHandler extends Handler {
	
	final CWTextViewer viewer;
	
	ViewerUpdateHandler(CWTextViewer cwtv) {
		viewer = cwtv;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (viewer.isUpdatePending()) {
			viewer.applyUpdate();
		}
		else {
			viewer.skipUpdate();
		}
	}

}
