package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.nativ.JPEG2000Decoder;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.IndexedColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;

/**
 * Class representing a JPEG-2000 image.
 *
 */
public class Jpeg2000Image extends PdfImage {
	/**
	 * Width of the image in pixels
	 */
	private int width;
	/**
	 * Height of the image in pixels.
	 */
	private int height;
	/**
	 * Image mask of this image.
	 */
	private ImageMask mask;
	/**
	 * The pdf stream dictionary for this image.
	 */
	private PDFStream dict;

	/**
	 * Whether or not native decoding is available / enabled
	 */
	private boolean nativeAvailable;

	@Override
	public ImageDecoder createReader() throws PDFException {
		// Decoding is done natively in draw, so there is no sample decoder and no color space to
		// return.
		return null;
	}

	@Override
	public ImageMask getMask() {
		return mask;
	}

	@Override
	public double[] getDecodeArray() {
		/* The decode values are not used for JPX images. */
		return null;
	}

	@Override
	public ColorSpace getColorSpace () {
		return null;
	}

	@Override
	public int getWidth () {
		return width;
	}

	@Override
	public int getHeight () {
		return height;
	}
	
	private int[] colorData;
	
	/**
	 * Create a new JPEG-2000 image.
	 * 
	 * @param dict PDF stream dictionary for this image.
	 * @param cs Color space for this image.
	 * @param mask Image mask for this image.
	 */
	public Jpeg2000Image (PDFStream dict, ColorSpace cs, ImageMask mask) throws PDFException {
		width = NumberParser.toInt (dict.get ("width"));
		height = NumberParser.toInt (dict.get ("height"));
		this.dict = dict;
		this.mask = mask;
		if (cs instanceof IndexedColorSpace) {
			// An indexed color space passes its lookup table to the native decoder; other spaces
			// pass null.
			colorData = ((IndexedColorSpace) cs).getLookup();
		}

		// Checked once per image; a native failure in draw turns it off for this image.
		nativeAvailable = JPEG2000Decoder.isNativeAvailable();
	}

	/**
	 * Draw the broken image when native decoding is not used.
	 * 
	 * @param g Graphics context to draw on.
	 */
	private void drawFallback (Canvas g) {
		drawPlaceholder(g);
	}

	@Override
	public void draw (final Canvas g, Paint t) {
		try {
			if (nativeAvailable) {
				try {
					boolean antialiasing = t.isAntiAlias();
					// Antialiasing is switched off while the native decoder paints; it is restored
					// only on success.
					t.setAntiAlias(false);
					drawNative(g, t);
					t.setAntiAlias(antialiasing);
				} catch (Throwable t2) {
					// Any native error, including a link or memory error, disables native decoding
					// for later draws and shows the broken image.
					nativeAvailable = false;
					drawPlaceholder(g);
				}
			} else {
				drawFallback(g);
			}
		} catch (Throwable e) {

			e.printStackTrace();

			DebugFlags.report(e);

			/* Log the error and draw the broken image. */
			PDFErrorHandling.addError(e, "Error creating image: ");
			drawPlaceholder(g);
		}
	}
	
	/**
	 * Decode this image using a native JPEG2000 library.
	 * 
	 * @param g graphics context to render to.
	 * @throws PDFException 
	 */
	private void drawNative (final Canvas g, Paint t) throws PDFException {
		Rect b = expandClipBounds (g, width, height);
		// Nothing is decoded when the visible bounds are empty.
		if (b.width() > 0 && b.height() > 0) {
			int decodeError = JPEG2000Decoder.decodeAndPaintBA (dict.getRawData ("JPXDecode"), g, b.left, b.top, b.right, b.bottom, t, colorData);

			// A non-zero result from the native decoder means failure.
			if (decodeError != 0) {
				// If we failed to decode the image, render the broken image.
				drawPlaceholder (g);
			}
		}
	}
}
