/*
 * TabWidget stacked as a vertical column, where tabs added without layout params share its height
 * equally.
 */
package com.gardenor.textviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

public class VerticalTabWidget extends TabWidget {
	public VerticalTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	public void addView(View child) {
		if (child.getLayoutParams() == null) {
			// Full width, height 0 with weight 1, so N such tabs each get 1/N of the height.
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
														0, 1.0f);
			lp.setMargins(0, 0, 0, 0);
			child.setLayoutParams(lp);
		}

		super.addView(child);
	}

}
