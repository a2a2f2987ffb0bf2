/*
 * Static helpers the tests share. They build ISO-8859-1 text files of numbered lines, provide a
 * JUnit rule that mounts storage and gives each test its own folder, and start the viewer and
 * browser activities. open and folderTab then wait on the main looper through
 * TextViewerHost.idleUntil until the activity has loaded its list, so callers can read views right
 * away.
 */
package com.gardenor.textviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Test helpers: files to read, and the viewer opened on one as the start opens it. */
final class Viewers {
	private Viewers() {
	}

	/** Lines "Line 1" to "Line n", each followed by a newline. */
	static String lines(int n) {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			text.append("Line ").append(i).append('\n');
		}
		return text.toString();
	}

	static File write(File file, byte[] bytes) throws IOException {
		// Creates missing parent folders so a path in a new folder can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	static File write(File file, String text) throws IOException {
		// ISO-8859-1 gives one byte per char, so char positions in the test text equal byte
		// offsets in the file.
		return write(file, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A folder of the test's own on the device's mounted storage, removed after the test. */
	static class DeviceFolder extends ExternalResource {
		File root;

		@Override
		protected void before() {
			TextViewerHost.mountStorage();
			// nanoTime gives each test a new folder name under the mounted storage.
			root = new File("/mnt/sdcard/textviewer-test-" + System.nanoTime());
			root.mkdirs();
		}

		@Override
		protected void after() {
			delete(root);
		}

		/**
		 * Deletes children first, since File.delete fails on a folder that isn't empty; listFiles
		 * gives null for a plain file.
		 */
		private static void delete(File file) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
			file.delete();
		}
	}

	static void idle() {
		// Moves the main looper's clock on by a second, running posted and delayed work due by
		// then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A long press on a row, then the context menu's item at index. */
	static void contextMenu(View row, int index) {
		row.performLongClick();
		idle();
		// Clicks the item on the newest AlertDialog, the menu the long press showed.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
		idle();
	}

	/** The browser opened with the intent the viewer started it with, its folder tab shown. */
	static CWTextViewerFolderBrowser folderTab(CWTextViewerBrowserTabHost host) {
		final CWTextViewerFolderBrowser browser = (CWTextViewerFolderBrowser) TextViewerHost.startTab(host, "Folder",
				CWTextViewerFolderBrowser.class);
		TextViewerHost.idleUntil(() -> !browser.entries.isEmpty());
		return browser;
	}

	static CWTextViewerBrowserTabHost browser(Intent intent) {
		// Called before the tab host is built.
		TextViewerHost.allowTabActivities();
		return Robolectric.buildActivity(CWTextViewerBrowserTabHost.class, intent).setup().get();
	}

	static ActivityController<CWTextViewer> open(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (file != null) {
			// With no file, the intent carries no data, which the tests use to reach the
			// recent-file fallback.
			intent.setDataAndType(Uri.fromFile(file), "text/plain");
		}
		ActivityController<CWTextViewer> controller = Robolectric.buildActivity(CWTextViewer.class, intent).setup();
		final CWTextViewer viewer = controller.get();
		// The adapter is set only once the file is indexed, so callers get a viewer with its rows
		// loaded.
		TextViewerHost.idleUntil(() -> viewer.getListAdapter() != null);
		return controller;
	}

	static String label(CWTextViewer viewer, int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

	static String row(CWTextViewer viewer, int child) {
		return ((TextView) viewer.getListView().getChildAt(child)).getText().toString();
	}
}
