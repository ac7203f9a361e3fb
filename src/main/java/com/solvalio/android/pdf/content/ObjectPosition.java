package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.PDFTokenizer;
import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;

/**
 * Tokenizer over a PDFContent with a 64-byte read-ahead buffer; position is always the offset of
 * the next byte to be returned.
 */
public class ObjectPosition extends PDFTokenizer {
	
	private long position;
	private long length;
	private PDFContent content;
	
	private byte buffer[];
	private int bufferPos;
	private int bufferLength;

	public ObjectPosition(PDFContent c) throws PDFException {
		bufferPos = 0;
		bufferLength = 0;
		buffer = new byte[64];
		
		try {
			content = c;
			position = 0;
			length = c.length();
		} catch (IOException e) {
			throw new PDFException("Error creating PDF input stream.", e);
		}
	}
	
	public ObjectPosition(PDFContent c, long offset) throws PDFException {
		bufferPos = 0;
		bufferLength = 0;
		buffer = new byte[64];
		
		try {
			content = c;
			position = offset;
			// The buffer starts empty, so the first read loads from offset.
			length = c.length();
		} catch (IOException e) {
			throw new PDFException("Error creating PDF input stream.", e);
		}
	}

	/**
	 * Read the next byte, or return -1 at the end of the content.
	 */
	public int read() throws IOException {
		if (position >= length)
			return -1;
		
		// Read in more buffer if needed
		if (bufferPos >= bufferLength) {
			// Refills only when the buffer is used up; a read of 0 or less gives -1 without moving
			// position.
			bufferLength = content.read(position, buffer, 0, buffer.length);
			if (bufferLength <= 0)
				return -1;
			
			position++;
			bufferPos = 1;
			return ((int)buffer[0]) & 0xff;
		}
		
		position++;
		return ((int)buffer[bufferPos++]) & 0xff;
	}
	
	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}
	
	public int read(byte[] buf, int offs, int len) throws IOException {
		// Clamped to what is left: length 100, position 95, len 20 reads 5; nothing left gives -1.
		len = (int) Math.min(length - position, len);
		if (len > 0) {
			
			// If there's buffered data, use it to read
			if (bufferPos < bufferLength) {
				// If there's enough buffered data, use it, otherwise just do a new read
				if (bufferLength - bufferPos > len) {
					System.arraycopy(buffer, bufferPos, buf, offs, len);
					bufferPos += len;
				} else {
					bufferLength = 0;
					content.read(position, buf, offs, len);
				}
				
			} else {
				content.read(position, buf, offs, len);
			}
			
			position += len;
			return len;
		} 
			
		return -1;
	}
	
	/**
	 * Return the current offset in the content.
	 */
	public long getPosition() {
		return position;
	}
	
	/**
	 * Return the next byte without consuming it, or -1 at the end of the content.
	 */
	public int peek() throws IOException {
		if (position >= length)
			return -1;
		
		// Fill the buffer if needed
		int val;
		if (bufferPos < bufferLength) {
			val = buffer[bufferPos];
		} else {
			// Refills but moves neither position nor bufferPos, so the next read returns this same
			// byte.
			bufferLength = content.read(position, buffer, 0, buffer.length);
			if (bufferLength <= 0)
				return -1;
			bufferPos = 0;
			val = buffer[bufferPos];
		}
		
		return val & 0xff;
	}

}
