/*
 * Handles the result of a form submission for a document viewer. Confirmation is requested when
 * the document has an empty mandatory field, and writing the whole document as the submission
 * always fails. onSubmitResponse shows the body as a message when reconnectionAttempts is 300 or
 * more. Otherwise it imports FDF or XFDF replies into the form, and shows plain-text or HTML
 * replies, or a success note when the body is blank.
 */
package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.acroform.FormSubmitter;
import com.solvalio.viewer.cache.ErrorDialogHelper;
import com.solvalio.viewer.core.DocumentViewer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FormSubmitHandler implements FormSubmitter.SubmitCallback{

	protected DocumentViewer viewer;
	
	@Override
	public void writeSubmission(OutputStream out) throws IOException, PDFException {
		throw new PDFException("Unable to save entire document.");
	}

	@Override
	public boolean needsConfirmation() {
		return viewer.getDocument().hasEmptyMandatoryField();
	}

	public FormSubmitHandler(DocumentViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Joins all lines with the line breaks removed, decoding with the platform default charset.
	 */
	private String readAll(InputStream stream) throws IOException{
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(stream));
		StringBuffer fullResp = new StringBuffer();
		String temp = null;
		while((temp = reader.readLine()) != null){
			fullResp.append(temp);
		}
		return fullResp.toString();
	}
	
	@Override
	public void onSubmitResponse(int reconnectionAttempts, String contentType, InputStream response) throws PDFException {
		String respContent;
		try {
			// Check if there is a return message from the server
			if (reconnectionAttempts >= 300){
				// Reached for values of 300 and above; the return below skips all content-type
				// handling.
				respContent = readAll(response);
				if (respContent.trim().length() > 0){
					ErrorDialogHelper.showMessage(viewer.getActivity(), respContent);
				}else{
					ErrorDialogHelper.showMessage(viewer.getActivity(), "Error saving the PDF document to the server: " + reconnectionAttempts);
				}
				return;
			}
			
			if (contentType != null){
			
				// check for FDF data in the response
				if (contentType.toLowerCase().startsWith("application/vnd.fdf")){
					viewer.getDocument().getAcroForm().importFDF(response);
				}
				
				// check for XFDF data in the response
				else if (contentType.toLowerCase().startsWith("application/vnd.adobe.xfdf")){
					viewer.getDocument().getAcroForm().importXFDF(response);
				}
				
				// PDF responses are not handled
				else if (contentType.toLowerCase().startsWith("application/pdf")){
				}
			}
	
			// Show the text of the response, or a success message when it is empty
			if (contentType == null || contentType.toLowerCase().startsWith("text/plain") ||
					contentType.toLowerCase().startsWith("text/html")){
				// A null content type is treated like text; an FDF or XFDF reply never gets here,
				// as its type matches neither text prefix.
				respContent = readAll(response);
				if (respContent.trim().length() > 0){
					ErrorDialogHelper.showMessage(viewer.getActivity(), respContent);
				}else{
					ErrorDialogHelper.showMessage(viewer.getActivity(), 
							"The form data was submitted successfully.");
				}
			}
		} catch (IOException e) {
			// The cause is not kept; only the fixed message reaches the caller.
			throw new PDFException("Error reading response");
		}
	}
}
