/*
 * View holder whose toString returns its label's current text.
 */
package com.gardenor.textviewer;

import android.widget.TextView;

class ItemHolder {
    TextView label;

    @Override
    public String toString() {
        return label.getText().toString();
    }
}
