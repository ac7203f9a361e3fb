/*
 * Clearing the key listener stops typed input, and making the view unfocusable keeps it from
 * taking focus and the keyboard.
 */
package com.solvalio.notes.views;

import android.content.Context;
import android.widget.EditText;

/**
 * A field that looks like an edit text but takes no typing: its value is picked elsewhere, as
 * from a list shown when it is tapped.
 */
public class UnEditableEditText extends EditText {

	public UnEditableEditText(Context context) {
		super(context);
		setKeyListener(null);
		setFocusable(false);
	}
}
