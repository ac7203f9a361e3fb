/*
 * Shows a single-choice list of strings in a title-less dialog that closes on the first tap. The
 * tapped string is stored before the dialog dismisses, so a dismiss listener can read it through
 * getSelection. An outside touch cancels the dialog and leaves the selection null.
 */
package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.Vector;

/**
 * A dialog that lets the user pick one option from a list. Tapping an option selects it and
 * closes the dialog; getSelection tells the choice afterwards, null when the dialog was
 * cancelled.
 */
public class OptionPickerDialog extends Dialog implements AdapterView.OnItemClickListener {
	protected ListView lvChoices;
	protected List<String> mOptions;
	protected String mInitSelection;
	protected String mSelection;

	/**
	 * The options list is kept by reference, not copied, and positions in the list view index
	 * straight into it.
	 */
	public OptionPickerDialog(Context context, String initSelection, Vector<String> options) {
		super(context);
		// A touch outside the dialog cancels it, which is why getSelection can return null
		// afterwards.
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInitSelection = initSelection;
		mOptions = options;

		lvChoices = new ListView(context);
		lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvChoices.setAdapter(initAdapter(context));
		lvChoices.setOnItemClickListener(this);
		// indexOf returns -1 when the initial value is not among the options; in that case no row
		// is checked.
		if (mOptions.indexOf(mInitSelection) >= 0)
			lvChoices.setItemChecked(mOptions.indexOf(mInitSelection), true);
		setContentView(lvChoices);
	}

	/**
	 * Creates the adapter for the list view
	 * @return a single choice list of the options
	 */
	protected ListAdapter initAdapter(Context context) {
		// The platform single-choice row layout draws the radio mark for the checked row.
		return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, mOptions);
	}

	public String getSelection() {
		return mSelection;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The selection is set before dismiss so that dismiss listeners already see it.
		mSelection = mOptions.get(position);
		dismiss();
	}
}
