/*
 * Edits the value of a form text field in a small untitled dialog holding an input field and an OK
 * button. The constructor builds the views, picks the keyboard from the field's format, pre-fills
 * the current value and asks for the soft keyboard. OK, the IME Done action or Enter on a
 * single-line field all end in commitAndDismiss, which writes the text back to the field and
 * closes. Cancelling with a touch outside closes without writing anything.
 */
package com.solvalio.viewer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.appearance.TextFieldWidget;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.notes.javascript.DateTimeField;
import com.solvalio.notes.views.annotcomps.fields.TextFieldComponent;
import com.solvalio.viewer.cache.ErrorDialogHelper;

/**
 * An edit dialog for text fields 
 * 
 *
 */
public class TextFieldDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener
{
	private EditText editText;
	private Button okButton;
	private TextFieldWidget annotation;
	private TextFieldComponent annotComp;
	
	/**
	 * Stores the input field and button in fields, because the constructor and onClick read them
	 * after this returns.
	 */
	private View createContentView(Context context)
	{		
		int padding = ErrorDialogHelper.dpToPx(5, context);
		
		editText = new EditText(context);
		editText.setPadding(padding, padding, padding, 0);
		editText.setGravity(Gravity.TOP);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editText.setEms(15);
		editText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		okButton = new Button(context);
		okButton.setText(context.getResources().getString(android.R.string.ok));
		okButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		okButton.setPadding(padding, 0, padding, 0);
		
		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.VERTICAL);
		container.addView(editText);
		container.addView(okButton);
		
		return container;
	}
	
	/**
	 * Constructor
	 * 
	 * @param context context
	 * @param editAnnot text field
	 * @param annotComp annotation component
	 */
	public TextFieldDialog(final Context context, TextFieldWidget editAnnot, TextFieldComponent annotComp)
	{
		super(context);
		setCanceledOnTouchOutside(true);
		this.annotComp = annotComp;

		// Must come before setContentView, since Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createContentView(context));
		annotation = editAnnot;
		// Numeric fields get a key listener that accepts digits plus a sign and a decimal point.
		// Otherwise the phone keypad is chosen only when the field's script format is numeric and
		// the document has a script handler.
		if (((TextField) annotation.getField()).getFormatType() == TextField.FormatType.NUMERIC)
			editText.setKeyListener(new DigitsKeyListener(true, true));
		else if (((DateTimeField) annotation.getField()).getJSFormat().equals(DateTimeField.JSFormatType.NUMERIC) && annotation.getTextField().getForm().getDocument().getJSHandler() != null)
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
		
		editText.setOnKeyListener(this);
		editText.setOnEditorActionListener(this);
		editText.addTextChangedListener(new TextDiffWatcher(editText, annotComp));
		
		// Multi-line fields show five lines and keep Enter for new lines. Single-line fields turn
		// Enter and Done into a commit, because onKey and onEditorAction check the same flag.
		if(annotation.isMultiLine())
		{
			editText.setSingleLine(false);
			editText.setLines(5);
		}
		else
		{
			editText.setSingleLine(true);
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		
		// A blank stored value is not copied in, so the field starts empty.
		if(!ErrorDialogHelper.isBlank(annotation.getTextField().getValue()))
		{
			editText.getText().append(annotation.getTextField().getValue());
		}
		
		//Put soft keyboard to edit state
		editText.post(new Runnable()
		{
			@Override
			public void run()
			{
				// This runs from the view's message queue after the constructor has returned, so
				// the field belongs to the shown window when the keyboard is requested.
				InputMethodManager imm = (InputMethodManager)annotComp.getViewer().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0, null);	
			}
		});
		
		okButton.setOnClickListener(this);
	}
	
	/**
	 * If the field rejects the value with a PDFException, the error is shown in a dialog.
	 * commitAndDismiss still closes this dialog afterwards, so the typed text is dropped.
	 */
	private void commitValue()
	{
		try 
		{
			annotation.getTextField().setValue(editText.getText().toString());
		}
		catch (PDFException e) 
		{
			ErrorDialogHelper.showError(annotComp.getViewer().getActivity(), e);
		}
	}
	
	/**
	 * Commit the value and dismiss the dialog
	 */
	private void commitAndDismiss()
	{
		commitValue();
		dismiss();
	}

	@Override
	public void onClick(View view) 
	{
		if(view.equals(okButton))
			commitAndDismiss();
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent key)
	{
		// Returning true consumes Done so it is not handled again. Multi-line fields return false
		// and keep the default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE && !annotation.isMultiLine())
		{
			commitAndDismiss();
			return true;
		}
		
		return false;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent key)
	{
		// Only the key-down of Enter counts, so one press commits once rather than on both down
		// and up.
		if ((key.getAction() == KeyEvent.ACTION_DOWN && !annotation.isMultiLine()) && keyCode == KeyEvent.KEYCODE_ENTER)
		{
			commitAndDismiss();
			return true;
		}
		
		return false;
	}
}
