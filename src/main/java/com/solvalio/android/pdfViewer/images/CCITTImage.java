/*
 * Draws a CCITT fax-encoded image. When the native decoder is usable, it reads the stream bytes
 * that come before the CCITT filter and builds CCITTParams from the image size and that filter's
 * parameter dictionary. The native code then decodes and paints only the clipped area through an
 * RGBPainter. If the native path throws, nativeAvailable is cleared and this and later draws use
 * the inherited SampledImage drawing. Any other failure is logged, recorded as an error and
 * replaced by a placeholder.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.nativ.CCITTDecoder;
import com.solvalio.android.pdf.nativ.CCITTParams;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.images.painters.Painter2;
import com.solvalio.android.pdfViewer.images.painters.RGBPainter;

import java.io.InputStream;

/**
 * CCITT fax image, drawn with the native decoder when it is available.
 */
public class CCITTImage extends SampledImage {

	/**
	 * Set from CCITTDecoder at construction and cleared after the first native failure, so one
	 * failed native decode sends every later draw of this image to the inherited path.
	 */
	private boolean nativeAvailable;
	private boolean invertDecode = false; // true when the decode array is [1 0]

	/**
	 * These parameter names are lower case because they are looked up with getResolvedIgnoreCase.
	 */
	private static final String DAMAGED_ROWS_KEY = "damagedrowsbeforeerror";
	private static final String K_KEY = "k";
	private static final String ENCODED_BYTE_ALIGN_KEY = "encodedbytealign";
	private static final String END_OF_BLOCK_KEY = "endofblock";
	private static final String BLACK_IS_1_KEY = "blackis1";
	private static final String END_OF_LINE_KEY = "endofline";
	private static final String ROWS_KEY = "rows";

	/*
	 * Constructs the CCITTImage and sets the default image properties.
	 */
	public CCITTImage(PDFStream dictionary, ImageMask resources) throws PDFException {
		super(dictionary, resources);

		// Only the first pair is checked: a decode array of [1 0] sets the flag, while [0 1] or a
		// null array leaves it false.
		if (decode != null && decode.length >= 2 && decode[0] == 1 && decode[1] == 0) {
			invertDecode = true;
		}

		nativeAvailable = CCITTDecoder.isNativeAvailable();
	}

	/*
     * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdfViewer.images.PdfImage#draw(android.graphics.Canvas, android.graphics.Paint)
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		try {
			if (nativeAvailable) {
				try {
					boolean antiAlias = paint.isAntiAlias();
					
					// Anti-aliasing is switched off while the native decoder paints rows, and the
					// caller's setting is put back after a normal return.
					paint.setAntiAlias(false);
					paintCcitt(canvas, paint);
					paint.setAntiAlias(antiAlias);
					return;
				} catch (Throwable e) {
					nativeAvailable = false;
				}
			}
			
			super.draw(canvas, paint);
		} catch (Throwable t) {
			DebugFlags.logException(t);
			PDFErrorHandling.addError(t, "Error creating image: ");
			drawPlaceholder(canvas);
		}
	}

	/**
	 * Creates and returns a new Painter2 based on image processing options, decode array, and color space.
	 * @return Painter2
	 */
	private Painter2 createPainter(Canvas canvas, Paint paint) {
		
		Painter2 painter = null;
		AlphaRowWriter alphaMask = null;
		if(colorSpace != null)
			alphaMask = colorSpace.createImage(width,height);
		
		if (decode != null) {
			if(alphaMask == null)
				painter = new RGBPainter(canvas, paint);
			else
				painter = new RGBPainter(canvas, paint);
		} else {
			
			if(alphaMask == null)
				painter = new RGBPainter(canvas, paint);
			else
				painter = new RGBPainter(canvas, paint);
		}

		return painter;
	}

	/**
	 * Paints the CCITT image.
	 */
	private void paintCcitt(Canvas canvas, Paint paint) throws PDFException {
		// Only the part of the image inside the clip is decoded; an empty area means nothing is
		// visible, so no stream is opened.
		Rect rect = expandClipBounds(canvas, width, height);

		if (rect.width() <= 0 || rect.height() <= 0)
			return;
		
		PdfDictionary origDict[] = new PdfDictionary[1];
		// origDict receives the parameter dictionary of the CCITT filter, which the lines below
		// read.
		InputStream input = dictionary.getStreamUpToFilter("ccittfaxdecode", origDict);

		Painter2 p2 = createPainter(canvas, paint);
	
		CCITTParams params = new CCITTParams(width, height);
		PdfDictionary parms = origDict[0];

		// Columns falls back to the image width when absent; Rows is read only when the image
		// height is zero.
		params.imgWidth = NumberParser.toIntOrDefault(parms.getResolvedIgnoreCase("Columns"), width);
		if (height == 0) {
			params.imgHeight = NumberParser.toInt(parms.getResolvedIgnoreCase(ROWS_KEY));
		}

		// If any other parameters are defined, add them to the parameters
		params.K = NumberParser.toIntOrDefault(parms.getResolvedIgnoreCase(K_KEY), params.K);
		params.encByteAlign = NumberParser.toBool(parms.getResolvedIgnoreCase(ENCODED_BYTE_ALIGN_KEY), params.encByteAlign);
		params.damagedRowsAllowed = NumberParser.toIntOrDefault(parms.getResolvedIgnoreCase(DAMAGED_ROWS_KEY), params.damagedRowsAllowed);
		params.eolRequired = NumberParser.toBool(parms.getResolvedIgnoreCase(END_OF_LINE_KEY), params.eolRequired);
		params.blackIs1 = NumberParser.toBool(parms.getResolvedIgnoreCase(BLACK_IS_1_KEY), params.blackIs1);
		params.endOfBlock = NumberParser.toBool(parms.getResolvedIgnoreCase(END_OF_BLOCK_KEY), params.endOfBlock);

		// A decode array of [1 0] inverts the black/white sense.
		params.blackIs1 ^= invertDecode;
		
		int rc = CCITTDecoder.decodeAndPaint(input, p2, params, rect.left, rect.top, rect.right, rect.bottom);
		// A nonzero return code from the native decoder means the image could not be painted, so a
		// placeholder is drawn instead.
		if (rc != 0) {
			drawPlaceholder(canvas);
		}
	}

}
