/*
 * Text field contract: value and default value as strings, a maximum length, a multi-line flag,
 * and the format the value is shown in.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

/**
 * A text field.
 */
public interface TextField extends FormField {

	/**
	 * How the value of the field is formatted.
	 */
	public enum FormatType {
		NORMAL, DATE, DATETIME, TIME, NUMERIC
	}

	public String getValue();

	public void setValue(String value) throws PDFException;

	public String getDefaultValue();

	public void setDefaultValue(String defaultValue);

	public boolean isMultiLine();

	public int getMaxLength();

	/**
	 * setMaxLen is the setter paired with getMaxLength despite the different name.
	 */
	public void setMaxLen(int maxLen);

	/**
	 * Empties the value of the field.
	 */
	public void clear() throws PDFException;

	public FormatType getFormatType();
}
