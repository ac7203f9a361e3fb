/*
 * Tints an IconButton's icon blue while it is selected and clears the tint otherwise.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;

/**
 * A tool button whose icon is tinted while the tool is selected.
 */
public class TintedButton extends IconButton {
	/**
	 * Alpha 110 of 255, laid by SRC_ATOP only over the icon's own pixels.
	 */
	private static final int SELECTED_TINT = Color.argb(110, 0, 120, 215);

	public TintedButton(Context context, String iconName) {
		super(context, iconName);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected)
			setColorFilter(SELECTED_TINT, PorterDuff.Mode.SRC_ATOP);
		else
			clearColorFilter();
	}
}
