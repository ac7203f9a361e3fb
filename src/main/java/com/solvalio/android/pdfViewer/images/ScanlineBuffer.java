package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.colorspace.ColorConverter;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;
import com.solvalio.viewer.cache.ErrorDialogHelper;

/**
 * Renderer that converts each decoded row into packed pixels in a reusable buffer of width
 * entries. It then draws the row as a strip one pixel high at row lineNum.
 */
public class ScanlineBuffer implements ImageRenderer {

	private ColorSpace colorSpace;
	private AlphaRowWriter alphaMask;
	private int[] pixelBuffer;
	private int width;
	
	@Override
	public ColorConverter getColorMapping() {
		return colorSpace.createConverter();
	}
	
	/**
	 * Creates and returns an {@link ImageRenderer} for the given bit per pixel
	 * (bpp) value. The default one-to-one mapping will be used.
	 * 
	 * @param bpp
	 *            number of bits per pixel
	 * @param painter
	 *            input {@link ImageRenderer}
	 * @return new {@link ImageRenderer} instance or null
	 */
	private static ImageRenderer createBitPainter(int bpp, ImageRenderer painter) {

		// At 8 bits no remapping is needed. null tells the caller to paint with the plain
		// renderer.
		switch (bpp) {
			case 1:
				return new IndexRemapper(IndexRemapper.ASCENDING_2, painter);

			case 2:
				return new IndexRemapper(IndexRemapper.ASCENDING_4, painter);

			case 4:
				return new IndexRemapper(IndexRemapper.ASCENDING_16, painter);

			case 8:
				return null;

			default:
				// return a painter for any other bpp value
				return new ByteScaler(painter);
		}
	}

	/**
	 * Creates and returns a painter for the given decode array and
	 * bits-per-pixel values.
	 * 
	 * @param decodeArray
	 *            decode float array
	 * @param bpc
	 *            number of bits per pixel(bpp)
	 * @param painter
	 *            input painter
	 * @return the new painter instance or null
	 */
	public static ImageRenderer createDecodedPainter(double[] decodeArray, int bpc, ImageRenderer painter) {
		// Without a decode array the default ascending mapping applies.
		if (decodeArray == null) {
			return createBitPainter(bpc, painter);

		}else {
			for (int dap = 0; dap < decodeArray.length; dap += 2) {
				if (decodeArray[dap] != 0 || decodeArray[dap + 1] != 1) {
		
					for (int dna = 0; dna < decodeArray.length; dna += 2) {
						if (decodeArray[dna] != 1 || decodeArray[dna + 1] != 0) {
							// This is the largest sample value for the bit depth. For example, bpc
							// 4 gives 15.
							int max = (int) Math.pow(2, bpc) - 1;
							return new DecodeScaler(decodeArray, max, painter);
						}
					}

					// Pairs that are all [1 0] are handled by the inverting mapping instead of
					// general scaling; 8-bit samples have no such mapping and are scaled.
					if (bpc == 8)
						return new DecodeScaler(decodeArray, 255, painter);
					return createDefaultBitPainter(bpc, painter);
				}
			}
			
			return createBitPainter(bpc, painter);
		}
	}
	
	/**
	 * Creates and returns an {@link ImageRenderer} for the given bit per pixel
	 * (bpp) value. An inverting painter is created on the default
	 * bpp-to-unsigned byte mapping.
	 * 
	 * @param bpc
	 *            number of bits per pixel
	 * @param painter
	 *            input {@link ImageRenderer}
	 * @return new {@link ImageRenderer} instance or null
	 */
	private static ImageRenderer createDefaultBitPainter(int bpc, ImageRenderer painter) {

		switch (bpc) {
			case 1:
				return new IndexRemapper(IndexRemapper.DESCENDING_2, painter);

			case 2:
				return new IndexRemapper(IndexRemapper.DESCENDING_4, painter);

			case 4:
				return new IndexRemapper(IndexRemapper.DESCENDING_16, painter);

			case 8:
				return null;

			default:
				// return a painter for any other bpp value
				return new InvertingFilter(painter);
		}
	}
	
	@Override
	public void render(int lineNum, int[][] colorPlanes, Canvas canvas,
			Paint paint, ColorConverter colorSpace) {
		
		// The colorSpace parameter is used here, not the field. Conversion has to run first so the
		// mask writes its alpha into pixels that are already converted.
		colorSpace.toRgbPlanes(colorPlanes, pixelBuffer);
		if (alphaMask != null)
			alphaMask.writeAlphaPixels(lineNum, colorPlanes, pixelBuffer);
		
		if (ErrorDialogHelper.needsDrawLock())
		{
			synchronized(ErrorDialogHelper.DRAW_LOCK)
			{
				// hasAlpha is true only when a mask has written alpha values into the buffer.
				canvas.drawBitmap(pixelBuffer, 0, pixelBuffer.length, 0, lineNum, width, 1, 
						alphaMask != null, paint);				
			}
		}
		else
		{
			canvas.drawBitmap(pixelBuffer, 0, pixelBuffer.length, 0, lineNum, width, 1, 
					alphaMask != null, paint);
		}
	}
	
	/**
	 * Paints the image read by the decoder, applying the optional mask and
	 * decode array.
	 */
	public static void paintImage(ImageDecoder decoder, ImageMask imageMask, ColorSpace cs, double[] decode, Canvas canvas, Paint paint) throws PDFException {
		
		AlphaRowWriter mask = null;
		if (imageMask != null) {
			// The mask is sized to the decoder's dimensions, not to any target size.
			mask = imageMask.createImage(decoder.getWidth(), decoder.getHeight());
		}
		
		ImageRenderer renderer = new ScanlineBuffer(cs, mask, decoder.getWidth());
		ImageRenderer decoded = ScanlineBuffer.createDecodedPainter(decode, decoder.getBitsPerComponent(), renderer);
		
		if (decoded == null) {
			// Paint image data in two steps:
			// first, process color space conversion and write ARGB pixels
			// to an internal buffer; then copy the result to Canvas
			decoder.drawImage(renderer, canvas, paint);
			
		} else {
			// Paint image data in three steps:
			// first, decode values; then do color space conversion and write
			// ARGB pixels to an internal buffer; then copy the result
			// to Canvas
			decoder.drawImage(decoded, canvas, paint);
		}
	}
	
	public ScanlineBuffer(ColorSpace colorSpace, AlphaRowWriter alphaMask, int width) {
		this.colorSpace = colorSpace;
		this.alphaMask = alphaMask;
		// The buffer holds exactly one row, so each row must supply width samples.
		this.pixelBuffer = new int[width];
		this.width = width;
	}
	
}
