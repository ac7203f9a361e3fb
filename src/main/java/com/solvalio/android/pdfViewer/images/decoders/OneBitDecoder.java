/*
 * Expands 1-bit grayscale rows, eight pixels per byte with the most significant bit first, into
 * ints of 0 or 1, either for readRow or for drawImage through unpackRow.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.StreamReader;

import java.io.DataInputStream;
import java.io.IOException;

public class OneBitDecoder extends GrayscaleDecoder {

	private byte[] rowbuffer;
	
	/**
	 * Mask k selects pixel k of a byte, so index 0 is the high bit.
	 */
	private static final int [] BIT_MASKS = {
		1 << 7, 1 << 6,
		1 << 5, 1 << 4,
		1 << 3, 1 << 2,
		1 << 1, 1 << 0 };

	public OneBitDecoder(PDFStream imagestream) throws PDFException{
		super(imagestream);
		// Forces one bit per sample so that drawImage computes the row size as ceil(width / 8).
		this.bitsPerComponent = 1;
		// Width 10 needs (10+7)/8 = 2 bytes, and the last one is partly padding.
		rowbuffer = new byte [(width+7)/8];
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
		
		int i,j;

		// Handles whole bytes only: the loop runs while eight pixels remain and leaves i and j at
		// the first partial byte.
		for (i = 0, j = 0; i + 7 < width; i += 8, j++) {
			rowarray[index++] = ((rowbuffer[j] & BIT_MASKS[0]) == 0 ? 0 : 1);
			rowarray[index++] = ((rowbuffer[j] & BIT_MASKS[1]) == 0 ? 0 : 1);
			rowarray[index++] = ((rowbuffer[j] & BIT_MASKS[2]) == 0 ? 0 : 1);
			rowarray[index++] = ((rowbuffer[j] & BIT_MASKS[3]) == 0 ? 0 : 1);
			rowarray[index++] = ((rowbuffer[j] & BIT_MASKS[4]) == 0 ? 0 : 1);
			rowarray[index++] = ((rowbuffer[j] & BIT_MASKS[5]) == 0 ? 0 : 1);
			rowarray[index++] = ((rowbuffer[j] & BIT_MASKS[6]) == 0 ? 0 : 1);
			rowarray[index++] = ((rowbuffer[j] & BIT_MASKS[7]) == 0 ? 0 : 1);
		}
			
		if (width % 8 != 0) {
			// For width 10, the loop emits pixels 0-7 from byte 0, and this tail emits two pixels
			// from byte 1 using masks 0x80 and 0x40.
			for (int r2 = width % 8, k = 0; k < r2; k++, i++) {
				rowarray[index++] = (rowbuffer[j] & BIT_MASKS[k]) == 0 ? 0 :1;
			}
		}
		
		return rowIndex++;

	}
	
	public OneBitDecoder(DataInputStream is, int width, int height){
		super(is, width, height, 1);
		this.bitsPerComponent = 1;
		rowbuffer = new byte [(width+7)/8];
	}

	@Override
	protected void unpackRow(byte[] rowbuffer, int[][] rowarray, int start, int end){
		int length = width / 8;
		int index = 0;
		for (int i = 0; i < length; i++){
			rowarray[0][index+0] = (rowbuffer[i] >>  7) & 1;
			rowarray[0][index+1] = (rowbuffer[i] >>  6) & 1;
			rowarray[0][index+2] = (rowbuffer[i] >>  5) & 1;
			rowarray[0][index+3] = (rowbuffer[i] >>  4) & 1;
			rowarray[0][index+4] = (rowbuffer[i] >>  3) & 1;
			rowarray[0][index+5] = (rowbuffer[i] >>  2) & 1;
			rowarray[0][index+6] = (rowbuffer[i] >>  1) & 1;
			rowarray[0][index+7] = (rowbuffer[i]      ) & 1;
			index += 8;
		}
		// The tail length comes from the row array's size, which drawImage sets to width, not from
		// start or end.
		int remainder = rowarray[0].length % 8;
		if (remainder != 0){
			for (int i = 0; i < remainder; i++){
				rowarray[0][index+i] = (rowbuffer[length] >> (7-i)) & 1;
			}
		}
	}

}
