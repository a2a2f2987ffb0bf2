/*
 * Routes palette changes to the viewer by slider id, whatever the fromUser flag. The
 * android.R.id.progress slider sets the text color and secondaryProgress sets the background color
 * index. Other ids and tracking events do nothing.
 */
package com.gardenor.textviewer;

class PaletteCallbackAdapter implements PaletteListener {
	
	final CWTextViewer viewer;
	
	PaletteCallbackAdapter(CWTextViewer cwtv) {
		viewer = cwtv;
	}
	
	@Override
	public void onProgressChanged(int target, PaletteView paletteView,
			int value, boolean fromUser) {
		if (target == android.R.id.progress) {
			viewer.setTextColor(value);
		}
		else if (target == android.R.id.secondaryProgress) {
			viewer.setBackgroundColorIdx(value);
		}
	}

	@Override
	public void onStartTracking(PaletteView paletteView) {}

	@Override
	public void onStopTracking(PaletteView paletteView) {}

}
