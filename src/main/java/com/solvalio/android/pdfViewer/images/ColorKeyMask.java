package com.solvalio.android.pdfViewer.images;

public class ColorKeyMask implements AlphaRowWriter 
{
	private int[] minValues;
	private int[] maxValues;
	
	public ColorKeyMask(int[] min, int[] max)
	{
		this.minValues = min;
		this.maxValues = max;
	}

	@Override
	public synchronized void writeAlphaRect(int x, int y, int width, int height, int scanlineSize, int[] picture) 
	{
		// not implemented
	}

	@Override
	public synchronized void writeAlphaPixels(int row, int[][] frames, int[] picture) 
	{
		// frames holds one array per color component, indexed by pixel. minValues and maxValues
		// need at least frames.length entries.
		int pixelSize = picture.length;
		for(int i = 0; i < pixelSize; i++)
		{
			for(int comp = 0; comp < frames.length; comp++)
			{
				int val = frames[comp][i];
				// if color is in range of mask then it is transparent
				// clear to transparent
				if(val >= minValues[comp] && val <= maxValues[comp])
				{
					picture[i] &= 0xFFFFFF;			// remove existing alpha;		
				}
				else	// otherwise make non transparent
				{
					picture[i] |= 0xFF000000;
					break;
				}
			}
		}
	}
}
