/*
 * Inflates zlib data, either as a stream whose fill reads from an inflating source, optionally
 * wrapped by a predictor stream, or as a whole array through inflate, which then undoes any
 * predictor named in params.
 */
package com.solvalio.android.pdf.codec;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class FlateDecoder extends FillingInputStream {

	@Override
	protected int fill(byte[] buffer) throws IOException {
		return source.read(buffer);
	}

	public static byte[] inflate(byte[] data, PdfDictionary params) throws PDFException {
		if (data.length <= 1)
			return data;

		byte[] output;
		try {
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			output = StreamUtil.inflate(inflater, Math.max(512, data.length));

		} catch (OutOfMemoryError error) {
			throw error;
		} catch (Throwable e) {
			// Any failure other than running out of memory retries the whole input with
			// InflaterInputStream.
			output = StreamUtil.readFully(new InflaterInputStream(new ByteArrayInputStream(data)), Math.max(512, data.length));
		}

		if (params == null)
			return output;
		else {
			// When params lacks a Predictor entry, PredictorDecoder keeps predictor 1 and returns
			// these bytes as they are.
			return new PredictorDecoder().decode(output, params);
		}
	}

	public FlateDecoder(InputStream source, PdfDictionary params) throws PDFException {
		super(new InflatingStream(source));

		// The predictor stream wraps the inflating one, so it sees already inflated bytes.
		if (params != null)
			this.source = new PredictorStream(this.source, params);
	}
}
