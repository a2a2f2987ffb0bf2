package com.gardenor.textviewer;

import android.os.AsyncTask;
import android.view.View;

/**
 * Loads a file in the background while dialog 3 shows and the list is hidden. It then installs the
 * adapter and scrolls to the target.
 */
class ListLoadTask extends AsyncTask<String, Integer, Integer> {
	private float targetPage;

	final CWTextViewer viewer;
	
    public ListLoadTask(CWTextViewer newViewer, float newPage) {
    	super();

    	viewer = newViewer;
        targetPage = newPage;
	}

    protected void showResults(Integer result) {
    	viewer.dismissDialog(3);

        if (!isCancelled ()) {
        	viewer.setListAdapter(new PageAdapter(viewer, viewer, R.layout.cwtextviewer_line, viewer.lineOffsets));
        	// targetPage is a percentage that positionToLine turns into a list position.
        	viewer.getListView().setSelection(viewer.positionToLine(targetPage));
            viewer.getListView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the background thread and always returns null.
     */
    protected Integer loadPage(String... params ) {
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
