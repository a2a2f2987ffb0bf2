/*
 * Covers the dictionary look-up started by a long press in the viewer. It checks the word taken
 * from under the touch, and the look-up activity showing the service's page and stepping through
 * neighbouring headwords. It also checks the setting that turns look-up off, the status shown
 * without the dictionary app, and the rule LinedTextView uses to pick a word. The service and
 * callback calls are checked through binders that only pass parcels. Storage is mounted before
 * each test, but only tests that call installDictionary have the dictionary app.
 */
package com.gardenor.textviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.diotek.diodict.d3.service.DioDictService;
import com.ixsavo.dictionary.DictCallback;
import com.ixsavo.dictionary.DictCallbackStub;
import com.ixsavo.dictionary.DictService;
import com.ixsavo.dictionary.DictServiceStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dictionary look-up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictionaryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void mount() {
		TextViewerHost.mountStorage();
	}

	/** A touch-down on the word at offset in the first row, then a long press on that row. */
	private static void longPressWord(CWTextViewer viewer, int offset) {
		TextView row = (TextView) viewer.getListView().getChildAt(0);
		Layout layout = row.getLayout();
		int line = layout.getLineForOffset(offset);
		// x is one pixel past the character's leading edge, so the touch falls inside it, and y is
		// the middle of its line. Both add the view's padding because Layout coordinates start
		// inside it.
		float x = row.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
		float y = row.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		// The touch-down comes before performLongClick so the long press has a position; idling
		// runs whatever the press posted.
		row.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		row.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CWTextViewer viewerOnWords() throws Exception {
		// In "The quick house", "quick" spans offsets 4 to 8 and "house" 10 to 14, so offset 5
		// picks quick and offset 11 picks house.
		return Viewers.open(Viewers.write(new File(folder.getRoot(), "words.txt"), "The quick house\nof cards\n")).get();
	}

	private static CWTextViewerDictionary lookUp(CWTextViewer viewer) {
		Intent started = shadowOf(viewer).getNextStartedActivity();
		final CWTextViewerDictionary dictionary = Robolectric.buildActivity(CWTextViewerDictionary.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The look-up activity is built from the intent the viewer started, and the check waits
		// for its first page.
		waitForPage(dictionary);
		return dictionary;
	}

	private static void waitForPage(final CWTextViewerDictionary dictionary) {
		TextViewerHost.idleUntil(() -> dictionary.loadTask == null && dictionary.pageImage.getVisibility() == View.VISIBLE);
	}

	private static void click(CWTextViewerDictionary dictionary, int id) {
		dictionary.findViewById(id).performClick();
		waitForPage(dictionary);
	}

	@Test
	public void aLongPressOnAWordShowsItsPageAndZoomStepsThroughHeadwords() throws Exception {
		TextViewerHost.installDictionary();
		CWTextViewer viewer = viewerOnWords();
		longPressWord(viewer, 11);

		CWTextViewerDictionary dictionary = lookUp(viewer);
		assertEquals("house", dictionary.getTitle().toString());
		// The looked-up word sits at index 50 of the headword list, which zoom then walks from.
		assertEquals("house", dictionary.words[50]);
		assertNotNull(((BitmapDrawable) dictionary.pageImage.getDrawable()).getBitmap());

		click(dictionary, R.id.zoom_in);
		assertEquals(dictionary.words[51], dictionary.getTitle().toString());
		// Zoom in moved to index 51, so two steps out land on 49.
		click(dictionary, R.id.zoom_out);
		click(dictionary, R.id.zoom_out);
		assertEquals(dictionary.words[49], dictionary.getTitle().toString());

		dictionary.findViewById(R.id.open_in_dictionary).performClick();
		Intent open = shadowOf(dictionary).getNextStartedActivity();
		assertEquals("com.diotek.diodict.d3.InitActivity", open.getComponent().getClassName());
		assertEquals(dictionary.words[49], open.getStringExtra("search_word"));
		// Opening in the dictionary passes the current headword, 49, and closes the look-up
		// activity.
		assertTrue(dictionary.isFinishing());
	}

	@Test
	public void withTheSettingOffALongPressOpensNothing() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_enable_dictsearch", false).commit();
		CWTextViewer viewer = viewerOnWords();
		longPressWord(viewer, 11);

		// With the setting off, the long press starts no activity at all.
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}

	@Test
	public void withoutTheDictionaryApplicationTheStatusShows() throws Exception {
		CWTextViewer viewer = viewerOnWords();
		longPressWord(viewer, 5);
		Intent started = shadowOf(viewer).getNextStartedActivity();
		// No dictionary is installed here, so the look-up has no service to bind.
		CWTextViewerDictionary dictionary = Robolectric.buildActivity(CWTextViewerDictionary.class, started).setup().get();

		assertEquals("quick", dictionary.getTitle().toString());
		assertEquals(View.VISIBLE, dictionary.findViewById(R.id.status).getVisibility());
		// The title still shows the word, the status view is shown and the buttons are gone.
		assertEquals(View.GONE, dictionary.findViewById(R.id.buttons).getVisibility());
	}

	private static String selectedWord(String text, int cursor) {
		LinedTextView view = new LinedTextView(RuntimeEnvironment.getApplication(), null);
		view.setText(text, TextView.BufferType.SPANNABLE);
		// A negative cursor sets no selection, which yields null.
		if (cursor >= 0) {
			Selection.setSelection((Spannable) view.getText(), cursor);
		}
		return view.findSelectedWord();
	}

	@Test
	public void theSelectedWordIsARunOfLettersDigitsAndApostrophesUpTo48() {
		// In "say \"don't,\" now" offset 7 falls inside don't: the quote and comma end the run,
		// the apostrophe does not.
		assertEquals("don't", selectedWord("say \"don't,\" now", 7));
		assertEquals("R2d2", selectedWord("a R2d2.", 2));
		// Offset 7 is the end of "say now", and the word just before the cursor is still taken.
		assertEquals("now", selectedWord("say now", 7));
		// Offset 2 in "a  b" lies between the two spaces, so there is no word on either side.
		assertNull(selectedWord("a  b", 2));
		assertNull(selectedWord("word", -1));
		String longest = "x".repeat(48);
		assertEquals(longest, selectedWord(longest + " y", 3));
		// A run of 48 letters is the longest accepted; at 49 the result is null.
		assertNull(selectedWord(longest + "x y", 3));
	}

	/** A binder from another process: no local interface, each call goes through its parcels. */
	private static IBinder remote(final Binder target) {
		// Only onTransact is overridden, so the binder has no local interface and asInterface must
		// wrap it in a proxy that writes every call into parcels.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return target.transact(code, data, reply, flags);
			}
		};
	}

	private static class Results extends DictCallbackStub {
		final List<Integer> results = new ArrayList<Integer>();

		public void onResult(int result) {
			results.add(result);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	@Test
	public void everyServiceAndCallbackCallCrossesARemoteBinder() throws Exception {
		DictService service = DictServiceStub.asInterface(remote((Binder) new DioDictService().onBind(null)));
		Results results = new Results();
		DictCallback callback = DictCallbackStub.asInterface(remote(results));
		// The check proves asInterface returned a proxy rather than the stub itself.
		assertTrue(service.asBinder() != null && !(service instanceof DictServiceStub));

		service.loadWord("housez", 1536);
		String[] words = service.getWordList();
		int[] indexes = service.getWordIndexes();
		assertEquals(99, words.length);
		// "housez" is not a headword: it falls between indexes 49 and 50, whose index numbers are
		// consecutive.
		assertTrue(words[49].compareToIgnoreCase("housez") < 0 && words[50].compareToIgnoreCase("housez") > 0);
		assertEquals(indexes[49] + 1, indexes[50]);

		service.registerCallback(callback);
		assertEquals(indexes[50], service.renderPage(words[50], indexes[50], 1536, 0, 0, 17, new int[] { 0xFFFFFFFF }));
		// The registered callback received the rendered index exactly once.
		assertEquals(Arrays.asList(indexes[50]), results.results);
		Bitmap page = service.getPageBitmap();
		assertEquals(1, page.getWidth());
		// The call with 0 and 0 gives a bitmap one pixel wide whose pixel is the colour passed;
		// the later call with 40 and 30 gives width 40.
		assertEquals(0xFFFFFFFF, page.getPixel(0, 0));

		service.unregisterCallback(callback);
		service.renderPage(words[51], indexes[51], 1536, 40, 30, 17, new int[] { 0xFF00FF00 });
		// After unregistering, rendering adds no further result.
		assertEquals(1, results.results.size());
		assertEquals(40, service.getPageBitmap().getWidth());
	}
}
