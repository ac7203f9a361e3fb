/*
 * Button that shows a colour by tinting its own background, or shows the localized word for none;
 * getColor returns null in that case.
 */
package com.solvalio.notes.views.colors;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.Button;

import com.solvalio.android.localization.Localizer;

/**
 * A button showing a colour as the tint of its background, or the word for no colour.
 */
public class ColorButton extends Button {
	/**
	 * Null stands for no colour.
	 */
	private Integer color;

	public ColorButton(Context context) {
		super(context);
	}

	public Integer getColor() {
		return color;
	}

	public void setColor(Integer color) {
		// A null colour goes through setNoColor, so the filter is cleared and the text set rather
		// than a null filter applied.
		if (color == null) {
			setNoColor();
			return;
		}
		this.color = color;
		// mutate() gives this button its own drawable state, so the filter does not tint other
		// views that share the same background drawable.
		getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		setText("");
	}

	public void setNoColor() {
		color = null;
		getBackground().clearColorFilter();
		setText(Localizer.getString("none"));
	}
}
