/*
 * Shows the bundled privacy notice full-screen in a WebView, with a German or English page chosen
 * by system language. The user answers with an accept button and an optional decline button. The
 * answer goes to the Communicator as YES or NO, then the dialog closes. Button texts and the
 * communicator must be set before the view is created, since they are only read in onCreateView
 * and onClick.
 */
package de.melrobex.signosign.subclasses;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import de.melrobex.signosign.R;

import java.util.Locale;

public class DataProtection extends DialogFragment implements View.OnClickListener {

	public enum MessageReturn {YES, NO}

	public interface Communicator {
		public void onDialogMessage(MessageReturn msg);
	}

	Button yesButton;
	Button noButton;
	Communicator communicator;

	String negativeText = "";
	String positiveText = "";

	@TargetApi(24)
	public Locale getCurrentLocale(){
		Resources res = getResources();
		return res.getSystem().getConfiguration().getLocales().get(0);
	}

	public String getCurrentLocale2(){
		return Resources.getSystem().getConfiguration().locale.getLanguage();
	}

	@Override
	public void onClick(View v) {
		// Any view other than the accept button counts as a decline.
		if (v.getId() == R.id.yes){
			communicator.onDialogMessage(MessageReturn.YES);
			dismiss();
		} 
		else{
			communicator.onDialogMessage(MessageReturn.NO);
			dismiss();
		}
	}


	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		

		View v = inflater.inflate(R.layout.eula, null);

		// With a system locale of "de_DE", the language is "de" and the German page loads; any
		// other language gets the English page.
		String language = getCurrentLocale().getLanguage();
		
		WebView mWebView = (WebView) v.findViewById(R.id.webview_eula);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort (true);
		
		if (language.startsWith("de")) {
        	mWebView.loadUrl("file:///android_asset/datenschutz/datenschutz.html");
        }
		else {
        	mWebView.loadUrl("file:///android_asset/datenschutz/privacynotice.html");
        }
		


		// The texts and the communicator are not saved in the bundle, so retaining the instance is
		// what keeps them across configuration changes.
		this.setRetainInstance(true);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		yesButton = (Button)v.findViewById(R.id.yes);
		yesButton.setText(positiveText);
		yesButton.setOnClickListener(this);

		noButton = (Button)v.findViewById(R.id.no);
		// With no decline text, the decline button is hidden, so only YES can be reported.
		if (negativeText.length() > 0){
			noButton.setText(negativeText);
			noButton.setOnClickListener(this);
		}
		else
			noButton.setVisibility(View.GONE);
		
		// Back press and outside taps do not close this dialog, so the user must answer with a
		// button.
		setCancelable(false);

		return v;
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	public void setCommunicator(Communicator communicator){
		this.communicator = communicator;
	}

	public void setNegativeButton(String value){
		this.negativeText = value;
	}

	public void setPositiveButton(String value){
		this.positiveText = value;
	}

}
