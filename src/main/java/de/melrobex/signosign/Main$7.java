package de.melrobex.signosign;

import de.melrobex.signosign.subclasses.Dialog;

/**
 * Dialog callback that holds the document, path, name and archive type for a later
 * copyFileToArchiv call.
 */
class Main$7 implements Dialog.Communicator {
	final Main this$0;
	final com.solvalio.android.pdfProcess.PDFDocument val$document;
	final String val$path;
	final String val$name;
	final Main.FileArchivTyp val$fileArchivTyp;
	Main$7(Main iobjInstance, com.solvalio.android.pdfProcess.PDFDocument iobjDocument, String iobjPath, String iobjFilename, Main.FileArchivTyp iobjArchivTyp) {
		this$0 = iobjInstance;
		val$document = iobjDocument;
		val$path = iobjPath;
		val$name = iobjFilename;
		val$fileArchivTyp = iobjArchivTyp;
	}
	public void onDialogMessage(Dialog.MessageReturn _message) {
		// Only a YES answer triggers the copy. Any other answer does nothing.
		if (_message == Dialog.MessageReturn.YES) {
			Main$7$1 objCallback;
			objCallback = new Main$7$1(this );
			// The copy runs through runOnUiThread, so it runs on the UI thread.
			this$0.runOnUiThread(objCallback );
		}
	}
}
