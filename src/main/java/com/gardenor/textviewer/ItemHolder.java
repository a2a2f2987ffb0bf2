package com.gardenor.textviewer;

import android.widget.TextView;

/**
 * Row view holder. toString returns the label text, so label must be set first.
 */
class ItemHolder {
    final FolderListAdapter adapter;
    TextView label;

    ItemHolder(FolderListAdapter fileListAdapter) {
        adapter = fileListAdapter;
    }

    @Override
    public String toString() {
        return label.getText().toString();
    }
}
