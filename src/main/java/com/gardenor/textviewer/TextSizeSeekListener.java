/*
 * Applies text-size seek bar moves to the viewer. A user-driven change stores the new index,
 * redraws the visible list rows and persists the index as pref_text_size_idx. Progress changes
 * made in code are ignored.
 */
package com.gardenor.textviewer;

import android.widget.SeekBar;

class TextSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	final CWTextViewer viewer;
	
	TextSizeSeekListener(CWTextViewer cwtv) {
		viewer = cwtv;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			viewer.textSizeIdx = progress;
			viewer.getListView().invalidateViews();
			viewer.writeIntPref("pref_text_size_idx", viewer.textSizeIdx);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
