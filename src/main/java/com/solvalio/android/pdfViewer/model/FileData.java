/*
 * Reads a whole file into memory once at construction. The MD5 checksum and the compressed copy
 * are recomputed from those bytes on every call, not cached.
 */
package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.codec.MD5Digest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * The bytes of a file that is embedded into a PDF: its MD5 checksum and its Flate compressed
 * data.
 */
public class FileData {

	private final byte[] data;

	public FileData(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			// Copies 8192-byte chunks until read reports the end of the stream; the finally clause
			// closes the file even if reading throws.
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		} finally {
			in.close();
		}
		data = out.toByteArray();
	}

	public byte[] getChecksum() {
		return new MD5Digest().digest(data);
	}

	public byte[] getCompressedData() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(data);
		// Closing the deflater finishes the compressed stream, so the bytes are taken only
		// afterwards, with the trailer included.
		deflater.close();
		return out.toByteArray();
	}
}
