package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.pdfViewer.model.VisibilityGate;

/**
 * This is an abstract representation of an embedded image. It provides access
 * to the data and drawing functionality used by the renderers. 
 *
 */
public abstract class PdfImage {
	/** Common image dictionary keys. */
	protected final static String HEIGHT_KEY = "height"; //$NON-NLS-1$
	protected final static String DCT_DECODE_KEY = "dctdecode"; //$NON-NLS-1$
	protected final static String BITS_PER_COMPONENT_KEY = "bitspercomponent"; //$NON-NLS-1$
	protected final static String WIDTH_KEY = "width"; //$NON-NLS-1$
	protected final static String DEVICE_RGB_KEY = "devicergb"; //$NON-NLS-1$
	protected final static String COLORSPACE_KEY = "colorspace"; //$NON-NLS-1$
	protected final static String DECODE_KEY = "decode"; //$NON-NLS-1$
	protected final static String FILTER_KEY = "filter"; //$NON-NLS-1$
	protected final static String DECODE_PARMS_KEY = "DecodeParms"; //$NON-NLS-1$

    private VisibilityGate contentState;

	/**
	 * A method to provide a conversion between signed and unsigned bytes, since
	 * Java doesn't have an unsigned byte type. We always want an unsigned byte
	 * for image manipulation.
	 * 
	 * @param b
	 *            signed byte
	 * @return unsigned integer value.
	 */
	protected int toUnsigned(byte b) {
		// Masking with 0xFF undoes sign extension, so the result is always 0..255. For example,
		// byte -1 becomes 255.
		return b & 0xFF;
	}

	/**
	 * Expand the clip bounds of a graphics context by one on each side to avoid
	 * edge artifacts.
	 * 
	 * @param g
	 *            graphics object
	 * @param width
	 *            maximum width
	 * @param height
	 *            maximum height
	 * @return expanded clip bounds.
	 */
	protected Rect expandClipBounds(Canvas g, int width, int height) {
		// The clip is widened by one pixel on each side, then clamped to 0..width and 0..height. A
		// clip already at the edge stays there: top 0 stays 0, and bottom 100 with height 100
		// stays 100.
		Rect bounds = g.getClipBounds();
		bounds.top = bounds.top - 1;
		bounds.top = (bounds.top >= 0) ? bounds.top : 0;

		bounds.bottom = bounds.bottom + 1;
		bounds.bottom = (bounds.bottom <= height) ? bounds.bottom : height;

		bounds.left = bounds.left - 1;
		bounds.left = (bounds.left >= 0) ? bounds.left : 0;

		bounds.right = bounds.right + 1;
		bounds.right = (bounds.right <= width) ? bounds.right : width;

		return bounds;
	}

	/**
	 * Draw an X within the bounds of the WIDTH and HEIGHT of the image. This
	 * function is called when an image cannot be rendered for any reason.
	 *
	 */
	public void drawPlaceholder(Canvas g) {

        // The stroke is 5 wide, so the box is drawn inset by 5 to keep its edge inside the image.
        // The two diagonals span the full width and height.
        Paint p = new Paint();
        p.setColor(android.graphics.Color.RED);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5);
        p.setAntiAlias(true);

		Rect rect = new Rect(5, 5, getWidth() - 10, getHeight() - 10);
		g.drawRect(rect, p);
		g.drawLine(0, 0, getWidth(), getHeight(), p);
		g.drawLine(0, getHeight(), getWidth(), 0, p);
	}

	/**
	 * Draw the image using the given graphics object.
	 * 
	 * @param g
	 *            graphics
	 */
	public void draw(Canvas g, Paint paint) {
		// Throwable is caught, so errors as well as exceptions during decoding end in the
		// placeholder and never reach the renderer.
		try {
			/*
			 * This is the image draw method. It reads from the ImageDecoder
			 * object using a scan-line buffer and paints the scanline directly
			 * to the given graphics context.
			 */
			ScanlineBuffer.paintImage(createReader(), getMask(), getColorSpace(), getDecodeArray(), g, paint);
		} catch (Throwable t) {
			/*
			 * An error occurred, draw a broken image X.
			 */
			drawPlaceholder(g);
		}
	}

	/**
	 * Decodes and paints an image stream straight onto the canvas without going through
	 * ImageFactory or its cache. Hidden optional content and non-positive sizes draw nothing. The
	 * canvas matrix is saved before scaling and restored after painting.
	 */
	public static void drawImage(PDFStream stream, PageResources resList, ResourceContext rc, Canvas g, Paint paint) throws PDFException {

		// find the Optional Content
		PdfDictionary oCDict = (PdfDictionary) stream.getResolved("OC");

		// if optional content shouldn't be visible, don't do anything
		if (oCDict != null && !new VisibilityGate(oCDict, rc.getDrawState()).isVisible()) {
			// Visibility is judged against the draw state passed in for this call.
			return;
		}

		/* Get the image dimensions, they will be used to scale our rendering. */

		int imageWidth = NumberParser.toInt(stream.getResolvedIgnoreCase("Width"));
		int imageHeight = NumberParser.toInt(stream.getResolvedIgnoreCase("Height"));

		/*
		 * If either of the dimensions are zero then don't attempt to render the
		 * image
		 */
		if (imageWidth <= 0 || imageHeight <= 0) {
			// This also keeps the 1 / width and 1 / height scale factors below from dividing by
			// zero.
			return;
		}

		/*
		 * Get the colorspace of the image. Use RGB as the default colorspace if
		 * none is specified.
		 */
		ColorSpace cs = RgbColorSpace.getInstance();
		PdfObject colorspace = stream.getResolvedIgnoreCase("ColorSpace");
		if (colorspace != null) {
			cs = rc.getColorSpaces().getColorSpace(colorspace, resList, rc);
		}

		// save the current tranformation

		int saveCount = g.save();

		// scale the canvas down to 1x1, and shift so that we draw the image at 0, 0

		Matrix transform = new Matrix();

		// Pre-operations run in reverse order on points: the translate happens first, in image
		// pixels, then the scale. Image point (x, y) lands at (x / w, 1 - y / h). For a 200x100
		// image, (0, 0) maps to (0, 1) and (200, 100) maps to (1, 0).
		transform.preScale(1f / imageWidth, -1f / imageHeight);

		transform.preTranslate(0, -imageHeight);

		g.concat(transform);

		ImageMask  mask = null;

		/*
		 * Check for an explicit mask or a soft mask on the image.
		 */
		if (stream.getResolvedIgnoreCase("mask") != null) {
			// An explicit Mask takes precedence over SMask. Only the SMask branch passes true.
			mask = new ImageMask(stream, false, cs);
		} else if (stream.getResolvedIgnoreCase("smask") != null) {
			mask = new ImageMask(stream, true, cs);
		}

		// The JBIG2 path does not use the mask built above. The JBIG2 path also ignores
		// cs.
		if (stream.hasFilter("DCTDecode") || stream.hasFilter("DCT")) {
			JpegImage jpegImage = new JpegImage(stream, cs, mask);
			jpegImage.draw(g, paint);
		} else if (stream.hasFilter("JBIG2Decode")) {
			Jbig2Image jbig2Image = new Jbig2Image(stream);
			jbig2Image.draw(g, paint);
		} else {
			/*
			 * Determine the decoding array. Each pixel value will be
			 * translated to 0-1 using this array. If it is null then
			 * the pixel values will be used directly.
			 */
			double[] decode = parseDecodeArray(stream.getResolvedIgnoreCase(DECODE_KEY));

			/*
			 * Create an ImageDecoder for the given image stream. This will
			 * decode and filter the image data so it can be read in form of
			 * scan-lines. The channels parameter should be the same to the
			 * number of expected output channels from the ImageDecoder i.e.
			 * grayscale output has 1 channel, RGB output has 3 channels and
			 * CMYK output has 4 channels.
			 */
			ImageDecoder reader = ImageDecoder.createDecoder(stream, cs.getComponentCount());

			/*
			 * Paint the image using the scan-line buffer class. This will apply
			 * the mask and paint the image to the graphics. It will handle
			 * converting to the appropriate colorspace using the reader.
			 */
			ScanlineBuffer.paintImage(reader, mask, cs, decode, g, paint);
		}

		// restore the previous tranformation

		g.restoreToCount(saveCount);
	}

    public void setContentState(VisibilityGate contentState) {
        this.contentState = contentState;
    }

    /*
     * Read the decode array. Returns null if it is missing or only holds the
     * default [0 1] ranges.
     */
	protected static double[] parseDecodeArray(PdfObject decodeObj) throws PDFException {
		// A null result means the samples are used without remapping.
		double[] decode = null;

		if (decodeObj != null && decodeObj instanceof PdfArray) {
			PdfArray array = (PdfArray) decodeObj;

			// read decode array
			int count = array.size();
			double[] decodeData = new double[count];
			for (int i = 0; i < array.size(); i++) {
				decodeData[i] = NumberParser.toDouble(array.getObject(i));
			}

			// Only complete pairs are compared, so a trailing odd entry is ignored. One pair other
			// than [0 1] keeps the whole array. For example, [0 1 0 1] gives null and [0 1 1 0] is
			// returned as is.
			for (int i = 0; i + 1 < count; i += 2) {
				if (decodeData[i] != 0.0 || decodeData[i + 1] != 1.0) {
					decode = decodeData;
					break;
				}
			}

		}
		return decode;
	}

	/**
	 * Return an ImageDecoder object which can be used to
	 * extract scan-line information from the image. 
	 * 
	 * @return ImageDecoder
	 * @throws PDFException
	 */
	public abstract ImageDecoder createReader() throws PDFException;

	/**
	 * Get the ImageMask for this image. The mask is used to
	 * provide transparent or semi-transparent alpha paint data,
	 * or a color to mask out.
	 *
	 * @return ImageMask
	 */
	public abstract ImageMask getMask();

    public abstract double[] getDecodeArray();

    public boolean isVisible() {
        // An image with no content state counts as visible.
        return contentState == null || contentState.isVisible();
    }

    public abstract ColorSpace getColorSpace();

    public VisibilityGate getContentState() {
        return contentState;
    }

	public abstract int getWidth();

	public abstract int getHeight();

}
