/*
 * Hosts two tabs, a folder browser and a favorites browser, each run as an embedded activity, and
 * reopens the tab last saved in the default shared preferences. It owns the favorites database
 * that the child browsers reach through the public bookmarks field. It registers a receiver for
 * media mount, unmount and eject broadcasts while it lives. Children put themselves into browsers
 * so that refreshBrowsers can reach them.
 */
package com.gardenor.textviewer;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

public class CWTextViewerBrowserTabHost extends TabActivity {
	
	private BroadcastReceiver mediaReceiver = new MediaReceiver(this);
	public FavoritesDatabase bookmarks;
	private final String folderTag = "Folder";
	private final String favoriteTag = "Favorite";
	private TabHost tabHost;
	/**
	 * Slots for child browsers: the favorites browser puts itself at index 1, and refreshBrowsers
	 * skips any slot that is still null.
	 */
	public Refreshable[] browsers = new Refreshable[2];
	private static String lastTabKey = "pref_last_tab";

	/**
	 * OK and Cancel both go to the same click listener, which must tell them apart by the button
	 * value it receives. A back-key cancel goes only to cancel, which may be null.
	 */
	public static void showConfirmDialog(Context context, String title,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancel) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(
				R.string.confirm_text).setPositiveButton(
				android.R.string.ok, listener).setNegativeButton(
				android.R.string.cancel, listener).setOnCancelListener(cancel)
				.show();
	}

	private void saveLastTab(int tab) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putInt(lastTabKey, tab);
		editor.commit();
	}

	final void saveCurrentTab() {
		saveLastTab(tabHost.getCurrentTab());
	}

	private int loadLastTab() {
		return PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getInt(lastTabKey, 0);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost);
		bookmarks = new FavoritesDatabase(this);
		tabHost = getTabHost();
		LayoutInflater inflater = LayoutInflater.from(this);

		TabSpec spec = tabHost
				.newTabSpec(folderTag)
				.setIndicator(inflater.inflate(R.layout.tabhost_folder, null))
				.setContent(
						new Intent(this, CWTextViewerFolderBrowser.class));
		tabHost.addTab(spec);

		spec = tabHost
				.newTabSpec(favoriteTag)
				.setIndicator(
						inflater.inflate(R.layout.tabhost_favorite, null))
				.setContent(
						new Intent(this, CWTextViewerFavoriteBrowser.class));
		tabHost.addTab(spec);

		// The saved index defaults to 0, the folder tab. It is restored before the change listener
		// is set, so the restore does not reach that listener.
		tabHost.setCurrentTab(loadLastTab());

		IntentFilter mediaReceiverFilter = new IntentFilter();
		mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI, so without this scheme the filter would match none
		// of them.
		mediaReceiverFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, mediaReceiverFilter);
		tabHost.setOnTabChangedListener(new TabChangeListener(this));
	}

	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. That case is ignored so the database still gets closed.
		try {
			unregisterReceiver(mediaReceiver);
		} catch (IllegalArgumentException e) {
		}
		bookmarks.close();
		super.onDestroy();
	}

	public void refreshBrowsers() {
		for (Refreshable browser : browsers) {
			if (browser != null) {
				browser.refresh();
			}
		}
	}
}
