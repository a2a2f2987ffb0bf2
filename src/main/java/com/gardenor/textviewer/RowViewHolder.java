/*
 * Caches a row's two text views; toString returns the displayed name.
 */
package com.gardenor.textviewer;

import android.widget.TextView;

class RowViewHolder {

	TextView nameView;
    TextView percentView;
    
    @Override
    public String toString() {
    	return nameView.getText().toString();
    }
}
