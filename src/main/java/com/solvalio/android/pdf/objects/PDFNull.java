/*
 * Stateless null object: it writes and prints as null, counts as the same as any other PDFNull
 * instance, and has no debug node.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;

import java.io.IOException;

/**
 * The PDF null object, written as the keyword null.
 */
public class PDFNull extends PdfObject {

	@Override
	public DebugNode debugNode(String key) throws PDFException {
		return null;
	}

	@Override
	public void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException, PDFException {
		out.writeString ("null");
	}

	@Override
	public boolean sameAs (PdfObject obj) {
		// The comparison is by type, not by identity, so separate PDFNull instances count as the
		// same.
		return obj instanceof PDFNull;
	}

	@Override
	public String toString() {
		return "null";
	}
}
