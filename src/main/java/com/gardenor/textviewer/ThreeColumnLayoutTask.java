/*
 * Runnable that sets the widths of the browser's first three path buttons, each with wrap-content
 * height. The first uses plain LinearLayout parameters and the next two go through the browser's
 * createLayoutParams. pathButtons needs at least three entries.
 */
package com.gardenor.textviewer;

import android.widget.LinearLayout;

class ThreeColumnLayoutTask implements Runnable {
	
	final int firstWidth;
	final int secondWidth;
	final int thirdWidth;
	final CWTextViewerFolderBrowser browser;
	
	ThreeColumnLayoutTask(CWTextViewerFolderBrowser browser, int w1, int w2, int w3) {
		this.browser = browser;
		firstWidth = w1;
		secondWidth = w2;
		thirdWidth = w3;
	}

	@Override
	public void run() {
		browser.pathButtons[0].setLayoutParams(new LinearLayout.LayoutParams(firstWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		browser.pathButtons[1].setLayoutParams(browser.createLayoutParams(secondWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		browser.pathButtons[2].setLayoutParams(browser.createLayoutParams(thirdWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		
	}

}
