/*
 * Splits one row of 2-bit components, four per byte, into separate per-component planes for pixels
 * start up to end.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

/**
 * Decodes images of several colour components at 2 bits per component, packed without padding
 * inside a row.
 */
public class TwoBitColorDecoder extends BitDepthDecoder {

	public TwoBitColorDecoder(PDFStream imagestream, int numComponents) throws PDFException {
		super(imagestream, numComponents);
	}

	@Override
	protected void unpackRow(byte[] rowbuffer, int[][] rowarray, int start, int end) {
		for (int i = start; i < end; i++) {
			for (int c = 0; c < components; c++) {
				int bit = (i * components + c) * 2;
				// The highest bit pair comes first: bit offset 0 is shifted right by 6, offset 6
				// by 0, and the mask 3 keeps one sample.
				rowarray[c][i] = (rowbuffer[bit >> 3] >> (8 - 2 - (bit & 7))) & 3;
			}
		}
	}
}
