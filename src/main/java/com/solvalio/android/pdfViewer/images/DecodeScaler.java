/*
 * Applies a decode range to samples in place and passes them to the wrapped renderer. Scanline row
 * i reads its own pair, decode[2i] and decode[2i+1], so the array needs two entries per row.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorConverter;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

public class DecodeScaler implements ImageRenderer {
	private double[] decode;
	private float scale;
	private ImageRenderer delegate;

	@Override
	public ColorConverter getColorMapping() {
		return delegate.getColorMapping();
	}

	@Override
	public void render(int maxValue, int[][] scanlines, Canvas surface, Paint mask, ColorConverter converter) {
		for (int i = 0; i < scanlines.length; ++i) {
			double d0 = decode[i * 2];
			double d1 = decode[i * 2 + 1];

			for (int j = 0; j < scanlines[i].length; ++j) {
				// Dividing by the maximum sample gives a value in 0..1. With scale 255, sample 128
				// and decode [1, 0], this is 0.502, then 0.498 after applying the range, then 127
				// after scaling and truncation.
				double _val = scanlines[i][j] / scale;
				_val = _val * (d1 - d0) + d0;
				scanlines[i][j] = (int) (_val * 255);
			}
		}

		delegate.render(maxValue, scanlines, surface, mask, converter);
	}

	public DecodeScaler(double[] decode, int maxSampleValue, ImageRenderer delegate) {
		this.delegate = delegate;
		this.decode = decode;
		this.scale = maxSampleValue;
	}
}
