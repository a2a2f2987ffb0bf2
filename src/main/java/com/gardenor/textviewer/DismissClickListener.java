package com.gardenor.textviewer;

import android.content.DialogInterface;

/**
 * OK button of SeekBarDialog and PaletteDialog when no listener of their own is given.
 */
class DismissClickListener implements DialogInterface.OnClickListener {
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
}
