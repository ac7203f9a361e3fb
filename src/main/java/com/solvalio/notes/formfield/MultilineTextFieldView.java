/*
 * Form row for a date or time text field that shows the value in read-only, multi-line grey text.
 * setValue and reset keep the text and the cached calendar together. getCachedCalendar hands out a
 * copy for the pickers to start from. setField shows the field's current value and routes touches
 * to the activity. updateWidget writes the shown text back to the field.
 */
package com.solvalio.notes.formfield;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.TextFieldWidget;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.util.Calendar;

/**
 * Form row for a text field whose script formats a date or a time. The value is not typed: a tap
 * opens the pickers, and the text they give may take several lines.
 */
public class MultilineTextFieldView extends FormFieldView {

    /**
     * Created in getRowField; setField, setValue, reset and updateWidget all need getRowField to
     * have run first.
     */
    private EditText etValue;
    /**
     * The date and time last picked, which the pickers start from again.
     */
    private Calendar cachedCalendar;

    public MultilineTextFieldView(Context context) {
        super(context);
    }

    @Override
    public TextFieldWidget getField() {
        return (TextFieldWidget) mField;
    }

    /**
     * A null key listener and a hidden cursor stop typing, while the view can still be touched.
     */
    @Override
    public View getRowField() {
        if (etValue == null) {
            etValue = new EditText(getContext());
            etValue.setTextColor(Color.GRAY);
            etValue.setCursorVisible(false);
            etValue.setKeyListener(null);
            etValue.setSingleLine(false);
        }
        return etValue;
    }

    @Override
    public int getRowFieldLayoutHeight() {
        return RelativeLayout.LayoutParams.WRAP_CONTENT;
    }

    /**
     * The date and time last picked, or now when nothing was picked yet.
     */
    public Calendar getCachedCalendar() {
        if (cachedCalendar == null)
            return Calendar.getInstance();
        // Returned as a clone so a picker can change it freely without touching the cached value
        // until setValue stores the result.
        return (Calendar) cachedCalendar.clone();
    }

    /**
     * Shows a picked date and time as the given text.
     */
    public void setValue(Calendar calendar, String text) {
        // Stored by reference, not copied; later reads go through getCachedCalendar, which clones
        // it.
        cachedCalendar = calendar;
        etValue.setText(text);
    }

    @Override
    public void reset() throws PDFException {
        String val = getField().getDefaultValue();
        // Clearing the cache makes the next pick start from the current time again.
        cachedCalendar = null;
        etValue.setText(val == null ? "" : val);
    }

    @Override
    public void setField(BaseFormField formField, FormFillActivity formFillActivity) {
        super.setField(formField, formFillActivity);
        // The activity handles touches on the text, which is where a tap can lead to the pickers.
        etValue.setOnTouchListener(formFillActivity);

        String val = getField().getValue();
        // An empty or null value leaves whatever text the view already shows.
        if (!ErrorDialogHelper.isEmpty(val))
            etValue.setText(val);
    }

    @Override
    public void updateWidget(Integer[] pageRange) throws PDFException {
        // The shown text is applied as it stands, with the given page range.
        getField().applyValue(etValue.getText().toString(), true, false, false, pageRange);
    }
}
