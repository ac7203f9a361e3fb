/*
 * Splits one row of 16-bit components into separate per-component planes for pixels start up to
 * end.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

/**
 * Decodes images of several colour components at two bytes per component, high byte first.
 */
public class SixteenBitColorDecoder extends BitDepthDecoder {

	public SixteenBitColorDecoder(PDFStream imagestream, int numComponents) throws PDFException {
		super(imagestream, numComponents);
	}

	@Override
	protected void unpackRow(byte[] rowbuffer, int[][] rowarray, int start, int end) {
		for (int i = start; i < end; i++) {
			int index = i * components * 2;
			for (int c = 0; c < components; c++) {
				// Each component is two bytes, high byte first, giving values 0..65535; index
				// advances two bytes per component within the pixel.
				rowarray[c][i] = ((rowbuffer[index] & 0xFF) << 8) + (rowbuffer[index + 1] & 0xFF);
				index += 2;
			}
		}
	}
}
