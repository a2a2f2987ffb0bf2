/*
 * Runnable that sets the widths of the browser's first four path buttons from the values given at
 * construction, each with wrap-content height. The first button gets plain LinearLayout parameters
 * and the other three go through the browser's createLayoutParams. pathButtons must hold at least
 * four buttons, or run throws an index error.
 */
package com.gardenor.textviewer;

import android.widget.LinearLayout;

class FourColumnLayoutTask implements Runnable {
	
	final int firstWidth;
	final int secondWidth;
	final int thirdWidth;
	final int fourthWidth;
	final CWTextViewerFolderBrowser browser;
	
	FourColumnLayoutTask(CWTextViewerFolderBrowser browser, int w1, int w2, int w3, int w4) {
		this.browser = browser;
		firstWidth = w1;
		secondWidth = w2;
		thirdWidth = w3;
		fourthWidth = w4;
	}

	@Override
	public void run() {
		browser.pathButtons[0].setLayoutParams(new LinearLayout.LayoutParams(firstWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		browser.pathButtons[1].setLayoutParams(browser.createLayoutParams(secondWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		browser.pathButtons[2].setLayoutParams(browser.createLayoutParams(thirdWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		browser.pathButtons[3].setLayoutParams(browser.createLayoutParams(fourthWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		
	}

}
