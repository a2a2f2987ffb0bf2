/*
 * Tests bookmarks kept by FavoritesDatabase and shown in the browser's favorites tab. The covered
 * paths are adding a bookmark from the viewer's menu, listing rows with their percentage, opening
 * a file at its place, deleting and clearing with a confirm dialog, and the storage error view.
 * Further tests keep play_order gapless and drop rows for vanished files when a new database
 * opens. Each test writes its files under the DeviceFolder rule's fresh folder on mounted storage.
 * rows() reads the table back in play_order and checks that order as it goes; favoritesTab starts
 * the tab and idles so its list is filled.
 */
package com.gardenor.textviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Bookmarks and the favorites tab. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	/**
	 * The rule's folder for this test, set anew before each test.
	 */
	private File folder;
	/**
	 * 240 lines make 40 chunks of six lines, so a bookmark fraction f maps to list position f ×
	 * 40.
	 */
	private File book;

	/**
	 * Mounts storage and makes a new folder before each test and deletes it after, so files never
	 * carry over between tests.
	 */
	@Rule
	public Viewers.DeviceFolder device = new Viewers.DeviceFolder();

	@Before
	public void files() throws Exception {
		folder = device.root;
		book = Viewers.write(new File(folder, "book.txt"), Viewers.lines(240));
	}

	/** file_name and bookmark of each row, in play_order, which must run 0, 1, 2, ... */
	private static List<String> rows(FavoritesDatabase database) {
		List<String> rows = new ArrayList<String>();
		Cursor cursor = database.queryFavorites(FavoritesDatabase.FAVORITE_COLUMNS, null);
		while (cursor.moveToNext()) {
			// play_order must equal the row's position in the cursor, so any gap or duplicate left
			// by a delete fails here.
			assertEquals(cursor.getPosition(), cursor.getInt(1));
			// Only the file name is kept, since the folder name changes each run; the float prints
			// as e.g. "0.25".
			rows.add(new File(cursor.getString(2)).getName() + " " + cursor.getFloat(3));
		}
		cursor.close();
		return rows;
	}

	private CWTextViewerFavoriteBrowser favoritesTab(CWTextViewerBrowserTabHost host) {
		// The tag "Favorite" picks the favorites tab; idling afterwards lets its list adapter bind
		// the rows.
		CWTextViewerFavoriteBrowser tab = (CWTextViewerFavoriteBrowser) TextViewerHost.startTab(host, "Favorite",
				CWTextViewerFavoriteBrowser.class);
		Viewers.idle();
		return tab;
	}

	private static String row(CWTextViewerFavoriteBrowser tab, int index) {
		// Each row is a ViewGroup whose first two children are the name and percentage TextViews,
		// joined as "name |percent".
		ViewGroup row = (ViewGroup) tab.getListView().getChildAt(index);
		return ((TextView) row.getChildAt(0)).getText() + " |" + ((TextView) row.getChildAt(1)).getText();
	}

	/**
	 * Clicks a button of the newest AlertDialog, then idles so its click handler has run before
	 * the test asserts.
	 */
	private static void confirm(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		Viewers.idle();
	}

	private static int visibility(CWTextViewerFavoriteBrowser tab, int id) {
		return tab.findViewById(id).getVisibility();
	}

	@Test
	public void theBookmarkItemStoresTheOpenFileAtTheFractionReadWithAMessage() {
		CWTextViewer viewer = Viewers.open(book).get();
		// Position 10 of 40 chunks is the fraction 10 / 40 = 0.25 that the bookmark must store.
		viewer.getListView().setSelection(10);
		Viewers.idle();

		shadowOf(viewer).clickMenuItem(R.id.cwtextviewer_option_bookmark);

		assertEquals(Arrays.asList("book.txt 0.25"), rows(viewer.favorites));
		// The toast carries a custom view, so its text is read from the infotxt view inside it.
		TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.infotxt);
		assertEquals("Bookmark added to favorites.", message.getText().toString());
	}

	@Test
	public void theFavoritesTabListsRowsAndATapOpensTheFileAtItsPlace() throws Exception {
		CWTextViewer viewer = Viewers.open(book).get();
		// 0.1234 must show as "12.34%": the fraction times 100 with two decimals.
		viewer.favorites.addBookmark(Viewers.write(new File(folder, "other.txt"), "x").getPath(), 0.1234f);
		viewer.favorites.addBookmark(book.getPath(), 0.5f);
		shadowOf(viewer).clickMenuItem(R.id.cwtextviewer_option_open_file);
		// The browser is built from the very intent the viewer started for a result, so its result
		// can be handed back to the viewer.
		ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		CWTextViewerBrowserTabHost host = Viewers.browser(started.intent);
		CWTextViewerFavoriteBrowser tab = favoritesTab(host);

		assertEquals("other.txt |12.34%", row(tab, 0));
		assertEquals("book.txt |50.00%", row(tab, 1));
		assertEquals(View.INVISIBLE, visibility(tab, R.id.favorites_list_empty));

		// Back at the top, so the later position 20 can only come from the bookmark.
		viewer.getListView().setSelection(0);
		// Row 1 is book.txt at 0.5; ending the tab lets the host's result code and intent be
		// delivered to the viewer.
		shadowOf(tab.getListView()).performItemClick(1);
		TextViewerHost.endTab(tab);
		shadowOf(viewer).receiveResult(started.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
		Object adapter = viewer.getListAdapter();
		// Reopening the file replaces the list adapter, so a new adapter marks the reopen as done.
		TextViewerHost.idleUntil(() -> viewer.getListAdapter() != adapter);
		// 0.5 × 40 chunks = position 20.
		assertEquals(20, viewer.getListView().getFirstVisiblePosition());
	}

	@Test
	public void deleteAsksThenRemovesOneRowAndClearRemovesAll() throws Exception {
		// No viewer is involved: rows go straight into the host's database before the tab starts,
		// so the tab lists them on its first load.
		CWTextViewerBrowserTabHost host = Viewers.browser(new Intent());
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			host.bookmarks.addBookmark(Viewers.write(new File(folder, name), name).getPath(), 0f);
		}
		CWTextViewerFavoriteBrowser tab = favoritesTab(host);

		// A long press on row 1 (b.txt) and context item 0 asks to delete; the negative button
		// must leave all three rows.
		Viewers.contextMenu(tab.getListView().getChildAt(1), 0);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, rows(host.bookmarks).size());

		Viewers.contextMenu(tab.getListView().getChildAt(1), 0);
		confirm(DialogInterface.BUTTON_POSITIVE);
		// After yes, b.txt is gone and c.txt moves from play_order 2 to 1, which rows() checks.
		assertEquals(Arrays.asList("a.txt 0.0", "c.txt 0.0"), rows(host.bookmarks));
		assertEquals(2, tab.getListAdapter().getCount());

		// Clear asks as well; after yes the list is empty and the empty-list view shows.
		shadowOf(tab).clickMenuItem(R.id.clear);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, tab.getListAdapter().getCount());
		assertEquals(View.VISIBLE, visibility(tab, R.id.favorites_list_empty));
	}

	@Test
	public void theStorageErrorViewShowsWhileStorageIsNotMounted() {
		CWTextViewerBrowserTabHost host = Viewers.browser(new Intent());
		host.bookmarks.addBookmark(book.getPath(), 0f);
		// Storage is unmounted after the row is added but before the tab starts; the error view
		// must show and the empty-list view stay hidden.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		CWTextViewerFavoriteBrowser tab = favoritesTab(host);

		assertEquals(View.VISIBLE, visibility(tab, R.id.storage_error));
		assertEquals(View.INVISIBLE, visibility(tab, R.id.favorites_list_empty));
	}

	@Test
	public void deletionsKeepPlayOrderContiguous() throws Exception {
		// A database opened straight on the application, with no activity.
		FavoritesDatabase database = new FavoritesDatabase(RuntimeEnvironment.getApplication());
		List<Long> ids = new ArrayList<Long>();
		for (String name : new String[] { "a.txt", "b.txt", "c.txt", "d.txt" }) {
			// addBookmark returns the new row id, kept so a row can be removed by id.
			ids.add(database.addBookmark(Viewers.write(new File(folder, name), name).getPath(), 0f));
		}

		// Removing b (ids index 1) leaves a, c, d, renumbered 0, 1, 2.
		database.removeFavorite(ids.get(1));
		assertEquals(Arrays.asList("a.txt 0.0", "c.txt 0.0", "d.txt 0.0"), rows(database));
		// removeByFileName returns how many rows it removed: 1 now, 0 once the path is already
		// gone.
		assertEquals(1, database.removeByFileName(new File(folder, "c.txt").getPath()));
		assertEquals(Arrays.asList("a.txt 0.0", "d.txt 0.0"), rows(database));
		assertEquals(0, database.removeByFileName(new File(folder, "c.txt").getPath()));
		// A new row goes after the last one, at play_order 2.
		database.addBookmark(book.getPath(), 0f);
		assertEquals(Arrays.asList("a.txt 0.0", "d.txt 0.0", "book.txt 0.0"), rows(database));
	}

	@Test
	public void aNewDatabaseDropsVanishedFilesUnlessTheirStorageIsUnmounted() throws Exception {
		FavoritesDatabase database = new FavoritesDatabase(RuntimeEnvironment.getApplication());
		database.addBookmark(book.getPath(), 0f);
		// gone.txt is never written, so this row and the two /sdcard/ rows below name files that
		// don't exist.
		database.addBookmark(new File(folder, "gone.txt").getPath(), 0f);
		database.addBookmark("/sdcard/books/gone.txt", 0f);
		database.addBookmark("/sdcard/sd/books/gone.txt", 0f);
		database.addBookmark("/a.txt", 0f);
		// Closed so the next constructor does its check for vanished files on a fresh open.
		database.close();

		// the internal storage unmounted keeps /sdcard/ rows; the card unmounted keeps /sdcard/sd/ rows
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ShadowEnvironment.setExternalStorageState(new File("/mnt/sdcard/tflash"), Environment.MEDIA_UNMOUNTED);
		database = new FavoritesDatabase(RuntimeEnvironment.getApplication());
		// With both storages unmounted, only the /sdcard/books and /sdcard/sd/books rows survive
		// beside book.txt; the missing file in the test folder and /a.txt go.
		assertEquals(Arrays.asList("book.txt 0.0", "gone.txt 0.0", "gone.txt 0.0"), rows(database));
		database.close();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		database = new FavoritesDatabase(RuntimeEnvironment.getApplication());
		// The primary storage back, /sdcard/books/gone.txt is dropped; the remaining gone.txt is
		// the /sdcard/sd/ one, since the card is still unmounted.
		assertEquals(Arrays.asList("book.txt 0.0", "gone.txt 0.0"), rows(database));
		database.close();

		ShadowEnvironment.setExternalStorageState(new File("/mnt/sdcard/tflash"), Environment.MEDIA_MOUNTED);
		database = new FavoritesDatabase(RuntimeEnvironment.getApplication());
		// With the card mounted too, every row for a missing file goes.
		assertEquals(Arrays.asList("book.txt 0.0"), rows(database));
	}
}
