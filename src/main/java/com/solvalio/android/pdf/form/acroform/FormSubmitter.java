package com.solvalio.android.pdf.form.acroform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A utility class for submitting forms.
 * 
 */
public class FormSubmitter {
	
	/**
	 * Submit a form.
	 * 
	 * @param action the submit action
	 * @param form the AcroForm to submit
	 * @param callback the SubmitCallback
	 * @param fileName file name of current document
	 * @param activity the Activity presenting the document
	 * @param xfdf passed on to the e-mail submit task
	 * @throws PDFException if the submit URL uses FTP
	 */
	public static void submit (final SubmitFormAction action, final AcroForm form, final SubmitCallback callback, 
	                           final String fileName, final Activity activity, final String xfdf) throws PDFException {
		
		// An empty or missing submit URL is not an error; the method returns without submitting
		// and without calling the callback.
		final String submitURL = action.getSubmitURL();
		if (submitURL == null || submitURL.length() == 0)
			return;
		
		// The scheme is matched case-insensitively by prefix, so "MAILTO:" and "mailto:" both take
		// the e-mail path.
		if (submitURL.toLowerCase().startsWith("mailto")) {			
			AlertDialog.Builder builder;
			// Without confirmation the e-mail task starts at once; otherwise it starts only from
			// the dialog's positive button.
			if (!callback.needsConfirmation()) {
				new EmailSubmitTask(form, callback, fileName, activity, action, xfdf).execute();
			} else {
				builder = new AlertDialog.Builder(activity);
				builder.setMessage(Localizer.getString("warningrequired"));
				builder.setPositiveButton(Localizer.getString("proceed"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new EmailSubmitTask(form, callback, fileName, activity, action, xfdf).execute();
					}
				});
				
				// Cancelling does nothing, so the form is simply not sent; no callback method is
				// called.
				builder.setNegativeButton(Localizer.getString("cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				Dialog dialog = builder.create();
				// Touching outside the dialog dismisses it, which has the same effect as cancel.
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
			
		} else if (submitURL.toLowerCase().startsWith("ftp")) { 
			// FTP URLs are rejected before any dialog is shown, so the caller sees the exception
			// synchronously.
			throw new PDFException("Submit by FTP is not supported yet.");
		} else {
			// Every other scheme, such as http or https, is posted to the URL by a SubmitFormTask.
			AlertDialog.Builder builder;
			if (!callback.needsConfirmation()) {
				new SubmitFormTask(form, callback, fileName, activity, submitURL, action).execute();
			} else {
				builder = new AlertDialog.Builder(activity);
				builder.setMessage(Localizer.getString("warningrequired"));
				builder.setPositiveButton(Localizer.getString("proceed"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new SubmitFormTask(form, callback, fileName, activity, submitURL, action).execute();
								}
				});
				
				builder.setNegativeButton(Localizer.getString("cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}
	}
	
	/**
	 * A callback for submitting a form.
	 */
	public interface SubmitCallback {
		/**
		 * Whether the user needs to be asked for confirmation before the form
		 * is submitted.
		 * @return true if a confirmation dialog is shown first
		 */
		public boolean needsConfirmation ();
		
		/**
		 * Write out the form.
		 * 
		 * @param out the stream to write to
		 * @throws IOException
		 * @throws PDFException
		 */
		public void writeSubmission (OutputStream out) throws IOException, PDFException;
		
		/**
		 * Called with the response code and stream of data returned from the server once
		 * the form has been submitted.
		 * 
		 * @param responseCode
		 * @param message
		 * @param is
		 */
		public void onSubmitResponse (int responseCode, String message, InputStream is) throws PDFException;
	}
}
