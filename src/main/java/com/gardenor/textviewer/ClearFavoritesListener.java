/*
 * Handles the clear-favorites confirmation. The positive button calls removeFavorite(-1), which
 * deleteById turns into a delete with no where clause, so every favorite row goes. The negative
 * button only cancels the dialog.
 */
package com.gardenor.textviewer;

import android.content.DialogInterface;

class ClearFavoritesListener implements DialogInterface.OnClickListener {
    final CWTextViewerFavoriteBrowser browser;

    ClearFavoritesListener(CWTextViewerFavoriteBrowser favoriteBrowser) {
        browser = favoriteBrowser;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                browser.tabHost.bookmarks.removeFavorite(-1);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
        }
    }
}
