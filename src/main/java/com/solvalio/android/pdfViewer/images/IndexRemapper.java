/*
 * Replaces each sample with the entry at its index in a remap table, in place, then hands the
 * scanlines to the wrapped renderer. The constant tables spread 2, 4 or 16 indices evenly over
 * 0..255, in rising or falling order.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorConverter;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

public class IndexRemapper implements ImageRenderer {
	public static final int ASCENDING_2[] = new int[] { 0, 255 };
	/**
	 * Each step is 255 divided by one less than the entry count: 255/3 = 85 for four entries and
	 * 255/15 = 17 for sixteen.
	 */
	public static final int ASCENDING_4[] = new int[] { 0, 85, 170, 255 };
	public static final int[] ASCENDING_16 = new int[] { 0, 17, 34, 51, 68, 85, 102, 119, 136, 153, 170, 187, 204, 221, 238, 255 };
	public static final int[] DESCENDING_2 = new int[] { 255, 0 };
	public static final int[] DESCENDING_4 = new int[] { 255, 170, 85, 0 };
	public static final int[] DESCENDING_16 = new int[] { 255, 238, 221, 204, 187, 170, 153, 136, 119, 102, 85, 68, 51, 34, 17, 0 };

	private ImageRenderer delegate;
	private int[] remap;

	@Override
	public ColorConverter getColorMapping() {
		return delegate.getColorMapping();
	}

	@Override
	public void render(int maxValue, int[][] scanlines, Canvas surface, Paint mask, ColorConverter converter) {
		for (int i = 0; i < scanlines.length; ++i) {
			for (int j = 0; j < scanlines[i].length; ++j) {
				// Every sample must be a valid index into remap, so a 2-bit image needs a table
				// with at least four entries.
				scanlines[i][j] = remap[scanlines[i][j]];
			}
		}

		delegate.render(maxValue, scanlines, surface, mask, converter);
	}

	public IndexRemapper(int[] remap, ImageRenderer delegate) {
		this.remap = remap;
		this.delegate = delegate;
	}
}
