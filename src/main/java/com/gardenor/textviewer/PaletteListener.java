/*
 * Receives a PaletteView's drag start and stop and each thumb's value change.
 */
package com.gardenor.textviewer;

public interface PaletteListener {
	void onStartTracking(PaletteView paletteView);
	void onStopTracking(PaletteView paletteView);
	void onProgressChanged(int id, PaletteView paletteView, int newProgress, boolean fromUser);
}
