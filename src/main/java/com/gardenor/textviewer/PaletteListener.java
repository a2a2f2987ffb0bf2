package com.gardenor.textviewer;

/**
 * Callbacks from PaletteView. id is android.R.id.progress or android.R.id.secondaryProgress.
 */
public interface PaletteListener {
	void onStartTracking(PaletteView PaletteView);
	void onStopTracking(PaletteView PaletteView);
	void onProgressChanged(int id, PaletteView PaletteView, int newProgress, boolean fromUser);
}
