/*
 * Gives offset-based access to a document's bytes. Offsets are long, so lengths beyond the int
 * range can be addressed, and all or part of the bytes can be written to a stream.
 */
package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Random access to the bytes of a document.
 */
public interface PDFContent {

	long length() throws IOException;

	/**
	 * Returns the byte at offset, or -1 past the end.
	 */
	int read(long offset) throws IOException;

	/**
	 * Reads up to len bytes at offset into buf; returns the count read, or -1 past the end.
	 */
	int read(long offset, byte[] buf, int bufOffset, int len) throws IOException;

	/**
	 * Overwrites the bytes at offset.
	 */
	void setBytes(byte[] bytes, long offset) throws IOException;

	void writeContents(OutputStream os) throws IOException;

	/**
	 * Writes len bytes starting at offset.
	 */
	void writeContents(OutputStream os, long offset, long len) throws IOException;

	void close() throws IOException;
}
