/*
 * Untitled dialog that edits a form choice field through a list of its display options and an OK
 * button. For multi-select fields the list shows checkboxes, the existing values are checked and
 * OK commits them. For single-select fields the OK button is hidden and tapping an item commits it
 * and closes. updateWidget turns the checked list positions into option indexes, looks up their
 * values with getValuesAt and writes them with setValues. A PDFException is shown through the
 * owner's viewer activity.
 */
package com.solvalio.viewer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.form.acroform.AbstractChoiceField;
import com.solvalio.notes.views.annotcomps.fields.FieldComponent;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.util.Vector;

public class ChoiceListDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener
{
	protected ListView lvChoices;
	private FieldComponent owner;
	/**
	 * Display options in list order, so a list position is also the option index passed to
	 * getValuesAt.
	 */
	protected Vector<String> m_Values;
	private Button okButton;
	private Annotation2 field;
	
	public ChoiceListDialog(Context c, Annotation2 field, FieldComponent fragment)
	{
		super(c);
		// Touching outside closes the dialog without committing anything.
		this.setCanceledOnTouchOutside(true);
		this.owner = fragment;
		
		// The window feature has to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // build layout
        this.setContentView(buildLayout(c));
        
        // A dark color is applied to the ListView background.
        lvChoices.setCacheColorHint(Color.BLACK);
        lvChoices.setBackgroundColor(Color.BLACK);
 
    	this.field = field;
		// This runs after buildLayout because lvChoices and okButton are created there.
		m_Values = ((AbstractChoiceField)this.field.getField()).getDisplayOptions();
        
        // set up array adapter for ListView
        ChoiceListAdapter<String> adapter;
        
        // multiple item selection
		if (((AbstractChoiceField) this.field.getField()).isMultiSelect())
        {
			adapter = new ChoiceListAdapter<String>(c, android.R.layout.simple_list_item_multiple_choice, m_Values);
			lvChoices.setAdapter(adapter);

			// pre-select existing values, if any
			Vector<String> values = ((AbstractChoiceField) this.field.getField()).getValues();
			// Stored values are export values; they are turned into display text so they can be
			// found in m_Values.
			Vector<String> displayVales = new Vector<String>();

			for (String value : values)
			{
				displayVales.add(((AbstractChoiceField) field.getField()).getDisplayValue(value));
			}
			for (String value : displayVales)
			{
				// indexOf finds the first option with equal display text.
				int index = m_Values.indexOf(value);
				lvChoices.setItemChecked(index, true);
			}
        }
        // single item selection
        else
        {
        	// A tap commits in single mode, so OK is hidden and the choice mode set in buildLayout
        	// is replaced.
        	okButton.setVisibility(View.GONE);
        	lvChoices.setOnItemClickListener(this);
        	lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        	
        	adapter = new ChoiceListAdapter<String>(c, android.R.layout.simple_list_item_single_choice, m_Values);
			lvChoices.setAdapter(adapter);
	
			// pre-select existing value, if any
			String value = ((AbstractChoiceField) this.field.getField()).getValue();
			String displayValue = ((AbstractChoiceField) this.field.getField()).getDisplayValue(value);
			
			int index = m_Values.indexOf(displayValue);
			lvChoices.setItemChecked(index, true);
        }
		
		okButton.setOnClickListener(this);
	}

	private View buildLayout(Context c)
	{
        lvChoices = new ListView(c);
        lvChoices.setDrawSelectorOnTop(false);
        
        // Multiple choice is the default; the single-select branch of the constructor overrides
        // it.
        lvChoices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        // nab up remaining vertical space
        android.widget.LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the list take the remaining height, while the button's weight 0 keeps it
        // at its own height below the list.
        params.weight = 1;
        lvChoices.setLayoutParams(params);
        
        // instantiate OK Button
        okButton = new Button(c);
        okButton.setText(c.getString(android.R.string.ok));
        okButton.setPadding(ErrorDialogHelper.dpToPx(5, c), 0, ErrorDialogHelper.dpToPx(5, c), 0);
        android.widget.LinearLayout.LayoutParams bParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bParams.weight = 0;
        okButton.setLayoutParams(bParams);
        
        LinearLayout mainLayout = new LinearLayout(c);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        mainLayout.addView(lvChoices);
        mainLayout.addView(okButton);
        
        return mainLayout;
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the OK button triggers a commit.
		if (v.equals(okButton))
		{
			updateWidget();
			this.dismiss();
		}
	}
	
	protected void updateWidget()
	{
		try
		{
			AbstractChoiceField choiceField = ((AbstractChoiceField)this.field.getField());

			// determine if we are in multi-select mode or not
			int choiceMode = lvChoices.getChoiceMode();
			
			Vector<Integer> checkedItemIndexes = new Vector<Integer>();
			
			// Any mode other than single is read as multiple choice.
			if (choiceMode != ListView.CHOICE_MODE_SINGLE)
			{
				SparseBooleanArray checkedItems = lvChoices.getCheckedItemPositions();
				// Positions 0 to size-1 are walked and the checked ones kept; with options 0 and 2
				// of 3 checked, the indexes are [0, 2].
				for (int i = 0; i < m_Values.size(); i++)
				{
					if(checkedItems.get(i))
						checkedItemIndexes.add(i);
				}

			}
			else
			{
				// In single mode the list gives one checked position.
				checkedItemIndexes.add(lvChoices.getCheckedItemPosition());
			}
			
			int[] itemIndexes = new int[checkedItemIndexes.size()];
			for(int i = 0; i < checkedItemIndexes.size(); i++)
				itemIndexes[i] = checkedItemIndexes.get(i);
			
			// The indexes are turned into the field's values and replace all previous values at
			// once.
			choiceField.setValues(choiceField.getValuesAt(itemIndexes));
		}
		catch(PDFException ex)
		{
			ErrorDialogHelper.showError(owner.getViewer().getActivity(), ex);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Only single mode registers this listener, so a tap commits right away.
		updateWidget();
		this.dismiss();
	}
}
