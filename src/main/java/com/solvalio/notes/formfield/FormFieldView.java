/*
 * Base row for one form field, with a blue single-line label above the subclass's input view
 * inside a RelativeLayout. The constructor sizes the row and calls the subclass's getRowField and
 * getRowFieldLayoutHeight before the subclass's own field initializers have run, so those methods
 * must create their views lazily. setField then binds the form field and sets the label text.
 * Subclasses implement reset, which reloads the field's default value, and updateWidget, which
 * writes the edited value back.
 */
package com.solvalio.notes.formfield;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.cache.ErrorDialogHelper;

public abstract class FormFieldView extends RelativeLayout {

    /**
     * View id given to the label, so the input view can be placed below it.
     */
    private static int rowLabelId = 1;
    private static int rowFieldId = 2;
    protected BaseFormField mField;
    protected TextView mRowLabel;

    public FormFieldView(Context context) {
        super(context);

        // Bottom padding provides the space between consecutive rows.
        setPadding(getSideMargin(), 0, getSideMargin(), getRowSpace());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addView(getRowLabel(), params);

        // The height comes from the subclass: a fixed row height by default, or wrap-content where
        // overridden.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, getRowFieldLayoutHeight());
        // The id is 1, from rowLabelId, set in getRowLabel.
        params.addRule(RelativeLayout.BELOW, getRowLabel().getId());
        addView(getRowField(), params);
    }

    private TextView getRowLabel() {
        if (mRowLabel == null) {
            mRowLabel = new TextView(getContext());
            mRowLabel.setSingleLine(true);
            // Long field names are shortened in the middle.
            mRowLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            mRowLabel.setTextColor(Color.parseColor("#33b5e5")); //$NON-NLS-1$
            mRowLabel.setId(rowLabelId);
        }
        return mRowLabel;
    }

    public BaseFormField getField() {
        return this.mField;
    }

    public abstract View getRowField();

    public int getRowFieldLayoutHeight() {
        return getRowHeight();
    }

    /**
     * These sizes convert dp values held in ErrorDialogHelper to pixels for the current display.
     */
    public int getRowHeight() {
        return ErrorDialogHelper.dpToPx(ErrorDialogHelper.rowHeight, this.getContext());
    }

    public int getRowSpace() {
        return ErrorDialogHelper.dpToPx(ErrorDialogHelper.rowSpace, this.getContext());
    }

    public int getSideMargin() {
        return ErrorDialogHelper.dpToPx(ErrorDialogHelper.sideMargin, this.getContext());
    }

    public abstract void reset() throws PDFException;

    public void setField(BaseFormField formField, FormFillActivity formFillActivity) {
        this.mField = formField;
        // Prefers the alternate name, falls back to the field name, and leaves the label blank
        // when both are empty.
        String name = formField.getAltFieldName();
        if (NumberParser.isEmpty(name))
            name = formField.getFieldName();
        if (!NumberParser.isEmpty(name))
            getRowLabel().setText(name);
    }

    public abstract void updateWidget(Integer[] pageRange) throws PDFException;
}
