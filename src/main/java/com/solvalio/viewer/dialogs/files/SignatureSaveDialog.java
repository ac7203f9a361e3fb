/*
 * Saves a document being signed. It reuses the save dialog but writes through the viewer's
 * signed-save call, passing the field and signing data given at construction. Choosing the file
 * given as signedFile as the target shows a refusal message instead of the usual overwrite prompt.
 */
package com.solvalio.viewer.dialogs.files;

import android.app.AlertDialog;
import android.app.Dialog;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.viewer.core.DocumentViewer;

import java.io.File;

public class SignatureSaveDialog extends FileSaveDialog {
	private SignatureField signatureField;
	private SigningInformation signingInfo;
	
	private File signedFile;
	
	public SignatureSaveDialog(SignatureField signatureField, SigningInformation signingInfo, DocumentViewer handler, File startFile, String docName, File signedFile) {
		super(handler, startFile, docName);
		
		this.signatureField = signatureField;
		this.signingInfo = signingInfo;
		this.signedFile = signedFile;
	}
	
	protected void overwriteSelected() {
		// Compares the getPath strings. A null signedFile skips this check and goes straight to
		// the normal prompt.
		if (signedFile != null && m_SelectedFile.getPath().equals(signedFile.getPath())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(Localizer.getString("CannotSaveSignedDocument"));			
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);			
			dialog.show();
		} else {
			super.overwriteSelected();
		}
	}
	
	protected void save(String path) {
		mHandler.saveSignedFile(signingInfo, signatureField, path);
	}
}
