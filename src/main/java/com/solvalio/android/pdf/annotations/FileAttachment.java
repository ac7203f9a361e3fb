/*
 * Declares access to an attached file: its name, size and checksum, its contents as stored or as a
 * stream, and writing them out. The contents can be replaced from bytes, a stream or a file, and
 * the icon and popup text can be read and set.
 */
package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.PDFException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file attachment annotation.
 */
public interface FileAttachment extends Annotation {
	String getFileName();

	void setFileName(String name);

	int getFileSize() throws IOException, PDFException;

	byte[] getCheckSum() throws PDFException, IOException;

	byte[] getDeflatedContents() throws IOException, PDFException;

	InputStream getInputStream() throws IOException, PDFException;

	void writeContents(OutputStream stream) throws IOException;

	void saveFile(File file) throws PDFException, IOException;

	void setFileContents(byte[] contents) throws PDFException, IOException;

	void setFileContents(InputStream contents) throws PDFException, IOException;

	void setFileContents(File file) throws PDFException, IOException;

	String getIconName();

	void setIconName(String name);

	String getPopupText();

	void setPopupText(String text);
}
