/*
 * Builds a small form that asks for a path, an alias and a password, with a single OK button,
 * inside a scroll view. The three text fields and the button are created lazily by their getters,
 * and the layout code gets them only through those getters, so each exists once and the public
 * getters hand out the same instances the dialog shows. Pressing OK dismisses the dialog and
 * leaves the typed values in the fields. Cancelling, by the back key or a touch outside, empties
 * all three fields instead.
 */
package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.android.localization.Localizer;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.security.KeyStore;

public class KeyStoreDialog extends Dialog implements View.OnClickListener {

	private EditText etPath;
	private EditText etAlias;
	private EditText etPassword;
	private ErrorDialogHelper dialogHelper;
	private Button okButton;
	private KeyStore keyStore;
	
	/**
	 * Built on first call and reused after that; onClick relies on this, because it compares the
	 * clicked view by identity against this getter's result.
	 */
	private Button getOkButton() {
		if (okButton == null) {
			okButton = new Button(getContext());
			okButton.setText(android.R.string.ok);
			okButton.setOnClickListener(this);
		}
		return okButton;
	}
	
	/**
	 * Build the layout of the dialog. 
	 * @return the top most view of the dialog. 
	 */
	private View buildLayout() {
		// Sizes are given in dp and turned into pixels for the screen's density. fieldLength sets
		// the width of the path box, and boxLength sets the narrower alias and password boxes.
		int margin = ErrorDialogHelper.dpToPx(5, getContext());
		int fieldLength = ErrorDialogHelper.dpToPx(150, getContext());
		int buttonWidth = ErrorDialogHelper.dpToPx(ErrorDialogHelper.BUTTON_WIDTH, getContext());
		int boxLength = ErrorDialogHelper.dpToPx(100, getContext());
		
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(margin, margin, margin, margin);
		//path field
		LayoutParams lpFields = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView tvPath = new TextView(getContext());
		tvPath.setLayoutParams(lpFields);
		tvPath.setText(Localizer.getString("p12path"));
		tvPath.setTextColor(Color.LTGRAY);
		root.addView(tvPath);
		lpFields = new LayoutParams(fieldLength, LayoutParams.WRAP_CONTENT);
		lpFields.weight = 1f;
		getEtPath().setLayoutParams(lpFields);
		root.addView(getEtPath());
		
		//alias field
		lpFields = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpFields.setMargins(0, margin, 0, 0);
		TextView tvAlias = new TextView(getContext());
		tvAlias.setLayoutParams(lpFields);
		tvAlias.setText(Localizer.getString("alias"));
		tvAlias.setTextColor(Color.LTGRAY);
		root.addView(tvAlias);
		lpFields = new LayoutParams(boxLength, LayoutParams.WRAP_CONTENT);
		getEtAlias().setLayoutParams(lpFields);
		root.addView(getEtAlias());
		
		//password field
		lpFields = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpFields.setMargins(0, margin, 0, 0);
		TextView tvPassword = new TextView(getContext());
		tvPassword.setLayoutParams(lpFields);
		tvPassword.setText(Localizer.getString("Password"));
		tvPassword.setTextColor(Color.LTGRAY);
		root.addView(tvPassword);
		lpFields = new LayoutParams(boxLength, LayoutParams.WRAP_CONTENT);
		getEtPassword().setLayoutParams(lpFields);
		root.addView(getEtPassword());
		
		// Ok button. 
		lpFields = new LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
		lpFields.gravity = Gravity.CENTER_HORIZONTAL;
		lpFields.setMargins(0, margin, 0, 0);
		getOkButton().setLayoutParams(lpFields);
		root.addView(getOkButton());
		// ScrollView is used in case everything doesn't fit.
		ScrollView sv = new ScrollView(getContext());
		sv.addView(root);
		return sv;
	}
	
	public KeyStoreDialog(Context context) {
		super(context);
		
		setCanceledOnTouchOutside(true);
		//remove the title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// buildLayout goes through the getters, so the three EditText fields exist before the
		// cancel listener below uses the fields directly.
		View root = buildLayout();
		setContentView(root);
		
		// onCancel fires only on a cancel, not on the dismiss that OK triggers, so only a cancel
		// clears what the user typed.
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				etPath.setText("");
				etAlias.setText("");
				etPassword.setText("");
			}
		});
	}
	
	/**
	 * Created on first request as a single-line field; each later call returns the same view.
	 */
	public EditText getEtAlias() {
		if (etAlias == null) {
			etAlias = new EditText(getContext());
			etAlias.setSingleLine();
		}
		return etAlias;
	}

	public EditText getEtPassword() {
		if (etPassword == null) {
			etPassword = new EditText(getContext());
			// The text class is given with the password variation, and the transformation method
			// below is what hides the characters.
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etPassword.setTransformationMethod(new PasswordTransformationMethod());
		}
		return etPassword;
	}

	public EditText getEtPath() {
		if (etPath == null) {
			etPath = new EditText(getContext());
			etPath.setSingleLine();
		}
		return etPath;
	}

	@Override
	public void onClick(View v) {
		// Only the OK button has this dialog as its click listener.
		if (v == getOkButton()) {
			dismiss();
		}
	}

}
