package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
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

public class RadialShading extends ShadingBase implements PatternPainter
{
	// inner and outer domain value used to compute color from function
	private float[] domain = new float[] { 0, 1 };
	private PointF startCenter;
	private PointF endCenter;
	private float startRadius;
	private float endRadius;
	private ShadingFunction shadingFunction;
	// inverse matrix, to convert from the canvas (page) coordinate system to the shading (pattern) coordinate system
	private Matrix inverseMatrix;
	// colormapper, to map the shading space (ie like RGB) to an android color
	private ColorSpace colorMapper;
	// whether to extend inwards and outwards (true, true), only inwards (true, false), only outwards (false, true)
	private boolean[] extend = new boolean[] { false, false };

	/**
	 * Solves a s squared plus b s plus c equal to 0 for the circle parameter s; a zero a divides
	 * by zero and yields non-finite roots.
	 */
	private int colorForRoots(double a, double b, double c, double d0, double d1, FunctionEvaluator function,
			ColorConverter converter, float[] params_, ColorHolder colorHolder) throws PDFException
	{
		double d = Math.pow(b, 2) - 4 * a * c;
		// no real roots, nothing is painted here
		if (!(d >= 0.0))
			return 0;

		double s1 = (-b + Math.sqrt(d)) / (2 * a);
		double s2 = (-b - Math.sqrt(d)) / (2 * a);

		if (s1 >= 0 && s1 <= 1 && s2 >= 0 && s2 <= 1)
		{
			// if two roots are in range, use the bigger root
			double s = Math.max(s1, s2);
			params_[0] = (float)(d0 + s * (d1 - d0));
			colorHolder.color = function.evaluate(params_, colorHolder.color);
			return converter.toRgb(colorHolder.color);
		}
		else if (s1 >= 0 && s1 <= 1)
		{
			params_[0] = (float)(d0 + s1 * (d1 - d0));
			colorHolder.color = function.evaluate(params_, colorHolder.color);
			return converter.toRgb(colorHolder.color);
		}
		else if (s2 >= 0 && s2 <= 1)
		{
			params_[0] = (float)(d0 + s2 * (d1 - d0));
			colorHolder.color = function.evaluate(params_, colorHolder.color);
			return converter.toRgb(colorHolder.color);
		}
		else if (Math.max(s1, s2) < 0)
		{
			// pick the minimum domain value to extend inwards.
			if (extend[0])
			{
				params_[0] = domain[0];
				colorHolder.color = function.evaluate(params_, colorHolder.color);
				return converter.toRgb(colorHolder.color);
			}
			else
				return 0;
		}
		else
		{
			// pick the maximum domain to extend outwards
			if (extend[1])
			{
				params_[0] = domain[1];
				colorHolder.color = function.evaluate(params_, colorHolder.color);
				return converter.toRgb(colorHolder.color);
			}
			else
				return 0;
		}
	}

	@Override
	public void paintClipped(Path path, Canvas canvas, Matrix matrix, Paint paint)
	{
		paintPath(path, canvas, matrix, paint, true);
	}

	private void paintPath(Path path, Canvas canvas, Matrix matrix, Paint paint, boolean needsClipping)
	{
		// The clip is undone with the rest when the shading is painted.
		canvas.save();
		if (needsClipping)
			canvas.clipPath(path);
		
		RectF pathRectF = new RectF();
		path.computeBounds(pathRectF, false);
		matrix.mapRect(pathRectF);
		Rect bounds = new Rect((int)pathRectF.left, (int)pathRectF.top, (int)pathRectF.right, (int)pathRectF.bottom);

		if (bounds.width() == 0 || bounds.height() == 0)
		{
			canvas.restore();
			return;
		}

		Matrix invert = new Matrix();
		matrix.invert(invert);
		canvas.concat(invert);

		if (canvas.quickReject(pathRectF, Canvas.EdgeType.AA))
		{
			canvas.restore();
			return;
		}

		// only the visible part of the path needs to be filled
		if (!bounds.intersect(canvas.getClipBounds()))
		{
			canvas.restore();
			return;
		}
		
		int[] data = new int[bounds.width() * bounds.height()];
		try
		{

			double d0 = domain[0];
			double d1 = domain[1];
			
			// values that stay constant in the inner loop
			double dx2 = Math.pow(endCenter.x - startCenter.x, 2);
			double dy2 = Math.pow(endCenter.y - startCenter.y, 2);
			double r0_2 = Math.pow(startRadius, 2);
			double dr2 = Math.pow(endRadius - startRadius, 2);
			double r0r1 = 2 * startRadius * (endRadius - startRadius);
			double x02 = Math.pow(startCenter.x, 2);
			double y02 = Math.pow(startCenter.y, 2);
			
			float[] params = new float[1];
			ColorHolder colorHolder = new ColorHolder();
			
			FunctionEvaluator function = shadingFunction.createEvaluator();
			ColorConverter converter = colorMapper.createConverter();
			
			for (int y = 0; y < bounds.height(); y++)
			{
				int base = y * bounds.width();
				for (int x = 0; x < bounds.width(); x++)
				{
					float[] points = new float[] { bounds.left + x, bounds.top + y };
					inverseMatrix.mapPoints(points);

					// Coefficient a does not depend on the pixel and could be computed outside the
					// loop.
					double a = dx2 + dy2 - dr2;
					double b = (double)(2 * (endCenter.x - startCenter.x) * (startCenter.x - points[0])) + (2 * (endCenter.y - startCenter.y) * (startCenter.y - points[1])) - r0r1;
					double c = (Math.pow(points[0], 2) - 2 * points[0] * startCenter.x + x02) + (Math.pow(points[1], 2) - 2 * points[1] * startCenter.y + y02) - r0_2;

					data[base + x] = colorForRoots(a, b, c, d0, d1, function, converter, params, colorHolder);
				}
			}

			canvas.drawBitmap(data, 0, bounds.width(), bounds.left, bounds.top, bounds.width(), bounds.height(), true, paint);
		}
		catch (PDFException e)
		{
			ErrorDialogHelper.showError(e);
		}
		// Undoes the save made before the inverse matrix was applied.
		canvas.restore();
	}

	/**
	 * Coords holds x0 y0 r0 x1 y1 r1, so fewer than six entries fail while parsing.
	 */
	public RadialShading(PdfDictionary dictionary, ResourceContext resources, ColorSpace colorSpace, Matrix mapFromTile)
			throws PDFException
	{
		this.colorMapper = colorSpace;
		PdfArray coords = (PdfArray)dictionary.getResolvedIgnoreCase("Coords");
		// starting circle center and radius
		startCenter = new PointF(NumberParser.toFloat(coords.getObject(0)), NumberParser.toFloat(coords.getObject(1)));
		startRadius = NumberParser.toFloat(coords.getObject(2));
		// ending circle center and radius
		endCenter = new PointF(NumberParser.toFloat(coords.getObject(3)), NumberParser.toFloat(coords.getObject(4)));
		endRadius = NumberParser.toFloat(coords.getObject(5));
		
		// the inverse matrix to map coordinates from location on the page to the pattern coordinate system
		this.inverseMatrix = new Matrix();
		mapFromTile.invert(inverseMatrix);
		
		// a domain maps the function parameters provided by the shading
		PdfArray domain = (PdfArray)dictionary.getResolvedIgnoreCase("Domain");
		if (domain != null)
		{
			this.domain[0] = NumberParser.toFloat(domain.getObject(0));
			this.domain[1] = NumberParser.toFloat(domain.getObject(1));
		}

		PdfArray extend = (PdfArray)dictionary.getResolvedIgnoreCase("Extend");
		// Missing Extend leaves both flags false, so areas outside the circles stay transparent.
		if (extend != null)
		{
			this.extend[0] = NumberParser.toBoolean(extend.getObject(0), false);
			this.extend[1] = NumberParser.toBoolean(extend.getObject(1), false);
		}
		
		PdfObject function = dictionary.getResolvedIgnoreCase("Function");
		shadingFunction = ShadingFunction.create(function, resources);
	}

	@Override
	public void paintUnclipped(Path path, Canvas canvas, Matrix matrix, Paint paint)
	{
		paintPath(path, canvas, matrix, paint, false);
	}

	class ColorHolder
	{
		float[] color;
	}

}
