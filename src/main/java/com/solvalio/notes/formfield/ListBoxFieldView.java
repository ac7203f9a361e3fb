/*
 * Shows a list-box choice field, single or multi-select as the field itself says, using the
 * field's display texts as options. The selection is kept as display texts. They are read from the
 * field through getDisplayValue and turned back into export values through getExportValue when
 * updateWidget writes them. reset selects the field's default value, or nothing when that is
 * empty.
 */
package com.solvalio.notes.formfield;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.acroform.AbstractChoiceField;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.util.Vector;

public class ListBoxFieldView extends ChoiceFieldView {

    public ListBoxFieldView(Context context) {
        super(context);
    }

    @Override
    public Vector<String> getDisplayOptions() {
        // Not cached, unlike the combo box, so each call asks the field again.
        return ((AbstractChoiceField) mField).getDisplayOptions();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.solvalio.notes.formfield.FormFieldView#getRowField()
     */
    @Override
    public View getRowField() {
        if (etValue == null) {

            etValue = new FormSpinner(getContext(), null);

            // Bottom gravity keeps the summary text at the bottom of the row.
            etValue.setGravity(Gravity.BOTTOM);
            etValue.setFocusable(true);
            etValue.setFocusableInTouchMode(true);
        }
        return etValue;
    }

    @Override
    protected void initSelectedValues() {
        // The list shows display texts: multi-select copies all stored values; single adds
        // getValue(), even if null.
        AbstractChoiceField field = (AbstractChoiceField) mField;
        if (field.isMultiSelect())
            for (String item : (Vector<String>) field.getValues())
                mSelectedFieldValues.add(field.getDisplayValue(item));
        else
            mSelectedFieldValues.add(field.getDisplayValue(field.getValue()));
    }

    @Override
    public boolean isMultiSelect() {
        return ((AbstractChoiceField) mField).isMultiSelect();
    }

    @Override
    public void reset() throws PDFException {
        Vector<String> vChoices = new Vector<String>();
        String val = ((AbstractChoiceField) mField).getDefaultValue();
        // An empty default leaves the selection empty, so the summary shows the placeholder.
        if (!ErrorDialogHelper.isEmpty(val))
            vChoices.add(((AbstractChoiceField) mField).getDisplayValue(val));

        setSelectedFieldValues(vChoices);
    }

    @Override
    public void setField(BaseFormField formField, FormFillActivity formFillActivity) {
        // Adds nothing to the base binding; the selection is filled through initSelectedValues.
        super.setField(formField, formFillActivity);
    }

    @Override
    public void updateWidget(Integer[] pageRange) throws PDFException {
        // The field stores export values; typed text that is no option stays as it is.
        AbstractChoiceField field = (AbstractChoiceField) mField;
        // Maps each display text to its export value, e.g. a shown "Red" whose export value is "R"
        // is stored as "R".
        Vector<String> values = new Vector<String>();
        for (String shown : mSelectedFieldValues)
            values.add(field.getExportValue(shown) != null ? field.getExportValue(shown) : shown);
        // Multi-select applies the whole list, and single applies the first value or null when the
        // list is empty.
        if (field.isMultiSelect())
            field.applySelections(values, false, false, pageRange);
        else
            field.applySelection(values.size() > 0 ? values.get(0) : null, false, false, pageRange);
    }
}
