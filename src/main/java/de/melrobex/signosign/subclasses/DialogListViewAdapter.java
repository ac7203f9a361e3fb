package de.melrobex.signosign.subclasses;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.melrobex.signosign.R;

import java.util.List;

/**
 * Array adapter that draws the rows of DialogListViewActivity from DialogListViewModel items. A
 * new row uses the plain or radio-style layout depending on the list type. In CheckboxList mode,
 * the row at the selected index is underlined, bold and recoloured. The list type and the selected
 * index must be set before setData, because the list may draw as soon as it has an adapter.
 */
public class DialogListViewAdapter extends ArrayAdapter<DialogListViewModel> {
	private final LayoutInflater mInflater;

	private Enum<DialogListViewActivity.ListType> listType;
	/**
	 * This is the selected row index. It is distinct from the position parameter of getView, which
	 * is the row being drawn.
	 */
	private int position = 0;
	
	public DialogListViewAdapter(Context context) {
		// The layout resource given here is not used for rows, since getView inflates its own
		// layouts.
		super(context, android.R.layout.simple_list_item_2);
		mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view;
		
		if (convertView == null) {
			// Only freshly inflated rows pick a layout by list type. Recycled rows keep theirs,
			// which stays consistent because the list type is fixed before data is set.
			if (listType == DialogListViewActivity.ListType.List)
				view = mInflater.inflate(R.layout.dialog_listviewitem, parent, false);
			else	
				view = mInflater.inflate(R.layout.dialog_listviewitemradiobox, parent, false);
		} 
		else 
			view = convertView;

		// get current item to be displayed
		DialogListViewModel i = getItem(position);

		((TextView) view.findViewById(R.id.tv_label)).setText(i.getText());
		
		// selected entry is underlined, bold and colored
		if (listType == DialogListViewActivity.ListType.CheckboxList){
			// this.position is the selected index and position is the row being drawn, so only the
			// row with the matching index is styled.
			if (position == this.position){
				TextView tvLabel = (TextView) view.findViewById(R.id.tv_label);
				// The span covers the whole label, from 0 to its length, so the entire text is
				// underlined and bold.
				SpannableString content = new SpannableString(tvLabel.getText());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, content.length(), 0);
				tvLabel.setText(content);
				tvLabel.setTextColor(0xff239365);
			}
		}
		
		return view;
	}

	public void setData(List<DialogListViewModel> devices) {
		// Clearing first replaces any earlier entries. A null list leaves the adapter empty, and
		// add keeps the incoming order.
		clear();
		if (devices != null) {
			for (DialogListViewModel dialogListViewModel : devices) {
				add(dialogListViewModel);
			}
		}	      
	}

	public void setListType(DialogListViewActivity.ListType listType) {
		this.listType = listType;
	}

	public void setSelectedValue(int position) {
		this.position = position;
	}

}
