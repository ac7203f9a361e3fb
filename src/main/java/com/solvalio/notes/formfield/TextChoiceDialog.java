/*
 * Lets the user pick one option of a choice field from a list, or type a value of their own. A row
 * with a text box and an OK button sits above a single-choice list. Tapping a list item sends that
 * option back to the field view and closes the dialog. OK sends the typed text instead, whatever
 * the list shows. On opening, a current value that matches an option is checked in the list, and
 * one that matches none is placed in the text box. As in ChoiceDialog, only the field view's
 * selection and summary change here.
 */
package com.solvalio.notes.formfield;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.util.Vector;

public class TextChoiceDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected ListView lvChoices;
    protected Vector<String> m_Values;
    private Button okButton;
    private ChoiceFieldView fieldView;
    private EditText customEdit;

    public TextChoiceDialog(Context context, ChoiceFieldView fieldView) {
        super(context);
        this.fieldView = fieldView;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must run first, since createLayout creates the list, text box and button used below.
        setContentView(createLayout());

        m_Values = fieldView.getDisplayOptions();

        lvChoices.setOnItemClickListener(this);

        // Replaces the multiple-choice mode set in getListView; this dialog always works in
        // single-choice mode.
        lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, m_Values);
        lvChoices.setAdapter(arrayAdapter);

        boolean selectionFound = false;
        Vector<String> selectedVector = fieldView.getSelectedValues();
        // Checks each selected text that is an option; texts that are not options are skipped
        // here.
        for (String item : selectedVector) {
            int index = m_Values.indexOf(item);
            if (index > -1) {
                selectionFound = true;
                lvChoices.setItemChecked(index, true);
            }
        }

        // With options [Red, Blue], a selection of [Teal] puts Teal in the text box, while [Red]
        // checks Red and leaves the box empty.
        if (!selectionFound && selectedVector.size() > 0) {
            String cvtxt = selectedVector.get(0);
            if (!ErrorDialogHelper.isEmpty(cvtxt))
                customEdit.setText(cvtxt);
        }

        okButton.setOnClickListener(this);
    }

    private EditText getCustomEdit() {
        if (customEdit == null) {
            customEdit = new EditText(getContext());
            // Weight 1 lets the text box fill the row beside the OK button, whose weight is 0.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            customEdit.setLayoutParams(parms);
            customEdit.setSingleLine(true);
            customEdit.setHint(Localizer.getString("entercustomvalue..."));
        }
        return customEdit;
    }

    private Button getOkButton() {
        if (okButton == null) {
            okButton = new Button(getContext());
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);

            okButton.setLayoutParams(parms);
            okButton.setText(android.R.string.ok);
        }
        return okButton;
    }

    private LinearLayout createLayout() {
        LinearLayout layout = new LinearLayout(getContext());

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout row = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int sideMargin = ErrorDialogHelper.dpToPx(5, getContext());
        params.setMargins(sideMargin, 0, sideMargin, 0);
        row.setLayoutParams(params);
        row.setOrientation(LinearLayout.HORIZONTAL);

        row.addView(getCustomEdit());
        row.addView(getOkButton());

        layout.addView(row);
        // The list goes below the entry row and takes the remaining height through its weight.
        layout.addView(getListView());

        return layout;
    }

    private ListView getListView() {
        if (lvChoices == null) {
            lvChoices = new ListView(getContext());
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            lvChoices.setLayoutParams(parms);
            lvChoices.setDrawSelectorOnTop(false);
            lvChoices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            lvChoices.setBackgroundColor(Color.WHITE);
        }
        return lvChoices;
    }

    /**
     * On click of OK, close the dialog and set the value in the field.
     */
    @Override
    public void onClick(View v) {

        // OK ignores the list and submits only the text box, so an empty box gives a selection
        // holding one empty string.
        if (v.equals(okButton)) {
            Vector<String> vChoices = new Vector<String>();
            vChoices.add(customEdit.getText().toString());
            fieldView.setSelectedFieldValues(vChoices);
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
        Vector<String> vChoices = new Vector<String>();

        // In single mode the tapped row is already checked, so its position gives the option; -1
        // means none and leaves the selection empty.
        int cid = lvChoices.getCheckedItemPosition();
        if (cid >= 0) {
            vChoices.add(m_Values.get(cid));
        }

        fieldView.setSelectedFieldValues(vChoices);
        dismiss();
    }
}
