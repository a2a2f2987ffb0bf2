/*
 * Applies line-spacing seek bar moves to the viewer. A user-driven change stores the new index,
 * redraws the visible list rows and persists the index as pref_line_space_idx. Progress changes
 * made in code are ignored.
 */
package com.gardenor.textviewer;

import android.widget.SeekBar;

class LineSpaceSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	final CWTextViewer viewer;
	
	LineSpaceSeekListener(CWTextViewer cwtv) {
		viewer = cwtv;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			viewer.lineSpaceIdx = progress;
			viewer.getListView().invalidateViews();
			viewer.writeIntPref("pref_line_space_idx", viewer.lineSpaceIdx);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
