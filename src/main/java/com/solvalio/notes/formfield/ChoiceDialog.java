/*
 * Pops up a list of a choice field's display options so the user can pick one or several, then
 * hands the picked texts back to the field view. Multi-select fields get check boxes and an OK
 * button that confirms the choice. Single-select fields hide OK and close on the first tap. Either
 * way updateWidget gathers the checked texts in option order and passes them to
 * setSelectedFieldValues, which only refreshes the field view's summary; the form field itself
 * changes later, in the field view's own updateWidget.
 */
package com.solvalio.notes.formfield;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.util.Vector;

public class ChoiceDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected ListView lvChoices;
    /**
     * Display options shared with the field view; list positions index straight into this vector.
     */
    protected Vector<String> m_Values;
    private Button okButton;
    private ChoiceFieldView fieldView;

    public ChoiceDialog(Context context, ChoiceFieldView fieldView) {
        super(context);
        this.fieldView = fieldView;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must run before any use of lvChoices or okButton, which createLayout creates.
        setContentView(createLayout());

        m_Values = fieldView.getDisplayOptions();

        ArrayAdapter<String> arrayAdapter;
        // getListView already put the list in multiple-choice mode, so only the single branch
        // switches mode.
        if (fieldView.isMultiSelect()) {
            arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, m_Values);
        } else {
            okButton.setVisibility(View.GONE);
            lvChoices.setOnItemClickListener(this);

            lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, m_Values);
        }
        lvChoices.setAdapter(arrayAdapter);

        // Restores the current selection by matching each selected display text to its option
        // position.
        for (String item : fieldView.getSelectedValues()) {
            int index = m_Values.indexOf(item);
            lvChoices.setItemChecked(index, true);
        }

        // In single mode the button is hidden but still gets the listener.
        okButton.setOnClickListener(this);
    }

    private Button getOkButton() {
        if (okButton == null) {
            okButton = new Button(getContext());
            ViewGroup.LayoutParams parms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            okButton.setLayoutParams(parms);
            okButton.setText(android.R.string.ok);
        }
        return okButton;
    }

    private ListView getListView() {
        if (lvChoices == null) {
            lvChoices = new ListView(getContext());
            // Weight 1 lets the list take the height left above the OK row.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            lvChoices.setLayoutParams(parms);
            lvChoices.setDrawSelectorOnTop(false);
            lvChoices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            lvChoices.setBackgroundColor(Color.WHITE);
        }
        return lvChoices;
    }

    private LinearLayout createLayout() {
        LinearLayout layout = new LinearLayout(getContext());

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(getListView());

        LinearLayout row = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int sideMargin = ErrorDialogHelper.dpToPx(5, getContext());
        params.setMargins(sideMargin, 0, sideMargin, 0);
        row.setLayoutParams(params);
        row.setGravity(Gravity.CENTER);
        row.setOrientation(LinearLayout.HORIZONTAL);

        row.addView(getOkButton());

        layout.addView(row);

        return layout;
    }

    /**
     * On click of OK, close the dialog and set the value in the field.
     */
    @Override
    public void onClick(View v) {

        // Only the OK button is registered with this listener, so this check guards against any
        // other view.
        if (v.equals(okButton)) {
            updateWidget();
            dismiss();
        }
    }

    /**
     * Meant ONLY for single-choice listviews with it's choicemode set to single
     * choice. When this method fires, there is an item that was just selected.
     * Grab it value/text and set it in the field and dismiss the dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int index, long id) {

        // In single mode the list has already marked the tapped row checked, so updateWidget reads
        // the choice from there rather than from index.
        updateWidget();
        dismiss();
    }

    protected void updateWidget() {
        Vector<String> vChoices = new Vector<String>();

        // In multiple mode every option is scanned and kept when its position is checked, e.g.
        // options [A, B, C] with positions 0 and 2 checked give [A, C].
        if (lvChoices.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
            SparseBooleanArray choices = lvChoices.getCheckedItemPositions();
            for (int i = 0; i < m_Values.size(); i++) {
                if (choices.get(i)) {
                    vChoices.add(m_Values.get(i));
                }
            }
        } else {
            // This is -1 when nothing is checked, which leaves the result empty.
            int id = lvChoices.getCheckedItemPosition();
            if (id >= 0) {
                vChoices.add(m_Values.get(id));
            }
        }

        // Replaces the view's whole selection, so anything unchecked is dropped.
        fieldView.setSelectedFieldValues(vChoices);
    }
}
