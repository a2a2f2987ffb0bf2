/*
 * Runnable that sizes the first two path buttons, both wrap-content high. The first gets plain
 * LinearLayout parameters and the second the browser's createLayoutParams.
 */
package com.gardenor.textviewer;

import android.widget.LinearLayout;

class TwoColumnLayoutTask implements Runnable {
	
	final int firstWidth;
	final int secondWidth;
	final CWTextViewerFolderBrowser browser;
	
	TwoColumnLayoutTask(CWTextViewerFolderBrowser browser, int w1, int w2) {
		this.browser = browser;
		firstWidth = w1;
		secondWidth = w2;
	}

	@Override
	public void run() {
		browser.pathButtons[0].setLayoutParams(new LinearLayout.LayoutParams(firstWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		browser.pathButtons[1].setLayoutParams(browser.createLayoutParams(secondWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		
	}

}
