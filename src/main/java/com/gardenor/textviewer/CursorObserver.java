package com.gardenor.textviewer;

import android.database.Cursor;
import android.database.DataSetObserver;

class CursorObserver extends DataSetObserver {
	private Cursor mCursor;


	CursorObserver(Cursor cursor) {
		super();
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
