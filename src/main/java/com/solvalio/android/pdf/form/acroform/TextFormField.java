/*
 * Layout view of a text field for its widget: access to the value, the flags that decide
 * single-line, scrolling, comb and password rendering, and the alignment and spacing metrics, each
 * queried with a fallback value.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.pdf.PDFException;

/**
 * The text field as its widget annotation lays it out; implemented by TextFieldWidget.
 */
public interface TextFormField {

	public AcroFormImpl getForm();

	public String getValue();

	public void setValue(String text) throws PDFException;

	public boolean isMultiLine();

	public boolean isDoNotScroll();

	public boolean isComb();

	public boolean isPasswordField();

	public int getMaxLength();

	/**
	 * @return 0 for middle, 1 for top, 3 for bottom alignment
	 */
	public int getVerticalAlignment(int defaultValue);

	/**
	 * @return the top inset in points
	 */
	public double getInset(double defaultValue);

	/**
	 * @return the left inset in points
	 */
	public double getPadding(double defaultValue);

	/**
	 * @return the line height in points
	 */
	public double getLineSpacing(double defaultValue);
}
