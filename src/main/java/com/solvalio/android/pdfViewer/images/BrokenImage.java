package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.render.GraphicsState;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;

/**
 * This class is an image that just shows a red frame with a big red X across it.
 *
 */
public class BrokenImage extends PdfImage {
	/**
	 * Width of the broken image.
	 */
	int width;
	/**
	 * Height of the broken image.
	 */
	int height;

	@Override
	public void draw (Canvas g, Paint paint) {
		// The box starts at (0,0) in the canvas's current coordinates, so any placement or scaling
		// comes from the canvas transform; the passed paint is ignored.
		Rect b = new Rect(0, 0, width, height);
		Paint ps=new Paint();
		ps.setColor(Color.RED);
		ps.setStyle(Paint.Style.STROKE);
		// The stroke is centered on each edge, so about 12 pixels of it fall outside the box.
		ps.setStrokeWidth(25);
		g.drawRect(b, ps);
		g.drawLine(b.left, b.top, b.right, b.bottom, ps);
		g.drawLine(b.left, b.bottom, b.right, b.top, ps);
	}

	public BrokenImage(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public ImageDecoder createReader() throws PDFException {
		return null;
	}

	@Override
	public ImageMask getMask() {
		return null;
	}

	@Override
	public double[] getDecodeArray() {
		return null;
	}

	@Override
	public ColorSpace getColorSpace () {
		return null;
	}

	@Override
	public int getWidth () {
		return width;
	}

	@Override
	public int getHeight () {
		return height;
	}

	/**
	 * Draws the same figure as draw, ignoring the state, while holding this object's lock.
	 */
	public synchronized void drawPlaceholder (android.graphics.Canvas g, GraphicsState state) {
		Rect b = new Rect(0, 0, width, height);
		Paint ps=new Paint();
		ps.setColor(Color.RED);
		ps.setStyle(Paint.Style.STROKE);
		ps.setStrokeWidth(25);
		g.drawRect(b, ps);
		g.drawLine(b.left, b.top, b.right, b.bottom, ps);
		g.drawLine(b.left, b.bottom, b.right, b.top, ps);
	}
}
