package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.BitDepthDecoder;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;

/**
 * This class is an image whose samples are read as three-component rgb pixels.
 *
 */
public class RawImage extends PdfImage {
	/**
	 * Width of the image in pixels
	 */
	private int width;
	/**
	 * Height of the image in pixels
	 */
	private int height;
	/**
	 * The image mask.
	 */
	private ImageMask mask;
	/**
	 * The dictionary for this image.
	 */
	protected PDFStream dict;
	/**
	 * Decode values for this image.
	 */
	private double decode[];
	
	/**
	 * Create a RawImage.
	 * 
	 * @param dict The stream dictionary for this image.
	 * @param mask The image mask for this image.
	 */
	public RawImage(PDFStream dict, ImageMask mask) throws PDFException {
		// Size comes from the stream dictionary; the decoded samples are assumed to match it.
		width = NumberParser.toInt (dict.get("width"));
		height = NumberParser.toInt (dict.get("height"));
		this.dict = dict;
		this.mask = mask;
		// Decode values are read once here and shared by every later getDecode call.
		this.decode = parseDecodeArray (dict.get ("decode"));
	}

	@Override
	public ImageDecoder createReader() throws PDFException {
		// Always three components per pixel, whatever color space the stream names, to match the
		// fixed RGB space below.
		return BitDepthDecoder.createDecoder (dict, 3);
	}
	
	/**
	 * Get the image mask for the image.
	 */
	@Override
	public ImageMask getMask() {
		return mask;
	}
	
	/**
	 * Get the decode values from the image.
	 */
	@Override
	public double[] getDecodeArray() {
		return decode;
	}

	/**
	 * Get the color space for the image.
	 */
	@Override
	public ColorSpace getColorSpace() {
		// Fixed to RGB so samples are never passed through the stream's own color space.
		return RgbColorSpace.getInstance();
	}

	/**
	 * Get the width of the image in pixels.
	 */
	@Override
	public int getWidth () {
		return width;
	}
	
	/**
	 * Get the height of the image in pixels.
	 */
	@Override
	public int getHeight() {
		return height;
	}
}
