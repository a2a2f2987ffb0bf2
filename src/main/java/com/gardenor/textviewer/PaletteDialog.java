/*
 * Alert dialog holding a PaletteView inflated from palette_dlg, with a single OK button. The
 * palette listener is attached in the constructor. The two setters pass initial values straight to
 * the view, which exists as soon as construction returns.
 */
package com.gardenor.textviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

public class PaletteDialog extends AlertDialog {
	
	private PaletteView paletteView;
	
	public PaletteDialog(Context context, String title,
			PaletteListener listener, OnClickListener btnListener) {
		super(context);
		setTitle(title);
		// A null button listener falls back to DismissClickListener, so OK still closes the
		// dialog.
		OnClickListener dismissClick = btnListener;
		if (dismissClick == null) {
			dismissClick = new DismissClickListener();
		}
		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getText(android.R.string.ok),
				dismissClick);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.palette_dlg, null);
		setView(dialogView);
		paletteView = (PaletteView) dialogView.findViewById(R.id.paletteView);
		paletteView.setListener(listener);
	}
	
	public void setProgress(int value) {
		paletteView.setProgress(value);
	}
	
	public void setSecondaryProgress(int value) {
		paletteView.setSecondaryProgress(value);
	}

}
