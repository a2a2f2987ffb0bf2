/*
 * Forwards every broadcast it is registered for to the tab host's refreshBrowsers. The intent's
 * action and data are ignored, so any matching event reloads both tabs.
 */
package com.gardenor.textviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Storage mounted, unmounted or ejected while the browser is open: both tabs are refreshed.
 */
class MediaReceiver extends BroadcastReceiver {

	final CWTextViewerBrowserTabHost host;

	MediaReceiver(CWTextViewerBrowserTabHost tabHost) {
		host = tabHost;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		host.refreshBrowsers();
	}
}
