/*
 * Holds the state used to paint paths and text: line width, cap, join, miter limit, dash pattern,
 * the matrix that maps lengths to pixels, fill and stroke colors, and a TextState. The text
 * setters swap in a changed clone of the TextState, and only when the value differs, so a
 * TextState obtained earlier from getState is left as it was. resetTextPosition, moveBy and
 * nextLine change the current TextState in place. createPaint turns the stroke settings into an
 * Android Paint and keeps each result in a per-instance cache.
 */
package com.solvalio.android.pdfViewer.model;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.fonts.PdfFont;

import java.util.Hashtable;

public class StrokeStyle implements Cloneable {

	/**
	 * Width in user units; createPaint scales it through matrix, so a width of 1 under a 2x scale
	 * gives a 2-pixel stroke.
	 */
	private float lineWidth = 1f;
	private Paint.Cap cap = Paint.Cap.BUTT;
	private Paint.Join join = Paint.Join.MITER;
	private float miterLimit = 10f;
	/**
	 * An empty array, the default, means a solid line: createPaint adds a dash effect only for a
	 * non-empty array.
	 */
	private float[] dashArray = new float[0];
	private float dashPhase = 0f;
	private Matrix matrix = new Matrix();
	private ColorSpace fillColor = GrayColorSpace.getInstance();
	private ColorSpace strokeColor = GrayColorSpace.getInstance();
	private String label;
	private TextState state = new TextState();
	private Hashtable<Paint, Paint> paintCache;
	
	public float getMiterLimit() {
		return miterLimit;
	}
	
	/**
	 * Same pattern as the other text setters: an unchanged value keeps the same TextState object.
	 */
	public void setRise(double rise) {
		if (rise != state.getRise()){
			state = (TextState)state.clone();
			state.setRise(rise);
		}
	}
	
	public void setRenderMode(int renderMode){
		if (renderMode != state.getRenderMode()){
			state = (TextState)state.clone();
			state.setRenderMode(renderMode);
		}
	}
	
	public void setStateMatrix(Matrix matrix) {
		if (!matrix.equals(state.getTextMatrix())){
			state = (TextState)state.clone();
			state.setTextMatrix(matrix);
		}
	}
	
	public void setFont(PdfFont font){
		if (font != this.state.getFont()){
			state = (TextState)state.clone();
			state.setFont(font);
		}
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public Paint.Cap getCap() {
		return cap;
	}

	public void setCap(Paint.Cap cap) {
		this.cap = cap;
	}

	public Paint.Join getJoin() {
		return join;
	}

	public void setJoin(Paint.Join join) {
		this.join = join;
	}

	public float[] getDashArray() {
		return dashArray;
	}

	public float getDashPhase() {
		return dashPhase;
	}
	
	public Matrix getMatrix() {
		return matrix;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}


	public ColorSpace getFillColor() {
		return fillColor;
	}

	public void setDashPhase(float dashPhase) {
		this.dashPhase = dashPhase;
	}

	public void setMiterLimit(float miterLimit) {
		this.miterLimit = miterLimit;
	}

	public TextState getState(){
		return state;
	}

	
	public void setLeading(double leading){
		if (leading != state.getLeading()){
			state = (TextState)state.clone();
			state.setLeading(leading);
		}
	}		
	

	
	public void setHorizontalScale(double horizontalScale){
		if (horizontalScale != state.getHorizontalScale()){
			state = (TextState)state.clone();
			state.setHorizontalScale(horizontalScale);
		}
	}
	

	
	public void setWordSpacing(double wordSpacing){
		if (wordSpacing != state.getWordSpacing()){
			state = (TextState)state.clone();
			state.setWordSpacing(wordSpacing);
		}
	}
	
	
	public void setCharSpacing(double charSpacing){
		if (charSpacing != state.getCharSpacing()){
			state = (TextState)state.clone();
			state.setCharSpacing(charSpacing);
		}
	}
	
	
	public void resetTextPosition() {
		state.resetTextPosition();
	}
	
	public void moveBy(double newX, double newY){
		state.moveBy(newX, newY);
	}
	
	public void nextLine(){
		state.nextLine();
	}
	

	/**
	 * Maps the vector (length, 0) through the matrix, which ignores translation, and returns its
	 * length, so only the x direction counts: with x scaled by 3 and y by 2, a length of 4 becomes
	 * 12.
	 */
	private float transformLength(float length, Matrix pxMatrix) {
		float[] pts = new float[2];
		pts[0] = length;
		pts[1] = 0;

		pxMatrix.mapVectors(pts);
		return com.solvalio.android.geometry.GeometryUtil.distance(0, 0, pts[0], pts[1]);
	}

	public Paint createPaint() {				
		float lineWidth = transformLength(this.lineWidth, this.matrix);

		float[] dashArray = this.dashArray;
		
		float dashPhase = this.dashPhase;
		
		// A negative phase is brought into the range (0, sum]: for dashes [3, 2] and phase -7, the
		// sum is 5, -7 % 5 is -2, and adding 5 gives 3. A pattern that sums to zero leaves the
		// phase as it is.
		if (dashPhase < 0 && dashArray != null && dashArray.length != 0){
			float sum = 0;
			for (int i = 0; i < dashArray.length; ++i)
				sum += dashArray[i];
			
			if (sum > 0) {
				dashPhase = dashPhase % sum;
				while (dashPhase <= 0)
					dashPhase += sum;
			}
		}
		
		if (dashArray != null && dashArray.length > 0) {
			// Dash lengths and phase are scaled only under a non-identity matrix, each through
			// transformLength like the line width.
			if (!matrix.isIdentity()) {
				float[] normalized = new float[dashArray.length];
				for (int i = 0; i < normalized.length; ++i)
					normalized[i] = transformLength(dashArray[i], matrix);
				dashArray = normalized;
				dashPhase = transformLength(dashPhase, matrix);
			}
		}
		
		Paint p = new Paint();
		p.setStrokeWidth(lineWidth);		
		p.setStrokeCap(cap);
		p.setStrokeJoin(join);
		p.setStrokeMiter(miterLimit);
		if (dashArray != null && dashArray.length > 0) {
			float[] intervals = dashArray;
			// An odd-length pattern is written out twice so the intervals come in on/off pairs:
			// [1, 2, 3] becomes [1, 2, 3, 1, 2, 3].
			if (intervals.length % 2 != 0) {
				intervals = new float[dashArray.length * 2];
				System.arraycopy(dashArray, 0, intervals, 0, dashArray.length);
				System.arraycopy(dashArray, 0, intervals, dashArray.length, dashArray.length);
			}
			p.setPathEffect(new DashPathEffect(intervals, dashPhase));
		}
		
		// reuse a cached Paint when the table already holds this one
		if (paintCache != null && paintCache.containsKey(p))
			return paintCache.get(p);
		
		// The cache is created on first use and belongs to this instance; clone does not carry it
		// over.
		if (paintCache == null)
			paintCache = new Hashtable<Paint, Paint>();
		paintCache.put(p, p);
		
		return p;
	}
	public ColorSpace getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(ColorSpace strokeColor) {
		this.strokeColor = strokeColor;
	}


	public void setFillColor(ColorSpace fillColor) {
		this.fillColor = fillColor;
	}

	public void setDashArray(float[] dashArray) {
		this.dashArray = dashArray;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public Object clone() {
		// Matrix and text state are copied into new objects, while the colors and the dash array
		// are shared with this instance; label and paint cache stay unset in the clone.
		StrokeStyle cl = new StrokeStyle();
		cl.matrix = new Matrix(matrix);
		cl.strokeColor = strokeColor;
		cl.fillColor = fillColor;
		cl.lineWidth = lineWidth;
		cl.cap = cap;
		cl.join = join;
		cl.miterLimit = miterLimit;
		cl.dashArray = dashArray;
		cl.dashPhase = dashPhase;	
		cl.state = (TextState)state.clone();
		
		return cl;
	}

}
