/*
 * Holds everything FontFactory reads from a font dictionary and turns character codes into glyphs,
 * advances and Unicode text. Each code is built lazily in lockedGlyph, as a Path in 1000 units per
 * em from the program or the typeface, or as a Picture from a Type 3 procedure, and is cached with
 * its advance under the lock of the glyphs map. The helpers width, text and codeAt serve
 * drawString, toShape, textWidth and encode alike. Copies made by deriveFont share these caches,
 * so a glyph built at one size is reused at every other.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Typeface;

import com.solvalio.android.pdf.columns.ShapeBuilder;
import com.solvalio.android.pdf.content.PictureRenderer;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.PeekableInput;
import com.solvalio.android.pdfViewer.fonts.charstring.GlyphSource;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.android.pdfViewer.render.GraphicsState;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * A PDF font at a size. Glyphs come from the embedded font program, from a substitute typeface
 * for fonts that are not embedded, or, for Type 3 fonts, from their glyph procedures. Simple
 * fonts take one byte per code, composite (Type 0) fonts two.
 */
public class PdfFont extends FontInfo implements Cloneable {

	static final int SIMPLE = 0;
	static final int COMPOSITE = 1;
	static final int TYPE3 = 2;

	/**
	 * Chooses the code length (two bytes only for COMPOSITE) and which width and glyph source is
	 * used.
	 */
	int kind = SIMPLE;
	String baseFont;
	String resourceName;
	float size;

	/** Simple fonts: the glyph name of each code; null when codes select glyphs directly. */
	String[] glyphNames;
	/** Simple and Type 3 fonts: the width of each code in 1000 units per em, negative if unknown. */
	float[] widths;
	/**
	 * Used for simple and Type 3 codes that have neither a width nor a glyph advance.
	 */
	float missingWidth;

	/** Composite fonts: widths by character ID, and the width of the others. */
	HashMap<Integer, Float> cidWidths = new HashMap<Integer, Float>();
	/**
	 * The composite counterpart of missingWidth, used for CIDs missing from cidWidths.
	 */
	float defaultWidth = 1000;
	int writingMode;

	/** The text of codes, from the font's ToUnicode map. */
	HashMap<Integer, String> toUnicode;

	GlyphSource program;
	Typeface typeface;
	/**
	 * In 1000 units per em; the initial values stay unless the descriptor or the standard metrics
	 * replace them.
	 */
	float ascent = 718;
	float descent = -207;

	/** Type 3 fonts. */
	PdfDictionary charProcs;
	Matrix fontMatrix;
	PageResources type3Resources;
	ResourceContext type3Context;

	/** Glyph outlines (or Type 3 pictures) and advances by code, shared by all sizes of the font. */
	private HashMap<Integer, Object> glyphs = new HashMap<Integer, Object>();
	/**
	 * An advance of -1 means the glyph gave none, so width() moves on to missingWidth.
	 */
	private HashMap<Integer, Float> advances = new HashMap<Integer, Float>();
	/**
	 * A reverse map from text to code, built on the first encode.
	 */
	private HashMap<Character, Integer> codes;
	/**
	 * Created on first use with a text size of 1000, so that typeface outlines and advances come
	 * out in the same units as embedded programs.
	 */
	private Paint typefacePaint;

	public String getName() {
		return baseFont;
	}

	/**
	 * The name under which the font is listed in resources, or its own name.
	 */
	public String getResourceName() {
		return resourceName != null ? resourceName : baseFont;
	}

	/**
	 * The typeface that draws the font when it is not embedded; null for embedded fonts.
	 */
	public Typeface getTypeface() {
		return typeface;
	}

	/**
	 * Whether text in a font of this name cannot be drawn with one of the standard fonts.
	 */
	public static boolean isUnsupported(String fontName) {
		return StandardFontTF.standardName(fontName) == null;
	}

	@Override
	public float getSize() {
		return size;
	}

	@Override
	public float getScale() {
		return size;
	}

	@Override
	public int getWritingMode() {
		return writingMode;
	}

	@Override
	public String getBaseFontName() {
		return baseFont;
	}

	@Override
	public float getAscent() {
		// For example, an ascent of 718 at size 12 gives 8.616.
		return ascent * size / 1000;
	}

	@Override
	public float getDescent() {
		// The sign is flipped, so a descent of -207 at size 12 gives 2.484.
		return -descent * size / 1000;
	}

	@Override
	public float getLineHeight() {
		return (ascent - descent) * size / 1000;
	}

	@Override
	public float getCharWidth(char code) {
		return width(code) * size / 1000;
	}

	@Override
	public float getDefaultWidth() {
		// Composite fonts use /DW and the others /MissingWidth.
		return (kind == COMPOSITE ? defaultWidth : missingWidth) * size / 1000;
	}

	@Override
	public PdfFont deriveFont(float size) {
		try {
			// The copy is shallow, so the glyph and advance maps and the dictionaries it points to
			// are shared with the original; only the size differs.
			PdfFont font = (PdfFont) clone();
			font.size = size;
			return font;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private int codeLength() {
		return kind == COMPOSITE ? 2 : 1;
	}

	private static int codeAt(char[] text, int i, int length) {
		if (length == 2)
			return i + 1 < text.length ? ((text[i] & 0xFF) << 8) | (text[i + 1] & 0xFF) : text[i] & 0xFF;
		return text[i] & 0xFF;
	}

	/**
	 * The width of a code in 1000 units per em.
	 */
	private float width(int code) {
		// Composite widths come only from /W and /DW and never from the glyph program.
		if (kind == COMPOSITE) {
			Float w = cidWidths.get(code);
			return w != null ? w.floatValue() : defaultWidth;
		}
		// A width from /Widths wins; -1 entries fall through.
		if (widths != null && code < widths.length && widths[code] >= 0)
			return widths[code];
		// Only simple fonts measure the glyph itself. This builds and caches the glyph just to
		// read its advance, holding the same lock that lockedGlyph uses.
		if (kind == SIMPLE && (program != null || typeface != null)) {
			Float advance;
			synchronized (glyphs) {
				glyph(code);
				advance = advances.get(code);
			}
			if (advance != null && advance.floatValue() >= 0)
				return advance.floatValue();
		}
		return missingWidth;
	}

	/**
	 * The text a code stands for, or null when unknown.
	 */
	private String text(int code) {
		if (toUnicode != null) {
			// ToUnicode wins over the glyph name.
			String s = toUnicode.get(code);
			if (s != null)
				return s;
		}
		if (kind != COMPOSITE) {
			// With no glyph names the code itself is taken as the character. A name that
			// FontEncoding cannot map gives 0, which counts as unknown.
			char c = glyphNames != null ? FontEncoding.toUnicode(glyphNames[code & 0xFF]) : (char) code;
			if (c != 0)
				return String.valueOf(c);
		}
		return null;
	}

	private Object glyph(int code) {
		synchronized (glyphs) {
			return lockedGlyph(code);
		}
	}

	private Object lockedGlyph(int code) {
		Object glyph = glyphs.get(code);
		// The containsKey check makes a stored null count as cached too, so a Type 3 code whose
		// procedure failed is not rendered again.
		if (glyph != null || glyphs.containsKey(code))
			return glyph;
		float advance = -1;
		if (kind == TYPE3) {
			glyph = type3Glyph(code);
		} else {
			Path path = new Path();
			if (program != null) {
				// A glyph name is passed only for simple fonts; composite and symbolic fonts
				// select their glyphs by code alone.
				String name = kind == SIMPLE && glyphNames != null ? glyphNames[code & 0xFF] : null;
				advance = program.appendGlyph(code, name, path);
			} else if (typeface != null) {
				String s = text(code);
				if (s != null && s.length() > 0) {
					if (typefacePaint == null) {
						typefacePaint = new Paint();
						typefacePaint.setTypeface(typeface);
						typefacePaint.setTextSize(1000);
					}
					// Only the first char of the code's text is drawn, so a ligature mapped to
					// "fi" shows as "f".
					typefacePaint.getTextPath(s, 0, 1, 0, 0, path);
					Matrix flip = new Matrix();
					// Flipped because Android paths grow downwards, while glyph space grows
					// upwards.
					flip.setScale(1, -1);
					path.transform(flip);
					advance = typefacePaint.measureText(s, 0, 1);
				}
			}
			glyph = path;
		}
		glyphs.put(code, glyph);
		advances.put(code, advance);
		return glyph;
	}

	private Picture type3Glyph(int code) {
		String name = glyphNames == null ? null : glyphNames[code & 0xFF];
		try {
			PdfObject proc = name == null || charProcs == null ? null : charProcs.getResolved(name);
			if (!(proc instanceof PDFStream))
				return null;
			byte[] content = ((PDFStream) proc).getDecodedData();
			// The procedure is rendered once into a Picture in glyph space, with the font's own
			// resources and the context it was loaded with.
			return PictureRenderer.renderToPicture(type3Resources, type3Context,
					new PeekableInput(new ByteArrayInputStream(content)), 0);
		} catch (Exception e) {
			// Any failure gives null, which is cached, and the code then draws nothing.
			return null;
		}
	}

	@Override
	public float drawString(char[] text, Canvas canvas, GraphicsState state, Matrix clipMatrix) {
		int length = codeLength();
		float scale = size / 1000;
		boolean fill = state.hasFill();
		boolean stroke = state.hasStroke();
		Paint strokePaint = null;
		if (stroke) {
			// The outline is scaled in its path, but the canvas still carries the text matrix, so
			// the line width is brought back to user space.
			float[] v = new float[9];
			state.textMatrix.getValues(v);
			// The scale is the square root of the text matrix determinant times the state's scale.
			// For example, a text matrix scaling both axes by 2 with a state scale of 1 gives 2,
			// so a line width of 1 is set to 0.5 and appears as 1 after the canvas scaling.
			float textScale = (float) Math.sqrt(Math.abs(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y]
					- v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y]) * state.scale);
			strokePaint = new Paint(state.getStrokePaint());
			if (textScale > 0)
				strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() / textScale);
		}

		float x = 0, y = 0;
		for (int i = 0; i < text.length; i += length) {
			int code = codeAt(text, i, length);
			Object glyph = glyph(code);
			if (glyph instanceof Picture) {
				// Type 3 pictures are drawn only in fill modes and never add to the clip path.
				if (fill) {
					canvas.save();
					canvas.translate(x, y);
					// The picture is placed at the pen, scaled by the font size, and then mapped
					// from glyph space by the font matrix, in that order.
					canvas.scale(size, size);
					canvas.concat(fontMatrix);
					canvas.drawPicture((Picture) glyph);
					canvas.restore();
				}
			} else if (glyph instanceof Path && !((Path) glyph).isEmpty()) {
				Matrix place = new Matrix();
				// The outline is in 1000 units per em, so size / 1000 brings it to text space
				// before it is moved to the pen position.
				place.setScale(scale, scale);
				place.postTranslate(x, y);
				Path path = new Path();
				((Path) glyph).transform(place, path);
				if (fill)
					canvas.drawPath(path, state.getFillPaint());
				if (stroke)
					canvas.drawPath(path, strokePaint);
				// In the clipping modes the outline is added in text space, and clipMatrix then
				// maps it to wherever the clip path is kept.
				if (clipMatrix != null)
					state.appendPath(path, clipMatrix);
			}
			// offsetX acts as the character spacing for every code, and offsetY as the word
			// spacing for single-byte code 32 only.
			float spacing = (float) state.offsetX + (length == 1 && code == 32 ? (float) state.offsetY : 0);
			// In vertical writing each glyph moves one font size down, whatever its width.
			if (writingMode == 1)
				y -= size + spacing;
			else
				x += width(code) * scale + spacing;
		}
		// The advance is returned as a positive length in both writing modes.
		return writingMode == 1 ? -y : x;
	}

	@Override
	public ShapeBuilder toShape(char[] text, GraphicsState state) {
		int length = codeLength();
		// The ascent and descent are given in em, the descent as a positive value.
		ShapeBuilder shape = new ShapeBuilder("", 0, 0, new Vector<Double>(), ascent / 1000, -descent / 1000, 1f,
				writingMode == 1);
		for (int i = 0; i < text.length; i += length) {
			int code = codeAt(text, i, length);
			float advance = width(code) / 1000;
			// The spacing is brought from text space into em. For example, a width of 500 with a
			// character spacing of 1.2 at size 12 gives 0.5 + 0.1 = 0.6.
			if (size != 0)
				advance += (float) (state.offsetX + (length == 1 && code == 32 ? state.offsetY : 0)) / size;
			String s = text(code);
			if (s == null || s.length() == 0)
				s = "\ufffd";
			// Multi-character text, such as a ligature, puts the whole advance on its first
			// character and 0 on the rest.
			shape.appendChar(s.charAt(0), advance);
			for (int k = 1; k < s.length(); k++)
				shape.appendChar(s.charAt(k), 0);
		}
		return shape;
	}

	@Override
	protected double textWidth(char[] text, double charSpacing, double wordSpacing) {
		int length = codeLength();
		double total = 0;
		for (int i = 0; i < text.length; i += length) {
			int code = codeAt(text, i, length);
			// For example, two codes of width 667 at size 10 with a character spacing of 0.5 give
			// 2 × (6.67 + 0.5) = 14.34.
			total += width(code) * size / 1000 + charSpacing + (length == 1 && code == 32 ? wordSpacing : 0);
		}
		return total;
	}

	private synchronized HashMap<Character, Integer> codes() {
		if (codes == null) {
			codes = new HashMap<Character, Integer>();
			// Composite fonts can only be encoded through ToUnicode; without it every character is
			// unknown.
			if (kind == COMPOSITE) {
				if (toUnicode != null) {
					for (Integer code : toUnicode.keySet()) {
						String s = toUnicode.get(code);
						// For a character mapped from several codes, the first one met in the
						// HashMap's iteration order is kept.
						if (s.length() == 1 && !codes.containsKey(s.charAt(0)))
							codes.put(s.charAt(0), code);
					}
				}
			} else {
				// The loop runs downwards and overwrites, so the lowest code wins. For example, if
				// 32 and 160 both give a space, 32 is used.
				for (int code = 255; code >= 0; code--) {
					String s = text(code);
					if (s != null && s.length() == 1)
						codes.put(s.charAt(0), code);
				}
			}
		}
		return codes;
	}

	@Override
	public byte[] encode(String text, boolean strict) {
		int length = codeLength();
		byte[] bytes = new byte[text.length() * length];
		for (int i = 0; i < text.length(); i++) {
			Integer code = codes().get(text.charAt(i));
			if (code == null) {
				if (strict)
					return null;
				// '?' is used as a code, not as text, so what it draws depends on the font; in a
				// composite font it becomes the bytes 0x00 and 0x3F.
				code = Integer.valueOf('?');
			}
			if (length == 2) {
				// A code is written big-endian in two bytes, so 0x0123 gives 0x01 and 0x23, and
				// bits above 16 are dropped.
				bytes[2 * i] = (byte) (code >> 8);
				bytes[2 * i + 1] = (byte) code.intValue();
			} else {
				bytes[i] = (byte) code.intValue();
			}
		}
		return bytes;
	}
}
