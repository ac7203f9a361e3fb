/*
 * Draws an image whose samples are indexes into an IndexedColorSpace, read through a grayscale
 * decoder and turned into colors row by row. When a mask is present, the reported width and height
 * become the larger of the image and mask sizes. A mask wider than the image sends drawing through
 * ScaledIndexedPainter, which stretches each decoded row to the scaled size before painting.
 * Otherwise rows are painted at their decoded size. Failures while drawing are logged and replaced
 * by a placeholder.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.IndexedColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.GrayscaleDecoder;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;

public class IndexedImage extends PdfImage {

	private PDFStream imageDict;
	private ImageMask resources;
	private IndexedColorSpace colorSpace;
	private double[] decodeArray;
	private int imageWidth;
	private int imageHeight;
	private int scaledWidth;
	private int scaledHeight;

	/* (non-Javadoc)
     * @see com.solvalio.android.pdfViewer.images.PdfImage#createReader()
     */
    @Override
    public ImageDecoder createReader() throws PDFException {
        return GrayscaleDecoder.createGrayscaleDecoder(imageDict);
    }
    
	/*
     * (non-Javadoc)
     * @see com.solvalio.android.pdfViewer.images.PdfImage#draw(android.graphics.Canvas, android.graphics.Paint)
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		try {
			// Only the width decides the path: a mask that is taller but not wider than the image
			// still uses unscaled painting, with the mask created at the decoder's size.
			if (resources == null || imageWidth >= scaledWidth) {
				ImageDecoder decoder = GrayscaleDecoder.createGrayscaleDecoder(imageDict);
				
				
				AlphaRowWriter mask = null;
				if (resources != null) {
					mask = resources.createImage(decoder.getWidth(), decoder.getHeight());
				}
				
				ScanlineBuffer renderer = new ScanlineBuffer(colorSpace, mask, decoder.getWidth());
				decoder.drawImage(renderer, canvas, paint);
			} else {
				// Scale input data to output size
				ImageDecoder decoder = GrayscaleDecoder.createGrayscaleDecoder(imageDict);
				
				// Here the mask is created at the scaled size, matching the rows
				// ScaledIndexedPainter produces.
				AlphaRowWriter mask = resources.createImage(scaledWidth, scaledHeight);
				ScaledIndexedPainter renderer = new ScaledIndexedPainter(colorSpace, mask, imageWidth, imageHeight, scaledWidth, scaledHeight);
				decoder.drawImage(renderer, canvas, paint);
			}
			
		} catch (Throwable t) {
			Log.e("indexed", Log.getStackTraceString(t));
			drawPlaceholder(canvas);
		}
	}

	/**
	 * Constructs the image object.
	 * 
	 * @param imageDict
	 *            Pdf image stream dictionary that describes this image such
	 *            width, height, color space, etc...
	 * @throws PDFException
	 */
	public IndexedImage(PDFStream imageDict, IndexedColorSpace colorSpace, ImageMask resources) throws PDFException {

		imageWidth = scaledWidth = NumberParser.toInt(imageDict.getResolvedIgnoreCase("width"));
		imageHeight = scaledHeight = NumberParser.toInt(imageDict.getResolvedIgnoreCase("height"));
		
		this.imageDict = imageDict;
		this.colorSpace = colorSpace;
		this.decodeArray = parseDecodeArray(imageDict.getResolvedIgnoreCase("decode"));

		if (resources != null) {
			this.resources = resources;
			
			// Example: a 100x50 image with a 400x200 mask gives scaledWidth 400 and scaledHeight
			// 200; a smaller mask leaves the image size unchanged.
			scaledWidth = Math.max(imageWidth, this.resources.getMaskWidth());
			scaledHeight = Math.max(imageHeight, this.resources.getMaskHeight());
		}
	}

	@Override
	public ImageMask getMask() {
		return resources;
	}

	@Override
	public double[] getDecodeArray() {
		return decodeArray;
	}

	@Override
	public ColorSpace getColorSpace() {
		return colorSpace;
	}

	@Override
	public int getWidth() {
		// Returns the scaled size, which can exceed the sample count given in the stream
		// dictionary.
		return scaledWidth;
	}

	@Override
	public int getHeight() {
		return scaledHeight;
	}
}
