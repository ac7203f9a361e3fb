/*
 * Dialog that asks the user for one line or several lines of text, with optional password input
 * and optional regular-expression validation. The OK button, or the Enter or D-pad center key,
 * goes through onConfirm, which reports YES with the text once it passes validation. The cancel
 * button, the Escape key, a back press or an outside tap report NO with an empty string. All
 * settings are plain fields read in onCreateView, so they must be set before the dialog is shown.
 */
package de.melrobex.signosign.subclasses;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.melrobex.signosign.R;
import de.melrobex.signosign.helperclasses.MyToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogInput  extends DialogFragment implements View.OnClickListener{

	public enum MessageReturn {YES, NO}

	public interface Communicator {
		public void onDialogMessage(MessageReturn msg, String value);
	}

	Button yesButton;
	Button noButton;
	Communicator communicator;
	EditText inputField;

	String titleText = "";
	boolean multiLine = false;
	String message = "";
	String negativeText = "";
	String positiveText = "";
	boolean inputTypePassword = false;
	String regularExpression = "";
	String regularExpressionMessage = "";

	@Override
	public void onCancel(DialogInterface dialog) {
		communicator.onDialogMessage(MessageReturn.NO, "");
		dismiss();
	}
	
	private void onCancel() {
		communicator.onDialogMessage(MessageReturn.NO, "");
		dismiss();
	}

	private void onConfirm() {
		// Validation runs only when both a pattern and some input exist, so empty input is
		// accepted without a check. matches() needs the whole text to match. With pattern
		// "[0-9]{4}", "1234" is accepted, while "12345" shows the toast and leaves the dialog open
		// for correction. An invalid pattern makes Pattern.compile throw.
		if (regularExpression.length() > 0 && inputField.getText().length() > 0){
			Pattern pattern = Pattern.compile(regularExpression);
			Matcher matcher = pattern.matcher(inputField.getText().toString());
			if (matcher.matches()){
				communicator.onDialogMessage(MessageReturn.YES, inputField.getText().toString());
				dismiss();
			}
			else {
				MyToast.showToast(regularExpressionMessage, getActivity());
			}
		}
		else {
			communicator.onDialogMessage(MessageReturn.YES, inputField.getText().toString());
			dismiss();
		}
	}	

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.yes){
			onConfirm();
		} 
		else{
			onCancel();
		}
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		

		View v = inflater.inflate(R.layout.dialog_input, null);
		this.setRetainInstance(true);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
		tvTitle.setText(titleText);

		inputField = (EditText)v.findViewById(R.id.etInput);
		// Single-line mode is the default, and setMultiLine(true) turns it off.
		inputField.setSingleLine(!multiLine);
		inputField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case 23:// DPAD-Center
				case 66:// Der Allgemeine Enter Button
					onConfirm();
					return true;
				case 111:// Escape
					onCancel();
					return true;
				}

				return false;
			}
		});
		
		// The input type is changed only when the password flag is set; otherwise the layout's own
		// input type stays.
		if (inputTypePassword){
			inputField.setInputType(129);
		}
		
		// A non-empty message pre-fills the input field rather than appearing as a label.
		if (message != null && message.length() > 0){
			inputField.setText(message);
		}
		
		yesButton = (Button)v.findViewById(R.id.yes);
		yesButton.setText(positiveText);
		noButton = (Button)v.findViewById(R.id.no);
		noButton.setText(negativeText);

		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);

		// Making the dialog cancelable enables the framework onCancel path above for back presses
		// and outside taps.
		setCancelable(true);
		
		return v;
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	public void setCommunicator(Communicator communicator){
		this.communicator = communicator;
	}

	public void setInputTypePassword(boolean value){
		this.inputTypePassword = value;
	}

	public void setMessage(String value){
		this.message = value;
	}

	public void setMultiLine(boolean value){
		this.multiLine = value;
	}

	public void setNegativeButton(String value){
		this.negativeText = value;
	}

	public void setPositiveButton(String value){
		this.positiveText = value;
	}

	public void setRegularExpression(String value){
		this.regularExpression = value;
	}

	public void setRegularExpressionMessage(String value){
		this.regularExpressionMessage = value;
	}

	public void setTitle(String value){
		this.titleText = value;
	}

}
