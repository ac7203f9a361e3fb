/*
 * Declares how an embedded file is read: its name and size, its contents as a stream or as stored
 * bytes, and writing them to a file or an output stream.
 */
package com.solvalio.android.pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file embedded in a document.
 */
public interface IEmbeddedFile {

	String getFileName();

	int getSize() throws IOException, PDFException;

	InputStream getInputStream() throws PDFException, IOException;

	/**
	 * The contents as stored in the document, still compressed.
	 */
	byte[] getDeflatedContents() throws IOException, PDFException;

	void saveFile(File file) throws IOException, PDFException;

	void write(OutputStream output) throws IOException;
}
