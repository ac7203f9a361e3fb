/*
 * Base class for embedded font programs. Subclasses draw glyph outlines into an Android Path and
 * may expose an encoding of their own, and the static big-endian readers serve their table
 * parsing.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import android.graphics.Path;

/**
 * An embedded font program that draws glyph outlines. Outlines are in glyph space, 1000 units
 * per em, with y pointing up.
 */
public abstract class GlyphSource {

	/**
	 * Example: bytes 0x01 0x02 give 258. Both offset and offset + 1 must lie inside the array.
	 */
	public static int readUnsignedShort(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	/**
	 * A big-endian unsigned 32-bit value.
	 */
	public static long readInt(byte[] data, int offset) {
		// The result is a long, so values from 2^31 up stay positive. Example: bytes 00 01 00 02
		// give 65538.
		return ((long) readUnsignedShort(data, offset) << 16) | readUnsignedShort(data, offset + 2);
	}

	/**
	 * Adds the outline of the glyph that a character names to the path; accented characters are
	 * built from two such glyphs.
	 */
	public abstract void appendGlyphPath(char glyph, Path path) throws Exception;

	/**
	 * Adds the outline of the glyph for a character code to the path. Fonts that name their glyphs
	 * take the glyph name when one is given; fonts keyed by character ID take the code as the ID.
	 *
	 * @return the advance width in 1000 units per em, or -1 when the font has no such glyph
	 */
	public abstract float appendGlyph(int code, String name, Path path);

	/**
	 * The glyph names of the program's own encoding, indexed by code, or null when it has none.
	 */
	public String[] getBuiltinEncoding() {
		// The default for programs that have no encoding of their own.
		return null;
	}
}
