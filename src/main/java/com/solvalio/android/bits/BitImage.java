/*
 * Holds a one-bit-per-pixel image packed into rows of bytes and combines one such image into
 * another. In each byte the leftmost pixel is the high bit, and each row is padded to a whole
 * number of bytes. combine clips the source to this image's bounds, then picks one of two paths.
 * combineAligned, used when source and destination columns share the same bit position within a
 * byte, applies source bytes directly. combineShifted pulls realigned bits through a BitReader.
 * Each BitOperator changes a whole byte, or only its high, low or middle bits, so pixels outside
 * the span keep their values.
 */
package com.solvalio.android.bits;

import android.graphics.Bitmap;

import com.solvalio.android.imaging.exceptions.ImageFormatException;

import java.util.Arrays;

public class BitImage {

	public static final int OP_OR = 0;
	public static final int OP_AND = 1;
	public static final int OP_XOR = 2;
	public static final int OP_XNOR = 3;
	public static final int OP_COPY = 4;

	/**
	 * Entry n is a byte with its n low bits set, e.g. entry 3 is 0x07; HIGH_BIT_MASKS below is the
	 * same with the n high bits set.
	 */
	private static final byte[] LOW_BIT_MASKS = { 0x0, 0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F, 0x7F, (byte) 0xFF };

	private static final byte[] HIGH_BIT_MASKS = { 0, (byte) 0x80, (byte) 0xC0, (byte) 0xE0, (byte) 0xF0, (byte) 0xF8, (byte) 0xFC, (byte) 0xFE, (byte) 0xFF };

	public byte[] bits;
	public byte[] maskData;

	private boolean hasMask = false;
	public int width;
	public int height;
	public int rowBytes;

	/**
	 * apply works on all 8 bits, applyLeading only on the count high bits, applyTrailing only on
	 * the count low bits, and applyRange on count bits starting itemOffset bits from the high end;
	 * all other target bits are kept.
	 */
	private interface BitOperator {
		byte applyLeading(byte target, byte source, int count);

		byte apply(byte target, byte source);

		byte applyRange(byte target, byte source, int itemOffset, int count);

		byte applyTrailing(byte target, byte source, int count);
	};

	private static final BitOperator OR_OP = new BitOperator() {
		@Override
		public byte apply(byte target, byte source) {
			return (byte) (target | source);
		}

		@Override
		public byte applyLeading(byte target, byte source, int count) {
			return (byte) (target | (HIGH_BIT_MASKS[count] & source));
		}

		@Override
		public byte applyRange(byte target, byte source, int itemOffset, int count) {
			// The shift binds before &, so the source is masked by count set bits moved to start
			// itemOffset from the top: itemOffset 2 and count 3 give 0x07 << 3, that is 0x38.
			return (byte) (target | (source & LOW_BIT_MASKS[count] << (8 - count - itemOffset)));
		}

		@Override
		public byte applyTrailing(byte target, byte source, int count) {
			return (byte) (target | (source & LOW_BIT_MASKS[count]));
		}

	};

	private static final BitOperator AND_OP = new BitOperator() {
		@Override
		public byte apply(byte target, byte source) {
			return (byte) (target & source);
		}

		@Override
		public byte applyLeading(byte target, byte source, int count) {
			// Bits outside the mask are forced to 1 in the source, so the AND leaves those target
			// bits unchanged.
			return (byte) (target & (source | ~HIGH_BIT_MASKS[count]));
		}

		@Override
		public byte applyRange(byte target, byte source, int itemOffset, int count) {
			byte mask = (byte) (LOW_BIT_MASKS[count] << (8 - count - itemOffset));

			return (byte) (target & (source & mask | ~mask));
		}

		@Override
		public byte applyTrailing(byte target, byte source, int count) {
			return (byte) (target & (source | ~LOW_BIT_MASKS[count]));
		}
	};

	private static final BitOperator XOR_OP = new BitOperator() {
		@Override
		public byte apply(byte target, byte source) {
			return (byte) (target ^ source);
		}

		@Override
		public byte applyLeading(byte target, byte source, int count) {
			return (byte) (target ^ (HIGH_BIT_MASKS[count] & source));
		}

		@Override
		public byte applyRange(byte target, byte source, int itemOffset, int count) {
			byte mask = (byte) (LOW_BIT_MASKS[count] << (8 - count - itemOffset));
			return (byte) (target ^ (source & mask));
		}

		@Override
		public byte applyTrailing(byte target, byte source, int count) {
			return (byte) (target ^ (source & LOW_BIT_MASKS[count]));
		}
	};

	private static final BitOperator XNOR_OP = new BitOperator() {
		@Override
		public byte apply(byte target, byte source) {
			// Flips each target bit where the source bit is 0.
			return (byte) (target ^ ~source);
		}

		@Override
		public byte applyLeading(byte target, byte source, int count) {
			return (byte) (target ^ (~source & HIGH_BIT_MASKS[count]));
		}

		@Override
		public byte applyRange(byte target, byte source, int itemOffset, int count) {
			byte mask = (byte) (LOW_BIT_MASKS[count] << (8 - count - itemOffset));
			return (byte) (target ^ (~source & mask));
		}

		@Override
		public byte applyTrailing(byte target, byte source, int count) {
			return (byte) (target ^ (~source & LOW_BIT_MASKS[count]));
		}
	};

	private static final BitOperator COPY_OP = new BitOperator() {
		@Override
		public byte apply(byte target, byte source) {
			return source;
		}

		@Override
		public byte applyLeading(byte target, byte source, int count) {
			// Unlike the other operators, COPY must clear the masked target bits before OR-ing in
			// the source's.
			return (byte) ((target & ~HIGH_BIT_MASKS[count]) | (source & HIGH_BIT_MASKS[count]));
		}

		@Override
		public byte applyRange(byte target, byte source, int itemOffset, int count) {
			byte mask = (byte) (LOW_BIT_MASKS[count] << (8 - count - itemOffset));
			return (byte) ((target & ~(mask)) | (source & mask));
		}

		@Override
		public byte applyTrailing(byte target, byte source, int count) {
			return (byte) ((target & ~LOW_BIT_MASKS[count]) | (source & LOW_BIT_MASKS[count]));
		}
	};

	public BitImage(int width, int height) {
		allocate(width, height);
	}

	public int getBit(int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height)
			return 0;

		int dataIndex = y * rowBytes + x / 8;
		// Pixel x sits at bit 7 - x%8 of byte x/8 in its row, e.g. x = 10 is byte 1 shifted right
		// by 5.
		return (bits[dataIndex] >> 7 -(x & 7)) & 1;
	}

	public BitImage copy() {
		// Only the pixel bits are carried over, into a new image of the same size.
		BitImage cpy = new BitImage(width, height);
		System.arraycopy(bits, 0, cpy.bits, 0, bits.length);
		return cpy;
	}

	public void copyRow(int src, int dest) {
		// Arguments are row indices, not byte offsets; a negative source or destination leaves the
		// image unchanged.
		if (src >= 0 && dest >= 0) {
			System.arraycopy(bits, src * rowBytes, bits, dest * rowBytes, rowBytes);
		}
	}

	public int getRowBytes() {
		return rowBytes;
	}

	public BitImage(Bitmap bitmap) throws ImageFormatException {
	}

	/**
	 * Codes other than the five OP_ constants give null.
	 */
	private BitOperator getOperator(int operation) {
		switch (operation) {
		case OP_OR:
			return OR_OP;

		case OP_AND:
			return AND_OP;

		case OP_XOR:
			return XOR_OP;

		case OP_XNOR:
			return XNOR_OP;

		case OP_COPY:
			return COPY_OP;

		}
		return null;
	}

	public void allocate(int width, int height) {
		this.width = width;
		this.height = height;
		// Rounds the width up to whole bytes, e.g. width 13 gives 2, leaving 3 padding bits in
		// each row's last byte.
		this.rowBytes = (int) Math.ceil(width / 8f);
		this.bits = new byte[this.rowBytes * this.height];
		// maskData is created only when setHasMask(true) came before this call; the constructors
		// leave it unset, so setMaskBit needs that order.
		if (hasMask) {
			this.maskData = new byte[this.rowBytes * this.height];
		}

	}

	public boolean getHasMask() {
		return hasMask;
	}

	/**
	 * Packs bytes word*4 to word*4+3 of the row big-endian into the low 32 bits of a long; bytes
	 * past the row's end count as 0, so with rowBytes 5, word 1 gives byte 4 in the top 8 bits and
	 * zeros below.
	 */
	public long getWord(int row, int word) {
		long val = 0;
		int byteOffset = word * 4;
		for (int i = byteOffset; i < byteOffset + 4; i++) {
			val <<= 8;
			if (i < rowBytes) {
				val |= ((long) bits[row * rowBytes + i]) & 0xFF;
			}
		}
		return val;
	}

	/**
	 * If inverted is false, the given bits are inverted and the row padding is
	 * cleared; otherwise the array is used as it is.
	 */
	public BitImage(byte[] bits, int width, int height, boolean inverted) {
		this.width = width;
		this.height = height;
		rowBytes = (int) Math.ceil(width / 8f);
		hasMask = false;

		// With inverted true the caller's array becomes the pixel store itself, so writes through
		// either are seen by both.
		if (inverted)
			this.bits = bits;
		else {
			this.bits = invertPadded(bits, this.width, this.height);
		}
	}

	public void setMaskBit(int x, int y, boolean value) {
		// don't do anything unless we have a valid coordinate

		if (x < 0 || x >= width || y < 0 || y >= height)
			return;

		int bytePos = y * rowBytes + x / 8;

		int bitOffset = 7 - (x & 7);

		// XOR with 0xFF gives a mask that clears the one bit, then the new value is OR-ed in at
		// the same place.
		maskData[bytePos] = (byte) (maskData[bytePos] & (0xFF ^ (1 << bitOffset)) | (ByteUtil.toInt(value) << bitOffset));
	}

	public void setBit(int x, int y, boolean value) {

		// don't do anything unless we have a valid coordinate

		if (x < 0 || x >= width || y < 0 || y >= height)
			return;

		int bytePos = y * rowBytes + x / 8;

		int bitOffset = 7 - (x & 7);

		// Clears the pixel's bit, then ORs in 1 or 0; x = 10 uses mask 0x20 in byte 1 of the row.
		bits[bytePos] = (byte) (bits[bytePos] & (0xFF ^ (1 << bitOffset)) | (ByteUtil.toInt(value) << bitOffset));
	}

	/**
	 * Used when source and destination bits sit at different offsets within their bytes.
	 */
	private void combineShifted(BitImage src, int srcX, int srcY, int width, int height, int destX, int destY, int operation) {
		BitOperator op = getOperator(operation);

		BitReader reader = new BitReader(src.bits, srcX);

		int firstOffset = destX % 8;

		int firstBlockWidth = (8 - firstOffset);

		// A span that ends inside the first destination byte takes one masked write per row: destX
		// 10 and width 3 give offset 2, and the 3 bits read right-aligned are shifted left by 8 -
		// 3 - 2 = 3 to land on mask 0x38.
		if (firstBlockWidth > width) {
			// small case

			int addr = destY * rowBytes + destX / 8;
			int leadingShift = 8 - width - firstOffset;
			for (int y = 0; y < height; y++) {
				// Rows are byte-padded, so bit positions do not run on from one row into the next
				// and the reader seeks to each row's start.
				reader.seek((y + srcY) * src.rowBytes * 8 + srcX);

				bits[addr] = op.applyRange(this.bits[addr], ((byte) (reader.readBits(width) << leadingShift)), firstOffset, width);
				addr += rowBytes;
			}

		} else

		{

			int endX = destX + width;
			int endOffset = endX % 8;
			for (int y = 0; y < height; y++) {

				int destAddr = (destY + y) * rowBytes + destX / 8;
				int endAddr = (destY + y) * rowBytes + endX / 8;

				reader.seek((y + srcY) * src.rowBytes * 8 + srcX);

				// With destX 5 and width 12, 3 bits go into the low end of byte 0, one whole byte
				// follows, then 1 bit into the high end of byte endX/8 = 2.
				if (firstBlockWidth != 8) {

					byte value = reader.readBits(firstBlockWidth);

					bits[destAddr] = op.applyTrailing(this.bits[destAddr], value, firstBlockWidth);
					destAddr++;
				}

				while (destAddr < endAddr) {

					bits[destAddr] = op.apply(bits[destAddr], reader.readByte());
					destAddr++;
				}

				if (endOffset != 0)

				{
					// readBits returns bits right-aligned, so they are moved to the top to match
					// applyLeading.
					bits[endAddr] = op.applyLeading(bits[endAddr], (byte) (reader.readBits(endOffset) << (8 - endOffset)), endOffset);

				}
			}
		}
	}

	public void combine(BitImage src, int destX, int destY, int operation) {

		// take care of edge conditions

		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int srcX = 0;
		int srcY = 0;

		// A negative destination skips that many source columns or rows, e.g. destX -3 starts at
		// source column 3, so only the overlapping part is written.
		if (destX < 0) {
			srcX = -destX;
			srcWidth -= srcX;
			destX = 0;
		}

		if (destY < 0) {
			srcY = -destY;
			srcHeight -= srcY;
			destY = 0;
		}

		if (destX + srcWidth >= width)
			srcWidth = width - destX;
		if (destY + srcHeight >= height)
			srcHeight = height - destY;

		// The path depends only on whether srcX and destX share their bit offset within a byte.
		if (srcX % 8 == destX % 8) {

			combineAligned(src, srcX, srcY, srcWidth, srcHeight, destX, destY, operation);
		} else {

			combineShifted(src, srcX, srcY, srcWidth, srcHeight, destX, destY, operation);

		}
	}

	/**
	 * With srcX 0 and width 20, endOffset is 4 and wholeEnd 16: two whole bytes are applied, then
	 * the high 4 bits of the third.
	 */
	private void combineAligned(BitImage src, int srcX, int srcY, int width, int height, int destX, int destY, int operation) {

		int startOffset = srcX % 8;
		int endOffset = (srcX + width) % 8;

		// bits of the row covered by whole bytes
		int wholeEnd = width - endOffset;
		BitOperator op = getOperator(operation);
		for (int y = 0; y < height; y++) {

			int srcAddr = (y + srcY) * src.rowBytes + srcX / 8;
			int destAddr = (y + destY) * rowBytes + destX / 8;

			// A start inside a byte first applies to the low 8 - startOffset bits of that byte.
			if (startOffset != 0) {
				bits[destAddr] = op.applyTrailing(this.bits[destAddr], src.bits[srcAddr], 8 - startOffset);
				srcAddr++;
				destAddr++;
			}

			for (int x = startOffset; x < wholeEnd; x += 8) {
				bits[destAddr] = op.apply(bits[destAddr], src.bits[srcAddr]);
				srcAddr++;
				destAddr++;
			}

			if (endOffset != 0)

			{
				if (srcAddr >= src.bits.length) {
					System.out.println("Problem");
				}
				bits[destAddr] = op.applyLeading(bits[destAddr], src.bits[srcAddr], endOffset);

			}

		}

	}

	/**
	 * Sets or clears every byte, padding bits included; 1 bits are the dark pixels and maskData is
	 * left as it is.
	 */
	public void fill(boolean dark) {
		int val = dark ? 0xFF : 0;
		Arrays.fill(bits, (byte) val);
	}

	public void setHasMask(boolean hasMask) {
		this.hasMask = hasMask;
	}

	/**
	 * Entry n keeps the high 8 - n bits of a byte, e.g. entry 3 is 0xF8.
	 */
	private static final byte[] LEADING_KEEP_MASKS = { (byte) 0xFF, (byte) 0xFE, (byte) 0xFC, (byte) 0xF8, (byte) 0xF0, (byte) 0xE0, (byte) 0xC0, (byte) 0x80 };

	/**
	 * Bitwise invert (flips the 0 and 1), then clears the padding bits at the
	 * end of each row.
	 */
	private byte[] invertPadded(byte[] bits, int w, int h) {
		byte[] inverted = new byte[bits.length];

		for (int i = 0; i < bits.length; i++) {
			inverted[i] = (byte) ~bits[i];
		}

		// fix padding

		int trailingEdge = w % 8;

		// Inversion turns each row's zero padding into 1s; width 13 leaves 3 padding bits, so each
		// row's last byte is ANDed with 0xF8 to keep only its 5 pixels.
		if (trailingEdge != 0) { // need to fix the padding

			int rowBytes = (w + 7) / 8;
			int filler = 8 - trailingEdge;

			byte mask = LEADING_KEEP_MASKS[filler];

			for (int y = 0; y < h; y++) {
				int edgeIndex = (y + 1) * rowBytes - 1;
				inverted[edgeIndex] = (byte) (inverted[edgeIndex] & mask);
			}
		}

		return inverted;
	}

	public byte[] getBits() {
		return bits;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
