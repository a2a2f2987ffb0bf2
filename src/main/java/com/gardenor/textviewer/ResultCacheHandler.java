/*
 * Stores each reply in the viewer's pageCache, keyed by msg.what with msg.obj as the value.
 */
package com.gardenor.textviewer;

import android.os.Handler;
import android.os.Message;

class ResultCacheHandler extends Handler {
	
	final CWTextViewer viewer;
	
	ResultCacheHandler(CWTextViewer cwtv) {
		viewer = cwtv;
	}
	
	
	@Override
	public void handleMessage(Message msg) {
		viewer.pageCache.put(msg.what, msg.obj);
	}

}
