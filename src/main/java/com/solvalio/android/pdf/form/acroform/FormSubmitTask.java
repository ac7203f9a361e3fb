/*
 * Base for form submission jobs run as an Android AsyncTask. onPreExecute shows a modal progress
 * dialog, doInBackground hands off to the subclass's executeBackground, and onPostExecute either
 * reports the stored exception in a toast or calls executeAfter. Subclasses share state through
 * the protected fields, setting m_Exception on failure and dismissing m_Dialog themselves. The
 * static helpers export an AcroForm as FDF, XFDF, URL-encoded form data or a full PDF, filtering
 * the fields with ActionUtil.filterFormFields against the action's field array.
 */
package com.solvalio.android.pdf.form.acroform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.acroform.FormSubmitter.SubmitCallback;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public abstract class FormSubmitTask extends AsyncTask<Void, Void, Void>
{

	/**
	 * Bit masks are tested with & against SubmitFormAction.getFlags(), so several can be set at
	 * once and the subclass picks which format wins.
	 */
	public static final int FLAG_INCLUDENOVALUEFIELDS = 0x0002;
	public static final int FLAG_EXPORTHTML = 0x0004;
	/**
	 * When set, the field list selects the fields to exclude instead of those to include, as
	 * passed to ActionUtil.filterFormFields.
	 */
	public static final int FLAG_INCLUDEEXCLUDE = 0X0001;
	public static final int FLAG_XFDF = 0x0020;
	public static final int FLAG_SUBMITPDF = 0x0100;

	public static final String MIME_TEXT = "text/plain";
	public static final String MIME_FDF = "application/vnd.fdf";
	public static final String MIME_HTML = "text/html";
	public static final String MIME_PDF = "application/pdf";
	public static final String MIME_XFDF = "application/vnd.adobe.xfdf";
	public static final String MIME_XDP = "application/vnd.adobe.xdp+xml";

	protected ProgressDialog m_Dialog;
	protected Exception m_Exception;

	protected AcroForm m_Acroform;
	protected SubmitCallback m_Controller;
	protected String m_ProductName;
	protected SubmitFormAction m_SubmitForm;

	protected Activity m_Context;

	@Override
	protected Void doInBackground (Void... params)
	{
		return executeBackground ();
	}

	@Override
	protected void onPostExecute (Void result)
	{
		// Runs on the UI thread; when an error was stored, executeAfter is skipped entirely.
		if (m_Exception != null)
		{
			Log.e ("", Log.getStackTraceString (m_Exception));
			Toast.makeText (m_Context, "Error encoding form data: " + m_Exception.getMessage (), Toast.LENGTH_LONG).show ();
		}
		else
		{
			executeAfter ();
		}
	}

	public FormSubmitTask (AcroForm acroform, SubmitCallback controller, String productName, Activity context, SubmitFormAction form)
	{
		m_Acroform = acroform;
		m_Controller = controller;
		m_ProductName = productName;
		m_Context = context;
		m_SubmitForm = form;
	}

	protected abstract Void executeBackground ();

	protected abstract void executeAfter ();

	protected static void writeFDF (AcroForm acroform, OutputStream os, boolean includeNoValueFields, boolean includeExclude, PdfArray fields) throws IOException, PDFException
	{
		// The cast requires the AcroForm to be an AcroFormImpl; any other implementation throws
		// ClassCastException.
		AcroFormImpl formImpl = (AcroFormImpl) acroform;
		List<BaseFormField> exportFields = ActionUtil.filterFormFields (includeExclude, fields, acroform.getFieldList ());
		formImpl.writeFdf (os, null, includeNoValueFields, exportFields);
	}

	protected static void writeXFDF (AcroForm acroform, OutputStream os, boolean includeNoValueFields, boolean includeExclude, PdfArray fields) throws IOException,
			PDFException
	{
		AcroFormImpl formImpl = (AcroFormImpl) acroform;
		List<BaseFormField> exportFields = ActionUtil.filterFormFields (includeExclude, fields, acroform.getFieldList ());
		formImpl.writeXfdf (os, null, includeNoValueFields, exportFields);
	}

	protected static void writeHTML (AcroForm acroform, OutputStream os, boolean includeNoValueFields, boolean includeExclude, PdfArray fields, Activity context)
			throws UnsupportedEncodingException, IOException, PDFException
	{
		StringBuffer str = new StringBuffer ();
		List<BaseFormField> exportFields = ActionUtil.filterFormFields (includeExclude, fields, acroform.getFieldList ());
		for (int i = 0; i < exportFields.size (); i++)
		{
			BaseFormField field = exportFields.get (i);
			// Accepted fields are joined with '&', giving for example "a=1&Check1=Off".
			if (field.isEnabledOr (includeNoValueFields))
			{
				if (str.length () > 0)
					str.append ("&");
				field.appendValue (str, includeNoValueFields);
			}
		}
		// Only DataOutputStream and FileOutputStream targets receive the text, and any other
		// stream gets nothing. writeBytes keeps only the low byte of each char, while getBytes
		// uses the platform charset.
		if (os instanceof DataOutputStream)
			((DataOutputStream) os).writeBytes (str.toString ());
		else if (os instanceof FileOutputStream)
			((FileOutputStream) os).write (str.toString ().getBytes ());
	}

	protected static void writePDF (OutputStream outputStream, SubmitCallback watermarkPane) throws IOException, PDFException
	{
		// The PDF bytes come entirely from the callback.
		watermarkPane.writeSubmission (outputStream);

	}

	@Override
	protected void onPreExecute ()
	{
		m_Dialog = new ProgressDialog (m_Context);
		m_Dialog.setMessage (Localizer.getString ("submittingdata"));
		// Not cancelable, so the dialog stays up until the subclass dismisses it in
		// executeBackground.
		m_Dialog.setCancelable (false);
		m_Dialog.show ();
	}
}
