/*
 * Drives the display settings through the viewer's menu on a 240-line file: the palette dialog for
 * text and background colour, the seek-bar dialogs for size and spacing, and the settings screen's
 * return path. It then checks PaletteView directly for clamping, thumb separation, angle mapping
 * and state saving. Rows are read after idling the main looper, since changes reach the list
 * through posted layout. Saved values are read back from the default shared preferences.
 */
package com.gardenor.textviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Colours, text size and line spacing, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CWTextViewer viewer;

	@Before
	public void open() throws Exception {
		TextViewerHost.mountStorage();
		// 240 lines give the list enough rows to scroll to position 10 later.
		viewer = Viewers.open(Viewers.write(new File(folder.getRoot(), "book.txt"), Viewers.lines(240))).get();
	}

	private int pref(String key) {
		// -1 stands for a key that was never saved.
		return PreferenceManager.getDefaultSharedPreferences(viewer).getInt(key, -1);
	}

	private TextView firstRow() {
		shadowOf(Looper.getMainLooper()).idle();
		return (TextView) viewer.getListView().getChildAt(0);
	}

	/** A touch on the ring at the middle of value's sector, radius 90 from the centre. */
	private static void touch(PaletteView view, int action, int value) {
		// Value v covers the sector from 360·v/max to 360·(v+1)/max, measured clockwise from the
		// top; the extra 0.5 aims at its middle. The centre is 120 px inside the padding, and
		// radius 90 lies on the ring. Sine gives x and minus cosine gives y because screen y grows
		// downward. With a maximum of 14, value 3 gives 90°, the point 90 px right of the centre.
		double radians = Math.toRadians(360.0 * (value + 0.5) / view.getMax());
		float x = (float) (view.getPaddingLeft() + 120 + 90 * Math.sin(radians));
		float y = (float) (view.getPaddingTop() + 120 - 90 * Math.cos(radians));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void drag(PaletteView view, int from, int to) {
		touch(view, MotionEvent.ACTION_DOWN, from);
		touch(view, MotionEvent.ACTION_MOVE, to);
		touch(view, MotionEvent.ACTION_UP, to);
	}

	@Test
	public void paletteThumbsRecolourTextAndBackgroundAndSaveThem() {
		shadowOf(viewer).clickMenuItem(R.id.item_text_color);
		PaletteView palette = (PaletteView) ShadowDialog.getLatestDialog().findViewById(R.id.paletteView);
		int[] colors = viewer.getResources().getIntArray(R.array.colordata);

		// the dialog opens on the current indexes: text 10, background 13
		drag(palette, 10, 3);
		// The text thumb moved to 3, so rows take colors[3] and index 3 is saved.
		assertEquals(colors[3], firstRow().getCurrentTextColor());
		assertEquals(3, pref("pref_text_color_idx"));

		drag(palette, 13, 5);
		assertEquals(colors[5], ((ColorDrawable) viewer.getListView().getBackground()).getColor());
		assertEquals(5, pref("pref_bg_color_idx"));
	}

	@Test
	public void sizeAndSpacingDialogsChangeTheRowsAndSaveOnlyUserChanges() {
		shadowOf(viewer).clickMenuItem(R.id.item_text_size);
		SeekBarDialog size = (SeekBarDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) size.findViewById(android.R.id.progress);
		assertEquals(2, bar.getProgress());
		// Both readings fit 18 px plus 2 per step: progress 2 gives 22 and progress 5 gives 28.
		assertEquals("22 px", size.label.getText().toString());

		// The listener is called with fromUser true to act as a user drag; setProgress(7) below is
		// a programmatic change, and the saved index stays 5.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5, true);
		assertEquals("28 px", size.label.getText().toString());
		assertEquals(28f, firstRow().getTextSize(), 0f);
		assertEquals(5, pref("pref_text_size_idx"));
		bar.setProgress(7);
		assertEquals(5, pref("pref_text_size_idx"));

		shadowOf(viewer).clickMenuItem(R.id.item_line_space);
		SeekBarDialog spacing = (SeekBarDialog) ShadowDialog.getLatestDialog();
		SeekBar spacingBar = (SeekBar) spacing.findViewById(android.R.id.progress);
		shadowOf(spacingBar).getOnSeekBarChangeListener().onProgressChanged(spacingBar, 4, true);
		assertEquals(12f, firstRow().getLineSpacingExtra(), 0f);
		assertEquals(4, pref("pref_line_space_idx"));
	}

	@Test
	public void settingsReturnRereadsTheIntervalAndReopensOnlyForANewEncoding() {
		shadowOf(viewer).clickMenuItem(R.id.cwtextviewer_option_settings);
		ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		// Request code 1 is what the viewer's result handling sees for the settings screen.
		assertEquals(1, started.requestCode);
		Activity settings = Robolectric.buildActivity(CWTextViewerSettings.class, started.intent).setup().get();
		assertEquals("auto", PreferenceManager.getDefaultSharedPreferences(settings).getString("pref_text_encoding", null));

		// the same encoding: the file stays as it is
		Object adapter = viewer.getListAdapter();
		// The encoding is still "auto", so the same adapter object shows the file was not
		// reopened.
		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertSame(adapter, viewer.getListAdapter());

		// The list is scrolled to row 10 first, so the reopen can be seen keeping the position.
		viewer.getListView().setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceManager.getDefaultSharedPreferences(settings).edit()
				.putString("pref_text_encoding", "UTF-8").putString("pref_auto_scroll_interval", "5000").commit();
		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, null);
		TextViewerHost.idleUntil(() -> viewer.getListAdapter() != adapter);

		// The interval is saved as the string "5000" and read back as an int.
		assertEquals(5000, (int) ReflectionHelpers.getField(viewer, "autoScrollInterval"));
		assertEquals("UTF-8", ReflectionHelpers.getField(viewer, "currentEncoding"));
		assertEquals(10, viewer.getListView().getFirstVisiblePosition());
	}

	private static class Recorder implements PaletteListener {
		final List<String> changes = new ArrayList<String>();

		public void onStartTracking(PaletteView view) {
		}

		public void onStopTracking(PaletteView view) {
		}

		public void onProgressChanged(int id, PaletteView view, int value, boolean fromUser) {
			// The android.R.id.progress id marks the text thumb; any other id is recorded as the
			// background.
			changes.add((id == android.R.id.progress ? "text " : "background ") + value);
		}
	}

	private static PaletteView palette(Recorder recorder) {
		PaletteView view = (PaletteView) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.palette_dlg, null).findViewById(R.id.paletteView);
		view.setListener(recorder);
		return view;
	}

	@Test
	public void paletteViewClampsKeepsThumbsApartAndMapsAnglesOnTheRingOnly() {
		Recorder recorder = new Recorder();
		PaletteView view = palette(recorder);

		view.setProgress(-3);
		view.setSecondaryProgress(99);
		view.setSecondaryProgress(0);
		// Only one change is recorded: 99 is clamped to 14, while -3 and the move back to 0 report
		// nothing, the last because the thumbs are kept apart.
		assertEquals(List.of("background 14"), recorder.changes);

		recorder.changes.clear();
		// straight right of the centre is a quarter turn: 14 / 4
		float right = view.getPaddingLeft() + 120 + 90;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, view.getPaddingTop() + 120, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, right, view.getPaddingTop() + 120, 0));
		// A down and a move at the same point produce a single change.
		assertEquals(List.of("text 3"), recorder.changes);
		// inside the inner radius and outside the outer one nothing happens
		assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
				view.getPaddingLeft() + 120 + 30, view.getPaddingTop() + 120, 0)));
		assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
				view.getPaddingLeft() + 120 + 130, view.getPaddingTop() + 120, 0)));
		touch(view, MotionEvent.ACTION_MOVE, 7);
		assertEquals(List.of("text 3", "text 7"), recorder.changes);
		// a drag lifted off the ring ends there too
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				view.getPaddingLeft() + 120 + 130, view.getPaddingTop() + 120, 0)));
		assertFalse(view.isPressed());

		// with the dial turned a quarter, straight left of the centre is half a turn from its start
		view.setStartAngle(90);
		recorder.changes.clear();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
				view.getPaddingLeft() + 120 - 90, view.getPaddingTop() + 120, 0));
		assertEquals(List.of("text 7"), recorder.changes);
	}

	@Test
	public void paletteViewKeepsBothValuesAcrossSaveAndRestore() {
		PaletteView view = palette(new Recorder());
		view.setProgress(4);
		view.setSecondaryProgress(9);
		Parcel parcel = Parcel.obtain();
		// The state goes through a parcel and back through CREATOR, as when an activity is
		// recreated.
		view.onSaveInstanceState().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Parcelable state = PaletteView.SavedState.CREATOR.createFromParcel(parcel);

		Recorder recorder = new Recorder();
		palette(recorder).onRestoreInstanceState(state);
		// Restoring reports both values, the text thumb before the background.
		assertEquals(List.of("text 4", "background 9"), recorder.changes);
	}
}
