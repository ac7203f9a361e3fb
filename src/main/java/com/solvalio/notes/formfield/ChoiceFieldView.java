/*
 * Base for choice fields that show their current selection as a single gray summary entry in a
 * Spinner. setField builds a fresh selection list, lets the subclass fill it from the field,
 * routes touch and key events to the activity and draws the summary. Later, setSelectedFieldValues
 * replaces the list and redraws it. Subclasses supply the options, the selection mode, the Spinner
 * itself through getRowField, and the write-back to the field.
 */
package com.solvalio.notes.formfield;

import android.content.Context;
import android.graphics.Color;
import android.widget.Spinner;

import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.dialogs.ColorTextAdapter;

import java.util.Vector;

public abstract class ChoiceFieldView extends FormFieldView {

    /**
     * Selected display texts in order; the dialogs replace the whole vector rather than editing
     * it.
     */
    protected Vector<String> mSelectedFieldValues;

    /**
     * Subclasses create this in getRowField during the base constructor, so it must stay without
     * an initializer.
     */
    protected Spinner etValue;

    public ChoiceFieldView(Context context) {
        super(context);
    }

    public abstract Vector<String> getDisplayOptions();

    public Spinner getEtValue() {
        return etValue;
    }

    public Vector<String> getSelectedValues() {
        return mSelectedFieldValues;
    }

    protected abstract void initSelectedValues();

    public abstract boolean isMultiSelect();

    @Override
    public void setField(BaseFormField formField, FormFillActivity formFillActivity) {
        super.setField(formField, formFillActivity);

        // Created before initSelectedValues because subclasses add to it there.
        mSelectedFieldValues = new Vector<String>();
        initSelectedValues();

        etValue.setOnTouchListener(formFillActivity);
        etValue.setOnKeyListener(formFillActivity);

        updateDisplayText();
    }

    public void setSelectedFieldValues(Vector<String> selectedFieldValues) {
        this.mSelectedFieldValues = selectedFieldValues;

        updateDisplayText();
    }

    public void updateDisplayText() {
        String displayText = "<none selected>";
        int counter = 0;
        // Joins the items with ", " between them, e.g. [A, B, C] gives "A, B, C"; an empty list
        // keeps the placeholder.
        for (String selectedValue : mSelectedFieldValues) {
            if (counter != 0)
                displayText += selectedValue;
            else
                displayText = selectedValue;

            if (counter < mSelectedFieldValues.size() - 1)
                displayText += ", "; //$NON-NLS-1$

            counter++;
        }

        // Text that ErrorDialogHelper.isEmpty judges empty falls back to the placeholder as well.
        if (ErrorDialogHelper.isEmpty(displayText))
            displayText = "<none selected>"; //$NON-NLS-1$

        // The Spinner holds only this one summary entry, never the options themselves.
        ColorTextAdapter adapter = new ColorTextAdapter(getContext(), android.R.layout.simple_list_item_1, new String[] { displayText },
                Color.GRAY);

        etValue.setAdapter(adapter);
    }

}
