/*
 * Edits a date text field as plain text in a single-line EditText with a hidden cursor. setField
 * shows the stored text and routes touch and key events to the activity. setDate formats a picked
 * date with the field's own date format, and reset restores the default text. updateWidget writes
 * the current text back to the field as it stands.
 */
package com.solvalio.notes.formfield;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.TextFieldWidget;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.util.Calendar;

public class DateFieldView extends FormFieldView {

    /**
     * Narrows the base getField to the text-field type this view always works on.
     */
    @Override
	public TextFieldWidget getField() {
		return (TextFieldWidget)mField;
	}

	/**
	 * Assigned from getRowField during the base constructor, so no initializer may be added here.
	 */
	private EditText dateEdit;

    public DateFieldView(Context context) {
        super(context);
    }

    public Calendar getDate() {
        // Falls back to the current time when the field holds no date.
        Calendar c = ((TextFieldWidget) mField).getDateValue();
        if (c == null)
            c = Calendar.getInstance();
        return c;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solvalio.notes.formfield.FormFieldView#getRowField()
     */
    @Override
    public View getRowField() {
        if (dateEdit == null) {
            dateEdit = new EditText(getContext());
            dateEdit.setCursorVisible(false);
            dateEdit.setSingleLine(true);
        }
        return dateEdit;
    }

    @Override
    public void reset() throws PDFException {
        String val = ((TextFieldWidget) mField).getDefaultValue();

        if (val == null)
            dateEdit.setText(""); //$NON-NLS-1$
        else
            dateEdit.setText(val);
    }

    public void setDate(int year, int month, int day, int hour, int min) throws PDFException {
        Calendar c = Calendar.getInstance();
        // The month is zero-based, as Calendar expects, and seconds and milliseconds keep the
        // values of the current time.
        c.set(year, month, day, hour, min);

        dateEdit.setText(((TextFieldWidget) mField).getDateFormat().format(c.getTime()));
    }

    @Override
    public void setField(BaseFormField formField, FormFillActivity formFillActivity) {
        super.setField(formField, formFillActivity);

        dateEdit.setOnTouchListener(formFillActivity);
        dateEdit.setOnKeyListener(formFillActivity);

        String val = ((TextFieldWidget) mField).getValue();

        // An empty stored value leaves whatever the edit already shows.
        if (!ErrorDialogHelper.isEmpty(val))
            dateEdit.setText(val);
    }

    @Override
    public void updateWidget(Integer[] pageRange) throws PDFException {

        ((TextFieldWidget) mField).applyValue(dateEdit.getText().toString(), true, false, false, pageRange);
    }
}
