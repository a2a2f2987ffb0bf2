/*
 * Runs the viewer as a launch entry, not a check. It prepares storage, the dictionary and tab
 * support, builds CWTextViewer on an ACTION_VIEW intent for the file, and waits for the list
 * adapter. It then prints the file label, the percentage label and each visible text row. Without
 * the "file" property, new File(null) throws NullPointerException before anything opens.
 */
package com.gardenor.textviewer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start on this machine: CWTextViewer, run in Robolectric, opens the file named by the
 * system property "file" as a file manager opens it, and the screen is printed once the file is
 * indexed. Run with: mvn -q test -Dtest=TextViewerStart -Dfile=PATH. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TextViewerStart {
	@Test
	public void start() {
		TextViewerHost.mountStorage();
		TextViewerHost.installDictionary();
		TextViewerHost.allowTabActivities();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(System.getProperty("file"))), "text/plain");
		final CWTextViewer viewer = Robolectric.buildActivity(CWTextViewer.class, intent).setup().get();
		// The adapter stays null until the file has been read, which happens off the main thread,
		// so the looper is pumped until it appears.
		TextViewerHost.idleUntil(() -> viewer.getListAdapter() != null);

		System.out.println("file: " + ((TextView) viewer.findViewById(R.id.textview_filenamelabel)).getText());
		System.out.println("read: " + ((TextView) viewer.findViewById(R.id.textview_percentage)).getText());
		ListView list = viewer.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row instanceof TextView) {
				// Child indexes count from the first visible row; adding getFirstVisiblePosition
				// gives each row's position in the whole list.
				System.out.println("---- row " + (list.getFirstVisiblePosition() + i));
				System.out.println(((TextView) row).getText());
			}
		}
	}
}
