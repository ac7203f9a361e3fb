/*
 * Declares the text field's layout flags, its maximum length, and a width measure for strings that
 * helps with fitting text.
 */
package com.solvalio.android.pdf.annotations;

/**
 * A text field widget.
 */
public interface WidgetText extends Widget {
	boolean isMultiLine();

	boolean isPassword();

	/**
	 * True when the text is laid out in equal cells, one character each.
	 */
	boolean isCombFormat();

	boolean doNotScroll();

	int getMaxLength();

	void setMaxLength(int maxLength);

	/**
	 * The width of the string in the widget's font.
	 */
	double stringWidth(String string);
}
