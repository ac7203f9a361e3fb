/*
 * Shows a list's items as rows of white text; they are copied into an array once, so later changes
 * to the list are not shown.
 */
package com.solvalio.viewer.dialogs;

import android.content.Context;
import android.graphics.Color;

import java.util.List;

/**
 * The rows of a choice list, in white so they can be read on the list's black background.
 */
public class ChoiceListAdapter<T> extends ColorTextAdapter
{
	public ChoiceListAdapter(Context context, int textViewResourceId, List<T> objects)
	{
		super(context, textViewResourceId, objects.toArray(), Color.WHITE);
	}
}
