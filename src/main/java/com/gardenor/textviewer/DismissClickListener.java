package com.gardenor.textviewer;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	
	final SeekBarDialog dialog;
	
	DismissClickListener(SeekBarDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismisses the clicked dialog, which is the parameter, not the stored field.
		dialog.dismiss();
	}
	
}
