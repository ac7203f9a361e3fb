/*
 * Unpacks 2-bit grayscale rows, four samples per byte with the high pair first, into values 0..3
 * for readRow or for drawImage's unpackRow.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.StreamReader;

import java.io.DataInputStream;
import java.io.IOException;

public class TwoBitDecoder extends GrayscaleDecoder {
	
	private byte[] rowbuffer;

	public TwoBitDecoder(PDFStream imagestream) throws PDFException{
		super(imagestream);
		// Rounded up to whole bytes: width 6 needs (6+3)/4 = 2.
		rowbuffer = new byte [(width+3)/4];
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
		
		// four samples per byte, most significant bits first
		for (int i = 0; i < width / 4; i++){
			rowarray[index+0] = (rowbuffer[i] & 0xC0) >> 6;
			rowarray[index+1] = (rowbuffer[i] & 0x30) >> 4;
			rowarray[index+2] = (rowbuffer[i] & 0x0C) >> 2;
			rowarray[index+3] = rowbuffer[i] & 0x03;
			
			index += 4;
		}
		// Leftover samples share the byte at width/4; for width 6, samples 4 and 5 come from byte
		// 1 with shifts of 6 and 4.
		int remainder = width % 4;
		for (int i = 0; i < remainder; i++){
			rowarray[index+i] = (rowbuffer[width / 4] >> (6 - 2 * i)) & 3;
		}
		return rowIndex++;
	}

	public TwoBitDecoder(DataInputStream is, int width, int height, int bits){
		super(is, width, height, bits, 1);
		rowbuffer = new byte [(width+3)/4];
	}
	

	/* (non-Javadoc)
	 * @see ImageDecoder#unpackRow(byte[], int[][], int, int)
	 */
	@Override
	protected void unpackRow(byte[] buf, int[][] rowarray, int start, int end) {
		// Works like readRow but writes from index 0 of component 0; start and end are not
		// consulted, so the whole row is decoded.
		int length = width / 4;
		int index = 0;
		for (int i = 0; i < length; i++){
			rowarray[0][index+0] = (buf[i] >>  6) & 3;
			rowarray[0][index+1] = (buf[i] >>  4) & 3;
			rowarray[0][index+2] = (buf[i] >>  2) & 3;
			rowarray[0][index+3] = (buf[i]      ) & 3;
			index += 4;
		}
		// The tail length follows the row array's size, and the shift drops by 2 per sample;
		// remainder 3, for example, reads bits at shifts 6, 4 and 2 of buf[length].
		int remainder = rowarray[0].length % 4;
		if (remainder != 0){
			int shift = 6;
			for (int i = 0; i < remainder; i++){
				rowarray[0][index+i] = (buf[length] >> shift) & 3;
				shift -= 2;
			}
		}
	}
}
