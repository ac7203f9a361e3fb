/*
 * Wraps one file: each getContent() call opens a new read-only random-access view, and
 * getOutputStream() writes straight to the file.
 */
package com.solvalio.android.pdf.source;

import com.solvalio.android.pdf.content.RandomAccessContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A document in a file, read through random access.
 */
public class FilePDFSource implements PDFSource {

	private File file;

	public FilePDFSource(String path) {
		this(new File(path));
	}

	public FilePDFSource(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public PDFContent getContent() throws IOException {
		return new RandomAccessContent(file, "r");
	}

	/**
	 * With append false, opening the stream truncates the file.
	 */
	public OutputStream getOutputStream(boolean append) throws IOException {
		return new FileOutputStream(file, append);
	}
}
