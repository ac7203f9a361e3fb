/*
 * Base class for compressed data whose raw bytes come from a subclass. openStream inflates those
 * bytes with zlib, and md5Checksum hashes the inflated bytes rather than the raw ones. saveToFile
 * writes whatever writeContent produces to the file.
 */
package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.PDFException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.InflaterInputStream;

public abstract class CompressedStream {
	public abstract int getSize() throws PDFException, IOException;
	
	public abstract byte[] getRawData() throws PDFException, IOException;

	public boolean saveToFile(File file) throws PDFException {
		OutputStream o = null;
		try {
			o = new FileOutputStream(file);
			
			writeContent(o);
		} catch (Throwable e) {
			throw new PDFException("Error saving file: " + e.getMessage());
		} finally {
			if (o != null) {
				try {
					o.close();
				} catch (Throwable e) {					
				}
			}
		}
		// Only reached on success, so the result is always true.
		return true;

	}

	public abstract void writeContent(OutputStream o) throws IOException;
	
	public InputStream openStream() throws IOException, PDFException {
		ByteArrayInputStream bais = new ByteArrayInputStream(getRawData());
		return new InflaterInputStream(bais);
	}
	
	public byte[] md5Checksum() throws PDFException, IOException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
		
			InputStream is = openStream();
			int read;
			// The inflated data is read in 5 KiB blocks until the end of the stream.
			byte[] buffer = new byte[1024 * 5];
			
			read = is.read(buffer);
			while (read != -1) {
				md5.update(buffer, 0, read);
				read = is.read(buffer);
			}
			
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new PDFException("MD5 CheckSum not available.");
		}
	}
}
