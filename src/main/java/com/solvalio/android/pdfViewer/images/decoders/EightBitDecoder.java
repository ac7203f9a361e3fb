/*
 * Decodes 8-bit grayscale samples, one byte per pixel, either a row at a time through readRow or
 * as a clipped span through unpackRow during drawImage.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.StreamReader;

import java.io.DataInputStream;
import java.io.IOException;

public class EightBitDecoder extends GrayscaleDecoder {

	private byte[] rowbuffer;

	public EightBitDecoder(PDFStream imagestream) throws PDFException{
		super(imagestream);
		rowbuffer = new byte [width];
	}

	/* (non-Javadoc)
	 * @see GrayscaleDecoder#readRow(int[], int)
	 */
	@Override
	public synchronized int readRow(int[] rowarray, int index) throws IOException {
		if (rowIndex >= height){
			return -1;
		}
		
		StreamReader.readFully(input, rowbuffer);
		
		for (int i = 0; i < width; i++){
			// Masking turns a signed byte into 0..255, so byte 0xFF becomes 255 rather than -1.
			rowarray[index] = rowbuffer[i] & 0xFF;
			index++;
		}
		// Returns the index of the row just read and then advances it; after height rows the check
		// above yields -1.
		return rowIndex++;
	}

	public EightBitDecoder(DataInputStream is, int width, int height, int bits){
		super(is, width, height, bits, 1);
		rowbuffer = new byte [width];
	}

	
	@Override
	protected void unpackRow(byte[] rowbuffer, int[][] rowarray, int start, int end){
		for (int i = start; i < end; i++){
			rowarray[0][i] = rowbuffer[i] & 0xFF;
		}		
	}
	
}
