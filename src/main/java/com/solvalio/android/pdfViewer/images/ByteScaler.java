/*
 * Reduces wide samples to eight bits before passing them on. Every value in every scanline is
 * divided by 256 in place, and the same arrays then go to the wrapped renderer, which also
 * supplies the color mapping.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorConverter;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

/**
 * Scales arrays of integers by a fixed byte scale.
 *
 */
public class ByteScaler implements ImageRenderer {
	private ImageRenderer delegate;

	@Override
	public ColorConverter getColorMapping() {
		return delegate.getColorMapping();
	}

	@Override
	public void render(int maxValue, int[][] scanlines, Canvas surface, Paint mask, ColorConverter converter) {
		for (int i = 0; i < scanlines.length; ++i) {
			for (int j = 0; j < scanlines[i].length; ++j) {
				// Integer division keeps only the high byte, so 65535 becomes 255 and 4660 becomes
				// 18. The caller's arrays hold the scaled values afterward.
				scanlines[i][j] = (scanlines[i][j] / 256);
			}
		}

		delegate.render(maxValue, scanlines, surface, mask, converter);
	}

	public ByteScaler(ImageRenderer delegate) {
		this.delegate = delegate;
	}
}
