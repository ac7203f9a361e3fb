/*
 * Wraps a single boolean PDF value. It is written as the keyword true or false, shown in debug
 * trees as a BOOL node, and matches only another PdfBoolean that holds the same value.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;

import java.io.IOException;

public class PdfBoolean extends PdfObject {
	private boolean value;

	@Override
	public DebugNode debugNode(String key) throws PDFException {
		DebugNode boolNode = new DebugNode ("BOOL");
		boolNode.setAttribute("KEY", (Object) key);
		boolNode.setAttribute("VAL", new Boolean(value));
		return boolNode;
	}
	
	public PdfBoolean (boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}
	
	@Override
	public void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException, PDFException {
		out.writeString (value ? "true" : "false");
	}
	
	@Override
	public boolean sameAs (PdfObject obj) { 
		// A PdfInteger or any other type never matches, even when its value would read as true or
		// false.
		return obj instanceof PdfBoolean && value == ((PdfBoolean)obj).value; 
	}
		
	@Override
	public String toString() {
		return new Boolean (value).toString();
	}
	
}
