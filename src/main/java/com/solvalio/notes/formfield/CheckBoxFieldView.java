/*
 * Shows a check-box form field as one labelled row holding an Android CheckBox and keeps the box
 * in step with the field's value. The base class constructor creates the box. setField then reads
 * the field's current value and makes the whole row a click target. reset loads the default value
 * instead, and updateWidget writes the checked state back to the field. A value counts as checked
 * when it is non-null and not "off" in any letter case.
 */
package com.solvalio.notes.formfield;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.android.pdf.annotations.appearance.CheckBoxWidget;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.CheckBoxFieldImpl;
import com.solvalio.notes.FormFillActivity;

public class CheckBoxFieldView extends FormFieldView implements View.OnClickListener {

    /**
     * Must stay without an initializer: it is assigned during the base constructor through
     * getRowField, and an explicit initializer would run afterwards and clear it.
     */
    private CheckBox checkBox;

    public CheckBoxFieldView(Context context) {
        super(context);
    }

    public CheckBox getCbValue() {
        return checkBox;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.solvalio.notes.formfield.FormFieldView#getRowField()
     */
    @Override
    public View getRowField() {
        // Created lazily because the base constructor calls this before this class's fields are
        // initialized.
        if (checkBox == null)
            checkBox = new CheckBox(getContext());
        return checkBox;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.solvalio.notes.formfield.FormFieldView#getRowFieldLayoutHeight()
     */
    @Override
    public int getRowFieldLayoutHeight() {
        return LayoutParams.WRAP_CONTENT;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // A tap on the row turns the check box over.
        checkBox.setChecked(!checkBox.isChecked());
    }

    @Override
    public void reset() throws PDFException {
        boolean checked = false;

        // Null or "off" leaves the box unchecked, while any other default such as "Yes" checks it.
        String val = ((CheckBoxFieldImpl) mField).getDefaultValue();
        if (val != null && !val.equalsIgnoreCase("off")) //$NON-NLS-1$
            checked = true;
        checkBox.setChecked(checked);
    }

    @Override
    public void setField(BaseFormField formField, FormFillActivity formFillActivity) {
        super.setField(formField, formFillActivity);
        // Registers on the row itself, so a tap anywhere on the row toggles the box through
        // onClick.
        setOnClickListener(this);

        boolean checked = false;
        String val = ((CheckBoxFieldImpl) mField).getValue();
        if (val != null && !val.equalsIgnoreCase("off")) //$NON-NLS-1$
            checked = true;
        checkBox.setChecked(checked);
    }

    @Override
    public void updateWidget(Integer[] pageRange) throws PDFException {
        // The first widget supplies the on value to write, so the field must have at least one
        // widget.
        ButtonAnnotation sub = (CheckBoxWidget) ((CheckBoxFieldImpl) mField).getWidgets().get(0);
        // Checked writes that widget's own on value, and unchecked writes the literal "Off".
        if (checkBox.isChecked())
            ((CheckBoxFieldImpl) mField).setValueChecked(sub.getOnValue(), false, pageRange);
        else
            ((CheckBoxFieldImpl) mField).setValueChecked("Off", false, pageRange); //$NON-NLS-1$
    }
}
