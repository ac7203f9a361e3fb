/*
 * Takes decoded image rows as one sample plane per colour component, together with the canvas,
 * paint and converter used to draw or pass them on.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorConverter;

/**
 * Receives decoded image rows, one plane per colour component. Filters adjust the samples and
 * hand them on; the last renderer converts and paints them.
 */
public interface ImageRenderer {

	/**
	 * The converter that turns the samples into colours.
	 */
	ColorConverter getColorMapping();

	void render(int row, int[][] samples, Canvas canvas, Paint paint, ColorConverter converter);
}
