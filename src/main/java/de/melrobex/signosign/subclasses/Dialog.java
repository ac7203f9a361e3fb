/*
 * Yes/no dialog fragment with a title, a message and two button texts set through setters before
 * it is shown. Each way of closing reports to the Communicator first and then dismisses. A button
 * tap reports YES or NO, a back press or outside tap reports NO, and hide reports YES. The
 * communicator is called without a null check, so it must be set before any of these can happen.
 */
package de.melrobex.signosign.subclasses;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.melrobex.signosign.R;

public class Dialog  extends DialogFragment implements View.OnClickListener{

	public enum MessageReturn {YES, NO}

	public interface Communicator {
		public void onDialogMessage(MessageReturn msg);
	}

	Button yesButton;
	Button noButton;
	Communicator communicator;

	String titleText = "";
	String messageText = "";
	String negativeText = "";
	String positiveText = "";

	/**
	 * The FragmentManager argument is not used. Closing through this method counts as a
	 * confirmation.
	 */
	public void hide(FragmentManager fm){
		communicator.onDialogMessage(MessageReturn.YES);
		dismiss();	
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		communicator.onDialogMessage(MessageReturn.NO);
		dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.yes){
			communicator.onDialogMessage(MessageReturn.YES);
			dismiss();
		} 
		else{
			communicator.onDialogMessage(MessageReturn.NO);
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		

		View v = inflater.inflate(R.layout.dialog, null);
		// Window features have to be requested before the dialog's content is installed, which
		// happens after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Retaining the instance keeps the texts and the communicator across configuration
		// changes, since they are not written to the bundle.
		this.setRetainInstance(true);


		TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
		tvTitle.setText(titleText);

		TextView tvMessage = (TextView)v.findViewById(R.id.tvMessage);
		tvMessage.setText(messageText);


		yesButton = (Button)v.findViewById(R.id.yes);
		yesButton.setText(positiveText);
		noButton = (Button)v.findViewById(R.id.no);
		noButton.setText(negativeText);

		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);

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
