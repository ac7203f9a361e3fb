/*
 * Inflates a whole zlib byte array through StreamUtil.readFully, so truncated data yields whatever
 * was inflated before the break.
 */
package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.PDFException;

import java.io.ByteArrayInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decodes zlib (Flate) data without any stream dictionary.
 */
public class StreamCodec {

	public static byte[] decode(byte[] data) throws PDFException {
		// Twice the input size, at least 512 bytes, is only the starting buffer size; the output
		// grows as needed.
		return StreamUtil.readFully(new InflaterInputStream(new ByteArrayInputStream(data)), Math.max(512, data.length * 2));
	}
}
