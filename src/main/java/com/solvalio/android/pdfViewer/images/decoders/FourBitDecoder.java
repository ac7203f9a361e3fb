/*
 * Unpacks 4-bit grayscale rows, two samples per byte with the high nibble first, into int arrays
 * for sequential readRow calls or for drawImage through unpackRow.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.StreamReader;

import java.io.DataInputStream;
import java.io.IOException;

public class FourBitDecoder extends GrayscaleDecoder {

	private byte[] rowbuffer;

	public FourBitDecoder(PDFStream imagestream) throws PDFException {
		super(imagestream);
		// Rounded up for odd widths: width 5 needs (5+1)/2 = 3 bytes.
		rowbuffer = new byte [(width+1)/2];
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
		
		// two samples per byte, high nibble first
		for (int i = 0; i < width / 2; i++){
			rowarray[index++] = (rowbuffer[i] & 0xF0) >> 4;
			rowarray[index++] = rowbuffer[i] & 0x0F;
		}
		// For width 5, the loop fills four samples from bytes 0 and 1, and this step takes the
		// fifth from the high nibble of byte 2.
		if (width % 2 != 0){
			rowarray[index++] = (rowbuffer[width / 2] & 0xF0) >> 4;
		}
		return rowIndex++;
	}

	public FourBitDecoder(DataInputStream is, int width, int height, int bits){
		super(is, width, height, bits, 1);
		rowbuffer = new byte [(width+1)/2];
	}

	@Override
	protected void unpackRow(byte[] rowbuffer, int[][] rowarray, int start, int end){
		// Decodes from index 0 across the full row without consulting start or end; shifting and
		// then masking with 0xF keeps a negative byte's sign bits out of the high nibble.
		int length = width / 2;
		int index = 0;
		for (int i = 0; i < length; i++){
			rowarray[0][index++] = (rowbuffer[i] >> 4) & 0xF;
			rowarray[0][index++] = rowbuffer[i] & 0xF;
		}
		if (rowarray[0].length % 2 != 0){
			rowarray[0][index++] = (rowbuffer[length] >> 4) & 0xF;
		}
	}
}
