/*
 * Writes the form submission to a temporary file on a background thread, using the format chosen
 * by the submit action's flags. On the UI thread it then renames the file and offers it to an
 * email app through a share chooser. executeBackground stores the file and its extension in fields
 * that executeAfter reads later, so both must run in that order on one instance. FormSubmitTask
 * calls executeAfter only when no exception was stored.
 */
package com.solvalio.android.pdf.form.acroform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.acroform.FormSubmitter.SubmitCallback;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.viewer.cache.ErrorDialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class EmailSubmitTask extends FormSubmitTask
{
	String fileName;

	String extension;

	File outputFile;

	public EmailSubmitTask (AcroForm acroform, SubmitCallback controller, String productName, Activity context, SubmitFormAction form, String fileName)
	{
		super (acroform, controller, productName, context, form);
		this.fileName = fileName;
	}

	private void copyToNamedFile (String extension, String suggestedFileName)
	{
		// Only the TMP_*.tmp file made in executeBackground is renamed.
		if (outputFile.getName ().startsWith ("TMP") && outputFile.getName ().endsWith (".tmp"))
		{
			// Form-data formats get a derived name: "report.pdf" with ".xfdf" becomes
			// "report_form.xfdf", while a PDF submission keeps the suggested name as is.
			if (extension.equalsIgnoreCase (".fdf") || extension.equalsIgnoreCase (".xfdf") || extension.equalsIgnoreCase (".html"))
			{
				if (suggestedFileName.endsWith (".pdf"))
					suggestedFileName = suggestedFileName.substring (0, suggestedFileName.lastIndexOf (".pdf"));
				suggestedFileName += "_form" + extension;
			}
			try
			{
				File outfile = new File (outputFile.getParentFile (), suggestedFileName);
				FileInputStream fin = new FileInputStream (outputFile);
				FileOutputStream fout = new FileOutputStream (outfile);
				int ch = 0;
				byte[] bytes = new byte[1024];
				while ((ch = fin.read (bytes)) > 0)
				{
					fout.write (bytes, 0, ch);
				}
				fin.close ();
				fout.close ();
				// Replace the temporary file with the renamed copy.
				outputFile.delete ();
				outputFile = outfile;
			}
			catch (Exception e)
			{

			}
		}
	}

	@Override
	protected void executeAfter ()
	{
		if (outputFile != null)
		{
			if (extension == null)
			{
				extension = "";
			}
			if (fileName == null)
			{
				fileName = "";
			}
			copyToNamedFile (extension, fileName);
			String address = m_SubmitForm.getSubmitURL ();
			// A leading "//" and then a "mailto:" prefix are stripped, leaving the recipient part
			// of the submit URL.
			if (address.startsWith ("//"))
			{
				address = address.substring (2);
			}
			if (address.startsWith ("mailto:"))
			{
				address = address.substring (7);
			}
			Intent emailIntent = new Intent (android.content.Intent.ACTION_SEND);
			emailIntent.setType ("application/pdf");
			emailIntent.putExtra (android.content.Intent.EXTRA_SUBJECT, outputFile.getName ());
			emailIntent.putExtra (Intent.EXTRA_STREAM, Uri.parse ("file://" + outputFile.getPath ()));
			// A recipient is added only when the stripped address is non-empty; otherwise the user
			// fills it in within the email app.
			if (!ErrorDialogHelper.isEmpty (address))
			{
				String[] emailto = new String[] { address };
				emailIntent.putExtra (android.content.Intent.EXTRA_EMAIL, emailto);
			}

			m_Context.startActivity (Intent.createChooser (emailIntent, "Email"));
		}
	}

	@Override
	protected Void executeBackground ()
	{
		FileOutputStream os = null;

		try
		{
			int flags = m_SubmitForm.getFlags ();

			boolean includeNoValue = (flags & FLAG_INCLUDENOVALUEFIELDS) != 0;

			boolean includeExclude = (flags & FLAG_INCLUDEEXCLUDE) != 0;

			PdfArray fields = m_SubmitForm.getFields ();

			// The file goes in the app's external cache under the TMP_*.tmp pattern that
			// copyToNamedFile looks for.
			outputFile = File.createTempFile ("TMP_", ".tmp", m_Context.getExternalCacheDir ());
			outputFile.deleteOnExit ();
			os = new FileOutputStream (outputFile);

			// Checked in order: SUBMITPDF beats XFDF, XFDF beats EXPORTHTML, and FDF is used when
			// none of them is set.
			if ((flags & FLAG_SUBMITPDF) != 0)
			{
				this.writePDF (os, m_Controller);
				extension = ".pdf";
			}
			else
			{
				if ((flags & FLAG_XFDF) != 0)
				{
					writeXFDF (m_Acroform, os, includeNoValue, includeExclude, fields);
					extension = ".xfdf";
				}
				else
				{
					if ((flags & FLAG_EXPORTHTML) != 0)
					{
						writeHTML (m_Acroform, os, includeNoValue, includeExclude, fields, m_Context);
						extension = ".html";
					}
					else
					{
						writeFDF (m_Acroform, os, includeNoValue, includeExclude, fields);
						extension = ".fdf";
					}
				}
			}
			os.close ();
			m_Dialog.dismiss ();

		}
		catch (Exception e)
		{
			// The error is kept for onPostExecute, which shows it instead of starting the email
			// step.
			m_Exception = e;
			try
			{
				m_Dialog.dismiss ();
			}
			catch (Exception ee)
			{

			}
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.flush ();
					os.close ();
				}
				catch (IOException e)
				{
				}
			}
		}

		return null;
	}
}
