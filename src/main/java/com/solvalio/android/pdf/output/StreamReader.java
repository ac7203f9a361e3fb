/*
 * Fills a whole buffer from a DataInputStream, repeating partial reads, and zeroes whatever part
 * the data did not reach.
 */
package com.solvalio.android.pdf.output;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads rows of image data.
 */
public class StreamReader {

	/**
	 * Fills buffer from the stream; when the data ends first, the rest of buffer is set to 0.
	 */
	public static void readFully(DataInputStream input, byte[] buffer) throws IOException {
		int read = 0;
		while (read < buffer.length) {
			int n = input.read(buffer, read, buffer.length - read);
			// A negative count means the stream ended; the remaining bytes are then zero-filled
			// below.
			if (n < 0)
				break;
			read += n;
		}
		for (int i = read; i < buffer.length; i++)
			buffer[i] = 0;
	}
}
