/*
 * Binds a cursor of files to rows showing the file name and read percentage, and drives the owning
 * browser's empty and storage-error indicators. The constructor requires the context to be a
 * CWTextViewerFavoriteBrowser and shows the empty indicator. Binding a row hides it only while
 * external storage is mounted. A data change that leaves no rows shows it again.
 */
package com.gardenor.textviewer;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

class RecentFileAdapter extends SimpleCursorAdapter {
	
	private static StringBuilder mFormatBuilder = new StringBuilder();
	private static Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());	
	CWTextViewerFavoriteBrowser browser = null;
	
	public RecentFileAdapter(
			   Context context, 
			   int layout, 
			   Cursor c,
			   String[] from, 
			   int[] to) {
        super(context, layout, c, from, to);
        browser = (CWTextViewerFavoriteBrowser) context;
        browser.setEmptyVisible(true);
	}

    private String formatPercent(float percent) {
        mFormatBuilder.setLength(0);
        // The bookmark is a fraction: 0.1234 gives 12.34%, and 0.05 gives " 5.00%" because the
        // number is padded to five characters. The shared builder is cleared first so results do
        // not pile up.
        return mFormatter.format("%5.2f%%", (100F * percent)).toString();
    }	
    
    /**
     * For /mnt/sdcard/book.txt this returns book.txt. A path with no slash gives lastIndexOf -1
     * and substring(0), which is the whole string.
     */
    private final String stripDirectory(String filePath) {
        int lastSlash = filePath.lastIndexOf("/");
        String result = filePath;
        if (lastSlash != 0) {
            result = filePath.substring(lastSlash + 1);
        }
        return result;
    }	    

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		RowViewHolder vh = (RowViewHolder) view.getTag();
		
        // The path and the fraction are read by position from columns 2 and 3, so the cursor's
        // column order must keep them there.
        String filePath = cursor.getString(2);
        vh.nameView.setText(stripDirectory(filePath));
        
        float percent = cursor.getFloat(3);
        vh.percentView.setText(formatPercent(percent));
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		browser.setEmptyVisible(false);

    		browser.setStorageErrorVisible(false);
        }
        else {
        	browser.setStorageErrorVisible(true);
        }
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);
		RowViewHolder vh = new RowViewHolder();
		vh.nameView = (TextView) v.findViewById(android.R.id.text1);
		vh.percentView = (TextView) v.findViewById(android.R.id.text2);
		v.setTag(vh);
		return v;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (getCount() <= 0) {
			browser.setEmptyVisible(true);
		}
	}

}
