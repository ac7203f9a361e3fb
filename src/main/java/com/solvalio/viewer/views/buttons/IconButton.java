/*
 * An image button showing the bitmap that ErrorDialogHelper.loadIcon gives for a name, with that
 * name as its content description.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.widget.ImageButton;

import com.solvalio.viewer.cache.ErrorDialogHelper;

/**
 * A toolbar button showing the icon of the given name.
 */
public class IconButton extends ImageButton {
	public IconButton(Context context, String iconName) {
		super(context);
		setImageBitmap(ErrorDialogHelper.loadIcon(iconName, context, getClass()));
		setContentDescription(iconName);
	}
}
