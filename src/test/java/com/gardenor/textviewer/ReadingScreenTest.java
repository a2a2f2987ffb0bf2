/*
 * Tests the reading activity CWTextViewer end to end. Covered are opening a given file or the
 * recent one from preferences, and keeping the place across rotation. Further tests cover
 * background read-ahead into pageCache, encoding detection from byte order marks, and cutting the
 * file into chunks, with lineOffsets holding each chunk's last byte offset. Paging by buttons,
 * taps and auto-scroll is tested, along with the reaction to media mount broadcasts and
 * QueuedHashMap eviction. Storage is mounted before each test, books are written into a temporary
 * folder, and Viewers.open waits until the list adapter is set before a test reads any view.
 */
package com.gardenor.textviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/** The reading screen. */
@RunWith(RobolectricTestRunner.class)
public class ReadingScreenTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void mount() {
		// Each test starts with external storage mounted, so the viewer starts in its normal state
		// rather than its unmounted one.
		TextViewerHost.mountStorage();
	}

	private File book(int lines) throws Exception {
		return Viewers.write(new File(folder.getRoot(), "book.txt"), Viewers.lines(lines));
	}

	/**
	 * Floats are stored as floats; any other value is cast to String, so an Integer here throws
	 * ClassCastException. commit writes at once, so the viewer reads the value on its next start.
	 */
	private static void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	/** Pixels the text has moved up from its start. Every chunk row is the same height here. */
	private static int offset(CWTextViewer viewer) {
		ListView list = viewer.getListView();
		// Valid only because rows share one height: position 2 with rows 300 px high and the first
		// child's top at -50 gives 2 × 300 + 50 = 650.
		return list.getFirstVisiblePosition() * list.getChildAt(0).getHeight() - list.getChildAt(0).getTop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A down at x 240 and an up 10 ms later make one tap; a second of idling then runs any delayed
	 * tap handling.
	 */
	private static void tap(CWTextViewer viewer, float y) {
		long now = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, y, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 240, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void broadcast(CWTextViewer viewer, String action) {
		// Goes out through the activity with a file: URI, and idling delivers it to the viewer's
		// receiver.
		viewer.sendBroadcast(new Intent(action, Uri.parse("file:///mnt/sdcard")));
		idle();
	}

	private static int icon(CWTextViewer viewer) {
		// The resource the autoscroll button's drawable came from, which tells the play icon from
		// the stop icon.
		return shadowOf(((ImageButton) viewer.findViewById(R.id.button_autoscroll)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startsOnAFileAndShowsItsFirstChunkAndName() throws Exception {
		CWTextViewer viewer = Viewers.open(book(20)).get();

		assertEquals("book.txt", Viewers.label(viewer, R.id.textview_filenamelabel));
		assertEquals("0%", Viewers.label(viewer, R.id.textview_percentage));
		// 20 lines split as 6, 6, 6 and 2, so there are four chunk offsets.
		assertEquals(4, viewer.lineOffsets.size());
		assertEquals("Line 1\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6", Viewers.row(viewer, 0));
		// indexed in the background behind the loading dialog, which is gone now
		Dialog loading = ShadowDialog.getShownDialogs().get(0);
		assertTrue(loading instanceof ProgressDialog);
		assertFalse(loading.isShowing());
		assertEquals(View.VISIBLE, viewer.getListView().getVisibility());
	}

	@Test
	public void withoutAFileReopensTheRecentFileAtItsSavedFraction() throws Exception {
		prefs("pref_recent_file", book(240).getPath());
		// With no file in the intent, the viewer opens this path at 0.5 × 40 chunks = position 20.
		prefs("pref_recent_bookmark", 0.5f);
		CWTextViewer viewer = Viewers.open(null).get();

		assertEquals("book.txt", Viewers.label(viewer, R.id.textview_filenamelabel));
		assertEquals(20, viewer.getListView().getFirstVisiblePosition());
	}

	@Test
	public void keepsThePlaceAcrossRotationWithoutReindexing() throws Exception {
		ActivityController<CWTextViewer> controller = Viewers.open(book(240));
		// Kept to check by identity that the recreated activity reuses the same list.
		ArrayList offsets = controller.get().lineOffsets;
		controller.get().getListView().setSelection(10);
		idle();
		int dialogs = ShadowDialog.getShownDialogs().size();

		CWTextViewer rotated = controller.recreate().get();
		idle();

		assertSame(offsets, rotated.lineOffsets);
		assertEquals(10, rotated.getListView().getFirstVisiblePosition());
		// Recreating must not show another loading dialog, so the dialog count is unchanged.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void loadsTheRowsAfterTheVisibleOnesAheadOnTheWorker() throws Exception {
		final CWTextViewer viewer = Viewers.open(book(240)).get();
		ListView list = viewer.getListView();
		// first visible + child count is the first row off screen; the +1 is the row after it,
		// which only read-ahead would load.
		final int ahead = list.getFirstVisiblePosition() + list.getChildCount() + 1;

		TextViewerHost.idleUntil(() -> viewer.pageCache.containsKey(ahead));
		// The cached text must equal what readLine gives for that chunk.
		assertEquals(viewer.readLine(ahead), viewer.pageCache.get(ahead));
	}

	@Test
	public void aFileThatCannotBeReadLeavesThePreviousFileOpen() throws Exception {
		CWTextViewer viewer = Viewers.open(book(20)).get();
		// The path does not exist; the old file's name, first chunk and first panel must all stay.
		viewer.openFile(folder.getRoot() + "/gone.txt", viewer.defaultEncoding, true, 0f, false);
		idle();

		assertEquals("book.txt", Viewers.label(viewer, R.id.textview_filenamelabel));
		assertEquals("Line 1\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6", viewer.getLine(0));
		assertTrue(viewer.isFirstPanelVisible());
	}

	private String encodingOf(CWTextViewer viewer, byte[] bytes, String encoding) throws Exception {
		// Writes the bytes to a new temporary file, opens it, and reads the private
		// currentEncoding field by reflection.
		File file = Viewers.write(folder.newFile(), bytes);
		viewer.openFile(file.getPath(), encoding, true, 0f, true);
		return ReflectionHelpers.getField(viewer, "currentEncoding");
	}

	@Test
	public void detectsTheEncodingFromByteOrderMarksElseTheLocaleUnlessSettingsNameOne() throws Exception {
		CWTextViewer viewer = Viewers.open(book(20)).get();
		// Passing defaultEncoding asks the viewer to detect the encoding.
		String detect = viewer.defaultEncoding;

		// EF BB BF is the UTF-8 byte order mark, FE FF the UTF-16 big-endian one and FF FE the
		// little-endian one.
		assertEquals("UTF-8", encodingOf(viewer, new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a' }, detect));
		assertEquals("UTF-16BE", encodingOf(viewer, new byte[] { (byte) 0xFE, (byte) 0xFF }, detect));
		assertEquals("UTF-16LE", encodingOf(viewer, new byte[] { (byte) 0xFF, (byte) 0xFE }, detect));
		// a UTF-8 mark needs all three bytes; an empty file has no mark: the locale (en_US) decides
		assertEquals("ISO-8859-1", encodingOf(viewer, new byte[] { (byte) 0xEF, (byte) 0xBB }, detect));
		assertEquals("ISO-8859-1", encodingOf(viewer, new byte[0], detect));
		// an encoding chosen in settings is used as it is
		assertEquals("UTF-8", encodingOf(viewer, "caf\u00e9".getBytes(StandardCharsets.UTF_8), "UTF-8"));
		// The two UTF-8 bytes of é decode to one character, since UTF-8 was chosen.
		assertEquals("caf\u00e9", viewer.getLine(0));
	}

	@Test
	public void splitsChunksAtTheSixthNewlineOrTheFirstSpacePast500Bytes() throws Exception {
		CWTextViewer viewer = Viewers.open(book(20)).get();
		String detect = viewer.defaultEncoding;

		// 20 lines: three chunks of six lines, then the last partial chunk up to the last byte
		int size = Viewers.lines(20).length();
		// lines(6) is 6 × 7 = 42 chars, so the sixth newline sits at 41; lines(12) is 9 × 7 + 3 ×
		// 8 = 87, so 86.
		assertEquals(java.util.Arrays.asList(Viewers.lines(6).length() - 1, Viewers.lines(12).length() - 1,
				Viewers.lines(18).length() - 1, size - 1), viewer.lineOffsets);
		// readLine reads one past the previous end up to its own end, the last newline dropped
		assertEquals("Line 7\nLine 8\nLine 9\nLine 10\nLine 11\nLine 12", viewer.readLine(1));
		assertEquals("Line 19\nLine 20", viewer.readLine(3));

		// a file that ends on a break gets no empty chunk; an empty file gets none at all
		encodingOf(viewer, Viewers.lines(6).getBytes(StandardCharsets.ISO_8859_1), detect);
		assertEquals(1, viewer.lineOffsets.size());
		encodingOf(viewer, new byte[0], detect);
		assertEquals(0, viewer.lineOffsets.size());

		// the space at byte 498 is inside the first 500 bytes; the one at 501 ends the chunk
		String longLine = "x".repeat(498) + " yy zz";
		encodingOf(viewer, longLine.getBytes(StandardCharsets.ISO_8859_1), detect);
		assertEquals(java.util.Arrays.asList(501, longLine.length() - 1), viewer.lineOffsets);
	}

	@Test
	public void splitsUtf16TextInWholeCodeUnitsInBothByteOrders() throws Exception {
		CWTextViewer viewer = Viewers.open(book(20)).get();
		// A leading BOM plus seven lines, so the BOM takes the first code unit.
		String text = "\uFEFF" + Viewers.lines(7);
		// The sixth newline is char 1 + 41 = 42, whose second byte is 2 × 43 − 1 = 85, so an
		// offset never splits a code unit.
		int sixthNewline = 2 * (1 + Viewers.lines(6).length()) - 1;

		encodingOf(viewer, text.getBytes(StandardCharsets.UTF_16LE), viewer.defaultEncoding);
		assertEquals(java.util.Arrays.asList(sixthNewline, 2 * text.length() - 1), viewer.lineOffsets);
		// Chunk 1 decodes to the seventh line alone in both byte orders.
		assertEquals("Line 7", viewer.readLine(1));

		encodingOf(viewer, text.getBytes(StandardCharsets.UTF_16BE), viewer.defaultEncoding);
		assertEquals(java.util.Arrays.asList(sixthNewline, 2 * text.length() - 1), viewer.lineOffsets);
		assertEquals("Line 7", viewer.readLine(1));
	}

	@Test
	public void pageButtonsMoveByTheTextAreaLessTwoLines() throws Exception {
		CWTextViewer viewer = Viewers.open(book(240)).get();
		// The list height less the bottom bar and two line heights, e.g. 800 − 60 − 2 × 30 = 680
		// px.
		int page = viewer.getListView().getHeight() - viewer.findViewById(R.id.bottombar).getHeight()
				- 2 * ((PageAdapter) viewer.getListAdapter()).getLineHeight();

		// button_scroll_up moves the text up by one page, so the offset grows by exactly page;
		// button_scroll_down below brings it back to 0.
		viewer.findViewById(R.id.button_scroll_up).performClick();
		idle();
		assertEquals(page, offset(viewer));
		ListView list = viewer.getListView();
		// Integer percentage of the first visible row over the scrollable rows, e.g. 3 × 100 / (40
		// − 4) = 8 gives "8%".
		assertEquals(list.getFirstVisiblePosition() * 100 / (list.getCount() - list.getChildCount()) + "%",
				Viewers.label(viewer, R.id.textview_percentage));

		viewer.findViewById(R.id.button_scroll_down).performClick();
		idle();
		assertEquals(0, offset(viewer));
	}

	@Test
	public void aTapTogglesTheBarsAndWhileHiddenTheEdgeZonesPage() throws Exception {
		CWTextViewer viewer = Viewers.open(book(240)).get();

		// y 400 falls in the middle zone and toggles the bars; 700 and 100 fall in the lower and
		// upper edge zones.
		tap(viewer, 400);
		assertTrue(viewer.isBarsHidden());
		tap(viewer, 700);
		int forward = offset(viewer);
		assertTrue(forward > 0);
		tap(viewer, 100);
		assertTrue(offset(viewer) < forward);
		tap(viewer, 400);
		assertFalse(viewer.isBarsHidden());
		// with the bars shown the edge zones don't page
		int before = offset(viewer);
		tap(viewer, 700);
		assertEquals(before, offset(viewer));
	}

	@Test
	public void autoScrollPagesEveryIntervalWhileItRunsHoldingTheWakeLock() throws Exception {
		// The interval is stored as a string of milliseconds.
		prefs("pref_auto_scroll_interval", "5000");
		// 600 lines leave enough text for several pages of auto-scroll.
		CWTextViewer viewer = Viewers.open(book(600)).get();
		View button = viewer.findViewById(R.id.button_autoscroll);

		button.performClick();
		assertEquals(R.drawable.cw_statusbar_autoscroll_stop_btn, icon(viewer));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// At 4900 ms no page has turned yet, so the first turn waits a full interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(0, offset(viewer));
		int last = 0;
		for (int tick = 0; tick < 3; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
			// Each further 5000 ms must move the text further down.
			assertTrue("tick " + tick, offset(viewer) > last);
			last = offset(viewer);
		}

		// A second click stops auto-scroll: the icon goes back, the wake lock is released, and 10
		// s of idling moves nothing.
		button.performClick();
		assertEquals(R.drawable.cw_statusbar_autoscroll_btn, icon(viewer));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(last, offset(viewer));
	}

	@Test
	public void mountingReopensTheRecentFileAtItsSavedPlace() throws Exception {
		final CWTextViewer viewer = Viewers.open(book(240)).get();
		final Object adapter = viewer.getListAdapter();
		// The saved fraction is changed while the file is open, so the reopen must read the saved
		// place, not the current one.
		prefs("pref_recent_bookmark", 0.5f);

		broadcast(viewer, Intent.ACTION_MEDIA_MOUNTED);
		// Reopening sets a new adapter, which marks the reopen as done.
		TextViewerHost.idleUntil(() -> viewer.getListAdapter() != adapter);

		// 0.5 × 40 chunks = position 20.
		assertEquals(20, viewer.getListView().getFirstVisiblePosition());
	}

	@Test
	public void unmountingSavesThePlaceStopsAutoScrollAndShowsTheStorageError() throws Exception {
		CWTextViewer viewer = Viewers.open(book(240)).get();
		viewer.getListView().setSelection(10);
		idle();
		// Auto-scroll runs so the test can see the unmount stop it.
		viewer.findViewById(R.id.button_autoscroll).performClick();

		// Set before the broadcast so the viewer sees storage as unmounted when it handles the
		// broadcast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		broadcast(viewer, Intent.ACTION_MEDIA_UNMOUNTED);

		// Position 10 of 40 is saved exactly as 0.25, hence a delta of 0.
		assertEquals(0.25f, PreferenceManager.getDefaultSharedPreferences(viewer)
				.getFloat("pref_recent_bookmark", 0f), 0f);
		assertTrue(viewer.isSecondPanelVisible());
		assertEquals(R.drawable.cw_statusbar_autoscroll_btn, icon(viewer));
	}

	@Test
	public void queuedHashMapEvictsTheOldestInsertion() {
		// Capacity 2: after puts of 1, 2 and 3, key 1 is the oldest insertion and is evicted.
		QueuedHashMap map = new QueuedHashMap(2);
		map.put(1, "a");
		map.put(2, "b");
		map.put(3, "c");
		assertNull(map.get(1));
		assertEquals("b", map.get(2));
		// a key put twice holds two slots; when its older slot goes, the key goes
		map.put(3, "d");
		map.put(4, "e");
		assertNull(map.get(3));
		assertEquals("e", map.get(4));
	}
}
