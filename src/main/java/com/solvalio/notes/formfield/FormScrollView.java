/*
 * Scroll view that reports every scroll change, including programmatic ones, to the form activity
 * so it can refresh the page number. Nothing is reported until setFormFillActivity has been
 * called.
 */
package com.solvalio.notes.formfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.solvalio.notes.FormFillActivity;

/**
 * Scroll view of the form's rows; scrolling tells the activity, which marks the page now in view.
 */
public class FormScrollView extends ScrollView {

    private FormFillActivity formFillActivity;

    public FormScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFormFillActivity(FormFillActivity formFillActivity) {
        this.formFillActivity = formFillActivity;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Null until setFormFillActivity runs, so any scrolling during layout before that is
        // ignored.
        if (formFillActivity != null)
            formFillActivity.updatePageNumber();
    }
}
