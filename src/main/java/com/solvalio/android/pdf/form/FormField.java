/*
 * Common contract of every AcroForm field, tying together its naming, its flag bits, the widget
 * annotations that display it, its child fields and its trigger actions; the concrete field kinds
 * add their own value accessors on top.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdfViewer.actions.TriggerActions;

import java.util.Vector;

/**
 * A field of an AcroForm: its names, flags, widgets, kids and trigger actions.
 */
public interface FormField {

	public String getFieldName();

	/**
	 * @return the name of the field joined with the names of its parents by '.'
	 */
	public String getFullFieldName();

	public String getUserName();

	public String getAltFieldName();

	public String getMapFieldName();

	/**
	 * @return a short description of the kind of field, e.g. "TextField" or "Signature"
	 */
	public String getFieldTypeDesc();

	public boolean isReadOnly();

	public boolean isRequired();

	public boolean isNoExport();

	public boolean isEmpty();

	public Vector<Widget> getWidgets();

	public Vector<FormField> getKids();

	public TriggerActions getTriggerActions();

	public void setTriggerActions(TriggerActions actions);

	/**
	 * Sets the field back to its default value.
	 */
	public void reset() throws PDFException;

	public void setHidden(boolean hidden);

	public void setPrintable(boolean printable);

	/**
	 * Changes only the partial name; getFullFieldName still joins it with the names of the
	 * parents.
	 */
	public void setFieldName(String fieldName);

	/**
	 * Sets the whole flag word in one call, where setReadOnly, setRequired and setNoExport each
	 * take one boolean.
	 */
	public void setFieldFlags(int flags);

	public void setReadOnly(boolean readOnly);

	public void setRequired(boolean required);

	public void setNoExport(boolean noExport);

	public void setUserName(String userName);

	public void setAltFieldName(String name);

	public void setMapFieldName(String name);
}
