/*
 * Information dialog with a title, a message and a single OK button. Tapping the button reports OK
 * to the Communicator and closes the dialog. A back press or outside tap closes it without any
 * report. The button text defaults to "OK" unless setPositiveButton replaces it before the view is
 * created.
 */
package de.melrobex.signosign.subclasses;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.melrobex.signosign.R;

public class DialogInfo  extends DialogFragment implements View.OnClickListener{

	public enum MessageReturn {OK}

	public interface Communicator {
		public void onDialogMessage(MessageReturn msg);
	}

	Button okButton;
	Communicator communicator;

	String titleText = "";
	String messageText = "";
	String negativeText = "";
	String positiveText = "OK";

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}

	@Override
	public void onClick(View v) {

		communicator.onDialogMessage(MessageReturn.OK);
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		

		View v = inflater.inflate(R.layout.dialog_info, null);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The texts and the communicator live only in fields, so retaining the instance keeps them
		// across configuration changes.
		this.setRetainInstance(true);

		TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
		tvTitle.setText(titleText);

		TextView tvMessage = (TextView)v.findViewById(R.id.tvMessage);
		tvMessage.setText(messageText);

		okButton = (Button)v.findViewById(R.id.ok);
		okButton.setText(positiveText);

		okButton.setOnClickListener(this);
		return v;
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	public void setCommunicator(Communicator communicator){
		this.communicator = communicator;
	}

	public void setMessage(String value){
		this.messageText = value;
	}

	public void setNegativeButton(String value){
		this.negativeText = value;
	}

	public void setPositiveButton(String value){
		this.positiveText = value;
	}

	public void setTitle(String value){
		this.titleText = value;
	}

}
