/*
 * Exposes an image's width and height and a SampleDecoder over its raw decoded samples.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.image.SampleDecoder;

/**
 * An image whose decoded gray samples can be read whole, as the source of an image mask.
 */
public interface SampledImage2 {

	int getWidth();

	int getHeight();

	SampleDecoder getRawBitmap();
}
