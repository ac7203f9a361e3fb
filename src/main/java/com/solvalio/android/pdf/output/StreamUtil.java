/*
 * Inflates whole buffers, either straight from an Inflater or by draining an InflaterInputStream,
 * and collects the output in memory. Both tolerate damaged data. inflate stops when input runs
 * out, and readFully keeps partial output and fails only when nothing was produced.
 */
package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.PDFException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates whole buffers for the Flate filter.
 */
public class StreamUtil {

	/**
	 * Inflates the input the inflater holds until it is finished or runs out of input.
	 * 
	 * @param sizeHint the expected output size, used for the first buffer
	 */
	public static byte[] inflate(Inflater inflater, int sizeHint) throws DataFormatException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(sizeHint);
		// The work buffer follows the hint but stays between 512 bytes and 64 KB.
		byte[] buffer = new byte[Math.max(512, Math.min(sizeHint, 64 * 1024))];
		while (!inflater.finished()) {
			int n = inflater.inflate(buffer);
			// No output while the inflater wants more input or a dictionary means it cannot
			// progress, so the loop ends instead of spinning and returns the output so far.
			if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				break;
			out.write(buffer, 0, n);
		}
		// end releases the inflater, so the caller cannot use it after this call.
		inflater.end();
		return out.toByteArray();
	}

	/**
	 * Reads the stream to its end; data that ends before the compressed stream does is kept.
	 */
	public static byte[] readFully(InflaterInputStream in, int sizeHint) throws PDFException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(sizeHint);
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} catch (EOFException e) {
			// truncated data: keep what was inflated
		} catch (IOException e) {
			// Other read errors are reported only when nothing was inflated; otherwise the partial
			// output is returned.
			if (out.size() == 0)
				throw new PDFException("Error inflating data: " + e.getMessage(), e);
		}
		return out.toByteArray();
	}
}
