package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.colorspace.ColorConverter;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;
import com.solvalio.viewer.cache.ErrorDialogHelper;

/**
 * An image renderer that draws the image samples as the alpha of a single color.
 *
 */
public class AlphaMaskRenderer implements ImageRenderer {
	/**
	 * One row of pixels.
	 */
	private int[] pixels;
	/**
	 * The color drawn under the mask.
	 */
	private int color;
	
	/**
	 * The width of one row of pixels.
	 */
	private int width;

	@Override
	public ColorConverter getColorMapping () {
		return null;
	}

	/**
	 * Render one row of pixels.
	 */
	@Override
	public void render(int y, int[][] pixel, android.graphics.Canvas canvas, android.graphics.Paint paint, ColorConverter colorInfo) {
		// Only the first component row is used; pixel[0] must not be longer than the width given
		// to the constructor.
		for (int i = 0; i < pixel[0].length; i++) {
			/* Alpha is the inverted sample value */
			pixels[i] = ((0xFF - pixel[0][i]) << 24) | color;
		}
		// Drawing goes through the shared lock only when the helper says it is needed, so unlocked
		// draws stay possible.
		if (ErrorDialogHelper.needsDrawLock()) {
			synchronized (ErrorDialogHelper.DRAW_LOCK) {
				canvas.drawBitmap(pixels, 0, pixels.length, 0, y, width, 1, true, paint);
			}
		}else
			canvas.drawBitmap(pixels, 0, pixels.length, 0, y, width, 1, true, paint);

	}

	/**
	 * Draw the image on the graphics context.
	 * 
	 * @param dec Image decoder that will produce pixel values.
	 * @param decodeArr Decode values for the image.
	 * @param color Color to draw through the mask.
	 * @param g Graphics context to render to.
	 */
	public static void drawImage(ImageDecoder dec, double decodeArr[], int color, Canvas g) throws PDFException {
		AlphaMaskRenderer renderer = new AlphaMaskRenderer(color, dec.getWidth());

		// When create returns null, samples reach the renderer without decode mapping.
		ImageRenderer imageRenderer = ScanlineBuffer.createDecodedPainter(decodeArr, dec.getBitsPerComponent(), renderer);
		if (imageRenderer == null) {
			dec.drawImage(renderer, g,  null);
		} else {
			dec.drawImage(imageRenderer, g,  null);
		}
		
	}

	/**
	 * Create a new alpha mask render.
	 * 
	 * @param color Color to draw through the mask.
	 * @param width width of image.
	 */
	private AlphaMaskRenderer(int color, int width) {
		pixels = new int[width];
		// The alpha byte is cleared so render can put the mask value there.
		this.color = color & 0x00FFFFFF;
		this.width = width;
	}
}
