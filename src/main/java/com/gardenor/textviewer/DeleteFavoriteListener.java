/*
 * Handles the delete-favorite confirmation. The positive button removes the favorite whose row id
 * the browser holds in selectedId, read when the button is pressed rather than when the listener
 * is made. The negative button cancels.
 */
package com.gardenor.textviewer;

import android.content.DialogInterface;

class DeleteFavoriteListener implements DialogInterface.OnClickListener {
    final CWTextViewerFavoriteBrowser browser;

    DeleteFavoriteListener(CWTextViewerFavoriteBrowser favoriteBrowser) {
        browser = favoriteBrowser;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                long id = browser.selectedId;
                browser.tabHost.bookmarks.removeFavorite(id);
                dialog.dismiss();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
        }
    }
}
