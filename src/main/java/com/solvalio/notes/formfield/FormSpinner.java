/*
 * Spinner that never opens its own drop-down.
 */
package com.solvalio.notes.formfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner of a choice row. It only shows the summary of the chosen values: a tap goes to the
 * form's activity, which opens the choice dialog, so the spinner opens no drop-down of its own.
 */
public class FormSpinner extends Spinner {

    public FormSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * super is not called, so the Spinner's popup never shows; returning false reports that the
     * click was not handled here.
     */
    @Override
    public boolean performClick() {
        return false;
    }
}
