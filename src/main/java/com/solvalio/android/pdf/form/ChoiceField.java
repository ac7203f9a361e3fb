/*
 * Shared contract of combo and list boxes, keeping two parallel option vectors and offering both
 * single-value and multi-value access to the selection.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

import java.util.Vector;

/**
 * A field with a list of options: a combo box or a list box. Each option has a display value,
 * shown to the user, and an export value, stored as the value of the field.
 */
public interface ChoiceField extends FormField {

	public Vector getDisplayOptions();

	public Vector getExportOptions();

	/**
	 * Sets the options; this does not change the value of the field.
	 */
	public void setOptions(Vector display, Vector values);

	/**
	 * getDisplayValue and getExportValue translate a value between the display and the export
	 * option lists.
	 */
	public String getDisplayValue(String value);

	public String getExportValue(String value);

	public String getValue();

	public void setValue(String value) throws PDFException;

	public Vector getValues();

	/**
	 * The multi-value setter takes a typed Vector<String>, while getValues answers a raw Vector.
	 */
	public void setValues(Vector<String> values) throws PDFException;

	public String getDefaultValue();

	public void setDefaultValue(String value);

	public void clearValue() throws PDFException;

	public boolean isCombo();

	public boolean isEditable();

	public boolean isMultiSelect();

	public boolean isSpellCheck();
}
