package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorConverter;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.function.FunctionEvaluator;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.viewer.cache.ErrorDialogHelper;

/**
 * Implements a shading pattern with an axial shading
 */
public class AxialShading extends ShadingBase implements PatternPainter
{
	/**
	 * Reusable output buffer so the function can refill the same color array for each pixel.
	 */
	class ColorHolder
	{
		float[] color;
	}
	private float[] coords = new float[4];
	private float[] domain = new float[] { 0, 1 };
	private ColorSpace colorMapper;
	private Matrix inverseMatrix;
	private ShadingFunction shadingFunction;
	private double lengthSquared;
	private int extendStartColor;
	private int extendEndColor;
	private boolean horizontal = false;
	private boolean vertical = false;

	/**
	 * Projects the point onto the axis from start to end; t 0 is the start point and t 1 the end.
	 */
	private int colorAt(double x, double y, FunctionEvaluator function,
			ColorConverter converter, float[] domainHolder, ColorHolder colorHolder) throws PDFException
	{
		// here [x0, y0] is the start point, and [x1, y1] is the end point
		float x0 = coords[0];
		float y0 = coords[1];
		float x1 = coords[2];
		float y1 = coords[3];

		// t = ((x1 - x0)(x - x0) + (y1 - y0)(y - y0)) / ((x1 - x0)^2 + (y1 - y0)^2)
		double t = ((x1 - x0) * (x - x0) + (y1 - y0) * (y - y0)) / lengthSquared;
		// outside range 0..1 use the extend colors
		if (!(t >= 0 && t <= 1))
			return t < 0 ? extendStartColor : extendEndColor;

		// using this t, compute an input for the function by mapping the range 0..1 to the functions domain
		domainHolder[0] = (float)(domain[0] + t * (domain[1] - domain[0]));
		colorHolder.color = function.evaluate(domainHolder, colorHolder.color);
		return converter.toRgb(colorHolder.color);
	}

	@Override
	public void paintUnclipped(Path path, Canvas canvas, Matrix matrix, Paint paint)
	{	if (path == null)
			return;
		
		canvas.save();
		
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		canvas.concat(inverse);

		Rect clipBounds = canvas.getClipBounds();
		// Nothing is drawn when the clip has zero area.
		if (clipBounds.width() == 0 || clipBounds.height() == 0)
		{
			canvas.restore();
			return;
		}
		
		RectF pathRectF = new RectF();
		path.computeBounds(pathRectF, false);
		matrix.mapRect(pathRectF);
		// Bounds are truncated to ints, so fractional edges may lose part of a pixel.
		Rect bounds = new Rect((int)pathRectF.left, (int)pathRectF.top, (int)pathRectF.right, (int)pathRectF.bottom);
		if (bounds.width() == 0 || bounds.height() == 0)
		{
			canvas.restore();
			return;
		}

		// only the visible part of the path needs to be filled
		if (!bounds.intersect(clipBounds))
		{
			canvas.restore();
			return;
		}

		// if all of the path requested is clipped, exit
		if (!canvas.quickReject(pathRectF, Canvas.EdgeType.AA))
			fillBitmap(canvas, bounds, paint);
		
		canvas.restore();
	}

	private void fillBitmap(Canvas canvas, Rect bounds, Paint paint)
	{
		try
		{
			// One ARGB int per pixel of the visible bounds; large bounds mean large allocations.
			int[] data = new int[bounds.width() * bounds.height()];
			FunctionEvaluator function = shadingFunction.createEvaluator();
			ColorConverter converter = colorMapper.createConverter();

			float[] domainHolder = new float[1];
			ColorHolder colorHolder = new ColorHolder();
			// When the axis is horizontal, color depends only on x, so one sample per column is
			// enough; vertical uses one per row.
			if (horizontal)
				fillByColumn(bounds, data, inverseMatrix, function, converter, domainHolder, colorHolder);
			else if (vertical)
				fillByRow(bounds, data, inverseMatrix, function, converter, domainHolder, colorHolder);
			else
				fillPixels(bounds, data, inverseMatrix, function, converter, domainHolder, colorHolder);
			canvas.drawBitmap(data, 0, bounds.width(), bounds.left, bounds.top, bounds.width(), bounds.height(), true, paint);
		}
		catch (Throwable t)
		{
			ErrorDialogHelper.showError(t);
		}
	}

	private void fillByColumn(Rect bounds, int[] data, Matrix inverse, FunctionEvaluator function,
			ColorConverter converter, float[] domainHolder, ColorHolder colorHolder) throws PDFException
	{
		for (int x = 0; x < bounds.width(); x++)
		{
			float[] points = new float[] { bounds.left + x, bounds.top };
			inverse.mapPoints(points);
			int color = colorAt(points[0], points[1], function, converter, domainHolder, colorHolder);
			// fill in the column
			for (int y = 0; y < bounds.height(); y++)
			{
				// Row-major layout: index is x plus width times y.
				data[x + bounds.width() * y] = color;
			}
		}
	}

	private void fillByRow(Rect bounds, int[] data, Matrix inverse, FunctionEvaluator function,
			ColorConverter converter, float[] domainHolder, ColorHolder colorHolder) throws PDFException
	{
		for (int y = 0; y < bounds.height(); y++)
		{
			float[] points = new float[] { bounds.left, bounds.top + y };
			inverse.mapPoints(points);
			int color = colorAt(points[0], points[1], function, converter, domainHolder, colorHolder);
			int base = bounds.width() * y;
			for (int x = 0; x < bounds.width(); x++)
			{
				data[base + x] = color;
			}
		}
	}

	private void fillPixels(Rect bounds, int[] data, Matrix inverse, FunctionEvaluator function,
			ColorConverter converter, float[] domainHolder, ColorHolder colorHolder) throws PDFException
	{
		for (int y = 0; y < bounds.height(); y++)
		{
			int base = bounds.width() * y;
			for (int x = 0; x < bounds.width(); x++)
			{
				float[] points = new float[] { bounds.left + x, bounds.top + y };
				inverse.mapPoints(points);
				data[base + x] = colorAt(points[0], points[1], function, converter, domainHolder, colorHolder);
			}
		}
	}

	@Override
	public void paintClipped(Path path, Canvas canvas, Matrix matrix, Paint paint)
	{
		if (path == null)
			return;
		
		canvas.save();
		// Clips before inverting the matrix, so the path is applied in the current canvas
		// coordinates.
		canvas.clipPath(path);
		
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		canvas.concat(inverse);
		
		Rect clipBounds = canvas.getClipBounds();
		if (clipBounds.width() == 0 || clipBounds.height() == 0)
		{
			canvas.restore();
			return;
		}

		RectF pathRectF = new RectF();
		path.computeBounds(pathRectF, false);
		// As in paintUnclipped, the path bounds are mapped through the matrix before use.
		matrix.mapRect(pathRectF);
		Rect bounds = new Rect((int)pathRectF.left, (int)pathRectF.top, (int)pathRectF.right, (int)pathRectF.bottom);
		if (bounds.width() == 0 || bounds.height() == 0)
		{
			canvas.restore();
			return;
		}

		// only the visible part of the path needs to be filled
		if (!bounds.intersect(clipBounds))
		{
			canvas.restore();
			return;
		}
		
		// if all of the path requested is clipped, exit
		if (!canvas.quickReject(pathRectF, Canvas.EdgeType.AA))
			fillBitmap(canvas, bounds, paint);

		canvas.restore();
	}

	private int[] scaleToBytes(float[] array)
	{
		int[] out = new int[array.length];
		for (int i = 0; i < array.length; i++)
			out[i] = (int)(array[i] * 255);
		return out;
	}

	/**
	 * Construct the shading
	 * 
	 * @param dictionary the shading dictionary
	 * @param resources a resource object for any resources referenced by the shading
	 * @param colorMapper the color space used to convert function output to colors
	 * @param mapFromTile a transform to convert from the painting coordinate system to the pdf coordinate system
	 * @throws PDFException if any parameters are missing
	 */
	public AxialShading(PdfDictionary dictionary, ResourceContext resources, ColorSpace colorMapper, Matrix mapFromTile) throws PDFException
	{
		this.colorMapper = colorMapper;
		PdfArray coords = (PdfArray)dictionary.getResolvedIgnoreCase("Coords");
		this.coords[0] = NumberParser.toFloat(coords.getObject(0));
		this.coords[1] = NumberParser.toFloat(coords.getObject(1));
		this.coords[2] = NumberParser.toFloat(coords.getObject(2));
		this.coords[3] = NumberParser.toFloat(coords.getObject(3));

		// check for horizontal
		if (mapFromTile != null)
		{
			float[] points = new float[4];
			mapFromTile.mapPoints(points, 0, this.coords, 0, 2);
			if (points[1] == points[3])
				horizontal = true;
			else if (points[0] == points[2])
				vertical = true;
		}
		
		// the inverse matrix to map coordinates from location on the page to the pattern coordinate system
		this.inverseMatrix = new Matrix();
		// a null mapFromTile leaves the inverse matrix as identity
		if (mapFromTile != null)
			mapFromTile.invert(inverseMatrix);
		
		// a domain maps the function parameters provided by the shading to a linear range [start, end] that
		// represents the shading from the start point to the end point along the line [x0, y0, x1, y1]
		PdfArray domain = (PdfArray)dictionary.getResolvedIgnoreCase("Domain");
		if (domain != null)
		{
			this.domain[0] = NumberParser.toFloat(domain.getObject(0));
			this.domain[1] = NumberParser.toFloat(domain.getObject(1));
		}
		
		PdfObject function = dictionary.getResolvedIgnoreCase("Function");
		shadingFunction = ShadingFunction.create(function, resources);

		// the squared euclidean distance between the start and end points. used to compute the parameter which
		// determines the position in the domain
		lengthSquared = Math.pow(this.coords[2] - this.coords[0], 2) + Math.pow(this.coords[3] - this.coords[1], 2);
		
		PdfArray extend = (PdfArray)dictionary.getResolvedIgnoreCase("Extend");
		// Extend entries default to false; unextended regions get color 0, which is fully
		// transparent.
		if (extend != null && NumberParser.toBoolean(extend.getObject(0), false))
		{
			// evaluate the function at the start of the domain and set the color
			float[] param = this.shadingFunction.createEvaluator().evaluate(new float[] { this.domain[0] } , null);
			this.extendStartColor = this.colorMapper.toRgb(param);
		}
		else
			this.extendStartColor = 0;
		if (extend != null && NumberParser.toBoolean(extend.getObject(1), false))
		{
			float[] param = this.shadingFunction.createEvaluator().evaluate(new float[] { this.domain[1] }, null);
			this.extendEndColor = this.colorMapper.toRgb(param);
		}
		else
			this.extendEndColor = 0;
		
	}

}
