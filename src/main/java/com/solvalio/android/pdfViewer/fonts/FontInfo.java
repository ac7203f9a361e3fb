/*
 * Abstract font at one size that drawing, text extraction, form field layout and encoding call on;
 * PdfFont is the implementation here. Subclasses supply the plain advance through textWidth, and
 * the two public width methods add the spacing and scaling of a graphics state or a text state to
 * it.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.solvalio.android.pdf.columns.ShapeBuilder;
import com.solvalio.android.pdfViewer.model.TextState;
import com.solvalio.android.pdfViewer.render.GraphicsState;

/**
 * A font at a size: measures, draws and encodes text. Text is given as character codes of the
 * font, one char per byte of the PDF string. Lengths are in text space units unless stated
 * otherwise.
 */
public abstract class FontInfo {

	/**
	 * The font size.
	 */
	public abstract float getSize();

	/**
	 * The scale from 1 em to text space, which is the font size.
	 */
	public abstract float getScale();

	/**
	 * 0 for horizontal writing, 1 for vertical.
	 */
	public abstract int getWritingMode();

	public abstract String getBaseFontName();

	/**
	 * The height above the baseline, in text space units at the current size.
	 */
	public abstract float getAscent();

	/**
	 * How far the font reaches below the baseline, as a positive size, as the field layouts use it.
	 */
	public abstract float getDescent();

	/**
	 * The distance from the lowest descent to the highest ascent at the current size.
	 */
	public abstract float getLineHeight();

	/**
	 * The advance of one code at the current size, without any spacing.
	 */
	public abstract float getCharWidth(char code);

	/**
	 * The width of codes that have no width of their own.
	 */
	public abstract float getDefaultWidth();

	/**
	 * The same font at another size.
	 */
	public abstract FontInfo deriveFont(float size);

	/**
	 * The codes of the text in this font; a character without a code makes a strict encoding
	 * return null and otherwise becomes a question mark.
	 */
	public abstract byte[] encode(String text, boolean strict);

	/**
	 * Draws the glyphs at the origin of the canvas, which is in text space, in the text render
	 * mode of the state. In the clipping modes each outline is also added, through clipMatrix, to
	 * the state's clip path.
	 *
	 * @return the advance of the text, before horizontal scaling
	 */
	public abstract float drawString(char[] codes, Canvas canvas, GraphicsState state, Matrix clipMatrix);

	/**
	 * The text as a run of characters with their positions, measured in em.
	 */
	public abstract ShapeBuilder toShape(char[] codes, GraphicsState state);

	/**
	 * The advance of the codes with the given spacing; the spacing is added after each code, and
	 * the word spacing also after each single-byte space.
	 */
	protected abstract double textWidth(char[] codes, double charSpacing, double wordSpacing);

	/**
	 * The graphics state's offsetX is passed as the character spacing and its offsetY as the word
	 * spacing, and the sum is multiplied by the state's scale, the same way PdfFont.drawString
	 * treats these fields.
	 */
	public double measureWidth(char[] codes, GraphicsState state) {
		return textWidth(codes, state.offsetX, state.offsetY) * state.scale;
	}

	/**
	 * Here the spacing and the horizontal scaling come from the text state. For example, a plain
	 * width of 20 with a horizontal scale of 0.5 gives 10.
	 */
	public double getStringWidth(char[] codes, TextState state) {
		return textWidth(codes, state.getCharSpacing(), state.getWordSpacing()) * state.getHorizontalScale();
	}
}
