/*
 * Builds a PdfImage for an image stream. createImage reads the stream's image-mask flag, color
 * space, Mask or SMask entry and OC dictionary, then picks one subclass by a fixed order of filter
 * checks followed by color space checks. getImage puts a WeakCache keyed by the stream's reference
 * in front of createImage. loadImage first copies abbreviated keys to their full names and then
 * builds a new image without using the cache.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.WeakCache;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.colorspace.IndexedColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.pdfViewer.model.VisibilityGate;

/**
 * This class is responsible for creating PdfImage objects.
 *
 */
public class ImageFactory {

	/**
	 * Short inline-image key spellings, each copied by loadImage to the full name that createImage
	 * and the image classes read.
	 */
	private static final String FILTER_ABBR_KEY = "F";
	private static final String IMAGEMASK_KEY = "imagemask";
	private static final String BPC_ABBR_KEY = "BPC";
	private static final String HEIGHT_ABBR_KEY = "H";
	private static final String DECODE_KEY = "decode";
	private static final String IMAGEMASK_ABBR_KEY = "IM";
	private static final String DECODE_ABBR_KEY = "D";
	private static final String WIDTH_ABBR_KEY = "W";
	private static final String DECODE_PARMS_KEY = "DecodeParms";
	private static final String COLORSPACE_ABBR_KEY = "CS";
	private static final String DECODE_PARMS_ABBR_KEY = "DP";

	/**
	 * Keyed by PdfReference, and filled only for streams that have one.
	 */
	private WeakCache imageCache = new WeakCache();

	private PdfImage createImage(PDFStream stream, PageResources resList, ResourceContext rc) throws PDFException {
		try {
			// check imagemask entry
			if (stream.getResolvedIgnoreCase(IMAGEMASK_KEY) != null
					&& NumberParser.toBoolean(stream.getResolvedIgnoreCase(IMAGEMASK_KEY))) {
				// A true image-mask flag returns here, before the color space, mask or OC entries
				// are read, so this image never gets a content state.
				return new ImageMask2(stream);
			}

			// get color space
			ColorSpace colorSpace = RgbColorSpace.getInstance();
			// Without a ColorSpace entry RGB stays the default, which sends an image with none of
			// the checked filters to RawImage.
			PdfObject colorspace = stream.getResolvedIgnoreCase("ColorSpace");
			if (colorspace != null) {
				colorSpace = rc.getColorSpaces().getColorSpace(colorspace, resList, rc);
			}

			/*
			 * Check for a mask, which may be a colour to mask or another image
			 * stream, or for a soft mask.
			 */
			ImageMask mask = null;
			PdfObject maskObject = stream.getResolvedIgnoreCase("mask");
			// A Mask entry takes precedence over SMask; both kinds build ImageMask from the whole
			// stream, and the boolean marks the soft-mask case.
			if (maskObject != null) {
					mask = new ImageMask(stream, false, colorSpace);
			} else {
				PdfObject smask = stream.getResolvedIgnoreCase("smask");

				if (smask != null) {
						mask = new ImageMask(stream, true, colorSpace);
				}
			}
			
			VisibilityGate contentState = null;
			// The cast expects OC to resolve to a dictionary; the resulting gate is attached to
			// whichever image is returned below.
			PdfDictionary oCDict = (PdfDictionary) stream.getResolved("OC");
			if (oCDict != null) {
				contentState = new VisibilityGate(oCDict, rc.getDrawState());
			}

			// Filters are checked before the color space. JBIG2 is built from the stream alone, so
			// it gets neither the color space nor the mask.
			if (stream.hasFilter("DCTDecode") || stream.hasFilter("DCT")) {
				PdfImage jpegIm = new JpegImage(stream,  colorSpace, mask);
				jpegIm.setContentState(contentState);
				return jpegIm;
			}

			if (stream.hasFilter("JPXDecode")) {
				PdfImage jpxIm = new Jpeg2000Image(stream, colorSpace, mask);
				jpxIm.setContentState(contentState);
				return jpxIm;
			} else if (stream.hasFilter("JBIG2Decode")) {
				PdfImage jbig2Im = new Jbig2Image(stream);
				jbig2Im.setContentState(contentState);
				return jbig2Im;
			} else if (stream.hasFilter("ccittfaxdecode")) {
				PdfImage ccittim = new CCITTImage(stream, mask);
				ccittim.setContentState(contentState);
				return ccittim;
			} else if (colorSpace instanceof RgbColorSpace) {
				// Reached only when none of the checked filters apply: RGB goes to RawImage, gray
				// to SampledImage (not given the color space), indexed to IndexedImage, anything
				// else to ColorSpaceImage.
				PdfImage rawim = new RawImage(stream, mask);
				rawim.setContentState(contentState);
				return rawim;
			} else if (colorSpace instanceof GrayColorSpace) {
				PdfImage graySampledImage = new SampledImage(stream, mask);
				graySampledImage.setContentState(contentState);
				return graySampledImage;
			} else if (colorSpace instanceof IndexedColorSpace) {
				/*
				 * Indexed color spaces get special handling.
				 */
				PdfImage indexedImage = new IndexedImage(stream, (IndexedColorSpace) colorSpace, mask);
				indexedImage.setContentState(contentState);
				return indexedImage;
			}
			/*
			 * Otherwise use the generic color space image.
			 */
			PdfImage cm = new ColorSpaceImage(stream, colorSpace, mask);
			cm.setContentState(contentState);
			return cm;
		} catch (Throwable t) {
			// Any Throwable, constructor failures included, is recorded and replaced by a
			// BrokenImage sized from Width and Height rather than propagated.
			PDFErrorHandling.addError(t, "Error creating image: ");
			return new BrokenImage(NumberParser.toInt(stream.getResolvedIgnoreCase("Width")),
					NumberParser.toInt(stream.getResolvedIgnoreCase("Height")));
		}
	}

	/**
	 * Copies rather than moves: the short key stays in the stream, and an existing full-name entry
	 * is overwritten.
	 */
	private void renameEntry(PDFStream stream, String oldName, String newName) throws PDFException {
		if (stream.getResolvedIgnoreCase(oldName) != null) {
			stream.put(newName, stream.getResolvedIgnoreCase(oldName));
		}
	}

	public PdfImage getImage(PDFStream stream, PageResources resList, ResourceContext rc) throws PDFException {

		// first try to get a cached image
		PdfReference ref = stream.getReference();
		// A hit ignores resList and rc, so a cached image keeps the color space and content state
		// from its first creation.
		PdfImage im = (PdfImage) imageCache.get(ref);
		if (im != null) {
			return im;
		}

		// no existing image, so create the image and cache it
		im = createImage(stream, resList, rc);
		// Streams without a reference are rebuilt on every call.
		if (ref != null) {
			imageCache.put(ref, im);
		}

		return im;
	}

	public PdfImage loadImage(PDFStream stream, PageResources resList, ResourceContext rc) throws PDFException {

		// Must run before createImage, which looks up only the full names; a stream with W 10
		// gains Width 10.
		renameEntry(stream, COLORSPACE_ABBR_KEY, "ColorSpace");
		renameEntry(stream, BPC_ABBR_KEY, "BitsPerComponent");
		renameEntry(stream, DECODE_ABBR_KEY, DECODE_KEY);
		renameEntry(stream, FILTER_ABBR_KEY, "Filter");
		renameEntry(stream, HEIGHT_ABBR_KEY, "Height");
		renameEntry(stream, IMAGEMASK_ABBR_KEY, IMAGEMASK_KEY);
		renameEntry(stream, WIDTH_ABBR_KEY, "Width");
		renameEntry(stream, DECODE_PARMS_ABBR_KEY, DECODE_PARMS_KEY);

		return createImage(stream, resList, rc);
	}
}
