/*
 * Holds the drawing state used while painting content: fill and stroke paints and colour spaces,
 * alpha, transform and text matrices, text parameters, the current path, and the fill and stroke
 * renderers. Pieces added through appendPath are transformed and joined into one path until
 * clearPath. mode says how that path is painted, and hasFill, hasStroke and hasClip read it. copy
 * yields a state with its own Paint and Matrix objects but shares colour spaces, font, pattern and
 * renderers; it carries over neither path nor pendingClipOp.
 */
package com.solvalio.android.pdfViewer.render;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;

import com.solvalio.android.pdf.transparency.TransparencyGroup;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;

public class GraphicsState implements Cloneable{

	/**
	 * The values follow the PDF text rendering modes: each clip variant is its base mode plus 4,
	 * for example stroke 1 becomes stroke-and-clip 5.
	 */
	public static final int MODE_STROKE_CLIP = 5;
	public static final int MODE_STROKE = 1;
	public static final int MODE_FILL_AND_STROKE = 2;
	public static final int MODE_FILL = 0;
	public static final int MODE_FILL_CLIP = 4;
	public static final int MODE_INVISIBLE = 3;
	public static final int MODE_CLIP = 7;
	public static final int MODE_FILL_STROKE_CLIP = 6;
	
	/**
	 * Both setters fall back to this on null, so the getters never return null.
	 */
	private PathPainter defaultRenderer = new DirectRenderer();
	private PathPainter strokeRenderer = defaultRenderer;
	private PathPainter fillRenderer = defaultRenderer;
	
	private Path path;
	
	private TransparencyGroup pattern;
	
	public int mode = 0;
	public double offsetX = 0, offsetY = 0, scale = 1, shearX = 0, shearY = 0, textSpacing = 0, wordSpacing = 0, fontSize = 0, textRise = 0;
	public com.solvalio.android.pdfViewer.fonts.FontInfo font;
	public ColorSpace fillColor = GrayColorSpace.getInstance();
	public ColorSpace strokeColor = GrayColorSpace.getInstance();
	
	public String label = null;

	/**
	 * The W or W* operator waiting for the path it clips to be painted.
	 */
	public String pendingClipOp;
	
	private Paint fillPaint;
	private Paint strokePaint;

	public Matrix transform, textMatrix;
	public int strokeAlpha = 255, fillAlpha = 255;

	/**
	 * Both paints start with width 1, butt caps, miter joins and antialiasing, and differ only in
	 * fill versus stroke style.
	 */
	public GraphicsState(boolean createDefaultPaints){
		fillPaint = new Paint();
		fillPaint.setStrokeWidth(1);
		fillPaint.setStrokeCap(Cap.BUTT);
		fillPaint.setStrokeJoin(Join.MITER);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setSubpixelText(true);

		transform = new Matrix();

		strokePaint = new Paint();
		strokePaint.setStrokeWidth(1);
		strokePaint.setStrokeCap(Cap.BUTT);
		strokePaint.setStrokeJoin(Join.MITER);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setSubpixelText(true);
		textMatrix = new Matrix();
	}

	public GraphicsState copy() {
		GraphicsState state = new GraphicsState(false);
		state.pattern = pattern;
		state.fillPaint = new Paint(this.fillPaint);
		state.strokePaint = new Paint(this.strokePaint);
		state.fillRenderer = fillRenderer;
		state.strokeRenderer = strokeRenderer;
		state.fillColor = this.fillColor;
		state.strokeColor = this.strokeColor;
		// Alpha is read from the paints rather than from the alpha fields, so the copy follows
		// whatever alpha the paint holds.
		state.fillAlpha = this.fillPaint.getAlpha();
		state.strokeAlpha = this.strokePaint.getAlpha();
		// New Matrix copies let the saved state change its transforms without touching this one.
		state.transform = new Matrix(this.transform);
		state.textMatrix = new Matrix(this.textMatrix);
		state.font = this.font;
		state.offsetX = offsetX;
		state.offsetY = offsetY;
		state.scale = scale;
		state.shearX = shearX;
		state.shearY = shearY;
		state.textSpacing = textSpacing;
		state.wordSpacing = wordSpacing;
		state.fontSize = fontSize; 
		state.textRise = textRise;
		state.mode = mode;
		state.label = label;
		return state;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}
	
	public void setPattern(TransparencyGroup pattern) {
		this.pattern = pattern;
	}

	public void setStrokeRenderer(PathPainter renderer) {
		strokeRenderer = (renderer == null) ? defaultRenderer : renderer;
	}

	public void setFillRenderer(PathPainter renderer) {
		fillRenderer = (renderer == null) ? defaultRenderer : renderer;;
	}
	/**
	 * The incoming path is transformed into a fresh Path and itself stays unchanged; the first
	 * call starts the current path.
	 */
	public void appendPath(Path newPath, Matrix matrix){
		Path newTransformedPath = new Path();
		newPath.transform(matrix, newTransformedPath);
		if (path == null){
			path = newTransformedPath;
		} else {
			path.addPath(newTransformedPath);
		}
	}
	public void clearPath(){
		path = null;
	}
	public boolean hasFill(){
		return mode == MODE_FILL || mode == MODE_FILL_CLIP || mode == MODE_FILL_AND_STROKE || mode == MODE_FILL_STROKE_CLIP;
	}
	public boolean hasStroke(){
		return mode == MODE_STROKE || mode == MODE_FILL_AND_STROKE || mode == MODE_STROKE_CLIP || mode == MODE_FILL_STROKE_CLIP;
	}
	public boolean hasClip(){
		return mode == MODE_FILL_CLIP || mode == MODE_STROKE_CLIP || mode == MODE_FILL_STROKE_CLIP || mode == MODE_CLIP;
	}
	public Path getPath() {
		return path;
	}
	public PathPainter getFillRenderer() {
		return fillRenderer;
	}
	public PathPainter getStrokeRenderer() {
		return strokeRenderer;
	}
	/**
	 * Copies only the two paints; every other field of the result keeps its constructor default.
	 */
	public GraphicsState clonePaints() {
		GraphicsState state = new GraphicsState(false);
		state.fillPaint = new Paint(this.fillPaint);
		state.strokePaint = new Paint(this.strokePaint);
		return state;
	}
	public TransparencyGroup getPattern() {
		return pattern;
	}

}
