/*
 * Decodes 16-bit grayscale samples stored as big-endian byte pairs, for sequential readRow calls
 * or for clipped drawing through unpackRow.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.StreamReader;

import java.io.DataInputStream;
import java.io.IOException;

public class SixteenBitDecoder extends GrayscaleDecoder {

	private byte [] rowbuffer;

	public SixteenBitDecoder(PDFStream imagestream) throws PDFException {
		super(imagestream);
		// Two bytes per sample; width * 2 fits in an int for any stream that passes ImageDecoder's
		// size check.
		rowbuffer = new byte [width * 2];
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
		int start = index;
		for (int i = 0; i < width * 2; i+=2){
			// Puts the high byte first and masks each byte to 0..255, so bytes 0x12 and 0x34 give
			// 0x1234 = 4660 and every result lies in 0..65535.
			rowarray[start] = ((rowbuffer[i] & 0xFF) <<  8) + (rowbuffer[i+1] & 0xFF);
			start++;
		}
		return rowIndex++;
	}

	public SixteenBitDecoder(DataInputStream is, int width, int height, int bits){
		super(is, width, height, bits, 1);
		rowbuffer = new byte [width * 2];
	}

	@Override
	protected void unpackRow(byte[] rowbuffer, int[][] rowarray, int start, int end){
		for (int i = start; i < end; i++){
			// Sample i sits at bytes 2i and 2i+1 of the packed row, so only the clipped span is
			// decoded.
			rowarray[0][i] = ((rowbuffer[i * 2+0] & 0xFF) << 8) + (rowbuffer[i*2+1] & 0xFF);
		}		
	}
	
}
