/*
 * Handles the delete-confirmation dialog. The positive button removes the selected entry from the
 * browser list, drops its favorites record, deletes the file, then refreshes the browser and
 * dismisses the dialog. The negative button cancels, and any other button is ignored.
 */
package com.gardenor.textviewer;

import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	
	final CWTextViewerFolderBrowser browser;
	
	DeleteConfirmListener(CWTextViewerFolderBrowser browser) {
		this.browser = browser;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			int selIdx = browser.selectedIndex;
			// The path is read before the entry leaves the list, while selIdx still points at the
			// selected item.
			String deletePath = browser.pathAt(selIdx);
			browser.entries.remove(selIdx);
			browser.getListView().invalidateViews();
			browser.tabHost.bookmarks.removeByFileName(deletePath); // remove from favorites
        	File deletingFile = new File(deletePath);
        	try {
        		// A failed delete is only logged, because the list entry and the favorite are
        		// already gone.
        		boolean deleted = deletingFile.delete();
        		if (!deleted) {
        			Log.e("devlog", "Failed to delete file " + deletePath);
        		}
        	}
        	catch (SecurityException e) {}
        	browser.refresh();
            dialog.dismiss();
			break;			
		case DialogInterface.BUTTON_NEGATIVE:
            dialog.cancel();
			break;
		}
	}
	
}
