/*
 * Picks a multi-component decoder from the stream's BitsPerComponent entry; the ImageDecoder
 * factory routes here whenever the component count is not 1. The stream and component count pass
 * to the chosen subclass unchanged.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.NumberParser;

public abstract class BitDepthDecoder extends ImageDecoder {

	protected BitDepthDecoder(PDFStream imagestream, int numComponents) throws PDFException {
		super(imagestream, numComponents);
	}
	public static ImageDecoder createDecoder(PDFStream imagestream, int numComponents) throws PDFException {
		int bits = NumberParser.parseInt(imagestream.get("BitsPerComponent"));
		
		// Only depths 1, 2, 4, 8 and 16 are accepted; any other value, such as 3 or 12, ends in a
		// PDFException.
		switch (bits){
		case 1: return new OneBitColorDecoder(imagestream, numComponents);
		case 2: return new TwoBitColorDecoder(imagestream, numComponents);
		case 4: return new FourBitColorDecoder(imagestream, numComponents);
		case 8: return new EightBitColorDecoder(imagestream, numComponents);
		case 16:return new SixteenBitColorDecoder(imagestream, numComponents);
		default:
			throw new PDFException("Invalid image bits: " + bits);
		}
	}
}
