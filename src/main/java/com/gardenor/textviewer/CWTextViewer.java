/*
 * Shows a text file as a scrolling list of chunks, each a byte range of the file: buildLineIndex
 * fills lineOffsets directly, or the work is handed to ListLoadTask in the background, and the
 * list adapter PageAdapter is given that same list. getLine and readLine read and decode a chunk
 * on demand through a ten-entry pageCache. openFile ties these steps together: it picks a charset
 * from a byte-order mark or the default locale when the preference asks for detection, and
 * restores the reading position as a fraction of the chunk count. Paging feeds synthetic drag
 * gestures to the list; edge taps, buttons or a Handler-driven auto-scroll tick that holds a
 * static screen wake lock trigger it. Position, colours, sizes, encoding and the recent file
 * persist in the default SharedPreferences, and lineOffsets survives configuration changes as the
 * retained non-configuration instance.
 */
package com.gardenor.textviewer;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenor.cwappcert.CWAppCert;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;

public class CWTextViewer extends ListActivity implements AbsListView.OnScrollListener {
	/**
	 * Values offered by the text size dialog; textSizeIdx indexes this array, so its default 2
	 * selects 22.
	 */
	final static int[] textSizes = {
		18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50
	};
	/**
	 * Values offered by the line spacing dialog; lineSpaceIdx indexes it, so the default 2 selects
	 * 8.
	 */
	final static int[] lineSpaceSizes = {
		4, 6, 8, 10, 12
	};
	/**
	 * Static, so one lock is shared by every instance of the activity; createWakeLock replaces it
	 * and discardWakeLock releases and clears it.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	public FavoritesDatabase favorites;
	/**
	 * Colour table loaded from R.array.colordata in onCreate; textColorIdx and bgColorIdx are
	 * indexes into it.
	 */
	int[] mColors;
	private String filePath;
	private String savedEncoding; // encoding requested from preferences
	/**
	 * Entry k holds the file offset of the last byte of chunk k, so chunk k runs from entry k-1
	 * plus one (or 0) to entry k inclusive. The same list object is passed to PageAdapter and
	 * returned as the retained instance, so buildLineIndex clears and refills it in place.
	 */
	ArrayList lineOffsets = new ArrayList();
	private String currentEncoding; // encoding used to decode the file
	String defaultEncoding; // preference value that asks for detection
	private String encUs;
	private String encKorea;
	private String encUtf8Bom;
	private String encUtf16Le;
	private String encUtf16Be;
	private String encJapan;
	private String encUnusedW;
	private String encChina;
	private String encTaiwan;
	private String encFallback;
	private String encRussian;
	private String encCsPl;
	private String encUnusedC;
	private String encUnusedD;
	/**
	 * Defaults that onCreate overwrites with the stored preference values.
	 */
	int textColorIdx = 10;
	int bgColorIdx = 13;
	int textSizeIdx = 2;
	int lineSpaceIdx = 2;
	private MessageToast messageToast;
	private boolean autoScrolling = false;
	private ImageButton autoScrollButton;
	/**
	 * Delay between auto-scroll ticks in milliseconds, passed to sendEmptyMessageDelayed;
	 * loadScrollInterval resets it from preferences.
	 */
	private int autoScrollInterval = 20000;
	/**
	 * Set by onScroll on every scroll report and cleared by both page-scroll methods.
	 */
	private boolean userScrolled = false;

	private BroadcastReceiver mediaReceiver = new MediaMountReceiver(this);
	private SeekBar.OnSeekBarChangeListener textSizeListener = new TextSizeSeekListener(this);
	private SeekBar.OnSeekBarChangeListener lineSpaceListener = new LineSpaceSeekListener(this);
	/**
	 * The most recent background load; startBackgroundLoad cancels it before starting its
	 * replacement.
	 */
	private ListLoadTask loadTask = null;
	Handler workerHandler;
	Handler cacheHandler;
	private PaletteListener paletteListener = new PaletteCallbackAdapter(this);

	/**
	 * Decoded chunks keyed by chunk index, created with capacity 10; openFile clears it because
	 * the keys refer to the previous file's chunks.
	 */
	QueuedHashMap pageCache = new QueuedHashMap(10);
	/**
	 * Reused by every decodeText call, which is why that method is synchronized.
	 */
	private StringBuilder mBuilder = new StringBuilder();
	/**
	 * Distance the finger must travel before dispatchTouchEvent treats a gesture as a drag.
	 */
	private final int touchSlop = ViewConfiguration.getTouchSlop();

	/**
	 * touchDownY is the y of the last ACTION_DOWN; pageFromEdgeTap reads it once the finger lifts.
	 */
	private float touchDownY   = 0, touchDeltaY  = 0;
	private boolean dragging   = false;
	private ViewGroup topBar, bottomBar;
	private TextView percentView;
	private TextView fileNameView;

	/**
	 * A tap on a list row calls this through onListItemClick; hiding the bars also makes the
	 * window full screen.
	 */
	private void toggleBars()
	{
		setBarsHidden(!isBarsHidden());
	}

	/**
	 * Pages only while the bars are hidden. In portrait, a tap at y 150 calls scrollPageDown and
	 * goes back a page. A tap at y 700 calls scrollPageUp and goes forward. A tap at y 400 returns
	 * false, so it falls through to the list and toggles the bars. Landscape uses 120 and 360 as
	 * the bounds.
	 */
	private boolean pageFromEdgeTap()
	{
		if (isBarsHidden())
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				if (touchDownY < 200)
				{
					scrollPageDown();
					return true;
				}
				else if (touchDownY > 600)
				{
					scrollPageUp();
					return true;
				}
			}
			else
			{
				if (touchDownY < 120)
				{
					scrollPageDown();
					return true;
				}
				else if (touchDownY > 360)
				{
					scrollPageUp();
					return true;
				}
			}
		}
		return false;
	}

	// Touch handler: a tap near the top or bottom pages the text while the bars are hidden
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// This top-bar button is made unclickable while a drag is in progress, so lifting the
		// finger over it does not fire it.
		ImageButton button = (ImageButton) topBar.findViewById(R.id.button_bookmark);

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Each gesture starts fresh: the drag state and the start point are reset here.
				touchDeltaY = 0;
				dragging = false;
				touchDownY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				touchDeltaY = event.getY() - touchDownY;
				// Past touchSlop the gesture becomes a drag: the button loses its pressed state,
				// and the event passed on is relabelled ACTION_DOWN, so the views below start a
				// new gesture from the current point.
				if (!dragging && Math.abs(touchDeltaY) > touchSlop)
				{
					dragging = true;
					button.setClickable(false);
					button.setPressed(false);
					event.setAction(MotionEvent.ACTION_DOWN);
				}
				break;
			case MotionEvent.ACTION_UP:
				button.setClickable(true);
				// A tap that paged is consumed, so the list never sees its ACTION_UP and no row
				// click toggles the bars.
				if (!dragging && pageFromEdgeTap())
					return true;
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	// Reads /proc/cpuinfo and checks whether the value on its tenth line starts with "GARDENOR"
	public static boolean isGardenorDevice()
	{
		String[] command = {"/system/bin/sh", "-c", "cat /proc/cpuinfo"};
		InputStream input = null;
		InputStreamReader reader = null;
		BufferedReader bufferedreader = null;
		boolean isDevice = false;
		try
		{
			String line;
			input = Runtime.getRuntime().exec(command).getInputStream();
			reader = new InputStreamReader(input);
			bufferedreader = new BufferedReader(reader, 1024);
			int i = 0;
			while ((line = bufferedreader.readLine()) != null)
			{
				// Only line index 9, the tenth line, is examined. The value is everything after
				// the first space-separated field and its space, and the match ignores case
				// because the value is upper-cased first. An IOException leaves the result false.
				if (i == 9)
				{
					String fields[] = line.split("[ ]");

					// The split only requires at least three fields; the value itself is cut from
					// the raw line.
					if (fields.length > 2)
					{
						String modelName = line.substring(fields[0].length() + 1);

						if (modelName.toUpperCase().startsWith("GARDENOR"))
						{
							isDevice = true;
						}
					}
				}
				i++;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Each close failure is ignored so that the remaining streams are still closed.
			if (bufferedreader != null)
			{
				try
				{
					bufferedreader.close();
				}
				catch (IOException e)
				{
				}
			}
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
				}
			}
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return isDevice;
	}

	String readStringPref(String key, String defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defaultValue);
	}

	/**
	 * Reads the chunk as lines and rejoins them with '\n', so '\r\n' and '\r' endings come back as
	 * '\n' and the final terminator is dropped. An unknown charset name, or an empty buffer
	 * (BufferedReader rejects a size of 0), is caught and yields an empty string. Other caught
	 * failures return whatever had been decoded by then.
	 */
	private synchronized String decodeText(byte[] buffer, String encoding)
	{
		mBuilder.setLength(0);
		try
		{
			ByteArrayInputStream inStream = new ByteArrayInputStream(buffer);
			// The reader's buffer size equals the byte count, so it takes the whole chunk in one
			// fill.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, encoding), inStream.available());
			String line;
			while ((line = reader.readLine()) != null)
			{
				mBuilder.append(line);
				mBuilder.append('\n');
			}
			reader.close();
			if (mBuilder.length() > 0)
				mBuilder.deleteCharAt(mBuilder.length() - 1); // delete last \n
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (StringIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		return mBuilder.toString();
	}

	/**
	 * A negative pixels value drags upward and moves the text forward; a positive one drags down
	 * and moves back. The list is fed a down at y 0, moves to y 50 and to y 50 plus pixels, then
	 * an up; for example, pixels -640 ends at y -590.
	 */
	private void dragList(ListView listView, int pixels)
	{
		int startY = 50, endY = pixels + startY;

		listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, startY, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, endY, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, endY, 0));
	}

	/**
	 * Pages forward. The list height, less the bottom bar's height when the top bar shows, minus
	 * two line heights gives the distance, dragged upward. Example: height 800, bar 80 and line
	 * height 40 give -(720 - 80) = -640. A NullPointerException from a missing view or adapter
	 * returns false.
	 */
	final boolean scrollPageUp()
	{
		int listViewHeight, scrollY;
		ListAdapter adapter;
		PageAdapter pageAdapter = null;

		resetUserScrolled();

		try {
			listViewHeight = getListView().getBottom() - getListView().getTop();
			if (topBar.getVisibility() == View.VISIBLE)
				listViewHeight -= bottomBar.getHeight();
			adapter = getListView().getAdapter();
			// The footer added in onCreate makes getAdapter return a HeaderViewListAdapter
			// wrapper, so the PageAdapter inside must be unwrapped before its line height can be
			// read.
			if (adapter instanceof HeaderViewListAdapter)
			{
				pageAdapter = (PageAdapter) ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			}
			else
			{
				pageAdapter = (PageAdapter) adapter;
			}

			int lineHeight = pageAdapter.getLineHeight();

			// keep two lines of the previous page visible
			scrollY = -(listViewHeight - lineHeight * 2);
			dragList(getListView(), scrollY);
			return true;
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	/**
	 * Pages back by the same distance as scrollPageUp, dragged downward instead.
	 */
	private boolean scrollPageDown()
	{
		int listViewHeight, scrollY;
		ListAdapter adapter;
		PageAdapter pageAdapter = null;

		resetUserScrolled();

		try {
			listViewHeight = getListView().getBottom() - getListView().getTop();
			if (topBar.getVisibility() == View.VISIBLE)
				listViewHeight -= bottomBar.getHeight();
			adapter = getListView().getAdapter();
			if (adapter instanceof HeaderViewListAdapter)
			{
				pageAdapter = (PageAdapter) ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			}
			else
			{
				pageAdapter = (PageAdapter) adapter;
			}

			int lineHeight = pageAdapter.getLineHeight();

			// keep two lines of the previous page visible
			scrollY = (listViewHeight - lineHeight * 2);
			dragList(getListView(), scrollY);
			return true;
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	/**
	 * Receives the what-0 tick messages that startAutoScroll and applyUpdate queue.
	 */
	private final Handler autoScrollHandler = new ViewerUpdateHandler(this);

	/**
	 * Refuses while the first or second panel shows. removeMessages before sending leaves exactly
	 * one tick queued even if this is called twice. The wake lock keeps the screen on until
	 * stopAutoScroll, and fast scroll stays off meanwhile.
	 */
	final void startAutoScroll()
	{
		if (isFirstPanelVisible() || isSecondPanelVisible())
			return;

		acquireWakeLock();
		autoScrollHandler.removeMessages(0);
		autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollInterval);
		autoScrollButton.setImageResource(R.drawable.cw_statusbar_autoscroll_stop_btn);
		autoScrolling = true;
		getListView().setFastScrollEnabled(false);
	}

	/**
	 * The auto-scroll tick that ViewerUpdateHandler runs every autoScrollInterval ms: while auto
	 * scroll runs, it pages on and queues the next tick. userScrolled can't decide it, since the
	 * list reports a scroll for its own layout passes and for the tick's page turn alike.
	 */
	final boolean isUpdatePending()
	{
		return autoScrolling;
	}

	final void applyUpdate()
	{
		// scrollPageUp moves the text up, on to what follows.
		scrollPageUp();
		// Each tick queues the next, so ticks continue until stopAutoScroll removes the pending
		// message and clears autoScrolling.
		autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollInterval);
	}

	/**
	 * A tick left over once auto scroll has stopped queues nothing.
	 */
	final void skipUpdate()
	{
	}

	/**
	 * The panel setters and onPause call this whether or not auto scroll is running. It needs
	 * autoScrollButton, which onCreate looks up before its first openFile.
	 */
	final void stopAutoScroll()
	{
		autoScrollHandler.removeMessages(0);
		autoScrollButton.setImageResource(R.drawable.cw_statusbar_autoscroll_btn);
		autoScrolling = false;
		getListView().setFastScrollEnabled(true);
		releaseWakeLock();
	}

	/**
	 * Not reference counted, so one release undoes any number of acquires; the tag is the
	 * context's class name.
	 */
	public static void createWakeLock(Context context)
	{
		wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, context.getClass().getName());
		wakeLock.setReferenceCounted(false);
	}

	/**
	 * Both helpers do nothing until createWakeLock has run, and onCreate runs it last.
	 */
	public static void acquireWakeLock()
	{
		if (wakeLock != null)
			wakeLock.acquire();
	}

	public static void releaseWakeLock()
	{
		if (wakeLock != null)
			wakeLock.release();
	}

	/**
	 * Called from onDestroy; afterwards acquire and release are no-ops until createWakeLock runs
	 * again.
	 */
	public static void discardWakeLock()
	{
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

	private boolean readBooleanPref(String key, boolean defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, defaultValue);
	}

	private int readIntPref(String key, int defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(key, defaultValue);
	}

	float readFloatPref(String key, float defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getFloat(key, defaultValue);
	}

	final void openFile(String filename, String encoding, boolean buildIndex, float bookmark, boolean keepPosition)
	{
		// If external storage isn't mounted, only the second panel shows and nothing is loaded.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))
		{
			setSecondPanelVisible(true);
		}
		else
		{
			// Cached chunks belong to the previous file or encoding, so they are dropped first;
			// the first panel stays up until loading has been set going.
			pageCache.clear();
			setFirstPanelVisible(true);

			// A null filename, for example no intent data and no recent file, leaves the first
			// panel showing.
			if (filename != null)
			{
				String detectedEncoding = null;

				writeStringPref("pref_recent_file", filename);
				savedEncoding = encoding;
				// Passing the detect value runs detectEncoding; any other value is used as the
				// charset name. savedEncoding keeps the requested value, not the detected one, so
				// onActivityResult can tell when the preference changed.
				if (defaultEncoding.equals(encoding))
					detectedEncoding = detectEncoding(filename);
				else
					detectedEncoding = encoding;

				// detectEncoding returns null only when the file can't be read; the previous file
				// and encoding then stay in place and the first panel stays up.
				if (detectedEncoding != null) // check failure
				{
					currentEncoding = detectedEncoding;
					filePath = filename;
					// Three cases. With buildIndex and keepPosition, the file is scanned here on
					// the UI thread. Without buildIndex, lineOffsets is reused as it stands, as
					// after a configuration change. With buildIndex but no keepPosition, the file
					// and bookmark go to a background load.
					if (keepPosition || !buildIndex)
					{
						if (buildIndex)
							buildLineIndex(filename);
						setListAdapter(new PageAdapter(this, this, R.layout.cwtextviewer_line, lineOffsets));
						// bookmark is a fraction of the chunk count; 0.25 with 400 chunks selects
						// row 100.
						getListView().setSelection(positionToLine(bookmark)); // index in ArrayList
					}
					else
						startBackgroundLoad(filename, bookmark);
					percentView.setText("0%");
					String[] fileNameSplit = filename.split("/");
					fileNameView.setText(fileNameSplit[fileNameSplit.length - 1]);
					// The panels are hidden right away, even while a background load is still
					// running.
					setFirstPanelVisible(false);
					setThirdPanelVisible(false);
				}
			}
		}
	}

	private void writeStringPref(String key, String value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Example: 400 chunks and 0.5 give row 200; this is the inverse of progressFraction up to
	 * truncation.
	 */
	int positionToLine(float position)
	{
		return (int) (lineOffsets.size() * position);
	}

	/**
	 * Returns the resource-defined name for a UTF-8, UTF-16BE or UTF-16LE byte-order mark,
	 * otherwise one chosen by the default locale. It returns null if the file can't be opened or
	 * read. An empty file makes read return -1, which falls through to the locale choice.
	 */
	private String detectEncoding(String path)
	{
		String enc = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] bb = new byte[3];
			int len = in.read(bb);

			in.close();
			if (
				(len >= 3) &&
				((byte)0xEF == bb[0]) &&
				((byte)0xBB == bb[1]) &&
				((byte)0xBF == bb[2]))
			{
				enc = encUtf8Bom; /* EF BB BF */
			}
			else if (len >= 2 && ((byte)0xFE == bb[0]) && ((byte)0xFF == bb[1]))
			{
				enc = encUtf16Be; /* FE FF */
			}
			else if (len >= 2 && ((byte)0xFF == bb[0]) && ((byte)0xFE == bb[1]))
			{
				enc = encUtf16Le; /* FF FE */
			}
			else
			{
				// The Locale constants match language and country. Czech, Polish and Russian are
				// matched by the locale's string form, and every other locale gets encFallback.
				if (Locale.US.equals(Locale.getDefault()))
				{
					enc = encUs; /* US */
				}
				else if (Locale.KOREA.equals(Locale.getDefault()))
				{
					enc = encKorea; /* Korea */
				}
				else if (Locale.JAPAN.equals(Locale.getDefault()))
				{
					enc = encJapan;
				}
				else if (Locale.CHINA.equals(Locale.getDefault()))
				{
					enc = encChina;
				}
				else if (Locale.TAIWAN.equals(Locale.getDefault()))
				{
					enc = encTaiwan;
				}
				else if (Locale.getDefault().toString().equals("cs_CZ"))
				{
					enc = encCsPl; /* Czech/Polish */
				}
				else if (Locale.getDefault().toString().equals("pl_PL"))
				{
					enc = encCsPl; /* Czech/Polish */
				}
				else if (Locale.getDefault().toString().equals("ru_RU"))
				{
					enc = encRussian; /* Russian */
				}
				else
				{
					enc = encFallback; /* fallback */
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			enc = null;
		} catch (IOException e) {
			e.printStackTrace();
			enc = null;
		}
		// The stream was already closed after reading; this close covers the case where read
		// threw.
		if (in != null)
			try { in.close(); } catch (IOException e) { e.printStackTrace(); }
		return enc;
	}

	/**
	 * Needs currentEncoding set first. A chunk ends at the sixth newline since the last cut, or at
	 * the first space once the chunk exceeds 500 bytes. Example with single-byte 20-byte lines:
	 * newlines fall at 19, 39, …, 119, so the first entry is 119. Any exception returns false and
	 * leaves the offsets added so far.
	 */
	final boolean buildLineIndex(String file)
	{
		byte[] buffer = new byte[10000];
		ArrayList offsets = lineOffsets;
		int charOffset = 0;
		boolean returnValue = true;
		boolean wideChar = false;
		byte hiSpace, loSpace, hiNewline, loNewline;

		// In UTF-16 each character is a byte pair whose significant byte comes first in big-endian
		// and second in little-endian; every other encoding is scanned a byte at a time for 10 and
		// 32.
		if (currentEncoding.equals(encUtf16Be))
		{
			hiSpace = 0;
			loSpace = 32;
			hiNewline = 0;
			loNewline = 10;
			wideChar = true;
		}
		else if (currentEncoding.equals(encUtf16Le))
		{
			hiSpace = 32;
			loSpace = 0;
			hiNewline = 10;
			loNewline = 0;
			wideChar = true;
		}
		else
		{
			hiSpace = 32; loSpace = 0;
			hiNewline = 10; loNewline = 0;
		}
		// Cleared in place because the adapter holds this same list.
		offsets.clear();

		FileInputStream inStream = null;
		try
		{
			inStream = new FileInputStream(file);
			int readBytes, scanPos, newlineCount = 0;

			if (wideChar)
			{
				scanPos = 0;
				while (inStream.available() > 0)
				{
					readBytes = inStream.read(buffer);
					for (int i = 0; i < readBytes; i += 2)
					{
						// In UTF-16LE, "A\n" is 41 00 0A 00. The pair at i = 2 matches, and the
						// recorded offset i + 1 = 3 is the newline's second byte, so the chunk
						// ends on a whole character.
						if ((buffer[i] == hiNewline) && (buffer[i + 1] == loNewline))
						{
							charOffset += 2;
							newlineCount++;
							if (newlineCount > 5)
							{
								offsets.add(scanPos + i + 1);
								newlineCount = 0;
								charOffset = 0;
							}
						}
						else
						{
							charOffset += 2;
							// charOffset grows by 2 per character, so the 500 limit is in bytes
							// here too, about 250 characters.
							if (charOffset > 500)
							{
								if ((buffer[i] == hiSpace) && (buffer[i + 1] == loSpace))
								{
									offsets.add(scanPos + i + 1);
									newlineCount = 0;
									charOffset = 0;
								}
							}
						}
					}
					// scanPos turns buffer positions into file offsets across reads of up to 10000
					// bytes.
					scanPos += readBytes;
				}
			}
			else
			{
				scanPos = 0;
				while (inStream.available() > 0)
				{
					readBytes = inStream.read(buffer);
					for (int i = 0; i < readBytes; i++)
					{
						charOffset++;
						// A chunk ends after six newlines, or at a space once it is longer than 500 bytes
						if (buffer[i] == hiNewline)
						{
							newlineCount++;
							if (newlineCount > 5)
							{
								offsets.add(scanPos + i);
								newlineCount = 0;
								charOffset = 0;
							}
						}
						else
						{
							if (charOffset > 500)
							{
								if (buffer[i] == hiSpace)
								{
									offsets.add(scanPos + i);
									newlineCount = 0;
									charOffset = 0;
								}
							}
						}
					}
					scanPos += readBytes;
				}
			}
			// Text after the last cut becomes a final chunk ending at the file's last byte; a
			// 130-byte file cut at 119 gets a second entry of 129.
			if (charOffset > 0)
				offsets.add(scanPos - 1);
			inStream.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			returnValue = false;
		}
		if (inStream != null)
		{
			try
			{
				inStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return returnValue;
	}

	/**
	 * A cache miss reads and decodes the chunk from the file and stores the result under its
	 * index.
	 */
	final String getLine(int lineIndex)
	{
		String line;
		if ((line = (String) pageCache.get(lineIndex)) == null)
			pageCache.put(lineIndex, line = readLine(lineIndex));
		return line;
	}

	/**
	 * The chunk starts one byte past the previous chunk's end, or at 0, and runs to its own end
	 * inclusive. With offsets [520, 900], chunk 0 is bytes 0 to 520 (521 bytes) and chunk 1 is
	 * bytes 521 to 900 (380 bytes). Returns null if the file can't be read.
	 */
	final String readLine(int lineIndex)
	{
		String decoded;
		if (lineOffsets == null)
		{
			decoded = null;
		}
		else
		{
			try
			{
				int startOffset = 0;
				if (lineIndex > 0)
					startOffset = (Integer) lineOffsets.get(lineIndex - 1) + 1;
				byte[] buffer = new byte[Math.max(0,(Integer) lineOffsets.get(lineIndex) - startOffset + 1)];

				try
				{
					// A file handle is opened per chunk and closed in finally even if seek or read
					// throws.
					RandomAccessFile randomFile = new RandomAccessFile(filePath, "r");
					try
					{
						randomFile.seek(startOffset);
						randomFile.read(buffer);
					}
					finally
					{
						randomFile.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return null;
				}

				decoded = decodeText(buffer, currentEncoding);
			} catch (NegativeArraySizeException e)
			{
				e.printStackTrace();
				decoded = null;
			}
		}
		return decoded;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cwtextviewer_menu_item, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 0: // text and background colour
				return new PaletteDialog(this, getString(R.string.text_color), paletteListener, null);
			case 1: // text size
				return new SeekBarDialog(this, getString(R.string.text_size), textSizeListener, null, textSizes);
			case 2: // line spacing
				return new SeekBarDialog(this, getString(R.string.line_spacing), lineSpaceListener, null, lineSpaceSizes);
			case 3: { // loading progress
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.loading_text));
				dialog.setIndeterminate(true);
				return dialog;
			}
		}
		return null;
	}

	/**
	 * Stores the index, redraws the visible rows and persists the value; the index isn't checked
	 * against mColors here.
	 */
	final void setTextColor(int index)
	{
		textColorIdx = index;
		getListView().invalidateViews();
		writeIntPref("pref_text_color_idx", textColorIdx);
	}

	/**
	 * Indexes mColors at once, so an out-of-range index throws ArrayIndexOutOfBoundsException
	 * before anything is stored.
	 */
	final void setBackgroundColorIdx(int index)
	{
		bgColorIdx = index;
		getListView().setBackgroundColor(mColors[bgColorIdx]);
		getListView().invalidateViews();
		writeIntPref("pref_bg_color_idx", bgColorIdx);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Any row tap shows or hides the bars; edge taps that paged are consumed earlier and never
		// reach here.
		toggleBars();
	}

	/**
	 * Example: first visible row 100 of 400 gives 0.25; an empty index gives 0 rather than
	 * dividing by zero.
	 */
	final float progressFraction(int line)
	{
		float fraction;

		if (lineOffsets.size() == 0)
			fraction = 0.0f;
		else
			fraction = (float) line / lineOffsets.size();
		return fraction;
	}

	private void resetUserScrolled()
	{
		userScrolled = false;
	}

	void writeIntPref(String key, int value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	void writeFloatPref(String key, float value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * The preference holds milliseconds as a string; a missing value gives 20000, and a
	 * non-integer value makes parseInt throw NumberFormatException, which nothing here catches.
	 */
	private void loadScrollInterval()
	{
		String scrollInterval = readStringPref("pref_auto_scroll_interval", null);
		if (scrollInterval != null)
			autoScrollInterval = Integer.parseInt(scrollInterval);
		else
			autoScrollInterval = 20000;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Request code 0 is the file browser and 1 the settings screen; onActivityResult branches
		// on these.
		int itemId = item.getItemId();
		boolean rval;

		switch (itemId)
		{
			case R.id.cwtextviewer_option_bookmark:
				// The bookmark stores the fraction of the first visible row.
				favorites.addBookmark(filePath, progressFraction(getListView().getFirstVisiblePosition()));
				messageToast.setIconType(1);
				messageToast.setMessage(getString(R.string.message_bookmark_added));
				messageToast.show();
				rval = true;
				break;
			case R.id.cwtextviewer_option_open_file:
				Intent intent = new Intent(this, CWTextViewerBrowserTabHost.class);
				if (filePath != null)
					intent.putExtra("filename", filePath);
				startActivityForResult(intent, 0);
				rval = true;
				break;
			case R.id.item_text_color:
				showDialog(0);
				rval = true;
				break;
			case R.id.item_text_size:
				showDialog(1);
				rval = true;
				break;
			case R.id.item_line_space:
				showDialog(2);
				rval = true;
				break;
			case R.id.cwtextviewer_option_settings:
				startActivityForResult(new Intent(this, CWTextViewerSettings.class), 1);
				rval = true;
				break;
			default:
				rval = super.onOptionsItemSelected(item);
				break;
		}
		return rval;
	}

	/**
	 * Only the top bar is shown or hidden here, together with the full-screen window flag.
	 */
	public void setBarsHidden(boolean hidden)
	{
		if (hidden)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			topBar.setVisibility(View.GONE);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			topBar.setVisibility(View.VISIBLE);
		}
	}

	public boolean isBarsHidden()
	{
		// The bars count as hidden whenever the top bar isn't VISIBLE; the bottom bar is not
		// consulted.
		return (topBar.getVisibility() != View.VISIBLE);
	}

	public boolean isFirstPanelVisible()
	{
		return (findViewById(R.id.first_panel).getVisibility() == View.VISIBLE);
	}

	public boolean isSecondPanelVisible()
	{
		return (findViewById(R.id.second_panel).getVisibility() == View.VISIBLE);
	}

	/**
	 * The panel setters call one another only with false, so a true branch never recurses into
	 * another true branch. Hiding uses INVISIBLE, which keeps the panel's layout space.
	 */
	public void setSecondPanelVisible(boolean visible)
	{
		View view = findViewById(R.id.second_panel);
		if (visible)
		{
			view.setVisibility(View.VISIBLE);
			setFirstPanelVisible(false);
			setThirdPanelVisible(false);
			stopAutoScroll();
		}
		else
		{
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Manual paging stops auto scroll first, so a pending tick can't turn a second page. The
	 * bookmark button opens the file browser, as request 0, unless the touch became a drag.
	 */
	public void clickHandlerControl(View v) {
		switch (v.getId())
		{
			case R.id.button_scroll_down:
				if (autoScrolling)
					stopAutoScroll();
				scrollPageDown();
				break;
			case R.id.button_scroll_up:
				if (autoScrolling)
					stopAutoScroll();
				scrollPageUp();
				break;
			case R.id.button_bookmark:
				if (dragging)
					break;
				Intent intent = new Intent(this, CWTextViewerBrowserTabHost.class);
				if (filePath != null)
					intent.putExtra("filename", filePath);
				startActivityForResult(intent, 0);
				break;
			case R.id.button_autoscroll:
				if (autoScrolling)
					stopAutoScroll();
				else
					startAutoScroll();
				break;
		}
	}

	/**
	 * Showing this panel hides only the second panel, not the first.
	 */
	public void setThirdPanelVisible(boolean visible)
	{
		View view = findViewById(R.id.third_panel);
		if (visible)
		{
			view.setVisibility(View.VISIBLE);
			setSecondPanelVisible(false);
			stopAutoScroll();
		}
		else
		{
			view.setVisibility(View.INVISIBLE);
		}
	}

	public void setFirstPanelVisible(boolean visible)
	{
		View view = findViewById(R.id.first_panel);
		if (visible)
		{
			view.setVisibility(View.VISIBLE);
			setSecondPanelVisible(false);
			stopAutoScroll();
		}
		else
		{
			view.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 0:
				// The browser returns a file and a bookmark fraction; the encoding comes from
				// preferences, and the file is indexed in the background.
				if (resultCode == RESULT_OK)
				{
					String filename = data.getExtras().getString("filename");
					float bookmark = data.getExtras().getFloat("bookmark");
					String encoding = readStringPref("pref_text_encoding", defaultEncoding);

					openFile(filename, encoding, true, bookmark, false);
				}
				break;
			case 1:
				// Runs whatever the result code. The interval is always reloaded, but only an
				// encoding change reopens the recent file, at the fraction currently shown.
				loadScrollInterval();
				String enc = readStringPref("pref_text_encoding", defaultEncoding);
				if (!enc.equals(savedEncoding))
				{
					float bookmark = progressFraction(getListView().getFirstVisiblePosition());

					openFile(readStringPref("pref_recent_file", null), enc, true, bookmark, false);
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish only schedules the close, so the rest of onCreate still runs on a device that
		// fails either check.
		if (!CWAppCert.isCertifiedDevice() || !isGardenorDevice())
		{
			Log.i("CWTextViewer", "*Failed, CWAppCert.isCertifiedDevice()");
			Toast toast = Toast.makeText(this, R.string.error_exception, Toast.LENGTH_LONG);
			toast.show();
			finish();
		}
		setContentView(R.layout.cwtextviewer_main);
		favorites= new FavoritesDatabase(this);
		// Must precede openFile, which compares against defaultEncoding and uses the charset
		// names.
		loadEncodingNames();
		topBar = (ViewGroup) findViewById(R.id.topbar);
		bottomBar = (ViewGroup) findViewById(R.id.bottombar);
		autoScrollButton = (ImageButton) findViewById(R.id.button_autoscroll);
		mColors = getResources().getIntArray(R.array.colordata);

		textSizeIdx = readIntPref("pref_text_size_idx", 2);
		lineSpaceIdx = readIntPref("pref_line_space_idx", 2);

		// mColors must already be loaded, because these setters index it and also write the values
		// back to preferences.
		setBackgroundColorIdx(readIntPref("pref_bg_color_idx", bgColorIdx));
		setTextColor(readIntPref("pref_text_color_idx", textColorIdx));

		loadScrollInterval();

		percentView = (TextView) topBar.findViewById(R.id.textview_percentage);
		fileNameView = (TextView) topBar.findViewById(R.id.textview_filenamelabel);
		getListView().setOnScrollListener(this);
		cacheHandler = new ResultCacheHandler(this);

		// The invisible footer is added before openFile sets the adapter; it turns the list's
		// adapter into the HeaderViewListAdapter that the page-scroll methods unwrap.
		View blank = LayoutInflater.from(this).inflate(R.layout.cwtextviewer_blank, null);
		blank.setVisibility(View.INVISIBLE);

		getListView().addFooterView(blank);
		registerForContextMenu(getListView());

		// Mount, unmount and eject broadcasts for file URIs go to mediaReceiver until onDestroy
		// unregisters it.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		iFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, iFilter);

		String filename;
		// The path comes from the launching intent's data; no data (the NullPointerException) or
		// an empty path falls back to the recent file.
		try
		{
			filename = getIntent().getData().getPath();
			if (filename.equals(""))
				filename = readStringPref("pref_recent_file", null);
		}
		catch (NullPointerException e)
		{
			filename = readStringPref("pref_recent_file", null);
		}
		String enc = readStringPref("pref_text_encoding", defaultEncoding);
		Log.d("com.gardenor.textviewer", "Saved Encoding : " + enc + " / " + defaultEncoding);
		float bookmark = readFloatPref("pref_recent_bookmark", 0.0f);
		// After a configuration change the retained offsets are reused and the scan is skipped;
		// otherwise the file is indexed again. Either way the position comes from the saved
		// bookmark.
		if (getLastNonConfigurationInstance() == null)
		{
			openFile(filename, enc, true, bookmark, false);
		} else {
			lineOffsets = (ArrayList) getLastNonConfigurationInstance();
			openFile(filename, enc, false, bookmark, false);
		}
		// openFile runs before the wake lock exists; the null checks in the wake-lock helpers
		// cover the stopAutoScroll it triggers.
		messageToast = new MessageToast(this);
		createWakeLock(this);
	}

	/**
	 * Runs before every showing of a dialog, so each slider starts at the current setting; the
	 * palette gets the text colour as primary progress and the background as secondary.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case 0:
				((PaletteDialog) dialog).setProgress(textColorIdx);
				((PaletteDialog) dialog).setSecondaryProgress(bgColorIdx);
				break;
			case 1:
				((SeekBarDialog) dialog).setProgress(textSizeIdx);
				break;
			case 2:
				((SeekBarDialog) dialog).setProgress(lineSpaceIdx);
				break;
		}
	}

	@Override
	public void onDestroy()
	{
		// The position saved here is what the next onCreate reads as pref_recent_bookmark.
		unregisterForContextMenu(getListView());
		unregisterReceiver(mediaReceiver);
		writeFloatPref("pref_recent_bookmark", progressFraction(getListView().getFirstVisiblePosition()));
		favorites.close();
		discardWakeLock();
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Hands the chunk index to the next instance after a configuration change; onCreate reads
		// it back through getLastNonConfigurationInstance.
		return lineOffsets;
	}

	/**
	 * Each resume starts a new LooperThread, and onPause quits workerHandler's looper.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		(new LooperThread(this)).start();
	}

	@Override
	public void onPause()
	{
		// A NullPointerException, for example when workerHandler hasn't been assigned, is ignored
		// so that super.onPause still runs; it skips the remaining steps of the block.
		try
		{
			stopAutoScroll();
			writeFloatPref("pref_recent_bookmark", progressFraction(getListView().getFirstVisiblePosition()));
			workerHandler.getLooper().quit();
		}
		catch (NullPointerException e)
		{
		}
		super.onPause();
	}

	private void startBackgroundLoad(String filename, float bookmark)
	{
		// An older load is cancelled before its replacement starts.
		if (loadTask != null)
			loadTask.cancel(true);
		loadTask = new ListLoadTask(this, bookmark);
		loadTask.execute(filename);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// When the preference is on (default true), a long press opens the dictionary for the word
		// selected in the pressed row. No menu items are added, and nothing happens when no word
		// is selected.
		boolean dictLookup = readBooleanPref("pref_enable_dictsearch", true);
		if (dictLookup)
		{
			LinedTextView ltv = (LinedTextView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
			Intent intent = new Intent(this, CWTextViewerDictionary.class);
			String selectedText = ltv.getSelectedWord();
			if (selectedText != null)
			{
				intent.putExtra("word", selectedText);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		userScrolled = true;
		// The percentage is the first visible row over the rows that can be first. With 130 rows,
		// 10 visible and row 30 first, that is 30 * 100 / 120 = 25%. When everything fits, the
		// divisor is zero and the label keeps its last text.
		if (totalItemCount - visibleItemCount != 0)
		{
			String label = String.format("%d%%", firstVisibleItem * 100 / (totalItemCount - visibleItemCount));
			percentView.setText(label);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
	}

	private void loadEncodingNames()
	{
		// defaultEncoding is the value that makes openFile run detection; the other names are the
		// charsets detectEncoding and buildLineIndex compare against.
		defaultEncoding = getString(R.string.default_enc_name);
		encUs = getString(R.string.enc_us);
		encKorea = getString(R.string.enc_korean);
		encUtf8Bom = getString(R.string.enc_utf8_bom);
		encUtf16Le = getString(R.string.enc_utf16_le);
		encUtf16Be = getString(R.string.enc_utf16_be);
		encJapan = getString(R.string.enc_japanese);
		encUnusedW = getString(R.string.enc_unused_w);
		encChina = getString(R.string.enc_chinese);
		encTaiwan = getString(R.string.enc_taiwan);
		encFallback = getString(R.string.enc_fallback);
		encRussian = getString(R.string.enc_russian);
		encCsPl = getString(R.string.enc_cspl);
		encUnusedC = getString(R.string.enc_unused_c);
		encUnusedD = getString(R.string.enc_unused_d);
	}
}
