package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.common.PaintFactory;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PathCanvasRenderer;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PeekableInput;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.util.Vector;

/**
 * Implements a pattern type 1 (tiling pattern)
 * 
 */
public class TilingPattern implements PatternPainter
{
	/**
	 * The bounding box for a single tile of the pattern
	 */
	private RectF bounds;
	protected double xStep, yStep;
	private PDFStream stream;

	private Picture cachedPicture;
	protected Matrix patternMatrix;
	private PageResources resources;
	private boolean dirty;
	protected Vector items;

	private int paintKey;

	/**
	 * Records the tile content stream once into a Picture and replays it for every repeat; later
	 * calls return the same Picture even if recording failed partway.
	 */
	private Picture renderTile()
	{
		if (cachedPicture == null)
		{
			cachedPicture = new Picture();
			// Recording size comes from the truncated BBox width and height, so a box 10.7 wide
			// records 10 units.
			Canvas c = cachedPicture.beginRecording((int)bounds.width(), (int)bounds.height());
			try
			{
				PathCanvasRenderer renderer = new PathCanvasRenderer(resources, new ResourceContext(), c, new Matrix());
				renderer.processStream(new PeekableInput(stream.getDecodedData()));
			}
			catch (Exception e)
			{
				// A broken content stream leaves a partial tile rather than aborting page
				// painting.
				Log.e("", Log.getStackTraceString(e));
			}
		}
		return cachedPicture;
	}

	public void setPaintKey(int paintKey)
	{
		// Only marks the pattern dirty; the cached tile Picture is not cleared here.
		this.paintKey = paintKey;
		this.dirty = true;
	}

	@Override
	public void paintClipped(Path path, Canvas canvas, Matrix matrix, Paint p)
	{
		// if there is no intersection of the tiling with the clip path, just return
		Rect r = canvas.getClipBounds();
		RectF boundsFp = new RectF();
		path.computeBounds(boundsFp, false);
		Rect pathBounds = new Rect((int)boundsFp.left, (int)boundsFp.top, (int)boundsFp.right, (int)boundsFp.bottom);
		if (!Rect.intersects(r, pathBounds))
			return;
		
		// Every exit after this point must restore to this state, or the pattern transform leaks
		// into later drawing.
		int state = canvas.save();
		
		RectF tileBounds = new RectF();
		Matrix patternToPage = new Matrix(), pageToPattern = new Matrix();
		patternMatrix.invert(patternToPage);
		matrix.invert(pageToPattern);
		
		// the clip path is defined in the page coordinate system. here we compute the path position
		// in the pattern coordinate system, then compute the bounds of that path
		Path clipPath = new Path(path);
		// Maps the path by matrix and then by the inverse pattern matrix, giving its bounds in
		// pattern space.
		clipPath.transform(matrix);
		clipPath.transform(patternToPage);
		clipPath.computeBounds(tileBounds, true);

		// set the canvas transform to that of the pattern
		canvas.concat(pageToPattern);
		canvas.concat(patternMatrix);

		// only the part of the path that is visible on the canvas needs tiles
		if (!tileBounds.intersect(new RectF(canvas.getClipBounds())))
		{
			canvas.restoreToCount(state);
			return;
		}
		
		// find the initial tile, as the bounds are tested against the current clip, although the canvas itself
		// is translated so that painting at 0, 0 uses the first tile, tiling/clipping is computed from (xStart, yStart)
		double startX = xStep == 0 ? 0 : Math.floor(tileBounds.left / xStep) * xStep;
		double startY = yStep == 0 ? 0 : Math.floor(tileBounds.top / yStep) * yStep;
		// make sure to include any potentially visible initial tiles
		if (xStep != 0 && startX - xStep + bounds.right > tileBounds.left)
			startX -= Math.ceil((startX + bounds.right - tileBounds.left) / xStep - 1) * xStep;
		if (yStep != 0 && startY - yStep + bounds.bottom > tileBounds.top)
			startY -= Math.ceil((startY + bounds.bottom - tileBounds.top) / yStep - 1) * yStep;
		
		// move to the initial tile, the tile is then painted for each repeat
		canvas.translate((float)startX, (float)startY);
		
		if (xStep > 0.0 && yStep > 0.0)
		{
			// Loop ends once a tile's left edge, origin plus bounds.left, would pass the right
			// edge of the visible area.
			for (double x = startX; x < tileBounds.right - bounds.left; x += xStep)
			{
				// Each column saves its state so the vertical translations are undone before
				// moving right.
				int repeatState = canvas.save();
				for (double y = startY; y < tileBounds.bottom - bounds.top; y += yStep)
				{
					canvas.drawPicture(renderTile());
					canvas.translate(0, (float)yStep);
				}
				// restore the transform after the vertical repeat
				canvas.restoreToCount(repeatState);
				// move for next horizontal repeat
				canvas.translate((float)xStep, 0);
			}
		}
		else if (xStep > 0.0)
		{
			while (startX < tileBounds.right)
			{
				canvas.drawPicture(renderTile());
				canvas.translate((float)xStep, 0);
				startX += xStep;
			}
		}
		else if (yStep > 0.0)
		{
			while (startY < tileBounds.bottom)
			{
				canvas.drawPicture(renderTile());
				canvas.translate(0, (float)yStep);
				startY += yStep;
			}
		}
		else
		{
			// Both steps zero: one tile is drawn at the start position.
			canvas.drawPicture(renderTile());
		}
		
		canvas.restoreToCount(state);
	}

	@Override
	public void paintUnclipped(Path p, Canvas canvas, Matrix matrix, Paint paint)
	{
	}

	/**
	 * Create an object to represent a pdf tiling pattern
	 * 
	 * @param stream the stream defining the pattern
	 * @param parent the parent resources to link
	 * @throws PDFException if missing required pattern data
	 */
	public TilingPattern(PDFStream stream, PageResources parent) throws PDFException
	{
		// BBox, XStep and YStep are required; a missing entry throws from the parsers or the cast.
		bounds = PdfConversions.toRect((PdfArray)stream.getResolvedIgnoreCase(PatternFactory.KEY_BBOX));
		// Xstep may be zero, in which case the tiles are not repeated horizontally
		xStep = Math.abs(NumberParser.toDouble(stream.getResolvedIgnoreCase(PatternFactory.KEY_X_STEP)));
		// Ystep may be zero, in which case the tiles are not repeated vertically
		yStep = Math.abs(NumberParser.toDouble(stream.getResolvedIgnoreCase(PatternFactory.KEY_Y_STEP)));

		this.stream = stream;

		// if no pattern matrix, then identity
		patternMatrix = new Matrix();
		if (stream.getResolvedIgnoreCase(PatternFactory.KEY_MATRIX) != null)
		{
			PdfArray matrix = (PdfArray)stream.getResolvedIgnoreCase(PatternFactory.KEY_MATRIX);
			// PDF matrix order a b c d e f is passed straight through to PaintFactory to build the
			// Android matrix.
			float[] values = PaintFactory.buildMatrix(NumberParser.toFloat(matrix.getObject(0)),
					NumberParser.toFloat(matrix.getObject(1)), 
					NumberParser.toFloat(matrix.getObject(2)), 
					NumberParser.toFloat(matrix.getObject(3)),
					NumberParser.toFloat(matrix.getObject(4)),
					NumberParser.toFloat(matrix.getObject(5)));
			patternMatrix.setValues(values);
		}
		// Pattern resources chain to the parent so names not found in the pattern fall back to the
		// page.
		resources = new PageResources(parent, (PdfDictionary)stream.getResolvedIgnoreCase(PatternFactory.KEY_RESOURCES));
	}

}
