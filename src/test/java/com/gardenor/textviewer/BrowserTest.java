/*
 * Exercises the browser tab host and its folder and favorites tabs against real files in the
 * folder from Viewers.DeviceFolder. It covers listing order and filtering, icons, breadcrumb
 * buttons, the saved last tab, rotation, adding and deleting through the context menu, and storage
 * broadcasts. Every test starts from the files made in files(). The helpers read the browser's
 * entries and visible path buttons directly, and Viewers and TextViewerHost supply the activity
 * and looper plumbing.
 */
package com.gardenor.textviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file browser. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private File folder;
	private File one;
	private File two;

	@Rule
	public Viewers.DeviceFolder device = new Viewers.DeviceFolder();

	@Before
	public void files() throws Exception {
		folder = device.root;
		one = Viewers.write(new File(folder, "one.txt"), Viewers.lines(20));
		// The upper-case extension checks that the listing's filter ignores case; picture.png must
		// stay out of every listing.
		two = Viewers.write(new File(folder, "two.TXT"), "Second file");
		Viewers.write(new File(folder, "picture.png"), "not text");
		// mkdirs makes sub, deeper, deepest and bottom in one step, so the breadcrumbs can go more
		// than four levels deep.
		new File(folder, "sub/deeper/deepest/bottom").mkdirs();
	}

	/**
	 * The tab host takes its starting file from the "filename" extra; these tests show it opening
	 * on that file's folder.
	 */
	private static Intent startedWith(String filename) {
		Intent intent = new Intent();
		intent.putExtra("filename", filename);
		return intent;
	}

	private static List<String> names(CWTextViewerFolderBrowser browser) {
		List<String> names = new ArrayList<String>();
		// entries holds FileEntry objects in display order, so the names show both sorting and
		// filtering.
		for (Object entry : browser.entries) {
			names.add(((FileEntry) entry).getFileName());
		}
		return names;
	}

	private static int iconOf(TextView view) {
		// Index 0 of getCompoundDrawables is the left drawable; the shadow reports which resource
		// it was loaded from.
		return shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private Cursor favorites(CWTextViewerBrowserTabHost host) {
		// The tests below read column 2 of each row as the path and column 3 as the position.
		return host.bookmarks.queryFavorites(FavoritesDatabase.FAVORITE_COLUMNS, null);
	}

	@Test
	public void theBookmarkButtonOpensTheFilesFolderAndATappedFileOpensInTheViewer() throws Exception {
		CWTextViewer viewer = Viewers.open(one).get();
		viewer.findViewById(R.id.button_bookmark).performClick();
		// The bookmark button starts the browser for a result, so the host's result code and
		// intent are later handed back with receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		CWTextViewerBrowserTabHost host = Viewers.browser(started.intent);
		CWTextViewerFolderBrowser browser = Viewers.folderTab(host);

		// folders first, then the text files; other files are left out
		assertEquals(Arrays.asList("sub", "one.txt", "two.TXT"), names(browser));
		assertEquals(R.drawable.ic_folder, iconOf((TextView) browser.getListView().getChildAt(0)));
		assertEquals(R.drawable.ic_txt, iconOf((TextView) browser.getListView().getChildAt(2)));

		// Position 2 is two.TXT, after sub and one.txt.
		shadowOf(browser.getListView()).performItemClick(2);
		TextViewerHost.endTab(browser);
		assertTrue(host.isFinishing());
		// The viewer reopens on two.TXT off the main thread, so the check waits for its label
		// before reading row 0.
		shadowOf(viewer).receiveResult(started.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
		TextViewerHost.idleUntil(() -> "two.TXT".equals(Viewers.label(viewer, R.id.textview_filenamelabel)));
		assertEquals("Second file", Viewers.row(viewer, 0));
	}

	@Test
	public void theTabHostOpensOnTheLastTabAndSavesEachChange() throws Exception {
		// The viewer only supplies a context for the shared preferences; tab 1 is saved before the
		// host is created so that it opens on it.
		PreferenceManager.getDefaultSharedPreferences(Viewers.open(one).get()).edit().putInt("pref_last_tab", 1).commit();
		CWTextViewerBrowserTabHost host = Viewers.browser(startedWith(one.getPath()));
		assertEquals(1, host.getTabHost().getCurrentTab());

		host.getTabHost().setCurrentTab(0);
		// A default of -1 shows the key was really written, not just left unset.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(host).getInt("pref_last_tab", -1));
	}

	private static List<String> buttons(CWTextViewerFolderBrowser browser) {
		List<String> shown = new ArrayList<String>();
		for (Button button : browser.pathButtons) {
			// Hidden buttons are skipped, so only the levels on screen are compared; the first
			// button has an empty label and only an icon.
			if (button.getVisibility() == View.VISIBLE) {
				shown.add(button.getText().toString());
			}
		}
		return shown;
	}

	/**
	 * Clicking path button n loads that level, and idle lets the load finish before the next
	 * check.
	 */
	private static void climb(CWTextViewerFolderBrowser browser, int button) {
		browser.pathButtons[button].performClick();
		Viewers.idle();
	}

	@Test
	public void breadcrumbsShowThePathLevelsAndClimbAndAFolderTapOpensIt() throws Exception {
		String top = folder.getName();
		// Started on a file in sub/deeper, the breadcrumbs show four buttons: the root, the device
		// folder, sub and deeper.
		CWTextViewerFolderBrowser browser = Viewers.folderTab(Viewers.browser(startedWith(folder + "/sub/deeper/x.txt")));
		Viewers.idle();
		assertEquals(Arrays.asList("", top, "sub", "deeper"), buttons(browser));
		Drawable root = browser.pathButtons[0].getCompoundDrawables()[0];
		assertEquals(R.drawable.ic_path_root, shadowOf(root).getCreatedFromResId());

		// Position 0 in deeper is deepest, its only entry, so the tap goes one level further.
		shadowOf(browser.getListView()).performItemClick(0);
		Viewers.idle();
		// past four levels the last three folders are shown, behind the other root icon
		assertEquals(Arrays.asList("", "sub", "deeper", "deepest"), buttons(browser));
		assertEquals(R.drawable.ic_path_deep, shadowOf(browser.pathButtons[0].getCompoundDrawables()[0]).getCreatedFromResId());

		// In the deep view the labels are "", sub, deeper, deepest, so button 2 returns to deeper
		// and the four-level display.
		climb(browser, 2);
		assertEquals(Arrays.asList("", top, "sub", "deeper"), buttons(browser));
		climb(browser, 1);
		assertEquals(Arrays.asList("", top), buttons(browser));
		assertEquals(Arrays.asList("sub", "one.txt", "two.TXT"), names(browser));
		// Button 1 is now the current folder itself, so clicking it again changes nothing.
		climb(browser, 1);
		assertEquals(Arrays.asList("", top), buttons(browser));
		climb(browser, 0);
		assertEquals(Arrays.asList(""), buttons(browser));
		// Button 0 climbs above the device folder, whose listing includes it by name.
		assertTrue(names(browser).contains(top));
	}

	/** Starts the folder tab of each tab host once it is created, as TabHost does on the device. */
	private static class FolderTabStarter implements Application.ActivityLifecycleCallbacks {
		CWTextViewerFolderBrowser browser;

		public void onActivityPostCreated(Activity activity, Bundle state) {
			// Only TabActivity hosts get a folder tab. The field keeps the latest one started, so
			// after rotation it points at the recreated tab.
			if (activity instanceof TabActivity) {
				browser = (CWTextViewerFolderBrowser) TextViewerHost.startTab((TabActivity) activity, "Folder",
						CWTextViewerFolderBrowser.class);
			}
		}

		public void onActivityCreated(Activity activity, Bundle state) {
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityResumed(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}

	@Test
	public void aRotatedBrowserStaysInTheFolderItWasIn() {
		// allowTabActivities must run before setup, because the callback starts the tab while the
		// host is being created.
		TextViewerHost.allowTabActivities();
		FolderTabStarter tab = new FolderTabStarter();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tab);
		ActivityController<CWTextViewerBrowserTabHost> controller = Robolectric
				.buildActivity(CWTextViewerBrowserTabHost.class, startedWith(one.getPath())).setup();
		final CWTextViewerFolderBrowser first = tab.browser;
		// The first listing is loaded on a real thread, so the tap waits for entries to fill;
		// position 0 is sub.
		TextViewerHost.idleUntil(() -> !first.entries.isEmpty());
		shadowOf(first.getListView()).performItemClick(0);
		Viewers.idle();

		// Changing the qualifiers and calling configurationChange recreates the host and its tab.
		// The new tab must reopen in sub, whose only entry is deeper.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(Arrays.asList("deeper"), names(tab.browser));
		assertEquals(Arrays.asList("", folder.getName(), "sub"), buttons(tab.browser));
	}

	@Test
	public void contextMenuAddsAFileToFavoritesAtItsStart() throws Exception {
		CWTextViewerBrowserTabHost host = Viewers.browser(startedWith(one.getPath()));
		CWTextViewerFolderBrowser browser = Viewers.folderTab(host);

		// Row 1 is one.txt; context menu item 0 adds it to favorites.
		Viewers.contextMenu(browser.getListView().getChildAt(1), 0);

		Cursor rows = favorites(host);
		assertTrue(rows.moveToFirst());
		assertEquals(one.getPath(), rows.getString(2));
		// A file added from the browser is stored at position 0, its start.
		assertEquals(0f, rows.getFloat(3), 0f);
		TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.infotxt);
		assertEquals("Added to favorites.", message.getText().toString());
	}

	@Test
	public void contextMenuDeleteAsksThenRemovesTheFileFromDiskListAndFavorites() throws Exception {
		CWTextViewerBrowserTabHost host = Viewers.browser(startedWith(one.getPath()));
		CWTextViewerFolderBrowser browser = Viewers.folderTab(host);
		// A favorite for one.txt is added first, so the delete can be seen removing it as well.
		host.bookmarks.addBookmark(one.getPath(), 0.5f);

		Viewers.contextMenu(browser.getListView().getChildAt(1), 1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Viewers.idle();
		assertTrue(one.exists());
		assertEquals(Arrays.asList("sub", "one.txt", "two.TXT"), names(browser));
		assertEquals(1, favorites(host).getCount());

		Viewers.contextMenu(browser.getListView().getChildAt(1), 1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Viewers.idle();
		assertFalse(one.exists());
		assertEquals(Arrays.asList("sub", "two.TXT"), names(browser));
		assertEquals(0, favorites(host).getCount());
	}

	@Test
	public void aStorageBroadcastRefreshesBothTabs() throws Exception {
		CWTextViewerBrowserTabHost host = Viewers.browser(startedWith(one.getPath()));
		CWTextViewerFolderBrowser browser = Viewers.folderTab(host);
		CWTextViewerFavoriteBrowser favoritesTab = (CWTextViewerFavoriteBrowser) TextViewerHost.startTab(host, "Favorite",
				CWTextViewerFavoriteBrowser.class);
		// two.TXT is bookmarked and then deleted, so the refresh must drop a favorite whose file
		// is gone.
		host.bookmarks.addBookmark(two.getPath(), 0.5f);
		Viewers.idle();
		assertEquals(1, favoritesTab.getListAdapter().getCount());
		Viewers.write(new File(folder, "three.txt"), "Third");
		two.delete();

		// The media-mounted broadcast should reach the host's MediaReceiver. The folder tab then
		// shows three.txt without two.TXT, and the favorites tab drops the stale bookmark.
		host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard")));
		Viewers.idle();

		assertEquals(Arrays.asList("sub", "one.txt", "three.txt"), names(browser));
		assertEquals(0, favoritesTab.getListAdapter().getCount());
	}

	@Test
	public void textFilesSortAfterTheRestAndParentsStopAtTheStorageRoot() {
		PathFilter filter = new PathFilter();
		assertTrue(filter.accept(null, "/mnt/sdcard/a.txt"));
		assertTrue(filter.accept(null, "/mnt/sdcard/B.TXT"));
		assertFalse(filter.accept(null, "/mnt/sdcard/a.txt.png"));
		// A path ending in "/" fails because only the ".txt" suffix is checked.
		assertFalse(filter.accept(null, "/mnt/sdcard/dir/"));

		String[] paths = { "/m/b.txt", "/m/z/", "/m/a.txt", "/m/c.png", "/m/a/" };
		Arrays.sort(paths, FileUtils.fileComparator);
		// Names without a ".txt" suffix come first in name order, directory or not, and the text
		// files follow: "/m/c.png" sits between "/m/a/" and "/m/z/".
		assertEquals(Arrays.asList("/m/a/", "/m/c.png", "/m/z/", "/m/a.txt", "/m/b.txt"), Arrays.asList(paths));

		assertEquals("/mnt/sdcard/books", FileUtils.getParentDirectory("/mnt/sdcard/books/a.txt"));
		// A path above /mnt/sdcard and a null both give /mnt/sdcard, so climbing stops at the
		// storage root.
		assertEquals("/mnt/sdcard", FileUtils.getParentDirectory("/mnt"));
		assertEquals("/mnt/sdcard", FileUtils.getParentDirectory(null));

		// with the storage itself missing too, a missing folder collects nothing
		File storage = new File("/mnt/sdcard");
		File aside = new File("/mnt/sdcard-aside");
		// The assertion fails if /mnt/sdcard cannot be moved aside, and the finally block puts it
		// back even when a later assertion fails.
		assertTrue(storage.renameTo(aside));
		try {
			FileUtils.clearPathSet();
			FileUtils.collectFiles(new File(folder, "gone"));
			assertTrue(FileUtils.getPathSet().isEmpty());
		} finally {
			aside.renameTo(storage);
		}
	}
}
