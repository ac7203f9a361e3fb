/*
 * Declares the name of a button's checked state, read and set.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A button widget: check box, radio button or push button.
 */
public interface WidgetButton extends Widget {
	/**
	 * The appearance state name that means checked.
	 */
	String getOnValue();

	void setOnValue(String onValue);
}
