/*
 * Carries a boolean that is never written to output and never shown: writeTo writes nothing and
 * debugNode returns null, so arrays leave it out of their debug trees.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;

import java.io.IOException;

public class PdfFlag extends PdfObject {

	public boolean flag;

	@Override
	public boolean sameAs (PdfObject obj) { return obj instanceof PdfFlag; }
	@Override
	public void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException, PDFException {}


	public PdfFlag (boolean flag) {
		this.flag = flag;
	}

	public boolean getFlag() {
		return flag;
	}
	
	@Override
	public DebugNode debugNode(String key) throws PDFException {
		return null;
	}

}
