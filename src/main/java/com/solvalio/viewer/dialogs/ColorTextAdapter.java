package com.solvalio.viewer.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * An ArrayAdapter with option to set standard text color in the views.
 *
 */
public class ColorTextAdapter extends ArrayAdapter<Object>
{	
	private int textColor;

	/**
	 * Constructor
	 * 
	 * @param context context
	 * @param textViewResourceId text view id
	 * @param objects list entries
	 * @param textColor default text color
	 */
	public ColorTextAdapter(Context context, int textViewResourceId, Object[] objects, int textColor)
	{
		super(context, textViewResourceId, objects);
		this.textColor = textColor;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The base adapter builds or recycles the row; the color is reapplied on every call so
		// recycled views keep it. Rows that are not a TextView are returned unchanged.
		View view = super.getView(position, convertView, parent);
		if (view instanceof TextView)
			((TextView) view).setTextColor(textColor);
		
		return view;
	}
}
