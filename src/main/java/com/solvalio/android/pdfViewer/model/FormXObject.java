/*
 * Holds one parsed form object and replays its content stream onto a canvas or content handler
 * under the form's matrix and resources. The drawing methods save the target's graphics state,
 * apply this matrix, and for drawTo and paintTo swap in the form's resources. They run the content
 * stream, then restore everything in reverse order. renderGrayscalePixels renders through renderTo
 * into an offscreen bitmap and turns it into an alpha mask, recording the mask's size and clip
 * rectangle on the instance.
 */
package com.solvalio.android.pdfViewer.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PathCanvasRenderer;
import com.solvalio.android.pdf.content.PathContentHandler;
import com.solvalio.android.pdf.content.TextRenderer;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.PeekableInput;

import java.io.IOException;

public class FormXObject {
	
	private PDFStream source;
	
	private ResourceContext resources;
	private PageResources formResources;
	/**
	 * clipRect stays null until renderGrayscalePixels sets it.
	 */
	private RectF boundingBox, clipBox, cropBox, clipRect;
	private VisibilityGate optionalContent;
	private Matrix matrix;

	private boolean hasGroup;

	private boolean isolated;
	
	private Picture picture;
	/**
	 * height and width are set only by renderGrayscalePixels and describe the last mask produced.
	 */
	public int height;
	public int width;
	
	public FormXObject ( PDFStream source, ResourceContext resources, PageResources formResources, RectF clipBounds, RectF boundingBox, RectF cropBox, VisibilityGate optionalContent, Matrix matrix, boolean hasGroup, boolean isolated ) {
		this.source = source;
		this.resources = resources;
		this.formResources = formResources;
		this.clipBox = clipBounds;
		this.boundingBox = boundingBox;
		this.cropBox = cropBox;
		this.optionalContent = optionalContent;
		this.matrix = matrix;
		this.hasGroup = hasGroup;
		this.isolated = isolated;
	}
	
	public RectF getClipRect() { 
		return clipRect;
	}
	
	public RectF getCropBox() { 
		return cropBox;
	}
	
	public RectF getBoundingBox() { 
		return boundingBox;
	}
	
	public boolean isVisible() {
		// A form with no optional-content entry is always visible.
		return optionalContent == null || optionalContent.isVisible();
	}
	
	/**
	 * Returns a new rectangle, leaving boundingBox unchanged.
	 */
	public RectF getTransformedBounds() { 
		RectF bounds = new RectF();
		matrix.mapRect(bounds,boundingBox);
		return bounds;
	}
	
	public void renderTo (Canvas canvas, Matrix matrix) throws PDFException {
		int saveCount = canvas.save();
				
		canvas.concat(this.matrix);
				
		//Render the stream
		PathCanvasRenderer renderer = new PathCanvasRenderer ( formResources, resources, canvas, matrix );
		renderer.processStream( new PeekableInput ( source.getContentBytes() ));
		
		canvas.restoreToCount(saveCount);
	}
	
	public void renderScaled ( Canvas canvas, RectF bbox ) throws PDFException {

		//Save the current graphics state
		int saveCount = canvas.save();
		
		//Only map the form onto the target box when the crop box has an area
		if ( cropBox.width() > 0 && cropBox.height() > 0 ) {
						
			//Setup a base transform so we render right side up with (0,0) at the upper left
			Matrix matrix = new Matrix();
			// Flips the y axis and shifts by the target height so y grows downward from the
			// top-left corner.
			matrix.setValues(PaintFactory.matrixValues( 1, 0, 0, -1, 0, bbox.height()));
			canvas.concat(matrix);
					
			//Scale the crop box to fit the target box
			canvas.scale( (bbox.left - bbox.right) / (cropBox.left - cropBox.right),
					(bbox.top-bbox.bottom) / (cropBox.top-cropBox.bottom) );
						
			//Move the crop box origin to the target origin
			canvas.translate(-cropBox.left, -cropBox.top);
						
			//Setup the form transform
			canvas.concat(this.matrix);
		}
		
		//Render the stream
		PathCanvasRenderer renderer = new PathCanvasRenderer ( formResources, resources, canvas, new Matrix() );
		// With an empty crop box the stream is drawn with no fitting transform at all.
		renderer.processStream( new PeekableInput ( source.getContentBytes() ));
			
		//Restore the graphics state
		canvas.restoreToCount(saveCount);
	}

	public void drawTo( TextRenderer renderer ) throws PDFException {
		int saveCount = renderer.canvas.save();
		
		//Setup a new graphics state
		PageResources oldRC = renderer.getRenderContext();
		// The previous context and viewer are captured before the swap so they can be put back
		// after the nested stream finishes.
		ResourceContext oldViewer = renderer.getViewer();
		
		//Activate the transform for this form xobject
		renderer.canvas.concat(matrix);

		//Enter the xobjects resource context
		renderer.setRenderContext(formResources);
		renderer.setViewer( resources );
		
		//Render the stream
		renderer.processStream( new PeekableInput ( source.getContentBytes() ));
		
		//restore the old resource context
		renderer.setRenderContext(oldRC);
		renderer.setViewer(oldViewer);
		
		//restore the old graphics state
		renderer.canvas.restoreToCount(saveCount);
	}

	public void paintTo(PathContentHandler ch) throws PDFException {
		//Setup a new graphics state for this form
		ch.canvas.graphics.save();
		ch.canvas.graphics.concat(matrix);

		//Swap out the old resource context for the form xobjects context
		PageResources oldRC = ch.resources;
		// The handler's resources and renderFactory are swapped for the form's, then set back
		// after rendering, so nested forms keep their own context and hand back the outer one.
		ResourceContext oldViewer = ch.renderFactory;
		ch.resources = formResources;
		ch.renderFactory = resources;
		
		//Paint to the canvas
		ch.renderContent( new PeekableInput ( source.getContentBytes() ), hasGroup );
		
		//Reset the pevious resource context
		ch.resources=oldRC;
		ch.renderFactory = oldViewer;
		
		//Reset the previous graphics state
		ch.canvas.graphics.restore();
	}


	/**
	 * Renders the form into a mask whose alpha is the gray level of each rendered pixel.
	 */
	public int[] renderGrayscalePixels(int background, RectF clip, Matrix pixelMatrix, RectF definedArea, Matrix ctm ) throws PDFException, IOException {
		
		RectF clip2 = new RectF(clip);

		//Do the initial image sizing
		clipRect = new RectF(clip2);

		RectF mappedArea = new RectF();
		pixelMatrix.mapRect(mappedArea, definedArea);
		// Returns null when the clip and the mapped defined area do not overlap, which also avoids
		// creating a zero-size bitmap.
		if (!clipRect.intersect(mappedArea)) return null;

		// Create blank image
		Bitmap maskBitmap = Bitmap.createBitmap((int)clipRect.width(), (int)clipRect.height(), Bitmap.Config.ARGB_8888);

		//Initialize the buffer using the specified background color
		Canvas c = new Canvas(maskBitmap);

		//Translate the defined area to the bounds of the buffer
		c.translate(-clip.left, -clip.top);
		// clip2 equals clip, so the two translations together shift by -clipRect.left and
		// -clipRect.top, putting the intersected area's corner at the bitmap origin.
		c.translate(clip2.left-clipRect.left, clip2.top-clipRect.top);

		//Execute the matrix
		c.concat(pixelMatrix);

		//Apply the background color
		c.drawColor(background);
		
		//Render the form
		this.renderTo(c, ctm);

		int[] data = new int[maskBitmap.getWidth()*maskBitmap.getHeight()];
		maskBitmap.getPixels(data, 0, maskBitmap.getWidth(), 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
		width = maskBitmap.getWidth();
		height = maskBitmap.getHeight();
		for (int i = 0; i < height; i++){
			for (int j = 0; j < width; j++){
				int a = data[i*width+j];
				// The three weights sum to 1, so white (255,255,255) gives 255 and pure red gives
				// 73.
				int gray = (int)(Color.red(a)*0.289F + Color.green(a)*0.577F + Color.blue(a)*0.134F);
				// Each pixel becomes white with the gray level as its alpha.
				data[i * width + j] = gray << 24 | 0xffffff;
			}
		}

		return data;
	}

}
