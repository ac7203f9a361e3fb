/*
 * Posts an AcroForm's data to a URL over HTTP in a background task and passes the server's reply
 * to the submit callback. The submit action's flags choose both the Content-Type header and the
 * FormSubmitTask writer for the body: whole PDF, XFDF, HTML form encoding or FDF. On failure the
 * progress dialog is dismissed and the exception is kept in m_Exception instead of being thrown.
 * The finally block disconnects the connection and closes the output stream.
 */
package com.solvalio.android.pdf.form.acroform;

import android.app.Activity;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SubmitFormTask extends FormSubmitTask {
	/**
	 * URL the form data is submitted to
	 */
	private String url;

	public SubmitFormTask(AcroForm acroForm, FormSubmitter.SubmitCallback controller, String productName,
			Activity context, String url, SubmitFormAction submitAction) {
		super(acroForm, controller, productName, context, submitAction);
		this.url = url;
	}

	@Override
	protected Void executeBackground() {
		HttpURLConnection connection = null;
		DataOutputStream dos = null;
		try {
			URL submitUrl;
			try {
				// Parse the URL
				submitUrl = new URL(url);
			} catch (MalformedURLException e) {
				// retry with an http prefix
				url = "http://" + url;
				submitUrl = new URL(url);
			}

			String protocol = submitUrl.getProtocol();
			// Only http and https pass; any other scheme ends in the outer catch as a
			// PDFException.
			if (protocol == null
					|| !(protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) {
				throw new PDFException("Unrecognized protocol: " + protocol);
			}

			connection = (HttpURLConnection) submitUrl.openConnection();
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty(
					"Accept",
					"text/html, text/plain, application/vnd.fdf, application/vnd.adobe.xfdf");
			connection.setRequestProperty("Solvalio-Product", m_ProductName);

			// Post the data to the URL
			int flags = m_SubmitForm.getFlags();
			// 0x2: include fields without value, 0x1: include/exclude
			boolean bInclNF = (flags & 0x2) != 0;
			boolean bIncl = (flags & 0x1) != 0;
			PdfArray fields = m_SubmitForm.getFields();

			// 0x100: whole PDF, 0x20: XFDF, 0x4: HTML form encoding
			String contentType;
			// 0x100 wins over the other format bits, then 0x20, then 0x4. For flags 0x24 the body
			// is XFDF, and FDF is used when none of the three is set.
			if ((flags & 0x100) != 0) {
				if (m_Controller == null) {
					// No controller registered and there's no way to get the
					// bytes of the document
					throw new PDFException("Unable to save entire document.");
				}

				contentType = "application/pdf";
			} else {
				if ((flags & 0x20) != 0) {
					contentType = "application/vnd.adobe.xfdf";
				} else if ((flags & 0x4) != 0) {
					contentType = "application/x-www-form-urlencoded";
				} else {
					contentType = "application/vnd.fdf";
				}
			}

			// The Content-Type is set before getOutputStream, because request headers cannot be
			// changed once the body is opened.
			connection.setRequestProperty("Content-Type", contentType);
			dos = new DataOutputStream(connection.getOutputStream());

			// The same order of tests picks the writer, so the body matches the Content-Type
			// already sent.
			if ((flags & 0x100) != 0) {
				FormSubmitTask.writePDF(dos, m_Controller);
			} else if ((flags & 0x20) != 0) {
				FormSubmitTask.writeXFDF(m_Acroform, dos, bInclNF, bIncl,
						fields);
			} else if ((flags & 0x4) != 0) {
				FormSubmitTask.writeHTML(m_Acroform, dos, bInclNF, bIncl,
						fields, m_Context);
			} else {
				FormSubmitTask.writeFDF(m_Acroform, dos, bInclNF, bIncl, fields);
			}

			m_Dialog.dismiss();
			// The response stream is handed over while the connection is open. It is disconnected
			// in the finally block once the callback returns, so the callback must read the stream
			// before returning.
			m_Controller.onSubmitResponse(connection.getResponseCode(),
					connection.getContentType(), connection.getInputStream());
		} catch (Exception e) {
			try {
				m_Dialog.dismiss();
			} catch (Exception e1) {
				// ignore
			}

			// The error is recorded rather than thrown, and the method returns null either way,
			// since its Void result carries nothing.
			m_Exception = e;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (dos != null) {
					dos.flush();
					dos.close();
				}
			} catch (IOException e) {
			}
		}

		return null;
	}

	@Override
	protected void executeAfter() {

	}
}
