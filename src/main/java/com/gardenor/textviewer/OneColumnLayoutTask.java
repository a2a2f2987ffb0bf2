/*
 * Runnable that gives the browser's first path button the stored width and wrap-content height,
 * using plain LinearLayout parameters. Other buttons are left untouched.
 */
package com.gardenor.textviewer;

import android.widget.LinearLayout;

class OneColumnLayoutTask implements Runnable {
	
	final int firstWidth;
	final CWTextViewerFolderBrowser browser;
	
	OneColumnLayoutTask(CWTextViewerFolderBrowser browser, int w) {
		this.browser = browser;
		firstWidth = w;
	}

	@Override
	public void run() {
		browser.pathButtons[0].setLayoutParams(new LinearLayout.LayoutParams(firstWidth, LinearLayout.LayoutParams.WRAP_CONTENT));		
	}

}
