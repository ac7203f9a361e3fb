/*
 * Delegates debug output, writing, resolution and comparison to the one object it holds.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;

import java.io.IOException;

/**
 * Holds another object and stands for it: resolving, writing and comparing all go to the wrapped
 * object, and unwrap returns it.
 */
public class PDFWrapper extends PdfObject {

	/**
	 * Never replaced after construction, so a wrapper stands for one object for its whole life.
	 */
	private PdfObject wrapped;

	public PDFWrapper (PdfObject wrapped) {
		this.wrapped = wrapped;
	}

	public PdfObject unwrap() {
		return wrapped;
	}

	@Override
	public PdfObject resolve() throws PDFException {
		return wrapped.resolve();
	}

	@Override
	public DebugNode debugNode(String key) throws PDFException {
		return wrapped.debugNode (key);
	}

	@Override
	public void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException, PDFException {
		wrapped.writeTo (out, crypt, obj, gen);
	}

	@Override
	public boolean sameAs (PdfObject obj) throws PDFException {
		// Unwraps the other side once before delegating, so two wrappers around equal objects
		// count as the same; a wrapper nested in a wrapper is unwrapped by only one level.
		return wrapped.sameAs (obj instanceof PDFWrapper ? ((PDFWrapper) obj).unwrap() : obj);
	}
}
