/*
 * Shows a radio button group as a single-choice field whose options are the on values of the
 * group's widgets. The option list is built on first use and then cached. The selection holds at
 * most the group's current or default value. updateWidget applies the first selected value back to
 * the group, or null when nothing is selected.
 */
package com.solvalio.notes.formfield;

import android.content.Context;
import android.view.View;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.android.pdf.annotations.appearance.RadioAnnotation;
import com.solvalio.android.pdf.form.acroform.RadioButtonGroup;

import java.util.Iterator;
import java.util.Vector;

public class ComboBoxFieldView extends ChoiceFieldView {

    /**
     * Cache for getDisplayOptions; it stays null until the first call.
     */
    Vector displayOptions;

    public ComboBoxFieldView(Context context) {
        super(context);
    }

    @Override
    public Vector<String> getDisplayOptions() {
        if (displayOptions == null) {
            displayOptions = new Vector<String>();
            // Adds one option per widget in widget order; each widget must be a RadioAnnotation or
            // the cast throws.
            Iterator itAnnots = ((RadioButtonGroup) mField).getWidgets().iterator();
            while (itAnnots.hasNext()) {
                ButtonAnnotation btnannot = (RadioAnnotation) itAnnots.next();
                displayOptions.add(btnannot.getOnValue());
            }
        }

        return displayOptions;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.solvalio.notes.formfield.FormFieldView#getRowField()
     */
    @Override
    public View getRowField() {
        if (etValue == null) {
            // Made focusable even in touch mode, so a tap can give it focus.
            etValue = new FormSpinner(getContext(), null);
            etValue.setFocusable(true);
            etValue.setFocusableInTouchMode(true);
        }
        return etValue;
    }

    @Override
    protected void initSelectedValues() {
        // A null value leaves the selection empty, so the summary shows the placeholder.
        String val = ((RadioButtonGroup) mField).getValue();
        if (val != null)
            mSelectedFieldValues.add(val);
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public void reset() throws PDFException {
        // Reset selects the group's default value, or nothing without one.
        Vector<String> vChoices = new Vector<String>();
        String val = ((RadioButtonGroup) mField).getDefaultValue();
        if (val != null && val.length() > 0)
            vChoices.add(val);
        setSelectedFieldValues(vChoices);
    }

    /**
     * Only the first selected value is applied, since this view is never multi-select; an empty
     * selection applies null.
     */
    @Override
    public void updateWidget(Integer[] pageRange) throws PDFException {
        ((RadioButtonGroup) mField).applyValue(mSelectedFieldValues.size() > 0 ? mSelectedFieldValues.get(0) : null, false, pageRange);
    }

}
