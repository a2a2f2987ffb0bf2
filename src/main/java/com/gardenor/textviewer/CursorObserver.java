package com.gardenor.textviewer;

import android.database.Cursor;
import android.database.DataSetObserver;

/**
 * The database reference is stored, but onChanged acts on mCursor alone.
 */
class CursorObserver extends DataSetObserver {
	private Cursor mCursor;
	final FavoritesDatabase database;


	CursorObserver(FavoritesDatabase db, Cursor cursor) {
		super();
		database = db;
		mCursor = cursor;
	}

	/**
	 * Called when the content of the data set changes; requeries the cursor.
	 */
	@Override
	public void onChanged() {
		mCursor.requery();
	}
}
