/*
 * Copies a stream fully into memory using 8 KB reads, and keeps the bytes as content that a save
 * stream updates only when it is closed.
 */
package com.solvalio.android.pdf.source;

import com.solvalio.android.pdf.content.ByteArrayContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A document held in memory, read once from a stream. Saving writes back into memory: on close
 * the written bytes are appended to the content, or replace it.
 */
public class InputStreamPDFSource implements PDFSource {

	private ByteArrayContent content;

	/**
	 * Reads until the end of the stream; in is not closed here and stays the caller's.
	 */
	public InputStreamPDFSource(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		content = new ByteArrayContent(bytes.toByteArray());
	}

	/**
	 * Wraps the array as given; EmptyPDFSource uses this constructor.
	 */
	InputStreamPDFSource(byte[] data) {
		content = new ByteArrayContent(data);
	}

	public PDFContent getContent() {
		return content;
	}

	public OutputStream getOutputStream(final boolean append) {
		return new ByteArrayOutputStream() {
			private boolean closed;

			@Override
			public void close() {
				// A second close does nothing, so the same bytes are never appended twice.
				if (!closed) {
					closed = true;
					if (append) {
						content.append(toByteArray());
					} else {
						// This replaces the content object, so a PDFContent fetched earlier keeps
						// the old bytes.
						content = new ByteArrayContent(toByteArray());
					}
				}
			}
		};
	}
}
