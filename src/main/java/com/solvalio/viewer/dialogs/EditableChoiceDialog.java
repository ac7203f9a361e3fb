package com.solvalio.viewer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.form.acroform.AbstractChoiceField;
import com.solvalio.android.localization.Localizer;
import com.solvalio.notes.views.annotcomps.fields.FieldComponent;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.util.Vector;

/**
 * Custom dialog class that handles choice fields that support both custom text entry
 * as well as items from a predefined list of possible values.
 */
public class EditableChoiceDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener
{
	protected ListView lvChoices;
	private FieldComponent owner;
	protected Vector<String> m_Values;
	private Button okButton;
	private EditText editText;
	private Annotation2 field;

	// public constructor that takes a context, the widget whose choice field this dialog updates
	// and the component that owns the widget. The component processes typed text and supplies
	// the activity used to report errors
	public EditableChoiceDialog(Context c, Annotation2 field, FieldComponent fragment)
	{
		super(c);

		// A touch outside the dialog cancels it without writing any value.
		this.setCanceledOnTouchOutside(true);
		

		// build layout
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setContentView creates lvChoices, okButton and editText. They are used right after this,
		// so the order must be kept.
		this.setContentView(buildLayout(c));

		// A dark color is applied to the ListView background.
		lvChoices.setCacheColorHint(Color.BLACK);
		lvChoices.setBackgroundColor(Color.BLACK);

		// make reference to the owning component
		this.owner = fragment;

		// make reference to field that this object will update
		this.field = field;
		// The list shows display options, and the selected entry is written back exactly as shown.
		m_Values = ((AbstractChoiceField) field.getField()).getDisplayOptions();
		
		// set listeners
		okButton.setOnClickListener(this);
		editText.setOnEditorActionListener(this);
		// Every typed change is passed to the owner component, which formats it and rewrites it in
		// place.
		editText.addTextChangedListener(new TextDiffWatcher(editText, owner));
		lvChoices.setOnItemClickListener(this);

		// set up array adapter for ListView
		ChoiceListAdapter<String> adapter;

		// single item selection
		adapter = new ChoiceListAdapter<String>(c, android.R.layout.simple_list_item_single_choice,
				m_Values);
		lvChoices.setAdapter(adapter);

		// pre-select existing value, if any
		String value = ((AbstractChoiceField) this.field.getField()).getValue();
		// The stored value's display text is looked up among the display options. If it is not
		// found, which includes a custom entry, it is shown in the text box instead.
		int index = m_Values.indexOf(((AbstractChoiceField) field.getField()).getDisplayValue(value));

		if (index > -1)
		{
			lvChoices.setItemChecked(index, true);
		}
		else
		{
			editText.setText(((AbstractChoiceField) field.getField()).getDisplayValue(value));
		}

	}

	// construct the layout of this dialog programatically and do simple styling from code
	private View buildLayout(Context c)
	{
		// create ListView
		lvChoices = new ListView(c);
		lvChoices.setDrawSelectorOnTop(false);

		// radio button style
		lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		
		android.widget.LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lvChoices.setLayoutParams(params);
		
		// instantiate OK Button
		okButton = new Button(c);
		okButton.setText(c.getString(android.R.string.ok));
		
		android.widget.LinearLayout.LayoutParams bParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 0 keeps the button at its natural width, while the text box's weight of 1 takes
		// up the rest of the row.
		bParams.weight = 0;
		okButton.setLayoutParams(bParams);
		
		// instantiate edit text
		this.editText = new EditText(c);
		editText.setHint(Localizer.getString("entercustomvalue..."));
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setSingleLine(true);
		
		android.widget.LinearLayout.LayoutParams eParams =
				new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		
		editText.setLayoutParams(eParams);
		
		// create layout that wraps edit text and button
		LinearLayout editLayout = new LinearLayout(c);
		editLayout.setPadding(ErrorDialogHelper.dpToPx(5, c), 0, ErrorDialogHelper.dpToPx(5, c), 0);
		editLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editLayout.setOrientation(LinearLayout.HORIZONTAL);
		editLayout.addView(editText);
		editLayout.addView(okButton);
		
		LinearLayout mainLayout = new LinearLayout(c);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mainLayout.addView(editLayout);
		mainLayout.addView(lvChoices);
		
		return mainLayout;
	}

	@Override
	public void onClick(View v)
	{
		// updates the field when the OK button is pressed
		if (v.equals(okButton))
		{
			// true means the typed text is written. false means the checked list item is written.
			updateWidget(true);
			dismiss();
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int aID, KeyEvent event)
	{
		// updates the field when the "done" imeOption is performed
		if (aID == EditorInfo.IME_ACTION_DONE)
		{
			// Pressing Done on the keyboard commits just like the OK button does. Returning true
			// consumes the action.
			updateWidget(true);
			dismiss();

			return true;
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// updates field after item from list is selected
		updateWidget(false);
		dismiss();
	}

	// updates the field from the edit text or the selected list item
	protected void updateWidget(boolean aEdit)
	{
		try
		{

			if (aEdit)
			{	
				((AbstractChoiceField) field.getField()).setValue(editText
						.getText().toString());				
			}
			else
			{
					// This relies on a row being checked. In single-choice mode, the click that
					// calls this method checks the row first.
					int index = lvChoices.getCheckedItemPosition();
					((AbstractChoiceField) field.getField())
							.setValue((String) ((AbstractChoiceField) field.getField()).getExportOptions().get(index));
				
			}

		}
		catch (PDFException ex)
		{
			// Field errors are reported through the owning component's activity, and the dialog is
			// dismissed anyway.
			ErrorDialogHelper.showError(owner.getViewer()
					.getActivity(), ex);
		}
	}
}
