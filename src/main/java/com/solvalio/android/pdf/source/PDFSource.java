package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a document is read from and saved to.
 */
public interface PDFSource {

	/**
	 * The current bytes of the document; after a save it includes what was written.
	 */
	PDFContent getContent() throws IOException;

	/**
	 * A stream that writes the document; with append set, what is written is added after the
	 * current bytes.
	 */
	OutputStream getOutputStream(boolean append) throws IOException;
}
