/*
 * Inflates a PDF stream's data once and caches the bytes for later calls. The constructor
 * optionally takes a declared size from a Params dictionary. getSize, getRawData and openStream
 * all draw on the same cached bytes. writeContent sends the stream's own raw data, not the cached
 * inflated bytes.
 */
package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.CompressedStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.StreamCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A compressed stream whose data is decoded with FlateDecode on first access.
 */
public class FlateStream extends CompressedStream {
	
	private PDFStream stream;
	private byte[] decodedBytes;
	private int decodedLength;

	public FlateStream(PDFStream stream) throws PDFException {
		this.stream = stream;
		// -1 means no size is known yet; getSize then fills it in from the inflated data.
		decodedLength = -1;
		if (this.stream != null) {
			PdfDictionary lzwParms = (PdfDictionary)stream.getResolvedIgnoreCase("Params");
			if (lzwParms != null && lzwParms.getResolvedIgnoreCase("Size") != null) {
				decodedLength = NumberParser.toInt(lzwParms.getResolvedIgnoreCase("Size"));
			}
		}
	}

	@Override
	public void writeContent(OutputStream output) throws IOException {
		if (stream == null) {
			return;
		}
		try {
			output.write(stream.getRawData());
		} catch (PDFException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public int getSize() throws PDFException, IOException {
		// The size costs a full inflate on first call when Params gave no Size; the result is
		// cached in decodedBytes.
		if (decodedLength == -1) {
			byte[] decompressed = getRawData();
			if (decodedLength == -1 && decompressed != null){
				decodedLength = decompressed.length;
			}
		}
		return decodedLength;
	}

	@Override
	public byte[] getRawData() throws PDFException, IOException {
		if (decodedBytes == null) {
			if (stream == null) return null;
			try {
				// When filter decoding fails, the stream's raw bytes are inflated directly. That
				// path also sets decodedLength to the raw input length, and getSize reports that
				// value afterwards.
				decodedBytes = stream.decodeFilter("FlateDecode");
			} catch (PDFException pex) {
				//Error occured decode the data assuming raw flate encoded data and no filters
				byte[] rawData = stream.getRawData();
				decodedBytes = StreamCodec.decode(rawData);
				decodedLength = rawData.length;
			}
		}
		return decodedBytes;
	}

	/**
	 * The data is already inflated by getRawData, so it is read as it is.
	 */
	@Override
	public InputStream openStream() throws IOException, PDFException {
		byte[] data = getRawData();
		return data == null ? null : new ByteArrayInputStream(data);
	}
}
