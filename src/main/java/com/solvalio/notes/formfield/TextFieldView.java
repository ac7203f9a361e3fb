/*
 * Edits a text form field in an EditText shaped by the field's settings. The base constructor
 * creates a gray single-line edit through getRowField. setField then limits numeric fields to
 * signed decimals, turns multi-line fields into a growing box of at least three lines, and shows
 * the stored value. reset restores the default text, and updateWidget writes the current text back
 * to the field.
 */
package com.solvalio.notes.formfield;

import android.content.Context;
import android.graphics.Color;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.TextFieldWidget;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.cache.ErrorDialogHelper;

public class TextFieldView extends FormFieldView {

    /**
     * Assigned during the base constructor through getRowField; an initializer here would clear
     * it.
     */
    protected EditText etValue;

    public TextFieldView(Context context) {
        super(context);
    }

    public EditText getEtValue() {
        return etValue;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.solvalio.notes.formfield.FormFieldView#getRowField()
     */
    @Override
    public View getRowField() {
        if (etValue == null) {
            etValue = new EditText(getContext());
            etValue.setSingleLine(true);
            etValue.setTextColor(Color.GRAY);
        }
        return etValue;
    }

    @Override
    public void reset() throws PDFException {
        String val = ((TextFieldWidget) mField).getDefaultValue();

        if (val == null)
            etValue.setText(""); //$NON-NLS-1$
        else
            etValue.setText(val);
    }

    @Override
    public void setField(BaseFormField formField, FormFillActivity ffa) {
        super.setField(formField, ffa);

        // The form field must be a TextFieldWidget, as reset and updateWidget also assume.
        TextFieldWidget vf = (TextFieldWidget) formField;

        // Numeric fields only get a signed decimal key listener; other format types keep the
        // default input.
        if (vf.getFormatType() == TextField.FormatType.NUMERIC)
            etValue.setKeyListener(new DigitsKeyListener(true, true));

        if (vf.isMultiLine()) {
            etValue.setSingleLine(false);

            // These are the params attached when the base constructor added the view, so changing
            // the height in place turns the fixed row height into wrap-content.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) etValue.getLayoutParams();
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

            etValue.setMinLines(3);
            // Top gravity starts the text at the first line of the taller box.
            etValue.setGravity(Gravity.TOP);
        } else {
            etValue.setLines(1);
            etValue.setSingleLine(true);
        }

        String val = ((TextFieldWidget) mField).getValue();

        // An empty stored value leaves the edit's current text in place.
        if (!ErrorDialogHelper.isEmpty(val))
            etValue.setText(val);
    }

    @Override
    public void updateWidget(Integer[] pageRange) throws PDFException {
        ((TextFieldWidget) mField).applyValue(etValue.getText().toString(), true, false, false, pageRange);
    }
}
