package com.gardenor.textviewer;

import android.content.DialogInterface;

class PaletteDismissListener implements DialogInterface.OnClickListener {
	
	final PaletteDialog dialog;
	
	PaletteDismissListener(PaletteDialog dlg) {
		dialog = dlg;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismisses the clicked dialog, which is the parameter, not the stored field.
		dialog.dismiss();
	}

}
