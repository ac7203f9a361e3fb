package com.solvalio.android.pdf.objects;

import com.solvalio.android.debug.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;

import java.io.IOException;

/**
 * Base of all PDF values; the defaults return "", 0, null or false so callers can query any type.
 */
public abstract class PdfObject {
	
	public abstract DebugNode debugNode (String key) throws PDFException;
	
	/**
	 * Only reference types replace this with a lookup.
	 */
	public PdfObject resolve () throws PDFException {
		return this;
	}
	
	public String stringValue() { return ""; }

	public double doubleValue() { return 0; }
	public int intValue() { return 0; }
	
	public XRefParser getDocument() { return null; }

	public abstract void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException, PDFException;

	public abstract boolean sameAs (PdfObject obj) throws PDFException;
	
	public boolean matchesName (String name) {
		return false;
	}
	
	public boolean matchesText (String text) {
		return false;
	}

	public void decrypt (PDFDecryptor crypt, int obj, int gen) throws PDFException {}
}
