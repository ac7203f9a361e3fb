/*
 * Represents a one-bit stencil image that paints the fill color through its pixels. The
 * constructor reads the size and the decode array and rejects any bit depth other than 1. draw
 * feeds a one-bit decoder into AlphaMaskRenderer along with the decode array and the paint's
 * color. That decoder reads either the stream itself or bytes first decoded by the JBIG2 path. Any
 * failure while drawing leaves a placeholder instead.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;
import com.solvalio.android.pdfViewer.images.decoders.OneBitDecoder;
import com.solvalio.android.debug.DebugFlags;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Extracts to a bitmap the 1-bit image mask blocks passing the decode array
 * values to the painter when drawing
 */
public class ImageMask2 extends PdfImage {
	private int width;
	private int height;

	/**
	 * stream this object will read from
	 */
	protected PDFStream dictionary;
	private double[] decode;

	@Override
	public ImageDecoder createReader() throws PDFException {
		return new OneBitDecoder(dictionary);
	}

	@Override
	public void draw(Canvas g, Paint fillColor) {
		try {
			// JBIG2 data is decoded to a byte array first. The one-bit decoder then reads from
			// those bytes and takes its width and height from this object.
			if (dictionary.hasFilter("JBIG2Decode")) {
				byte[] bytes = Jbig2Image.decodeJbig2(dictionary, false);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
				AlphaMaskRenderer.drawImage(new OneBitDecoder(in, width, height), decode, fillColor.getColor(), g);
			} else {
				AlphaMaskRenderer.drawImage(new OneBitDecoder(dictionary), decode, fillColor.getColor(), g);
			}
		} catch (Throwable t) {
			// Draw a placeholder instead.
			try {
				drawPlaceholder(g);
			} catch (Throwable t2) {
				// If the first placeholder attempt fails, the error is logged and recorded and one
				// more attempt is made. An exception from that second attempt leaves this method.
				DebugFlags.logException(t2);
				PDFErrorHandling.addError(t2, "Error creating image: ");
				drawPlaceholder(g);
			}
		}
	}

	public ImageMask2(PDFStream dictionary) throws PDFException {

		width = NumberParser.toInt(dictionary.getResolvedIgnoreCase("width"));
		height = NumberParser.toInt(dictionary.getResolvedIgnoreCase("height"));

		// keep a reference to the dictionary
		this.dictionary = dictionary;

		PdfObject bitspercomponent = dictionary.getResolvedIgnoreCase("bitspercomponent");
		// A missing BitsPerComponent is accepted; only an explicit value other than 1 is rejected.
		if (bitspercomponent != null && NumberParser.toInt(bitspercomponent) != 1)
			throw new PDFException("Invalid image mask: BitsPerComponent");

		decode = parseDecodeArray(dictionary.getResolvedIgnoreCase("decode"));

		// The JBIG2 path uses the decode pair in reversed order, so the pair is swapped once here,
		// after parsing.
		if (this.dictionary.hasFilter("JBIG2Decode")) {
			swapDecodeOrder();
		}
	}

	private void swapDecodeOrder() {
		if (decode == null) {
			// With no Decode entry, the JBIG2 default is used as it stands. Otherwise the two
			// parsed entries are exchanged in place.
			decode = Jbig2Image.DEFAULT_DECODE;
		} else {
			double tmp = decode[0];
			decode[0] = decode[1];
			decode[1] = tmp;
		}
	}

	@Override
	public ImageMask getMask() {
		return null;
	}

	@Override
	public double[] getDecodeArray() {
		// Reports no decode array even though one is kept; the field is read only by draw.
		return null;
	}

	@Override
	public ColorSpace getColorSpace() {
		return GrayColorSpace.getInstance();
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
