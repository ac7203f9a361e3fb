/*
 * Reads a TrueType font's table directory once, in the constructor. It keeps the offsets of loca,
 * glyf and hmtx plus values from head, maxp and hhea, and builds a CmapTable. appendGlyph picks a
 * glyph index through glyphIndex and walks glyf into a Path through appendOutline, recursing into
 * composite glyphs. It then scales both outline and advance from unitsPerEm to 1000 units per em.
 * setSymbolic and setCidToGid change how codes are looked up, so they take effect only for glyphs
 * drawn after the call.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import android.graphics.Matrix;
import android.graphics.Path;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.nio.ByteBuffer;

/**
 * A TrueType font program (glyf outlines). Glyphs are found through the cmap table, or taken by
 * glyph index for fonts keyed by character ID.
 */
public class TrueTypeProgram extends GlyphSource {

	private byte[] data;
	/**
	 * The constructor overwrites this from head.
	 */
	private int unitsPerEm = 1000;
	/**
	 * Comes from head's indexToLocFormat. When set, loca entries are 4-byte offsets; otherwise
	 * they are halved 2-byte offsets.
	 */
	private boolean longOffsets;
	private int numGlyphs;
	private int locaOffset, glyfOffset, hmtxOffset, numberOfHMetrics;
	private CmapTable cmap;
	private boolean symbolic;

	/**
	 * Glyph indexes for character IDs; null for the identity, or when the font is a simple font.
	 */
	private int[] cidToGid;
	private boolean cidKeyed;

	public TrueTypeProgram(byte[] data) throws InvalidFontException {
		this.data = data;
		int tableCount = readUnsignedShort(data, 4);
		int cmapOffset = 0, headOffset = -1, maxpOffset = -1, hheaOffset = -1;
		for (int i = 0; i < tableCount; i++) {
			// Table records start at byte 12 and take 16 bytes each: tag, checksum, offset,
			// length.
			int entry = 12 + 16 * i;
			String tag = new String(data, entry, 4);
			int offset = (int) readInt(data, entry + 8);
			if (tag.equals("cmap"))
				cmapOffset = offset;
			else if (tag.equals("head"))
				headOffset = offset;
			else if (tag.equals("maxp"))
				maxpOffset = offset;
			else if (tag.equals("hhea"))
				hheaOffset = offset;
			else if (tag.equals("hmtx"))
				hmtxOffset = offset;
			else if (tag.equals("loca"))
				locaOffset = offset;
			else if (tag.equals("glyf"))
				glyfOffset = offset;
		}
		// hhea and hmtx may be absent, in which case advance falls back to half an em.
		if (headOffset < 0 || maxpOffset < 0 || locaOffset == 0 || glyfOffset == 0)
			throw new InvalidFontException("Missing TrueType tables");
		// head holds unitsPerEm at offset 18 and indexToLocFormat at 50. maxp holds numGlyphs at
		// 4, and hhea holds numberOfHMetrics at 34.
		unitsPerEm = readUnsignedShort(data, headOffset + 18);
		longOffsets = readUnsignedShort(data, headOffset + 50) != 0;
		numGlyphs = readUnsignedShort(data, maxpOffset + 4);
		numberOfHMetrics = hheaOffset < 0 ? 0 : readUnsignedShort(data, hheaOffset + 34);
		cmap = new CmapTable(cmapOffset, new BufferReader(ByteBuffer.wrap(data)));
	}

	/**
	 * Symbolic fonts look glyphs up by their codes instead of by the characters of their names.
	 */
	public void setSymbolic(boolean symbolic) {
		this.symbolic = symbolic;
	}

	/**
	 * Makes codes character IDs, mapped to glyph indexes by the given table or taken as glyph
	 * indexes when it is null.
	 */
	public void setCidToGid(int[] cidToGid) {
		this.cidKeyed = true;
		this.cidToGid = cidToGid;
	}

	private int glyphIndex(int code, String name) throws Exception {
		// For CID-keyed fonts, IDs beyond the table map to glyph 0, which appendGlyph reports as
		// missing.
		if (cidKeyed)
			return cidToGid == null ? code : (code < cidToGid.length ? cidToGid[code] : 0);
		int gid = 0;
		// Non-symbolic fonts try the Unicode value of the glyph name first. Symbolic fonts, names
		// with no character and misses all fall back to looking up the raw code.
		char c = FontEncoding.toUnicode(name);
		if (!symbolic && c != 0)
			gid = cmap.getGlyph(c, false);
		if (gid == 0)
			gid = cmap.getGlyph(code, true);
		return gid;
	}

	@Override
	public void appendGlyphPath(char glyph, Path path) throws Exception {
		// The character serves as both code and glyph name, and the width is discarded.
		appendGlyph(glyph, FontEncoding.toGlyphName(glyph), path);
	}

	@Override
	public float appendGlyph(int code, String name, Path path) {
		try {
			int gid = glyphIndex(code, name);
			// Glyph 0 (.notdef) and indexes past numGlyphs count as missing.
			if (gid <= 0 || gid >= numGlyphs)
				return -1;
			Path outline = new Path();
			appendOutline(gid, outline, 0);
			Matrix scale = new Matrix();
			// Example: with 2048 units per em, an advance of 1229 becomes about 600, and outlines
			// shrink by the same factor.
			scale.setScale(1000f / unitsPerEm, 1000f / unitsPerEm);
			outline.transform(scale);
			path.addPath(outline);
			return advance(gid) * 1000f / unitsPerEm;
		} catch (Exception e) {
			// Any exception during lookup or parsing reports the glyph as missing.
			return -1;
		}
	}

	private int advance(int gid) {
		// Without horizontal metrics, every glyph gets half an em.
		if (hmtxOffset == 0 || numberOfHMetrics == 0)
			return unitsPerEm / 2;
		// Glyphs past the last long metric share its advance. Each long metric is 4 bytes, with
		// the advance first.
		int index = Math.min(gid, numberOfHMetrics - 1);
		return readUnsignedShort(data, hmtxOffset + 4 * index);
	}

	private int glyphStart(int gid) {
		if (longOffsets)
			return (int) readInt(data, locaOffset + 4 * gid);
		// Short loca offsets are stored divided by two.
		return 2 * readUnsignedShort(data, locaOffset + 2 * gid);
	}

	private static short readShort(byte[] data, int offset) {
		return (short) readUnsignedShort(data, offset);
	}

	/**
	 * Adds the outline of a simple or composite glyph, in font units.
	 */
	private void appendOutline(int gid, Path path, int depth) {
		int start = glyphStart(gid);
		// A glyph whose next loca offset is not larger is empty, like a space. The depth check
		// stops composite recursion after eight levels.
		if (gid >= numGlyphs || glyphStart(gid + 1) <= start || depth > 8)
			return;
		int offset = glyfOffset + start;
		// A non-negative contour count means a simple glyph. A negative count means a composite,
		// whose components start after the 10-byte header.
		int contours = readShort(data, offset);
		if (contours >= 0)
			appendSimple(offset, contours, path);
		else
			appendComposite(offset + 10, path, depth);
	}

	private void appendSimple(int offset, int contours, Path path) {
		int[] endPoints = new int[contours];
		// Skips the contour count and the 8-byte bounding box.
		int p = offset + 10;
		for (int i = 0; i < contours; i++, p += 2)
			endPoints[i] = readUnsignedShort(data, p);
		// The last contour's end point plus one is the point count.
		int count = contours == 0 ? 0 : endPoints[contours - 1] + 1;
		// Skips the instruction length and the instructions themselves.
		p += 2 + readUnsignedShort(data, p);

		byte[] flags = new byte[count];
		for (int i = 0; i < count;) {
			byte flag = data[p++];
			flags[i++] = flag;
			// If flag bit 3 is set, the next byte says how many more times this flag repeats.
			if ((flag & 8) != 0) {
				int repeat = data[p++] & 0xFF;
				while (repeat-- > 0 && i < count)
					flags[i++] = flag;
			}
		}
		int[] xs = new int[count];
		int[] ys = new int[count];
		// x uses flag bits 1 (short) and 4, and y uses bits 2 and 5. All y data follows all x
		// data.
		p = readCoordinates(flags, xs, p, 2, 16);
		readCoordinates(flags, ys, p, 4, 32);

		int first = 0;
		for (int c = 0; c < contours; c++) {
			appendContour(path, xs, ys, flags, first, endPoints[c]);
			first = endPoints[c] + 1;
		}
	}

	private int readCoordinates(byte[] flags, int[] values, int p, int shortBit, int sameBit) {
		int value = 0;
		for (int i = 0; i < flags.length; i++) {
			int flag = flags[i];
			// The short form is an unsigned byte whose sign comes from sameBit, so flag 0x12 with
			// byte 5 adds 5 to x. The long form without sameBit is a signed 16-bit delta. The long
			// form with sameBit reads no bytes and leaves the value unchanged.
			if ((flag & shortBit) != 0) {
				int delta = data[p++] & 0xFF;
				value += (flag & sameBit) != 0 ? delta : -delta;
			} else if ((flag & sameBit) == 0) {
				value += readShort(data, p);
				p += 2;
			}
			// Deltas accumulate, so the stored values are absolute coordinates.
			values[i] = value;
		}
		return p;
	}

	/**
	 * Adds one contour of quadratic segments; between two off-curve points lies an implied
	 * on-curve point halfway.
	 */
	private static void appendContour(Path path, int[] xs, int[] ys, byte[] flags, int first, int last) {
		int n = last - first + 1;
		if (n <= 0)
			return;
		// The contour starts at the first on-curve point, or, if there is none, at the midpoint of
		// the first and last points.
		int startIndex = -1;
		for (int i = 0; i < n; i++) {
			if ((flags[first + i] & 1) != 0) {
				startIndex = i;
				break;
			}
		}
		float startX, startY;
		if (startIndex < 0) {
			startX = (xs[first] + xs[last]) / 2f;
			startY = (ys[first] + ys[last]) / 2f;
			path.moveTo(startX, startY);
		} else {
			startX = xs[first + startIndex];
			startY = ys[first + startIndex];
			path.moveTo(startX, startY);
		}
		boolean pendingControl = false;
		float cx = 0, cy = 0;
		for (int k = 1; k <= n; k++) {
			// With startIndex -1 this visits points 0 to n - 1. Otherwise it goes round the
			// contour and ends back on the start point.
			int i = first + ((startIndex + k + n) % n);
			boolean onCurve = (flags[i] & 1) != 0;
			float x = xs[i], y = ys[i];
			if (onCurve) {
				if (pendingControl)
					path.quadTo(cx, cy, x, y);
				else
					path.lineTo(x, y);
				pendingControl = false;
			} else {
				// Two off-curve points in a row imply an on-curve point between them. Example:
				// controls (0,0) and (10,0) give a curve that ends at (5,0).
				if (pendingControl)
					path.quadTo(cx, cy, (cx + x) / 2, (cy + y) / 2);
				cx = x;
				cy = y;
				pendingControl = true;
			}
		}
		// A trailing control closes the contour with a curve back to the start.
		if (pendingControl)
			path.quadTo(cx, cy, startX, startY);
		path.close();
	}

	private void appendComposite(int p, Path path, int depth) {
		int flags;
		do {
			// Each component record begins with flags and a glyph index. Flag bit 5 says another
			// record follows.
			flags = readUnsignedShort(data, p);
			int gid = readUnsignedShort(data, p + 2);
			p += 4;
			float dx, dy;
			// If flag bit 0 is set, the offsets are 16-bit; otherwise they are signed bytes, since
			// Java bytes are signed.
			if ((flags & 1) != 0) {
				dx = readShort(data, p);
				dy = readShort(data, p + 2);
				p += 4;
			} else {
				dx = data[p];
				dy = data[p + 1];
				p += 2;
			}
			float a = 1, b = 0, c = 0, d = 1;
			// Bit 3 means one scale, bit 6 separate x and y scales, and bit 7 a 2 by 2 matrix, all
			// in 2.14 fixed point where 16384 is 1.0.
			if ((flags & 8) != 0) {
				a = d = readShort(data, p) / 16384f;
				p += 2;
			} else if ((flags & 0x40) != 0) {
				a = readShort(data, p) / 16384f;
				d = readShort(data, p + 2) / 16384f;
				p += 4;
			} else if ((flags & 0x80) != 0) {
				a = readShort(data, p) / 16384f;
				b = readShort(data, p + 2) / 16384f;
				c = readShort(data, p + 4) / 16384f;
				d = readShort(data, p + 6) / 16384f;
				p += 8;
			}
			Path component = new Path();
			appendOutline(gid, component, depth + 1);
			Matrix m = new Matrix();
			// The values are row-major, so x' = a x + c y + dx and y' = b x + d y + dy.
			m.setValues(new float[] { a, c, dx, b, d, dy, 0, 0, 1 });
			component.transform(m);
			path.addPath(component);
		} while ((flags & 0x20) != 0);
	}
}
