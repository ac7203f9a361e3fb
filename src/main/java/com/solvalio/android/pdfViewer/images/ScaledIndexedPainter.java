package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorConverter;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

/**
 * Stretches each decoded indexed row to iwidth columns. It then repeats the row over the target
 * rows it covers, passing them to a ScanlineBuffer as RGB.
 */
public class ScaledIndexedPainter implements ImageRenderer {

	private ImageRenderer innerPainter;
	
	private ColorSpace colorSpace;
	private ColorConverter riComponentModel;
	
	/**
	 * The number of columns in the scaled output.
	 */
	private int iwidth;
	
	/**
	 * The number of rows in the scaled output.
	 */
	private int twidth;
	
	/**
	 * The "x" component of the scale factor. Maps the current column in the
	 * target width to a column in the input width.
	 */
	private float xScale;
	
	/**
	 * The "y" component of the scale factor. Maps the current row in the input
	 * image to a set of rows in the target image.
	 */
	private float yScale;
	
	private int[][] colorPlanes;
	private int[] grayLevels;
	
	@Override
	public ColorConverter getColorMapping() {
		// riComponentModel stays null until this runs, so paintRows depends on getColorModel being
		// called first.
		riComponentModel = innerPainter.getColorMapping();
		return colorSpace.createConverter();
	}
	
	@Override
	public void render(int y, int[][] colorPlanes, Canvas canvas, Paint p, ColorConverter colorSpace) {
		
		colorSpace.toRgbPlanes(colorPlanes, grayLevels);
		
		int ci;
		for (int x = 0; x < iwidth; x++) {
			
			// Nearest-neighbour column pick. For example, hints 100 and iwidth 200 give xScale 2,
			// so x=5 reads column 2.
			ci = (int) (x / xScale);
			
			this.colorPlanes[0][x] = (grayLevels[ci] >> 16) & 0xff;
			this.colorPlanes[1][x] = (grayLevels[ci] >> 8) & 0xff;
			this.colorPlanes[2][x] = grayLevels[ci] & 0xff;
		}
		
		// For example, yScale 2.5 and y=3 give rows 7 through 10. The end row is clamped to
		// twidth-1, and neighbouring input rows may both paint a shared boundary row.
		int si = (int) (y * yScale);
		int ei = (int) ((y + 1) * yScale);
		
		if (ei >= twidth) {
			ei = twidth - 1;
		}
		
		while (si <= ei) {
			innerPainter.render(si, this.colorPlanes, canvas, p, riComponentModel);
			si++;
		}
	}


	/**
	 * Creates a painter that scales each decoded row of an indexed image to
	 * the given output size before painting it as RGB.
	 */
	public ScaledIndexedPainter(ColorSpace colorSpace, AlphaRowWriter alphaWriter, int hints, int oldSize, int iwidth, int twidth) {
		this.colorSpace = colorSpace;
		
		innerPainter = new ScanlineBuffer(RgbColorSpace.getInstance(), alphaWriter, iwidth);
		
		this.iwidth = iwidth;
		this.twidth = twidth;
		
		// hints is the input row length, which is also why grayLevels has hints entries.
		xScale = (float) iwidth / hints;
		yScale = (float) twidth / oldSize;
		
		colorPlanes = new int[3][iwidth];
		
		grayLevels = new int[hints];
	}

}
