package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.image.SampleDecoder;

/**
 * Writes alpha values taken from the rows of a sample decoder into ARGB
 * pixels.
 */
public class AlphaSampler implements AlphaRowWriter 
{
	private SampleDecoder samples;
	private int[] rowBuffer;
	
	public AlphaSampler(SampleDecoder decode)
	{
		this.samples = decode;
		rowBuffer = new int[decode.getWidth()];
	}
	
	/**
	 * Synchronized because every call decodes into the shared rowBuffer.
	 */
	@Override
	public synchronized void writeAlphaRect(int x, int y, int width, int height,
			int scanlineSize, int[] picture) 
	{
		// row and col start at y and x but are compared with height and width, so those act as end
		// indices, not counts. Only the row offset is taken relative to y.
		for (int row = y; row < height; row++) 
		{
			samples.decodeRow(row, rowBuffer);
			
			int rowStart = scanlineSize * (row -  y);
			
			for(int col = x; col < width; col++)
			{
				int index = rowStart + col;
				picture[index] &= 0xFFFFFF;			// remove existing alpha;
				// Samples are expected in 0..255, so the shift fills only the alpha byte.
				picture[index] |= (rowBuffer[col] << 24);			// add new alpha
			}
		}
	}

	@Override
	public synchronized void writeAlphaPixels(int row, int[][] frames, int[] picture)
	{
		samples.decodeRow(row, rowBuffer);
		
		// picture must be no longer than the decoder width, or rowBuffer is overrun.
		for(int col = 0; col < picture.length; col++)
		{
			picture[col] &= 0xFFFFFF;		// remove existing alpha;
			picture[col] |= (rowBuffer[col] << 24);			// add new alpha
		}
	}
}
