package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.image.SampleDecoder;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;

/**
 * Class that deals with the various types of image masks.
 *
 */
public class ImageMask {
	/**
	 * Stencil image mask type
	 */
	public static final int TYPE_STENCIL = 1;
	/**
	 * Soft image mask type
	 */
	public static final int TYPE_SOFT = 2;
	/**
	 * No mask type
	 */
	public static final int TYPE_NONE = 0;
	/**
	 * Mask PDFObject key.
	 */
	public static final String MASK_KEY = "mask";
	/**
	 * Soft mask PDFObject key.
	 */
	public static final String SMASK_KEY = "smask";
	/**
	 * Decode array PDFObject key.
	 */
	protected static final String DECODE_KEY = "decode";
	/**
	 * Colors to match for color keying.
	 */
	private int[] colorKeyMax;

	/**
	 * Colors to match for color keying.
	 */
	private int[] colorKeyMin;
	/**
	 * The matte color.
	 */
	private int[] matte;
	/**
	 * Height of the mask source (if applicable).
	 */
	int maskHeight;
	/**
	 * Width of the mask source (if applicable).
	 */
	int maskWidth;
	/**
	 * Type of mask.
	 */
	private int maskType;
	/**
	 * The mask source (if applicable).
	 */
	private SampledImage2 maskSource;

	/**
	 * Construct the mask from a mask stream.
	 *
	 * @param stream PDFStream for this mask.
	 * @throws PDFException 
	 */
	private void initStencil(PDFStream stream) throws PDFException {
		PdfObject o = stream.get ("BitsPerComponent");
		if (o != null) {
			// Stencil masks must be one bit per sample; a missing entry is accepted.
			if (NumberParser.toInt (o) != 1) {
				throw new PDFException("Invalid image mask: BitsPerComponent");
			}
		}

		if (stream.hasFilter ("JBIG2Decode")) {
			maskSource = new Jbig2Image (stream);
		} else {
			maskSource = new SampledImage (stream, null);
		}
	}

	public AlphaRowWriter createImage (int w, int h) {
		if (maskSource != null) {
			int maskWidth = maskSource.getWidth();
			int maskHeight = maskSource.getHeight();
	
			SampleDecoder pixels = null;
			// Pixels are used as read only when the requested size equals the mask size; otherwise
			// a scaled copy is asked for.
			if (w == maskWidth && h == maskHeight) {
				pixels = maskSource.getRawBitmap();
				if (pixels != null) {
					if (maskType == TYPE_STENCIL) {
						return new InvertedAlphaSampler (pixels);
					} else {
						// Stencil pixels become a stencil raster; soft masks, at the same size,
						// become alpha.
						return new AlphaSampler (pixels);
					}
				} // else could not read pixels from stream
			} else if (maskSource instanceof Jbig2Image) {
				Jbig2Image source = (Jbig2Image)maskSource;
				pixels = source.decodeTile (w, h);
				if (pixels != null) {
					return new AlphaSampler (pixels);
				}
			} else if (maskSource instanceof SampledImage) {
				SampledImage source = (SampledImage)maskSource;
				// Scaled output is always wrapped as alpha, even for stencils, so smoothed edges
				// keep partial coverage.
				pixels = source.createBitmap (w, h, maskType == TYPE_STENCIL);
				if (pixels != null) {
					return new AlphaSampler (pixels);
				}
			} // else can't apply mask
		} else {
			// With no mask source, only a color key mask that has both bounds yields a raster;
			// otherwise null means no mask.
			if (colorKeyMax != null && colorKeyMin != null) {
				return new ColorKeyMask (colorKeyMin, colorKeyMax);
			}
		}

		return null;
	}
	
	/**
	 * Construct the mask from an image.
	 * 
	 * @param maskObj PDFStream for the mask image.
	 * @param paintColorSpace The color space for this mask.
	 * @throws PDFException 
	 */
	private void initImage (PDFStream maskObj, ColorSpace paintColorSpace) throws PDFException {
		if (maskObj.hasFilter("DCTDecode")
				|| maskObj.hasFilter("DCT")) {
			// DCT and JPX masks both go through the same JPEG mask source.
			maskSource = new JpegImage (maskObj, paintColorSpace, null);
		} else if (maskObj.hasFilter ("JPXDecode")) {
			maskSource = new JpegImage (maskObj, paintColorSpace, null);
		} else if (maskObj.hasFilter ("JBIG2Decode")) {
			maskSource = new Jbig2Image (maskObj);
		} else {
			maskSource = new SampledImage (maskObj, null);
		}

		// Matte must be an array; any other object type fails the cast.
		PdfArray matte = (PdfArray)maskObj.get ("Matte");
		if (matte != null) {
			/* Matte components are 0.0-1.0; scale them to 0-255 */
			this.matte = new int[matte.size()];
			for (int i2 = 0; i2 < this.matte.length; i2++) {
				// Example: a matte of 0.5 gives 127, since the cast truncates.
				this.matte[i2] = (int)(NumberParser.toDouble(matte.getObject(i2)) * 255);
			}
		}
	}

	/**
	 * Construct the color key mask from an array of min/max pairs.
	 *
	 * @param min Array of min/max values for each component.
	 * @param paintColorSpace The color space of the image.
	 * @param bitsPerComponent Bits per component of the image.
	 * @throws PDFException 
	 */
	private void initColorKey (PdfArray min, ColorSpace paintColorSpace, int bitsPerComponent) throws PDFException  {
		// The array holds min/max pairs, so an odd trailing entry is ignored.
		colorKeyMin = new int[min.size() / 2];
		colorKeyMax = new int[min.size() / 2];

		// Key values are rescaled from the image bit depth to 0-255. Example: 8 bits gives scale
		// 255, so key 128 stays 128; 4 bits gives scale 15, so key 15 becomes 255.
		double paintScale = Math.pow (2, bitsPerComponent) - 1;
		for (int i2 = 0; i2 < colorKeyMin.length; i2++) {
			colorKeyMin[i2] = (int)((min.getObject(i2 * 2).doubleValue() / paintScale) * 255.0);
			colorKeyMax[i2] = (int)((min.getObject((i2 * 2) + 1).doubleValue() / paintScale) * 255.0);
		}
	}

	/**
	 * @param image Stream of the image the mask belongs to.
	 * @param getSoftMask Whether to read the soft mask instead of the mask.
	 * @param paintColorSpace The color space of the image.
	 * @throws PDFException 
	 */
	public ImageMask (PDFStream image, boolean getSoftMask, ColorSpace paintColorSpace) throws PDFException {
		if (getSoftMask) {
			PDFStream smask = (PDFStream)image.get (SMASK_KEY);
			if (smask != null) {
				maskType = TYPE_SOFT;
				initImage (smask, paintColorSpace);
			}
		} else {
			PdfObject mask = image.get (MASK_KEY);
			if (mask != null) {
				if (mask instanceof PdfArray) {
					/* Color Key */
					maskType = TYPE_NONE;

					PdfArray array = (PdfArray)mask;
					// The color key needs the image's BitsPerComponent to rescale its values.
					int bit = NumberParser.toInt (image.get ("BitsPerComponent"));
					initColorKey (array, paintColorSpace, bit);
				} else if (mask instanceof PDFStream) {
					/* Stencil mask */
					maskType = TYPE_STENCIL;

					PDFStream mObj = (PDFStream)mask;
					initStencil (mObj);
				} else {
					throw new PDFException("Invalid image mask.");
				}
			}
		}
		
		// Size is kept only when a mask source exists; color key masks leave it zero.
		if (maskSource != null) {
			this.maskHeight = maskSource.getHeight();
			this.maskWidth = maskSource.getWidth();
		}
	}

	public int getMaskWidth() {
		// Color key masks report zero size because they have no source image.
		if (maskType == TYPE_NONE) {
			return 0;
		} else {
			return maskWidth;
		}
	}

	public int[] getColorKeyMax () {
		return colorKeyMax;
	}
	
	public int[] getColorKeyMin () {
		return colorKeyMin;
	}
	
	public int getMaskType () {
		return maskType;
	}

	public int getMaskHeight() {
		if (maskType == TYPE_NONE) {
			return 0;
		} else {
			return maskHeight;
		}
	}
}
