package com.solvalio.android.pdf.annotations.support;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import com.solvalio.android.common.PaintFactory;

/**
 * Defines an annotation icon as a fill path and a stroke path.
 */
public class AnnotationIcon
{
	/**
	 * The outline of the default icon.
	 */
	private static Path baseOutline;

	/**
	 * The outline of the default icon with its inner lines.
	 */
	private static Path detailedOutline;

	/**
	 * The curved shape used for scaled icons.
	 */
	private static Path curveShape;

	/**
	 * The path painted with the fill color, or null.
	 */
	private Path fillPath;

	/**
	 * The path painted with the stroke color, or null if the icon is only
	 * filled.
	 */
	private Path strokePath;

	/**
	 * Must stay above DEFAULT_ICON: static initializers run in textual order, so that field needs
	 * these shared paths already built.
	 */
	static
	{
		// Closed outline with the corner at (17,20) cut off by the diagonal to (12,20); it ends by
		// returning to (1,1) rather than calling close().
		baseOutline = new Path();
		baseOutline.moveTo(1, 1);
		baseOutline.lineTo(17, 1);
		baseOutline.lineTo(17, 15);
		baseOutline.lineTo(12, 20);
		baseOutline.lineTo(1, 20);
		baseOutline.lineTo(1, 1);

		// Starts as a copy of the outline, then adds three lines (the last one shorter) and the
		// two-segment crease along the cut corner.
		detailedOutline = new Path(baseOutline);
		detailedOutline.moveTo(4, 5);
		detailedOutline.lineTo(13, 5);
		detailedOutline.moveTo(4, 9);
		detailedOutline.lineTo(13, 9);
		detailedOutline.moveTo(4, 13);
		detailedOutline.lineTo(10, 13);
		detailedOutline.moveTo(17, 15);
		detailedOutline.lineTo(12, 15);
		detailedOutline.lineTo(12, 20);

		// Spans 0..10 on both axes, so createScaled gives an icon whose side is scaleSize.
		curveShape = new Path();
		curveShape.moveTo(0, 10);
		curveShape.lineTo(10, 10);
		curveShape.cubicTo(5, 10, 5, 0, 5, 0);
		curveShape.cubicTo(5, 0, 5, 10, 0, 10);

	}

	/**
	 * The default annotation icon shape.
	 */
	public final static AnnotationIcon DEFAULT_ICON = new AnnotationIcon(baseOutline, detailedOutline);

	private static final Paint defaultPaint = PaintFactory.create(0.75f, Paint.Cap.ROUND, Paint.Join.ROUND);

	/**
	 * The height of the icon.
	 */
	private int height;

	/**
	 * The width of the icon.
	 */
	private int width;

	/**
	 * Instantiates a new annotation icon that is only filled.
	 * 
	 * @param path
	 *            The path that defines the icon shape
	 */
	private AnnotationIcon(Path path)
	{
		fillPath = path;
		strokePath = null;

		RectF bounds = new RectF();
		fillPath.computeBounds(bounds, true);
		// Truncated toward zero: a bounds width of 10.9 gives 10.
		width = (int) bounds.width();
		height = (int) bounds.height();
	}

	/**
	 * Gets the icon's width in pixels.
	 * 
	 * @return The width in pixels.
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * Instantiates a new annotation icon.
	 * 
	 * @param fillPath
	 *            The path that defines the interior of the icon
	 * @param strokePath
	 *            The path that defines the outline of the icon
	 */
	private AnnotationIcon(Path fillPath, Path strokePath)
	{
		this.fillPath = fillPath;
		this.strokePath = strokePath;

		RectF bounds = new RectF();
		this.strokePath.computeBounds(bounds, true);
		float fillWidth = bounds.width();
		float fillHeight = bounds.height();

		bounds = new RectF();
		this.strokePath.computeBounds(bounds, true);
		float outlineWidth = bounds.width();
		float outlineHeight = bounds.height();

		float wid = 0;
		float hei = 0;
		if (fillPath == null)
		{
			wid = fillWidth;
			hei = fillHeight;
		}
		else if (strokePath == null)
		{
			wid = outlineWidth;
			hei = outlineHeight;
		}
		else
		{
			wid = Math.max(outlineWidth, fillWidth);
			hei = Math.max(outlineHeight, fillHeight);
		}

		width = (int) wid;
		height = (int) hei;
	}

	public static AnnotationIcon createScaled(float scaleSize)
	{
		Matrix m = new Matrix();
		float s = scaleSize / 10;
		m.setScale(s, s);

		// The shared curveShape is copied so it is never transformed; e.g. scaleSize 20 gives s =
		// 2 and a 20 x 20 shape.
		Path p = new Path(curveShape);
		p.transform(m);

		return new AnnotationIcon(p);
	}

	public void draw(Canvas c, int centerX, int centerY, int fillColour, int strokeColor, boolean swapColors)
	{
		// A fresh copy on each call, because drawWithPaint changes the anti-alias, color and style
		// of the paint it receives.
		drawWithPaint(c, centerX, centerY, fillColour, strokeColor, swapColors, new Paint(defaultPaint));
	}

	public void drawWithPaint(Canvas c, int centerX, int centerY, int fillColour, int strokeColor, boolean swapColors, Paint p)
	{
		p.setAntiAlias(true);
		// The path origin is placed at (centerX, centerY), and the last line undoes the shift so
		// the canvas matrix is left as it was found.
		c.translate(centerX, centerY);
	
		int usedFillColor = swapColors ? strokeColor : fillColour;
		int usedStrokeColor = swapColors ? fillColour : strokeColor;

		// The fill goes first so the stroke stays visible over the interior.
		if (fillPath != null)
		{
			p.setColor(usedFillColor);
			p.setStyle(Paint.Style.FILL);
			c.drawPath(fillPath, p);
		}

		if (strokePath != null)
		{
			p.setColor(usedStrokeColor);
			p.setStyle(Paint.Style.STROKE);
			c.drawPath(strokePath, p);
		}

		c.translate(-centerX, -centerY);
	}

	/**
	 * Gets the height of the icon.
	 * 
	 * @return The height in pixels
	 */
	public int getHeight()
	{
		return height;
	}

}
