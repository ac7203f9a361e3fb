/*
 * Radio group contract: the value names which button of the group is on, and getOptions lists one
 * option per button.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

import java.util.Vector;

/**
 * A group of radio buttons of which at most one is on.
 */
public interface RadioButtonGroupField extends FormField {

	public String getValue();

	public void setValue(String value) throws PDFException;

	/**
	 * @return the options of the group, one for each radio button
	 */
	public Vector getOptions();

	public String getDefaultValue();

	public void setDefaultValue(String defaultValue);

	public void clearValue() throws PDFException;
}
