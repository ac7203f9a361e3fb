/*
 * Number-only text field that, after each edit, clamps its integer value into mMin to mMax and
 * strips leading zeros, rewriting the text and moving the cursor to the end.
 */
package com.solvalio.notes.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.solvalio.viewer.cache.ErrorDialogHelper;

/**
 * A custom {@link EditText} which restricts the input only to integer
 *
 */

public class FormattedEditText extends EditText implements TextWatcher {

	/**
	 * Inclusive bounds; the attribute-set constructor fixes them to 0 and 100.
	 */
	protected int				mMin;
	protected int				mMax;

	public FormattedEditText(Context context, int min, int max) {
		super(context);
		setInputType(InputType.TYPE_CLASS_NUMBER);
		mMin = min;
		mMax = max;
		addTextChangedListener(this);
	}

	public FormattedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER);
		mMin = 0;
		mMax = 100;
		addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {

		try {

			// Empty text becomes "0" only when the minimum is 0; otherwise the field stays empty
			// so typing can continue.
			if (ErrorDialogHelper.isEmpty(s.toString())){
				if (mMin != 0)
					return;
				setText(String.valueOf(mMin));
				
				setSelection(getText().length());
			}else if ((s.toString().startsWith("0")) && (s.toString().length() > 1)){
				
				// setText fires this listener again, so "007" loses one zero per pass: "07", then
				// "7".
				setText(s.subSequence(1, s.length()));
				setSelection(getText().length());
			}else {
				
				// With bounds 0 to 100, "150" becomes "100"; text too long for an int throws and
				// is left unchanged.
				int numb = Integer.valueOf(s.toString());
				
				if (numb < mMin){
					setText(String.valueOf(mMin));
					
					setSelection(getText().length());
				}
				
				if (numb > mMax){
					setText(String.valueOf(mMax));
					
					setSelection(getText().length());
				}
					
			}
		} catch (NumberFormatException e) {

		}

	}
}
