/*
 * Reacts to storage broadcasts by reopening the most recent file with its saved encoding and
 * bookmark. On mount it reopens at once. On unmount or eject it first hides the list and writes
 * the first visible row's progress fraction as the recent bookmark, then reopens with the bookmark
 * read back from preferences. Other actions are ignored.
 */
package com.gardenor.textviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class MediaMountReceiver extends BroadcastReceiver {
	
	final CWTextViewer viewer;
	
	MediaMountReceiver(CWTextViewer cwtv) {
		viewer = cwtv;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {	
			viewer.openFile(viewer.readStringPref("pref_recent_file", null),
					viewer.readStringPref("pref_text_encoding", viewer.defaultEncoding), true,
					viewer.readFloatPref("pref_recent_bookmark", 0.0f),
					false);
		}
		else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
				|| action.equals(Intent.ACTION_MEDIA_EJECT)) {
			viewer.getListView().setVisibility(View.GONE);
			int firstPosition = viewer.getListView().getFirstVisiblePosition();
			viewer.writeFloatPref("pref_recent_bookmark",
					viewer.progressFraction(firstPosition));
			viewer.openFile(viewer.readStringPref("pref_recent_file", null),
					viewer.readStringPref("pref_text_encoding", viewer.defaultEncoding), true,
					viewer.readFloatPref("pref_recent_bookmark", 0.0f),
					false);
		}
	}
	
}
