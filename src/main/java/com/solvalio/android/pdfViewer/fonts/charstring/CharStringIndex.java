/*
 * Loads a table of variable-length byte entries into one array with per-entry offsets and lengths,
 * then opens a stream over any entry by index. Three constructors fill the same fields: from a
 * counted offset table, from absolute offsets with optional per-entry decryption, or from
 * PostScript dup records read through a PsLexer. openEntry adds the bias set at construction to
 * the requested index before the lookup.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CharStringIndex {
	private int bias;
	private int[] offsets;
	private int[] lengths;
	private int count;
	private byte[] data;

	/**
	 * Expects a 2-byte big-endian count, an offset-size byte, count+1 one-based offsets, then the
	 * entry bytes directly after them, since nothing seeks before readBytes.
	 */
	public CharStringIndex(int offset, BufferReader input, int fontType)
			throws IOException {
		input.setPosition(offset);
		int entryCount = (input.readUnsignedByte() << 8)
				+ input.readUnsignedByte();
		count = entryCount;
		if (entryCount == 0)
			return;
		offsets = new int[entryCount];
		lengths = new int[entryCount];
		int entrySize = (input.readUnsignedByte() & 255);
		for (int k = 0; k < entryCount; k++) {
			offsets[k] = readOffset(entrySize, input) - 1;
			if (k > 0)
				lengths[k - 1] = offsets[k] - offsets[k - 1];
		}

		int lastOffset = readOffset(entrySize, input) - 1;
		lengths[entryCount - 1] = lastOffset - offsets[entryCount - 1];
		data = new byte[lastOffset];
		input.readBytes(data);
		// For font types other than 1 the bias follows the count: 500 entries give 107, 5000 give
		// 1131, 40000 give 32768.
		if (fontType == 1)
			bias = 0;
		else
			bias = (entryCount < 1240) ? 107
					: ((entryCount < 33900) ? 1131 : 32768);
	}

	public int getBias() {
		return bias;
	}

	public CharStringIndex(int dataOffset, BufferReader input, int entrySize,
			int entryCount, int encrypted) throws IOException {
		input.setPosition(dataOffset);
		count = entryCount;
		offsets = new int[entryCount];
		lengths = new int[entryCount];
		for (int i = 0; i < entryCount; ++i) {
			offsets[i] = readOffset(entrySize, input);
			if (i > 0)
				lengths[i - 1] = offsets[i] - offsets[i - 1];
		}

		lengths[entryCount - 1] = readOffset(entrySize, input)
				- offsets[entryCount - 1];
		data = new byte[offsets[entryCount - 1] + lengths[entryCount - 1]
				- offsets[0]];
		input.setPosition(offsets[0]);
		input.readBytes(data);
		bias = 0;
		// Rebasing runs after the read, which needs the absolute offsets[0], and before offsets[0]
		// is zeroed, since every later offset subtracts it.
		for (int j = 1; j < entryCount; ++j)
			offsets[j] -= offsets[0];
		offsets[0] = 0;
		if (encrypted > 0)
			for (int i = 0; i < entryCount; i++) {
				DecryptInputStream.decrypt(data, offsets[i],
						offsets[i] + lengths[i] - 1);
			}
	}

	/**
	 * Big-endian unsigned offset; any entrySize other than 1, 2 or 3 reads four bytes.
	 */
	private int readOffset(int entrySize, BufferReader input)
			throws IOException {
		if (entrySize == 1)
			return input.readUnsignedByte();
		return (entrySize == 2 ? input.readUnsignedByte() << 8
				: (entrySize == 3 ? (input.readUnsignedByte() & 0xFF) << 16
						: ((input.readUnsignedByte() & 0xFF) << 24)
								+ ((input.readUnsignedByte() & 0xFF) << 16))
						+ ((input.readUnsignedByte() & 0xFF) << 8))
				+ input.readUnsignedByte();
	}

	public CharStringIndex(PsLexer lexer) throws Exception {
		count = lexer.getIntValue();
		if (count < 0)
			throw new InvalidFontException("Error:BadFont");
		byte[] buffer = new byte[4096];
		offsets = new int[count];
		lengths = new int[count];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (int c = 0; c < count; ++c) {
			lexer.readUntil("dup");
			lexer.readToken();
			int index = lexer.getIntValue();
			lexer.readToken();
			int length = lexer.getIntValue();
			if (index < 0 || index >= count || length < 0)
				throw new InvalidFontException("Error:BadFont");
			if (length > buffer.length)
				buffer = new byte[length];
			// Skips the token after the length, then one separator byte, before reading exactly
			// length raw entry bytes.
			lexer.readToken();
			lexer.getSource().read();
			int totalRead = 0;
			while (totalRead < length) {
				int r = lexer.getSource().read(buffer, totalRead,
						length - totalRead);
				if (r == -1)
					throw new InvalidFontException("Error:BadFont");
				totalRead += r;
			}

			DecryptInputStream.decrypt(buffer, 0, length - 1);
			// Entries are appended in arrival order, not index order; a repeated index points to
			// the later copy, and slots never filled keep offset and length 0.
			offsets[index] = output.size();
			lengths[index] = length;
			output.write(buffer, 0, length);
		}
		data = output.toByteArray();
		bias = 0;
	}

	public InputStream openEntry(int index, int startOffset) {
		// startOffset skips bytes at the entry's start and shortens the range by as much; index 5
		// with bias 107 reads entry 112.
		int idx = index + bias;
		return new ByteRangeReader(data, offsets[idx] + startOffset,
				lengths[idx] - startOffset);
	}

	public int getCount() {
		return count;
	}
}
