package com.gardenor.textviewer;

import android.widget.TextView;

class RowViewHolder {

	TextView nameView;
    TextView percentView;
    final RecentFileAdapter adapter;
    
    RowViewHolder(RecentFileAdapter adapter) {
    	this.adapter = adapter;
    }
    
    /**
     * Requires nameView to be set, as newView does before attaching the holder.
     */
    @Override
    public String toString() {
    	return nameView.getText().toString();
    }
}
