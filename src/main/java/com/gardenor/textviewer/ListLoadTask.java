/*
 * Builds a file's line index off the UI thread for the viewer's page list. Before the work it
 * shows dialog 3 and hides the list; the background step calls buildLineIndex; afterwards the
 * dialog is dismissed and, unless cancelled, a PageAdapter over lineOffsets fills the list and it
 * is shown at the bookmark.
 */
package com.gardenor.textviewer;

import android.os.AsyncTask;
import android.view.View;

class ListLoadTask extends AsyncTask<String, Integer, Integer> {
	private float bookmark;

	final CWTextViewer viewer;
	
    public ListLoadTask(CWTextViewer textViewer, float bookmarkFraction) {
    	super();

    	viewer = textViewer;
        bookmark = bookmarkFraction;
	}

    protected void showResults(Integer result) {
    	viewer.dismissDialog(3);

        if (!isCancelled()) {
        	viewer.setListAdapter(new PageAdapter(viewer, viewer, R.layout.cwtextviewer_line, viewer.lineOffsets));
        	// bookmark is a 0..1 fraction that positionToLine turns into a list position.
        	viewer.getListView().setSelection(viewer.positionToLine(bookmark));
            viewer.getListView().setVisibility(View.VISIBLE);
        }
    }

    protected Integer loadPage(String... params ) {
	    // Only the first parameter, the file name, is read.
	    String filename = params[0];

		viewer.buildLineIndex(filename);
		
		return null;
	}

	@Override
	protected Integer doInBackground(String... params) {
		return loadPage(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		showResults(result);
	}

	@Override
	protected void onPreExecute() {
		viewer.showDialog(3);
		viewer.getListView().setVisibility(View.GONE);
	}
}
