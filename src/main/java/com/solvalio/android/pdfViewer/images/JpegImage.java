/*
 * Draws JPEG (DCT) image data, either from a PDF image stream or from a raw JPEG stream given
 * directly. With the native decoder, only the clipped area is decoded and painted. The native path
 * chooses among a decode-array path, masked ARGB painting, color-space raster painting and plain
 * RGB. If the native path throws, the native flag is cleared and the image is instead decoded to
 * an Android Bitmap and scaled onto the canvas. The same bitmap decoding also supplies
 * getRawBitmap. Errors are logged and recorded, and a placeholder is drawn.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.imaging.BitmapUtils;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.errors.RenderError;
import com.solvalio.android.pdf.image.SampleDecoder;
import com.solvalio.android.pdf.nativ.JPEGDecoder;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.DeviceNColorSpace;
import com.solvalio.android.pdfViewer.colorspace.SeparationColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;
import com.solvalio.android.pdfViewer.images.painters.ARGBPainter;
import com.solvalio.android.pdfViewer.images.painters.CSPainter;
import com.solvalio.android.pdfViewer.images.painters.RGBPainter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JpegImage extends PdfImage implements SampledImage2 {

	/**
	 * Stays empty when the stream lists neither DCTDecode nor DCT, which makes paintDecoded read
	 * the fully decoded stream.
	 */
	private String filterName = "";
	private InputStream inputStream;
	private int width, height;
	private int decodedWidth, decodedHeight;
	/**
	 * Cleared after the first native failure, so later draws go straight to the bitmap fallback.
	 */
	private boolean nativeAvailable;
	private ImageMask resources;
	private PDFStream imageDict;
	private double[] decodeArray;
	private ColorSpace colorSpace;
	
	public JpegImage(PDFStream streamDictionary, ColorSpace clrSpace, ImageMask resources) throws PDFException {
		String DCTDecode = "DCTDecode";
		if (streamDictionary.hasFilter(DCTDecode)) {
			filterName = DCTDecode;
		} else if (streamDictionary.hasFilter("DCT")) {
			filterName = "DCT";
		}

		width = NumberParser.toInt(streamDictionary.getResolvedIgnoreCase("width"));
		height = NumberParser.toInt(streamDictionary.getResolvedIgnoreCase("height"));
		decodedWidth = width;
		decodedHeight = height;

		imageDict = streamDictionary;
		this.resources = resources;
		this.colorSpace = clrSpace;
		this.nativeAvailable = JPEGDecoder.isNativeAvailable();
		this.decodeArray = parseDecodeArray(streamDictionary.getResolvedIgnoreCase("decode"));
	}

	/**
	 * A raw stream carries no dictionary, mask or decode array. Because inputStream is non-null,
	 * paintAny sends it to paintRaw. The stream is kept marked at its start, so each decode reads it
	 * from there again.
	 */
	public JpegImage(InputStream inputStream, int width, int height) throws PDFException{
		this.inputStream = new BufferedInputStream(inputStream);
		this.inputStream.mark(Integer.MAX_VALUE);
		this.width = width;
		this.height = height;
		decodedWidth = this.width;
		decodedHeight = this.height;
		this.nativeAvailable = JPEGDecoder.isNativeAvailable();
	}

	/*
     * (non-Javadoc)
	 * 
	 * @see
	 * com.solvalio.android.pdfViewer.images.PdfImage#draw(android.graphics.Canvas
	 * , android.graphics.Paint)
	 */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		try {
			if (nativeAvailable) {
				try {
					boolean antiAlias = paint.isAntiAlias();

					// Anti-aliasing is turned off for the native paint and restored after a normal
					// return; the int result of paintAny is not examined here.
					paint.setAntiAlias(false);
					paintAny(canvas, paint);
					paint.setAntiAlias(antiAlias);
					return;
				} catch (Throwable e) {
					nativeAvailable = false;
				}
			}

			paintBitmap(canvas, paint);
		} catch (Throwable t) {
			t.printStackTrace();
			DebugFlags.logException(t);
			PDFErrorHandling.addError(t, "Error creating image: ");
			drawPlaceholder(canvas);
		}
	}
	
	/**
	 * Example: a clip of (0,0)-(50,50) on a 40 pixel wide, 100 pixel high image gives left 0, top
	 * 0, right 40, bottom 51.
	 */
	protected Rect clampClipBounds(Canvas canvas) {
		Rect r = canvas.getClipBounds();

		// grow the clip by one pixel on each side, limited to the image bounds
		r.top = r.top - 1;
		r.top = r.top < 0 ? 0 : r.top;

		r.bottom = r.bottom + 1;
		r.bottom = r.bottom > height ? height : r.bottom;

		r.left = r.left - 1;
		r.left = r.left < 0 ? 0 : r.left;

		r.right = r.right + 1;
		r.right = r.right > width ? width : r.right;

		return r;
	}
	
	private int paintAny(Canvas canvas, Paint paint) throws PDFException {
		// Raw JPEG images must be drawn differently than decoded JPEG
		// images - this must be checked first.
		if (inputStream != null) {
			return paintRaw(canvas, paint);
		}

		return paintDecoded(canvas, paint);
	}

	private int paintDecoded(Canvas canvas, Paint paint) throws PDFException {
		Rect r = clampClipBounds(canvas);

		if (r.width() <= 0 || r.height() <= 0)
			return 0;

		// With a DCT filter name, the stream is read only up to that filter, so the native decoder
		// receives the still-encoded JPEG bytes.
		InputStream iStream = !NumberParser.isEmpty((Object) filterName) ? imageDict.getStreamUpToFilter(filterName, (PdfDictionary[]) null)
				: imageDict.getDecodedStream();
		if (decodeArray != null) {
			return JPEGDecoder.decodeAndPaintDecode(iStream, decodeArray, canvas, r.left, r.top, r.right, r.bottom,
					paint);
		} else if (resources != null) {
			AlphaRowWriter alphaMask = resources.createImage(width, height);
			// A missing mask or a color-key mask leads to plain RGB painting; other masks supply
			// per-pixel alpha through ARGBPainter.
			if (alphaMask == null || alphaMask instanceof ColorKeyMask) {
				return JPEGDecoder.decodeAndPaintRGB(iStream, new RGBPainter(canvas, paint), r.left, r.top, r.right,
						r.bottom);
			} else {
				return JPEGDecoder.decodeAndPaintAlpha(iStream, new ARGBPainter(canvas, paint, alphaMask), r.left, r.top,
						r.right, r.bottom);
			}
		} else {
			// DeviceN and Separation samples are handed to CSPainter with the image's color space;
			// all other spaces are painted as RGB.
			if (colorSpace instanceof DeviceNColorSpace || colorSpace instanceof SeparationColorSpace) {
				return JPEGDecoder.decodeAndPaintRaster(iStream, new CSPainter(canvas, paint, colorSpace, width), r.left, r.top, r.right, r.bottom);
			} else {
				int retVal = JPEGDecoder.decodeAndPaintRGB(iStream, new RGBPainter(canvas, paint), r.left, r.top, r.right, r.bottom);
				return retVal;
			}
		}
	}

	private int paintRaw(Canvas canvas, Paint paint) throws PDFException {
		Rect r = clampClipBounds(canvas);

		if (r.width() <= 0 || r.height() <= 0)
			return 0;

		RGBPainter painter = new RGBPainter(canvas, paint);
		// rawStream rewinds to the start first, so a retry or fallback decode reads the whole JPEG
		// again.
		return JPEGDecoder.decodeAndPaintRGB(rawStream(), painter, r.left, r.top, r.right, r.bottom);
	}

	private void paintBitmap(Canvas canvas, Paint paint) throws PDFException {
		Bitmap bitmap = decodeBitmap();
		if (bitmap == null) {
			PDFErrorHandling.addError(new RenderError("Unsupported JPEG Image"));
			if (imageDict != null) {
				Log.e("ImageJPEG", "Unsupported JPEG Image: " + imageDict.getDictionaryString());
			}
			drawPlaceholder(canvas);
		} else {
			// Example: a 200 pixel wide image decoded into a 100 pixel wide bitmap gives scaleX 2;
			// save and restore keep the scale from affecting later drawing.
			float scaleX = width / (float) bitmap.getWidth();
			float scaleY = height / (float) bitmap.getHeight();

			canvas.save();
			canvas.scale(scaleX, scaleY);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			canvas.restore();
			
			// The bitmap is freed right after drawing, since it is decoded again on each draw.
			BitmapUtils.recycle(bitmap);
		}
	}

	private Bitmap decodeBitmap() throws PDFException {
		if (inputStream != null) {
			return BitmapFactory.decodeStream(rawStream());
		}

		return BitmapUtils.decodeImage(width, height, filterName, imageDict);
	}

	private InputStream rawStream() throws PDFException {
		try {
			// Returns to the mark set in the raw-stream constructor; an IOException here is
			// rethrown as PDFException.
			inputStream.reset();
		} catch (IOException e) {
			throw new PDFException(e.getMessage(), e);
		}
		return inputStream;
	}
	
	/*** ImageData ***/

    /* (non-Javadoc)
     * @see com.solvalio.android.pdfViewer.images.PdfImage#createReader()
     */
    @Override
    public ImageDecoder createReader() throws PDFException {
        // No ImageDecoder is offered for JPEG data, so callers receive null, as they do from
        // getColorSpace.
        return null;
    }

	@Override
	public ColorSpace getColorSpace() {
		return null;
	}

	@Override
	public double[] getDecodeArray() {
		return decodeArray;
	}

	@Override
	public ImageMask getMask() {
		return resources;
	}

	@Override
	public int getWidth() {
		return decodedWidth;
	}

	@Override
	public int getHeight() {
		return decodedHeight;
	}

	@Override
	public SampleDecoder getRawBitmap() {
		try {
			Bitmap bitmap = decodeBitmap();
			byte[] pixels = null;
			if (bitmap != null) {
				// The bitmap's pixels are converted to bytes and wrapped as 8-bit gray samples of
				// the declared width and height; when the bitmap is null, null pixels are passed
				// on.
				pixels = BitmapConverter.toBytes(bitmap);
			}
			BitmapUtils.recycle(bitmap);
			
			return SampleDecoder.create(pixels, width, height, Palettes.GRAY_8BIT, 8);
		} catch (Throwable t) {
			// Any failure is logged and the method returns null.
			DebugFlags.logException(t);
		}

		return null;
	}
	
}
