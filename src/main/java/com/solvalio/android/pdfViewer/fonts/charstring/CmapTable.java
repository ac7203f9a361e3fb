/*
 * Maps character codes to TrueType glyph ids through a cmap subtable, and maps glyph names to
 * character codes through the post table. The subtable is chosen and parsed lazily on the first
 * getGlyph, isUsable or name lookup, and all parsing moves one shared BufferReader. The chosen
 * FontRange then answers decodeValue and collectInto. createIdentity and open skip cmap parsing by
 * supplying that subtable directly.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

public class CmapTable {

	private static final int UNICODE_PLATFORM = 0;
	private static final int UNICODE_DEFAULT_ENCODING = 0;
	private static final int MACINTOSH_PLATFORM = 1;
	private static final int WINDOWS_PLATFORM = 3;
	private static final int MAC_ROMAN_ENCODING = 1;
	private BufferReader reader;
	private int tableOffset;
	private FontRange subtable;
	private boolean loaded = false;
	/**
	 * Filled only for a version 2.0 post table and stays null otherwise, so each later name lookup
	 * runs the read again.
	 */
	private Hashtable glyphsByChar;
	/**
	 * Cleared when there is no cmap offset or when only a fallback subtable was found.
	 */
	private boolean hasMapping = true;

	public CmapTable(int tableOffset, BufferReader reader) {
		this.tableOffset = tableOffset;
		this.reader = reader;
	}

	public static CmapTable createIdentity() {
		return new CmapTable(new IdentitySubtable());

	}

	public int getGlyph(int charCode, boolean disableNameMapping) throws IOException {
		if (!loaded)
			readSubtable(reader);
		int glyphId = subtable.decodeValue(charCode, disableNameMapping);
		// If the font has no glyph for this code, the lookup is retried with U+00B5, the micro
		// sign.
		if (glyphId == 0 && charCode == 956) // U+03BC  mu
			return subtable.decodeValue(0x00B5, disableNameMapping);
		return glyphId;
	}

	private CmapTable(FontRange sub) {
		subtable = sub;
		loaded = true;
	}

	/**
	 * Reads the cmap header, where the record count is the unsigned short at byte 2 and 8-byte
	 * records (platform, encoding, 32-bit offset) follow at byte 4. It tries the Windows (3,1)
	 * record, then Mac (1,0), then Windows (3,0), then the first record of any kind, and finally
	 * identity. A subtable found only through the first-record fallback leaves hasMapping false.
	 */
	private void readSubtable(BufferReader reader) throws IOException {
		loaded = true;
		if (tableOffset == 0) {
			subtable = new IdentitySubtable();
			hasMapping = false;
			return;
		}
		byte[] second = new byte[10];
		reader.readBytesAt(second, tableOffset);
		int numberOfSubtables = GlyphSource.readUnsignedShort(second, 2);
		byte[] subtables = new byte[numberOfSubtables * 8];
		reader.readBytesAt(subtables, tableOffset + 4);
		subtable = findSubtable(WINDOWS_PLATFORM, 1, numberOfSubtables, subtables, reader);
		if (subtable == null)
			subtable = findSubtable(MACINTOSH_PLATFORM, 0, numberOfSubtables, subtables, reader);
		if (subtable == null) {
			subtable = findSubtable(WINDOWS_PLATFORM, UNICODE_DEFAULT_ENCODING, numberOfSubtables, subtables, reader);
			hasMapping = subtable != null;
		}
		if (subtable == null && numberOfSubtables > 0) {
			int platform = GlyphSource.readUnsignedShort(subtables, 0);
			int encoding = GlyphSource.readUnsignedShort(subtables, 2);
			int offset = readOffset(subtables, 4);
			if (offset > 0) {
				subtable = createSubtable(platform, encoding, offset, reader);
			}
		}
		if (subtable == null) {
			subtable = new IdentitySubtable();
			hasMapping = false;
		}
	}

	/**
	 * Returns -1 when no post offset was given, when the post table is not version 2.0, or when
	 * the name is unknown.
	 */
	public int getCharCodeForName(String name, int fontPostIdentifier) throws IOException {
		if (glyphsByChar == null)
			readGlyphNames(fontPostIdentifier);
		if (glyphsByChar == null) {
			return -1;
		} else {
			Character c = (Character) glyphsByChar.get(name);
			if (c != null)
				return c.charValue();
			else
				return -1;
		}
	}

	/**
	 * The result is cast back to int, and callers use it only when it is positive.
	 */
	private int readOffset(byte[] second, int offset) {
		return (int) ((GlyphSource.readInt(second, offset) ^ 0xFFFFFFFF80000000l)
				- 0xFFFFFFFF80000000l);
	}

	/**
	 * Returns every char code unchanged as the glyph id and collects no names.
	 */
	private static class IdentitySubtable extends FontRange {

		@Override
		public int decodeValue(int charCode, boolean disableNameMapping) {
			return charCode;
		}

		@Override
		public void collectInto(Hashtable glyphsByChar, Vector glyphNames) {
		}

		public IdentitySubtable() {
			super(-1, -1);
		}

	}

	public static CmapTable open(BufferReader reader, int postTableOffset) throws IOException {
		return new CmapTable(new GlyphNameSubtable(reader, postTableOffset));
	}

	/**
	 * Builds a char-to-glyph map from the post table. Version 1.0 leaves the map empty; version
	 * 2.0 maps each glyph whose name index is 257 or less to that standard entry's Character.
	 */
	private static class GlyphNameSubtable extends FontRange {

		private Hashtable glyphMap = new Hashtable();

		public GlyphNameSubtable(BufferReader reader, int postOffset) throws IOException {
			super(-1, 1);
			byte[] headerArray = new byte[4];
			reader.readBytesAt(headerArray, postOffset);
			// skip the rest of the post table header
			reader.setPosition(reader.getPosition() + 28);
			// After the 4-byte read and the 28-byte skip, the position is postOffset + 32, where
			// the glyph count precedes the name index array.
			int maxGlyphIndex;
			// Bytes 1 and 2 of the version field tell 1.0 from 2.0; any other version also leaves
			// the map empty.
			if (headerArray[1] == 0x01 && headerArray[2] == 0x00)
				return;
			if (headerArray[1] == 0x02 && headerArray[2] == 0x00) {
				maxGlyphIndex = reader.readShort() & 0xFFFF;
				byte[] indicies = new byte[maxGlyphIndex * 2];
				reader.readBytes(indicies);
				for (int i = 0; i < maxGlyphIndex; i++) {
					int index = GlyphSource.readUnsignedShort(indicies, i * 2);
					if (index <= 257) {
						Character c = StandardGlyphNames.characters[index];
						if (c != null)
							glyphMap.put(c, new Integer(i));
					}
				}
			}
			return;
		}

		@Override
		public int decodeValue(int charCode, boolean disableNameMapping) throws IOException {
			Integer value = (Integer) glyphMap.get(new Character((char) charCode));
			if (value != null)
				return value.intValue();
			else
				return 0;
		}

		@Override
		public void collectInto(Hashtable glyphsByChar, Vector glyphNames) {
		}

	}

	/**
	 * Format is the first unsigned short of the subtable header and length is the second. Formats
	 * other than 0, 4 and 6 return null, so the caller falls through to its next choice.
	 */
	private FontRange createSubtable(int platformId, int encodingId, int offset, BufferReader reader) {
		byte[] second = new byte[14];
		reader.readBytesAt(second, tableOffset + offset);
		int format = GlyphSource.readUnsignedShort(second, 0);
		int length = GlyphSource.readUnsignedShort(second, 2);
		switch (format) {
			case 0:
				return new ByteEncodingSubtable(platformId, encodingId, reader, tableOffset, offset);
			case 4:
				return new SegmentSubtable(platformId, encodingId, reader, tableOffset, offset, length);
			case 6:
				return new TrimmedSubtable(platformId, encodingId, reader, tableOffset, offset, length);
		}
		return null;
	}

	/**
	 * Returns the subtable of the first record matching both ids with a positive offset. If that
	 * record's format is unsupported, null comes back without checking later records.
	 */
	private FontRange findSubtable(int windowsPlatform, int encoding, int numberOfSubtables, byte[] subtables,
			BufferReader reader) {
		for (int i = 0; i < numberOfSubtables; i++) {
			int offset = i * 8;
			if (windowsPlatform == GlyphSource.readUnsignedShort(subtables, offset)
					&& encoding == GlyphSource.readUnsignedShort(subtables, offset + 2)) {
				int tableOffset = readOffset(subtables, offset + 4);
				if (tableOffset > 0) {
					return createSubtable(windowsPlatform, encoding, tableOffset, reader);
				}
			}
		}
		return null;
	}

	/**
	 * A zero length byte yields an empty string; otherwise the bytes are decoded with the platform
	 * default charset.
	 */
	private static String readPascalString(BufferReader postsection) throws IOException {
		int length = postsection.readUnsignedByte();
		if (length <= 0)
			return "";
		byte[] chars = new byte[length];
		postsection.readBytes(chars);
		return new String(chars);
	}

	/**
	 * Builds a list of names in glyph-id order: indices up to 257 give standard entries, and each
	 * higher index consumes the next Pascal string from the current position. The active subtable
	 * then turns that list into name-to-code entries, which is why the subtable must be loaded
	 * first.
	 */
	private void readGlyphNames(int fontPostIdentifier) throws IOException {
		if (fontPostIdentifier == 0)
			return;
		if (!loaded)
			readSubtable(reader);
		byte[] postHeader = new byte[4];
		reader.readBytesAt(postHeader, fontPostIdentifier);
		int maxGlyphIndex;
		// skip the rest of the post table header
		reader.setPosition(reader.getPosition() + 28);
		if (postHeader[1] == 0x01 && postHeader[2] == 0x00) {
			return;
		}
		if (postHeader[1] == 0x02 && postHeader[2] == 0x00) {
			glyphsByChar = new Hashtable();
			maxGlyphIndex = reader.readShort() & 0xFFFF;
			byte[] indicies = new byte[maxGlyphIndex * 2];
			reader.readBytes(indicies);
			Vector glyphNames = new Vector(maxGlyphIndex);
			for (int i = 0; i < maxGlyphIndex; i++) {
				int nameIndex = GlyphSource.readUnsignedShort(indicies, i * 2);
				Object name = null;
				if (nameIndex <= 257)
					name = StandardGlyphNames.characters[nameIndex];
				else {
					name = readPascalString(reader);
				}
				glyphNames.add(name);
			}
			subtable.collectInto(glyphsByChar, glyphNames);
			return;
		}
	}

	/**
	 * Handles format 0, a 256-byte array at offset 6 giving the glyph id for each one-byte code.
	 * The platform and encoding ids are passed to FontRange as start and end, and decodeValue
	 * reads them back through getStart and getEnd.
	 */
	private static class ByteEncodingSubtable extends FontRange {

		private byte[] glyphArray = new byte[256];

		@Override
		public int decodeValue(int charCode, boolean disableNameMapping) throws IOException {
			int value;
			// For a Mac (1,0) table, unless disabled, the code is first translated through
			// MacRomanEncoding's getCode and kept as is when that returns -1. Codes of 256 and
			// above map to glyph 0.
			if (getStart() == MACINTOSH_PLATFORM && getEnd() == 0 && !disableNameMapping) {
				int unicode = FontEncoding.getEncoding("MacRomanEncoding").getCode((char) charCode);
				if (unicode != -1)
					charCode = unicode;
			}
			if (charCode < glyphArray.length)
				value = glyphArray[charCode] & 0xFF;
			else
				value = 0;
			return value;
		}

		@Override
		public void collectInto(Hashtable glyphsByChar, Vector glyphNames) {
			for (int i = 0; i < glyphArray.length; i++) {
				if (i >= glyphArray.length)
					break;

				int glyphId = glyphArray[i] & 0xFF;
				if (glyphId < glyphNames.size() && glyphNames.get(glyphId) != null)
					glyphsByChar.put(glyphNames.get(glyphId), new Character((char) i));
			}

		}

		public ByteEncodingSubtable(int startCode, int endCode, BufferReader reader, int tableOffset, int offset) {
			super(startCode, endCode);
			reader.readBytesAt(glyphArray, tableOffset + offset + 6);
		}

	}

	/**
	 * Handles format 4, whose segments of start and end codes each carry a delta and a range
	 * offset. With segCountX2 = 8 (four segments), end codes sit at 14, start codes at 24 (after a
	 * 2-byte pad), deltas at 32 and range offsets at 40.
	 */
	private static class SegmentSubtable extends FontRange {

		private byte[] data;
		private int startCodeOffset;
		private int endCodeOffset;
		private int segmentCount;
		private int idRangeOffsetOffset;
		private int idDeltaOffset;
		private boolean hasHighBits = false;

		public SegmentSubtable(int startCode, int endCode, BufferReader reader, int tableOffset, int offset, int length) {
			super(startCode, endCode);
			data = new byte[length];
			reader.readBytesAt(data, tableOffset + offset);
			int segcount = readEntry(6);
			segmentCount = segcount >> 1;
			endCodeOffset = 14;
			startCodeOffset = 16 + segcount;
			idDeltaOffset = 16 + (segcount * 2);
			idRangeOffsetOffset = (16 + (segcount * 3));
			// For a (3,0) table whose first start code is 0xF000 or more, lookups OR the code with
			// 0xF000, so 0x41 is looked up as 0xF041.
			if (endCode == 0 && readEntry(startCodeOffset) >= 0xf000)
				hasHighBits = true;
		}

		private int readEntry(int position) {
			if (position < 0 || position + 2 > data.length)
				return 0;
			return GlyphSource.readUnsignedShort(data, position);
		}

		@Override
		public int decodeValue(int charCode, boolean disableNameMapping) throws IOException {
			if (hasHighBits)
				charCode = (charCode | 0xf000);
			for (int i = 0; i < segmentCount; i++) {
				int offset = i * 2;
				if (readEntry(startCodeOffset + offset) <= charCode
						&& readEntry(endCodeOffset + offset) >= charCode) {
					// A range offset of 0 means the glyph is the code plus the delta modulo 65536;
					// for example, code 0x41 with delta 0xFFE3 gives 0x24.
					if (readEntry(idRangeOffsetOffset + offset) == 0) {
						return (readEntry(idDeltaOffset + offset) + charCode) & 0xffff;
					} else {
						charCode = charCode & 0xffff;
						charCode -= readEntry(startCodeOffset + offset);
						charCode = charCode & 0xffff;
						// The range offset counts from its own position, so the glyph entry sits
						// at rangeOffset + its position + 2*(code - start). A nonzero glyph then
						// has the delta added and is cut to 16 bits by the char cast.
						int glyphOffset = readEntry(idRangeOffsetOffset + offset)
								+ (idRangeOffsetOffset + offset);
						glyphOffset = glyphOffset & 0xffff;
						charCode = charCode << 1;
						int glyphId = readEntry(glyphOffset + charCode);
						if (glyphId != 0)
							return (char) (glyphId + readEntry(idDeltaOffset + offset));
						return 0;
					}
				}
			}
			return 0;
		}

		@Override
		public void collectInto(Hashtable glyphsByChar, Vector glyphNames) {
			// Walks every code of every segment except the last, with the same glyph rule but
			// without the 0xF000 adjustment. When a name repeats, a later code overwrites an
			// earlier one.
			for (int i = 0; i < segmentCount - 1; i++) {
				int offset = i * 2;
				int startCode = readEntry(startCodeOffset + offset);
				int endCode = readEntry(endCodeOffset + offset);
				for (int charCode = startCode; charCode <= endCode; charCode++) {
					int glyphId;
					if (readEntry(idRangeOffsetOffset + offset) == 0) {
						glyphId = (readEntry(idDeltaOffset + offset) + charCode) & 0xffff;
					} else {
						int codeOffset = charCode & 0xffff;
						codeOffset -= readEntry(startCodeOffset + offset);
						codeOffset = codeOffset & 0xffff;
						int glyphOffset = readEntry(idRangeOffsetOffset + offset)
								+ (idRangeOffsetOffset + offset);
						glyphOffset = glyphOffset & 0xffff;
						codeOffset = codeOffset << 1;
						glyphId = readEntry(glyphOffset + codeOffset);
						if (glyphId != 0)
							glyphId = (glyphId + readEntry(idDeltaOffset + offset));
					}
					if (glyphId < glyphNames.size() && glyphNames.get(glyphId) != null)
						glyphsByChar.put(glyphNames.get(glyphId), new Character((char) charCode));
				}
			}

		}

	}

	/**
	 * Handles format 6, a contiguous run of entryCount glyph ids starting at firstCode and stored
	 * from offset 10.
	 */
	private static class TrimmedSubtable extends FontRange {

		private byte[] data;
		private int firstCode;
		private int entryCount;
		private int highMask = 0;
		private boolean hasHighMask = false;

		@Override
		public int decodeValue(int charCode, boolean disableNameMapping) throws IOException {
			if (getStart() == MACINTOSH_PLATFORM && getEnd() == 0 && !disableNameMapping) {
				int unicode = FontEncoding.getEncoding("MacRomanEncoding").getCode((char) charCode);
				if (unicode != -1)
					charCode = unicode;
			}
			if (hasHighMask)
				charCode = charCode | highMask;
			if (charCode >= firstCode && charCode < firstCode + entryCount)
				return readEntry(10 + ((charCode - firstCode) << 1));
			return 0;
		}

		private int readEntry(int position) {
			if (position < 0 || position + 2 > data.length)
				return 0;
			return GlyphSource.readUnsignedShort(data, position);
		}

		@Override
		public void collectInto(Hashtable glyphsByChar, Vector glyphNames) {
			for (int code = firstCode; code < firstCode + entryCount; code++) {
				if (code >= firstCode + entryCount)
					break;
				int glyphId = readEntry(10 + ((code - firstCode) << 1)) & 0xffff;
				if (glyphId < glyphNames.size() && glyphNames.get(glyphId) != null)
					glyphsByChar.put(glyphNames.get(glyphId), new Character((char) code));
			}
		}

		public TrimmedSubtable(int startCode, int endCode, BufferReader reader, int tableOffset, int offset, int length) {
			super(startCode, endCode);
			data = new byte[length];
			reader.readBytesAt(data, tableOffset + offset);
			firstCode = readEntry(6);
			entryCount = readEntry(8);
			// A first code of 0xF000 or more sets a mask from its high byte; for example, 0xF020
			// gives 0xF000, so decodeValue turns 0x41 into 0xF041 before the range test.
			if (firstCode >= 0xf000) {
				hasHighMask = true;
				highMask = firstCode & 0xff00;
			}
		}

	}
	
	/**
	 * Loads the subtable if needed. A false result means lookups use identity or a first-record
	 * fallback subtable.
	 */
	public boolean isUsable() throws IOException {
		if (!loaded)
			readSubtable(reader);
		return hasMapping;
	}
}
