/*
 * Check box contract whose value, default value and on-state name are plain strings; setValue,
 * clear and getOnValue can fail with PDFException, while the default-value accessors cannot.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

/**
 * A check box; its value is the name of its on state, or "Off".
 */
public interface CheckBoxField extends FormField {

	public String getValue();

	public void setValue(String value) throws PDFException;

	/**
	 * @return the name of the on state
	 */
	public String getOnValue() throws PDFException;

	public String getDefaultValue();

	public void setDefaultValue(String defaultValue);

	public void clear() throws PDFException;
}
