package com.solvalio.notes.dialogs.signature;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.solvalio.android.localization.Localizer;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.util.Vector;

/**
 * A dialog that allows users to pick a single option from a list of
 * choices. Options from a given index on may also be removed from the list. 
 */
public class DeletableChoiceDialog extends OptionPickerDialog implements View.OnClickListener {
	/**
	 * The listener called when an option is removed from the list
	 */
	private OptionRemovedListener deleteListener;
	
	/**
	 * The index from which options are deletable
	 */
	private int deletableFrom;

	/**
	 * Create a new choice dialog
	 * @param context The context of the dialog
	 * @param initSelection The initially selected item
	 * @param options The list of options
	 * @param deleteListener The object to be notified when an option is removed
	 * @param deletableFrom The index of the first deletable item
	 */
	public DeletableChoiceDialog(Context context, String initSelection, Vector<String> options,
			OptionRemovedListener deleteListener, int deletableFrom) {
		super(context, initSelection, options);
		this.deleteListener = deleteListener;
		this.deletableFrom = deletableFrom;
	}
	
	/**
	 * Creates the adapter for the list view
	 * @return The adapter with the content of the list
	 */
	protected ListAdapter initAdapter(Context context) {
		return new OptionAdapter();
	}
	
	/**
	 * Adapter to manage the elements of the list view
	 */
	class OptionAdapter extends BaseAdapter {

		/**
		 * @see OptionRow
		 */
		public View getView(int pos, View conv, ViewGroup parent) {
			// If no reusable views are available, create a new one
			OptionRow row;
			if (conv == null)
				row = new OptionRow(getContext());
			else
				row = (OptionRow)conv;
			
			// Set the data contained within the view
			row.label.setText(mOptions.get(pos));
			
			// Rows before deletableFrom hide the button with INVISIBLE, not GONE, so their labels
			// stay aligned with the labels of deletable rows.
			if (pos < deletableFrom) {
				row.deleteButton.setVisibility(View.INVISIBLE);
			} else {
				row.deleteButton.setVisibility(View.VISIBLE);
			}
			
			// Recycled rows carry the previous check state, so it is set on every bind. Only the
			// row matching mInitSelection is checked, and if it is missing from mOptions, indexOf
			// gives -1 and no row is checked.
			row.label.setChecked(pos == mOptions.indexOf(mInitSelection));
			
			return row;
		}
		
		public Object getItem(int position) {
			return mOptions.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			return mOptions.size();
		}
	}
	
	/**
	 * A single row inside the list view
	 * Each row has two components: a {@link CheckedTextView} labeling the option, and
	 * an optional {@link ImageButton} with a 'remove' icon. The latter is only shown if the
	 * option is removable.
	 */
	private class OptionRow extends LinearLayout {
		/**
		 * The label of the option
		 */
		CheckedTextView label;
		
		/**
		 * The remove button
		 */
		ImageButton deleteButton;
		
		/**
		 * Create a new OptionRow
		 * @param context
		 */
		public OptionRow(Context context) {
			super(context);
			
			//mimic the appearance of the native single choice list view item
			CheckedTextView ref = (CheckedTextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, null).findViewById(android.R.id.text1);
			label = ref;
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, ErrorDialogHelper.dpToPx(4, getContext()), 0, ErrorDialogHelper.dpToPx(4, getContext()));
			params.gravity = Gravity.CENTER_VERTICAL;
			label.setLayoutParams(params);
			// Label and button share the dialog as click listener. onClick tells them apart by
			// view type, so neither may be swapped for a view of the other's type.
			label.setOnClickListener(DeletableChoiceDialog.this);
			
			deleteButton = new ImageButton(getContext());
			deleteButton.setImageResource(android.R.drawable.ic_delete);
			deleteButton.setBackgroundDrawable(null);
			deleteButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			deleteButton.setOnClickListener(DeletableChoiceDialog.this);
			((LayoutParams) deleteButton.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
			
			// The button is added only when at least one option is deletable, so a row made while
			// none were never gets one, even if it is recycled later.
			if (mOptions.size() > deletableFrom) {
				// The button is added before the label, so it sits at the start of the row.
				addView(deleteButton);
			}
			addView(label);
		}
	}

	/**
	 * A click on one of the options makes it the selected option and
	 * dismisses the dialog.
	 * A click on the remove button causes a second dialog to appear, asking the
	 * users whether they are sure about this action or not.
	 */
	public void onClick(final View v) {
		if (v instanceof CheckedTextView) {
			mSelection = ((CheckedTextView)v).getText().toString();
			dismiss();
		} else if (v instanceof ImageButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(Localizer.getString("areyousuredelete"));
			builder.setPositiveButton(getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The row is found through the button's parent, which only works while the
					// button is a direct child of an OptionRow.
					String remove = ((OptionRow)v.getParent()).label.getText().toString(); 
					// When the checked option is deleted, the check moves to the second entry,
					// or to the first if the second is the one deleted. With a single option left,
					// the selection is kept and no row is checked once it is removed.
					if (mInitSelection.equals(remove) && mOptions.size() > 1)
						mInitSelection = mOptions.get(mOptions.get(1).equals(remove) ? 0 : 1);
					// The listener is called before the option leaves mOptions, so while it runs
					// the option is still in the list.
					deleteListener.onOptionRemoved(remove);
					// This removes the first equal string, so of two duplicate labels only the
					// first is dropped.
					mOptions.remove(remove);
					((OptionAdapter) lvChoices.getAdapter()).notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(getContext().getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//do nothing
				}
			});
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}
}
