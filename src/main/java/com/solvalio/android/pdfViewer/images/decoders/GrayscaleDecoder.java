/*
 * Base for single-component decoders. The factory maps BitsPerComponent to a concrete decoder, and
 * each subclass adds readRow, which writes one row of samples into a flat int array and tracks
 * progress in the shared rowIndex.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.NumberParser;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class GrayscaleDecoder extends ImageDecoder {


	public static GrayscaleDecoder createGrayscaleDecoder(PDFStream imagestream) throws PDFException{
		int bits = NumberParser.parseInt(imagestream.get("BitsPerComponent"));
		
		// Uses the same depth set as BitDepthDecoder; an unsupported depth ends in a PDFException
		// rather than a null decoder.
		switch (bits){
		case 1: return new OneBitDecoder(imagestream);
		case 2: return new TwoBitDecoder(imagestream);
		case 4: return new FourBitDecoder(imagestream);
		case 8: return new EightBitDecoder(imagestream);
		case 16:return new SixteenBitDecoder(imagestream);
		default:
			throw new PDFException("Invalid image bits: " + bits);
		}		
	}
	
	protected GrayscaleDecoder(PDFStream is) throws PDFException {
		super(is, 1);
	}

	protected GrayscaleDecoder(DataInputStream is, int width, int height, int bits){
		super(is, width, height, bits, 1);
	}
	
	protected GrayscaleDecoder(DataInputStream is, int width, int height, int bits, int numcomponents){
		super(is, width, height, bits, numcomponents);
	}

	/**
	 * Implementations write width samples starting at arrayindex and return the row number read,
	 * or -1 once all rows are consumed.
	 */
	public abstract int readRow(int[] ds, int arrayindex) throws IOException;
}
