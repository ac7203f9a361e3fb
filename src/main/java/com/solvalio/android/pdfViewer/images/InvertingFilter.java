package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdfViewer.colorspace.ColorConverter;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

/**
 * This class inverts all of the pixels in an image before sending them to
 * a delegate ImageRenderer.
 */
public class InvertingFilter implements ImageRenderer {
	/**
	 * The delegate ImageRenderer.
	 */
	private ImageRenderer delegate;

	/**
	 * Invert the colors and then send to the delegate.
	 */
	@Override
	public void render (int y, int[][] value, android.graphics.Canvas canvas, android.graphics.Paint paint, ColorConverter colorInfo) {
		for (int row = 0; row < value.length; row++) {
			for (int col = 0; col < value[row].length; col++) {
				// Samples arrive scaled by 256; dividing first brings them to 0-255, then they are
				// inverted. Example: 0xFF00 becomes 255, then 0.
				value[row][col] = 0xFF - value[row][col] / 256;
			}
		}

		// The rows are changed in place, so the delegate and the caller see the inverted values.
		delegate.render(y, value, canvas, paint,  colorInfo);
	}

	/**
	 * Create a new InvertingFilter.
	 * 
	 * @param image Underlying image renderer.
	 */
	public InvertingFilter (ImageRenderer image) {
		delegate = image;
	}

	@Override
	public ColorConverter getColorMapping () {
		return delegate.getColorMapping();
	}
}
