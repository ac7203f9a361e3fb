/*
 * Splits one row of interleaved 8-bit components into separate per-component planes, for pixels
 * start up to end.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

/**
 * Decodes images of several colour components at one byte per component.
 */
public class EightBitColorDecoder extends BitDepthDecoder {

	public EightBitColorDecoder(PDFStream imagestream, int numComponents) throws PDFException {
		super(imagestream, numComponents);
	}

	@Override
	protected void unpackRow(byte[] rowbuffer, int[][] rowarray, int start, int end) {
		for (int i = start; i < end; i++) {
			int index = i * components;
			for (int c = 0; c < components; c++) {
				// Pixel i's components start at byte i × components; the mask yields 0..255
				// instead of signed bytes.
				rowarray[c][i] = rowbuffer[index + c] & 0xFF;
			}
		}
	}
}
