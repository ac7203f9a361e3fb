package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.image.SampleDecoder;

/**
 * Writes inverted alpha values taken from the rows of a sample decoder into
 * ARGB pixels.
 */
public class InvertedAlphaSampler implements AlphaRowWriter
{
	private SampleDecoder samples;
	private int[] rowBuffer;
	
	public InvertedAlphaSampler(SampleDecoder decode)
	{
		this.samples = decode;
		rowBuffer = new int[decode.getWidth()];
	}
	
	/**
	 * As in AlphaSampler, width and height act as end indices, and only the row offset is relative
	 * to y.
	 */
	@Override
	public void writeAlphaRect(int x, int y, int width, int height,
			int scanlineSize, int[] picture) 
	{
		for (int row = y; row < height; row++) 
		{
			samples.decodeRow(row, rowBuffer);
			
			int rowStart = scanlineSize * (row -  y);
			
			for(int col = x; col < width; col++)
			{
				int index = rowStart + col;
				// picture has RGB value and to which A has to be applied
				// rowBuffer has alpha value 
				picture[index] &= 0xFFFFFF;  // remove alpha
				// The sample is inverted before use: 0 becomes alpha 255 (opaque) and 255 becomes
				// 0 (transparent).
				picture[index] |= ((0xFF - rowBuffer[col]) << 24); // add inverted alpha
			}
		}
	}

	@Override
	public synchronized void writeAlphaPixels(int row, int[][] frames, int[] picture) 
	{
		samples.decodeRow(row, rowBuffer);
		
		// picture must be no longer than the decoder width.
		for(int col = 0; col < picture.length; col++)
		{
			picture[col] &= 0xFFFFFF;  // remove alpha
			picture[col] |= ((0xFF - rowBuffer[col]) << 24); // add inverted alpha	
		}
	}
}
