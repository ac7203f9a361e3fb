/*
 * Declares what a form widget shows and how: its field, caption, colours, border, visibility
 * flags, appearance state, highlight mode and text alignment, plus queries on whether it can be
 * edited.
 */
package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.FormField;

/**
 * A widget annotation, the visible part of a form field.
 */
public interface Widget extends Annotation {
	FormField getField();

	void setField(FormField field);

	String getCaption();

	void setCaption(String caption);

	int getBackground();

	void setBackground(int color);

	int getBorderColor();

	void setBorderColor(int color);

	/**
	 * Takes the style as a single character, the same form BaseAnnotation uses for its border
	 * style.
	 */
	void setBorderStyle(char style);

	void setBorderWidth(float width);

	void setHidden(boolean hidden);

	void setNoView(boolean noView);

	void setPrintable(boolean printable);

	String getDisplayText();

	String getAppearanceState();

	void setAppearanceState(String state);

	int getHighlightMode();

	void setHighlightMode(int mode);

	int getHorzTextAlign();

	boolean canEdit();

	boolean isEditable();

	/**
	 * Rebuilds the appearance after the field value changed.
	 */
	void fieldValueChanged() throws PDFException;
}
