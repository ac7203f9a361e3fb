/*
 * Dialog that lets the user pick one entry from a list of strings. Each string is wrapped in a
 * DialogListViewModel together with its index and handed to DialogListViewAdapter. The adapter
 * draws rows as a plain list or as a radio-style list with the entry at setValue highlighted.
 * Tapping a row reports its position to the Communicator and closes the dialog. Cancelling closes
 * it without a report.
 */
package de.melrobex.signosign.subclasses;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.melrobex.signosign.R;

import java.util.ArrayList;
import java.util.List;

public class DialogListViewActivity extends DialogFragment {

	public enum ListType {List, CheckboxList}

	public interface Communicator {
		public void onDialogMessage(int value);
	}

	private ListView lv;
	Communicator communicator;
	String title = "";
	/**
	 * This list must be set through setList before the view is created, because onCreateView calls
	 * size() on it.
	 */
	ArrayList list;
	/**
	 * This is the index of the preselected entry. It is highlighted only in CheckboxList mode and
	 * defaults to 0.
	 */
	private int value = 0;
	ListType listType = ListType.List;

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		

		View v = inflater.inflate(R.layout.dialog_listview, null);
		// Retaining the instance keeps the list and the communicator across configuration changes,
		// since they are not saved in the bundle.
		setRetainInstance(true);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
		tvTitle.setText(title);

		lv = (ListView) v.findViewById(R.id.lv);

		// Passing an array of exactly the right size makes toArray fill and return that same
		// array.
		String[] possibilities = new String[list.size()];
		possibilities = (String[]) list.toArray(possibilities);

		final List<DialogListViewModel> possibilitieList = new ArrayList<DialogListViewModel>(possibilities.length);

		for(int i=0; i<possibilities.length;i++){
			// Each model stores its own index, so entry i in the list corresponds to position i in
			// the adapter.
			DialogListViewModel usi = new DialogListViewModel(possibilities[i],i);
			possibilitieList.add(usi);
		}

		DialogListViewAdapter dataAdapter = new DialogListViewAdapter(getActivity());
		dataAdapter.setListType(listType);
		dataAdapter.setSelectedValue(value);
		dataAdapter.setData(possibilitieList);

		lv.setClickable(true);
		lv.setAdapter(dataAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter keeps the list order, so the position reported here is also the
				// index into the list passed to setList.
				communicator.onDialogMessage(position);
				dismiss();
			}
		});

		return v;
	}


	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	public void setCommunicator(Communicator communicator){
		try{
			this.communicator = communicator;
		}
		catch(Exception e){
			Log.d("test", e.getMessage());
		}
	}

	public void setList(ArrayList<String> list){
		this.list = list;
	}

	public void setListType(ListType value){
		this.listType = value;
	}

	public void setTitle(String value){
		this.title = value;
	}

	/**
	 * Like the other setters, this only takes effect if it is called before the view is created.
	 */
	public void setValue(int value){
		this.value = value;
	}

}
