/*
 * Holds the size, depth and sample stream shared by all decoders, and draws the visible part of an
 * image. The PDFStream constructor reads and validates the dictionary's Width, Height and
 * BitsPerComponent, and the factory hands off by component count. drawImage sizes one packed row
 * and skips the rows above the clip. Then, for each visible row, it reads the bytes, has the
 * subclass's unpackRow expand them into per-component int arrays, and passes them to the renderer
 * with its color converter.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorConverter;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ImageDecoder {
	protected DataInputStream input;
	protected int width;
	protected int height;
	protected int rowIndex = 0;
	protected int bitsPerComponent;
	protected int components;

	public ImageDecoder(PDFStream imagestream, int numComponents) throws PDFException {
		input = new DataInputStream(imagestream.getInputStream());
		width = NumberParser.parseInt(imagestream.get("Width")) ;
		height = NumberParser.parseInt(imagestream.get("Height"));
		bitsPerComponent = NumberParser.parseInt(imagestream.get("BitsPerComponent"));
		components = numComponents;
		// The size product is computed in long, so a huge width times components times bits is
		// rejected instead of wrapping; components below 1 count as 1 here.
		if (width < 0 || height < 0 || bitsPerComponent <= 0 || bitsPerComponent > 16
				|| (long) width * Math.max(components, 1) * bitsPerComponent > Integer.MAX_VALUE) {
			throw new PDFException("Invalid image dimensions: " + width + "x" + height + ", bits: " + bitsPerComponent);
		}
	}

	public int getBitsPerComponent() {
		return bitsPerComponent;
	}

	public ImageDecoder(DataInputStream is, int width, int height, int bits, int components) {
		this.input = is;
		this.width = width;
		this.height = height;
		this.bitsPerComponent = bits;
		this.components = components;
	}
	
	protected Rect clipToImage(Canvas g){
		Rect cliprect = g.getClipBounds();
		// Widens the canvas clip by one pixel on each side, then clamps it to the image: top 0
		// becomes -1 and then 0, and bottom 100 on a 50-row image becomes 50.
		cliprect.top--;
		cliprect.top = (cliprect.top < 0) ? 0 : cliprect.top;
		cliprect.bottom++;
		cliprect.bottom = (cliprect.bottom > height) ? height : cliprect.bottom;
		cliprect.left--;
		cliprect.left = (cliprect.left < 0) ? 0 : cliprect.left;
		cliprect.right++;
		cliprect.right = (cliprect.right > width) ? width : cliprect.right;
		
		return cliprect;		
	}

	public static ImageDecoder createDecoder(PDFStream imagestream, int numComponents) throws PDFException {
		if (numComponents == 1){
			return GrayscaleDecoder.createGrayscaleDecoder(imagestream);			
		}else{
			return BitDepthDecoder.createDecoder(imagestream, numComponents);
		}
	}
	
	public final void drawImage(ImageRenderer renderer, Canvas g, Paint p){
		try{
			// Packed bytes per row: width 10 with 1 component at 1 bit gives ceil(10 / 8.0) = 2,
			// and width 10 with 3 components at 4 bits gives 30 / 2 = 15.
			int rowbytes = (int) Math.ceil((width * components) / (8F / bitsPerComponent));
			byte [] rowbuffer = new byte[rowbytes];
			int rowarray [] [] = new int [components] [];
			for (int i=0; i < components; i++){
				rowarray[i] = new int [width];
			}
						
			Rect cliprect = clipToImage(g);
			if (cliprect.top > 0){
				input.skip((long) cliprect.top * rowbytes);
			}
			
			ColorConverter cs = renderer.getColorMapping();
			
			for (int i = cliprect.top; i < cliprect.bottom; i++){
				input.readFully(rowbuffer);
				unpackRow(rowbuffer, rowarray, cliprect.left, cliprect.right);
				renderer.render(i, rowarray, g, p, cs);
			}
			
		} catch (IOException e){
			// An I/O failure, such as a stream that ends early, stops drawing at the current row
			// and is only logged.
			DebugFlags.logException(e);
		}
	}

	protected abstract void unpackRow(byte[] rowbuffer, int[][] rowarray, int start, int end);
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
}
