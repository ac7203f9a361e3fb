/*
 * Holds the text parameters used while drawing text: spacing, horizontal scale, leading, rise,
 * render mode, font and text matrix. It also holds the current text point and the start of the
 * current line. moveBy and nextLine advance the position, and resetTextPosition returns it to the
 * origin. clone makes a copy with its own matrix, so StrokeStyle can change one field without
 * touching an instance that others still hold.
 */
package com.solvalio.android.pdfViewer.model;

import android.graphics.Matrix;

import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.fonts.PdfFont;

public class TextState implements Cloneable {

	/**
	 * Render modes 0 to 7: modes 4 to 7 add the glyph outline to the clip, and mode 3 neither
	 * fills, strokes nor clips.
	 */
	public static final int MODE_FILL = 0;
	public static final int MODE_STROKE = 1;
	public static final int MODE_FILL_STROKE = 2;
	public static final int MODE_INVISIBLE = 3;
	public static final int MODE_FILL_CLIP = 4;
	public static final int MODE_STROKE_CLIP = 5;
	public static final int MODE_FILL_STROKE_CLIP = 6;
	public static final int MODE_CLIP = 7;
	private double charSpacing = 0f;
	private double wordSpacing = 0f;
	private double horizontalScale = 1;
	private double leading = 0f;
	private double rise = 0f;
	/**
	 * Current text point. lineX and lineY keep the start of the current line and are set to this
	 * point after moveBy and nextLine.
	 */
	public double textX = 0f;
	public double textY = 0f;
	public double lineX = 0f;
	public double lineY = 0f;
	private Matrix textMatrix = new Matrix();
	private int renderMode = MODE_FILL;
	private PdfFont font = FontFactory.defaultFont();

	public void setLeading(double leading) {
		this.leading = leading;
	}

	public double getWordSpacing() {
		return wordSpacing;
	}

	public int getRenderMode() {
		return renderMode;
	}

	public void setWordSpacing(double wordSpacing) {
		this.wordSpacing = wordSpacing;
	}

	public Matrix getTextMatrix() {
		return textMatrix;
	}

	/**
	 * The offsets are relative to the current point, not to the line start, and the line start
	 * then moves to the result: from (10, 700), moveBy(5, -12) gives (15, 688) for both pairs.
	 */
	public void moveBy(double newX, double newY) {
		textX += newX;
		textY += newY;
		lineX = textX;
		lineY = textY;
	}

	public void setCharSpacing(double charSpacing) {
		this.charSpacing = charSpacing;
	}

	public void setRise(double rise) {
		this.rise = rise;
	}

	/**
	 * Determine whether the current rendering state modifies the clip path used
	 * in rendering
	 * 
	 * @return <code>true</code> if the clip path is being changed
	 */
	public boolean isClipMode() {
		return (renderMode == TextState.MODE_FILL_CLIP
				|| renderMode == TextState.MODE_STROKE_CLIP
				|| renderMode == TextState.MODE_FILL_STROKE_CLIP || renderMode == TextState.MODE_CLIP);
	}

	public void setHorizontalScale(double horizontalScale) {
		this.horizontalScale = horizontalScale;
	}

	public void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}

	public void setTextMatrix(Matrix textMatrix) {
		this.textMatrix = textMatrix;
	}

	public void setFont(PdfFont font) {
		this.font = font;
	}

	/**
	 * 
	 * @return <tt>true</tt> if the rendering mode is one which strokes the text
	 *         outline (modes 1, 2, 5, 6)
	 */
	public boolean isStrokeMode() {
		return (renderMode == TextState.MODE_STROKE
				|| renderMode == TextState.MODE_FILL_STROKE
				|| renderMode == TextState.MODE_STROKE_CLIP || renderMode == TextState.MODE_FILL_STROKE_CLIP);
	}

	/**
	 * Determine whether the object has a fill operation.
	 * 
	 * @return <Tt>true</tt> is the rendering mode is one that fills the object
	 *         path (modes 0, 2, 4, 6)
	 */
	public boolean isFillMode() {
		return (renderMode == TextState.MODE_FILL
				|| renderMode == TextState.MODE_FILL_STROKE
				|| renderMode == TextState.MODE_FILL_CLIP || renderMode == TextState.MODE_FILL_STROKE_CLIP);
	}

	/**
	 * Puts both the current point and the line start back at the origin, leaving every other
	 * parameter unchanged.
	 */
	public void resetTextPosition() {
		textX = 0f;
		textY = 0f;
		lineX = 0f;
		lineY = 0f;
	}

	public PdfFont getFont() {
		return font;
	}

	public double getLeading() {
		return leading;
	}

	public double getCharSpacing() {
		return charSpacing;
	}

	public double getHorizontalScale() {
		return horizontalScale;
	}

	/**
	 * Moves down by the leading while keeping x: with leading 12, textY 700 becomes 688, and the
	 * line start follows.
	 */
	public void nextLine() {
		textY -= getLeading();
		lineX = textX;
		lineY = textY;
	}

	public double getRise() {
		return rise;
	}

	@Override
	public Object clone() {
		TextState cl = new TextState();
		cl.font = font;
		cl.charSpacing = charSpacing;
		cl.horizontalScale = horizontalScale;
		cl.leading = leading;
		// The matrix is copied, so later changes to the clone's matrix do not reach this instance,
		// while the font object is shared between them.
		cl.textMatrix = new Matrix(textMatrix);
		cl.renderMode = renderMode;
		cl.rise = rise;
		cl.wordSpacing = wordSpacing;
		cl.textX = textX;
		cl.textY = textY;
		cl.lineX = lineX;
		cl.lineY = lineY;
		return cl;
	}
}
