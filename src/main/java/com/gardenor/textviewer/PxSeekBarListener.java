/*
 * Wraps a SeekBarDialog's seek bar. On every progress change, user-driven or not, it rewrites the
 * label with the mapped pixel value: if values[2] is 14, progress 2 shows 14 px. All three
 * callbacks are then forwarded to the dialog's optional seekListener. progress must be a valid
 * index into values.
 */
package com.gardenor.textviewer;

import android.widget.SeekBar;

class PxSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	
	final SeekBarDialog dialog;
	
	PxSeekBarListener(SeekBarDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		dialog.label.setText(dialog.values[progress] + " px");
		if (dialog.seekListener != null) {
			dialog.seekListener.onProgressChanged(seekBar, progress,
					fromUser);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (dialog.seekListener != null) {
			dialog.seekListener.onStartTrackingTouch(seekBar);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (dialog.seekListener != null) {
			dialog.seekListener.onStopTrackingTouch(seekBar);
		}
	}
}
