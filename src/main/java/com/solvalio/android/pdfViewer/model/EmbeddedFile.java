/*
 * Wraps an attachment's file name and its compressed stream behind the embedded-file interface,
 * passing every data request through to the stream. A null stream is allowed: readers then return
 * null or size 0, and writers do nothing. Both the name and the stream can be replaced after
 * construction.
 */
package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.IEmbeddedFile;
import com.solvalio.android.pdf.PDFException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmbeddedFile implements IEmbeddedFile {
	
	private String fileName;
	private com.solvalio.android.pdf.output.CompressedStream stream;
	
	public EmbeddedFile (String fileName, com.solvalio.android.pdf.output.CompressedStream stream) {
		this.fileName = fileName;
		this.stream = stream;
	}

	@Override
	public byte[] getDeflatedContents() throws IOException, PDFException {
		// Returns whatever the stream's getRawData yields; for a FlateStream that is the inflated
		// bytes.
		return stream == null ? null : stream.getRawData();
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public InputStream getInputStream() throws PDFException, IOException {
		return stream == null ? null : stream.openStream();
	}

	@Override
	public int getSize() throws IOException, PDFException {
		return stream == null ? 0 : stream.getSize();
	}

	@Override
	public void saveFile(File fyle) throws IOException, PDFException {
		if (stream != null) {
			stream.saveToFile(fyle);
		}
	}

	@Override
	public String toString() {
		// A null name shows as "Unknown" so listings always have a label.
		return fileName != null ? fileName : "Unknown";

	}

	@Override
	public void write(OutputStream output) throws IOException {
		if (stream != null) {
			stream.writeContent(output);
		}
	}

	public void setStream( com.solvalio.android.pdf.output.CompressedStream stream ) {
		this.stream = stream;
	}

	public void setFileName( String fileName ) {
		this.fileName = fileName;
	}

	/**
	 * Gathers everything writeContent emits into memory, so the result matches what write sends to
	 * an output stream.
	 */
	public byte[] getRawBytes() throws PDFException, IOException {
		if (stream == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		stream.writeContent(output);
		return output.toByteArray();
	}

}
