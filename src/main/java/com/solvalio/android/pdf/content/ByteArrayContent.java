package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Content kept in one byte array; size always equals data.length after construction or append.
 */
public class ByteArrayContent implements PDFContent {
	private byte[] data;
	private int size;
	private int position;
	
	public synchronized void setBytes(byte[] contents, long offset) {
		// Overwrites in place and never grows the array, so offset plus contents.length must fit
		// within data or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(contents, 0, data, (int)offset, contents.length);
	}
	
	/**
	 * Create a PDFContent source based an array of bytes.
	 * 
	 * @param data
	 */
	public ByteArrayContent(byte[] data) {
		this.data = data;
		
		position = 0;
		
		size = data.length;
	}
	
	/**
	 * Append bytes to the end of this content source.
	 * @param contents the bytes to append
	 */
	public synchronized void append(byte[] contents) {
		// Each append copies the old bytes into a new array, e.g. 100 existing plus 20 appended
		// gives a 120-byte array.
		byte[] newData = new byte[data.length + contents.length];
		System.arraycopy(data, 0, newData, 0, data.length);
		System.arraycopy(contents, 0, newData, data.length, contents.length);

		size = newData.length;
		data = newData;
	}
	
	/**
	 * Returns the length of all bytes that make up the content source.
	 */
	public long length() {
		return size;
	}

	/**
	 * Return the byte at the given offset. Return -1 if at the end of the stream.
	 */
	public synchronized int read(long offset) {
		if (offset < size) {
			int index = (int)offset;
			position = index + 1;
			// Masked to 0..255 so that -1 stays distinct as the end marker.
			return data[index] & 0xff;
		}
		return -1;
	}

	/**
	 * Reads up to <code>len</code> bytes of data from the input stream into an array of bytes.  An attempt is made 
	 * to read as many as <code>len</code> bytes, but a smaller number may be read.  The number of bytes actually read is returned as an
	 * integer.  Return -1 if at the end of the stream.
	 */
	public synchronized int read(long offset, byte[] buf, int bufpos, int len) {
		// If we're at the end of the stream, return -1
		if (offset < size) {
			// Clamped to the bytes left: size 100, offset 90, len 32 copies 10.
			len = Math.min((int)(size - offset), len);
			System.arraycopy(data, (int)offset, buf, bufpos, len);
			return len;
		}
		
		return -1;
	}

	/**
	 * Close the content source.
	 */
	public void close() {
		data = null;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.source.PDFContent#writeContents(java.io.OutputStream, long, long)
	 */
	@Override
	public synchronized void writeContents(OutputStream os, long offset, long len) throws IOException {
		os.write(data, (int)offset, (int)len);

	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.source.PDFContent#writeContents(java.io.OutputStream)
	 */
	@Override
	public void writeContents(OutputStream os) throws IOException {
		os.write(data);
	}

}
