package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.BitDepthDecoder;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;

/**
 * This class represents a normal image, where the pixel values need to be processed by a color space
 * to derive rgb values.
 *
 * 
 */
public class ColorSpaceImage extends PdfImage {
	/**
	 * Width of the image in pixels
	 */
	private int width;
	/**
	 * Height of the image in pixels.
	 */
	private int height;
	/**
	 * Number of color components in the image.
	 */
	private int componentCount;
	/**
	 * This image's color space.
	 */
	private ColorSpace colorSpace;
	/**
	 * The image mask.
	 */
	private ImageMask mask;
	/**
	 * The Stream dictionary for this image.
	 */
	private PDFStream dict;
	/**
	 * The decode values for this image.
	 */
	private double decode[];
	
	/**
	 * Create a ColorSpaceImage with the given attributes.
	 * 
	 * @param dict Stream dictionary for this image.
	 * @param colorSpace Color space for this image.
	 * @param mask Image mask for this image.
	 */
	public ColorSpaceImage(PDFStream dict, ColorSpace colorSpace, ImageMask mask) throws PDFException {
		width = NumberParser.toInt (dict.get("width"));
		height = NumberParser.toInt (dict.get("height"));
		// The color space gives the component count the decoder uses to split each pixel.
		componentCount = colorSpace.getComponentCount();
		this.colorSpace = colorSpace;
		this.dict = dict;
		this.mask = mask;
		this.decode = parseDecodeArray (dict.get ("decode"));
	}

	/**
	 * Create a decoder for the pixel values of the image stream.
	 * 
	 * @return a decoder for the pixel values of the image stream.
	 * @throws PDFException 
	 */
	@Override
	public ImageDecoder createReader() throws PDFException {
		// A new decoder is created on every call, reading the stream from the start.
		return BitDepthDecoder.createDecoder (dict, componentCount);
	}
	
	/**
	 * Get the image mask for this image.
	 * 
	 * @return The image mask for this image.
	 */
	@Override
	public ImageMask getMask() {
		return mask;
	}
	
	/**
	 * Get the decode values for this image.
	 * 
	 * @return The decode values for this image.
	 */
	@Override
	public double[] getDecodeArray() {
		return decode;
	}

	/**
	 * Get the color space for this image.
	 * 
	 * @return The color space for this image.
	 */
	@Override
	public ColorSpace getColorSpace() {
		return colorSpace;
	}

	/**
	 * Get the width of the image in pixels.
	 */
	@Override
	public int getWidth() {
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
