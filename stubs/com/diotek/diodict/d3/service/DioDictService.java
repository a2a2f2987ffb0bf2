package com.diotek.diodict.d3.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.ixsavo.dictionary.DictCallback;
import com.ixsavo.dictionary.DictServiceStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the dictionary application's bound service, which the viewer binds for look-ups.
 * Its headwords are the system word list (/usr/share/dict/words); a page shows the headword and
 * its place in that list.
 */
public class DioDictService extends Service {
	static final String WORD_LIST = "/usr/share/dict/words";
	/** A look-up prepares this many headwords, the looked-up one at CENTER. */
	static final int WINDOW = 99;
	static final int CENTER = 50;
	/** Case does not count, but for ties between words that differ only in case. */
	static final Comparator<String> ORDER = String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

	private final IBinder binder = new Dictionary();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	static class Dictionary extends DictServiceStub {
		private static List<String> headwords;
		private final RemoteCallbackList<DictCallback> callbacks = new RemoteCallbackList<DictCallback>();
		private String[] words;
		private int[] indexes;
		private Bitmap page;

		private static synchronized List<String> headwords() throws RemoteException {
			if (headwords == null) {
				try {
					List<String> list = new ArrayList<String>(Files.readAllLines(Paths.get(WORD_LIST)));
					Collections.sort(list, ORDER);
					headwords = list;
				} catch (IOException e) {
					throw new RemoteException(e.toString());
				}
			}
			return headwords;
		}

		@Override
		public synchronized void loadWord(String word, int dictId) throws RemoteException {
			List<String> list = headwords();
			int at = Collections.binarySearch(list, word, ORDER);
			// Not found: the nearest headword, the one the word would sort before.
			if (at < 0) {
				at = Math.min(-at - 1, list.size() - 1);
			}
			words = new String[WINDOW];
			indexes = new int[WINDOW];
			for (int i = 0; i < WINDOW; i++) {
				indexes[i] = Math.max(0, Math.min(list.size() - 1, at - CENTER + i));
				words[i] = list.get(indexes[i]);
			}
		}

		@Override
		public synchronized String[] getWordList() {
			return words;
		}

		@Override
		public synchronized int[] getWordIndexes() {
			return indexes;
		}

		@Override
		public synchronized int renderPage(String word, int index, int dictId, int width, int height,
				int textSize, int[] bgColors) throws RemoteException {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(bgColors[0]);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextSize(textSize * 2);
			canvas.drawText(String.valueOf(word), textSize, textSize * 3, paint);
			paint.setTextSize(textSize);
			canvas.drawText("Headword " + (index + 1) + " of " + headwords().size(), textSize, textSize * 5, paint);
			page = bitmap;

			int n = callbacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				callbacks.getBroadcastItem(i).onResult(index);
			}
			callbacks.finishBroadcast();
			return index;
		}

		@Override
		public synchronized Bitmap getPageBitmap() {
			return page;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public void registerCallback(DictCallback cb) {
			callbacks.register(cb);
		}

		@Override
		public void unregisterCallback(DictCallback cb) {
			callbacks.unregister(cb);
		}
	}
}
