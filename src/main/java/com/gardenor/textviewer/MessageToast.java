/*
 * Centered short toast showing a line of text with an optional icon above it. Callers pick the
 * icon type, set the message and then call show. show displays only after a setMessage since the
 * last show and resets both flags, so each display needs its message and icon set again.
 */
package com.gardenor.textviewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MessageToast extends Toast {
	public MessageToast(Context context) {
        super(context);

        mContext = context;

		View layout = LayoutInflater.from(context).inflate(R.layout.toasttxtdialog, null);
		messageView = (TextView) layout.findViewById(R.id.infotxt);

        setView(layout);
		iconShown = false;
		messagePending = false;
		setDuration(LENGTH_SHORT);
		setGravity(Gravity.CENTER, 0, 0);
	}

	public void setIconType(int iconType) {
		Drawable icon;

		// 0 shows the loading icon and 1 the search icon; 2 sets no drawable and clears the flag
		// so show removes any old icon, while other values change nothing.
		switch (iconType) {
			case 0: // loading icon
				icon = mContext.getResources().getDrawable(R.drawable.i_toast_loading);
				messageView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				messageView.setCompoundDrawablePadding(10);
				iconShown = true;
				break;

			case 1: // search icon
				icon = mContext.getResources().getDrawable(R.drawable.i_toast_serch);
				messageView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				messageView.setCompoundDrawablePadding(10);
				iconShown = true;
				break;

			case 2: // no icon
				iconShown = false;
				break;

			default:
				break;
		}
	}

	public void setMessage(String message) {
		messageView.setText(message);
		messagePending = true;
	}

	@Override
	public void show() {
		if (messagePending) {
			// Drawables stay on the TextView between shows, so without a fresh icon choice they
			// are removed here.
			if (!iconShown) {
				messageView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			iconShown = false;
			messagePending = false;

			super.show();
		}
	}

	private boolean iconShown;
	private boolean messagePending;

	private Context mContext;
	private TextView messageView;
}
