/*
 * Lists favorites from the host tab activity's database and returns the chosen file and position
 * to the host. Each item can be deleted through a context menu, and the whole list cleared through
 * the options menu, each after a confirm dialog. It must run inside CWTextViewerBrowserTabHost,
 * because it casts getParent to that type and registers in slot 1 of its browsers. External
 * storage state decides whether the list or a storage error shows, and a database refresh is
 * requested only while storage is mounted.
 */
package com.gardenor.textviewer;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

public class CWTextViewerFavoriteBrowser extends ListActivity implements
		Refreshable {

	private Cursor mCursor;
	long selectedId = -1;

	CWTextViewerBrowserTabHost tabHost;

	private DialogInterface.OnClickListener deleteListener = new DeleteFavoriteListener(
			this);

	private DialogInterface.OnClickListener clearListener = new ClearFavoritesListener(
			this);

	/**
	 * Showing the empty view hides the storage error, and the reverse. The nested call passes
	 * false, so the two methods never call each other more than once.
	 */
	public void setEmptyVisible(boolean visible) {
		View empty = findViewById(R.id.favorites_list_empty);
		if (visible) {
			empty.setVisibility(View.VISIBLE);
			setStorageErrorVisible(false);
		} else {
			empty.setVisibility(View.INVISIBLE);
		}
	}

	public void setStorageErrorVisible(boolean visible) {
		View error = findViewById(R.id.storage_error);
		if (visible) {
			error.setVisibility(View.VISIBLE);
			setEmptyVisible(false);
		} else {
			error.setVisibility(View.INVISIBLE);
		}
	}

	public void refresh() {
		// The empty view is shown first; unmounted storage then replaces it with the error and
		// skips the database refresh.
		setEmptyVisible(true);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			setStorageErrorVisible(false);
		} else {
			setStorageErrorVisible(true);
			return;
		}
		tabHost.bookmarks.requestRefresh();
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.delete:
			// The row id is kept in selectedId before the dialog opens, and the row's tag becomes
			// the dialog's title.
			selectedId = menuInfo.id;
			CWTextViewerBrowserTabHost.showConfirmDialog(this,
					menuInfo.targetView.getTag().toString(), deleteListener,
					null);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_browser);
		tabHost = (CWTextViewerBrowserTabHost) getParent();
		tabHost.browsers[1] = this;
		registerForContextMenu(getListView());
		mCursor = tabHost.bookmarks.queryFavorites(
				FavoritesDatabase.FAVORITE_COLUMNS, null);
		// The activity then deactivates, requeries and closes this cursor along with its own
		// lifecycle.
		startManagingCursor(mCursor);

		// Empty mappings: no column is bound to a view through from and to.
		String[] from = {};
		int[] to = {};

		RecentFileAdapter adapter = new RecentFileAdapter(this,
				R.layout.favorites_list_item, mCursor, from, to);
		setListAdapter(adapter);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(info.targetView.getTag().toString());
		getMenuInflater().inflate(R.menu.favorites_context_menu, menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.favorite_browser, menu);
		return true;
	}

	public void onDestroy() {
		unregisterForContextMenu(getListView());
		super.onDestroy();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent resultIntent = new Intent();
		mCursor.moveToPosition(position);
		// column 2 holds the file path
		String filename = mCursor.getString(2);

		// Only paths under /sdcard/ are checked against the storage state; other paths open even
		// when storage is unmounted.
		boolean noStorage = filename.startsWith("/sdcard/")
				&& !Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED);
		if (noStorage) {
			Toast.makeText(this, R.string.mounterror_text, Toast.LENGTH_SHORT)
					.show();
		} else {
			// column 3 holds the bookmarked position
			float lastPosition = mCursor.getFloat(3);
			resultIntent.putExtra("filename", filename);
			resultIntent.putExtra("bookmark", lastPosition);
			// The result is set on the hosting tab activity, not on this embedded child.
			tabHost.setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear:
			CWTextViewerBrowserTabHost.showConfirmDialog(this, getResources()
					.getString(R.string.clearfavorites_text), clearListener,
					null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onStart() {
		super.onStart();
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			setStorageErrorVisible(false);
			tabHost.bookmarks.requestRefresh();
		} else {
			setStorageErrorVisible(true);
		}
	}
}
