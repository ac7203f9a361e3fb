/*
 * Reads and writes unsigned bit fields at any bit offset in a byte array, counting from the most
 * significant bit of the first byte. Writes change the array given to the constructor directly,
 * which lets the TIFF predictor update samples narrower than a byte in place.
 */
package com.solvalio.android.pdf.codec;

public class BitStream {
	private byte[] data;

	private static int[] lowMasks = { 1, 3, 7, 15, 31, 63, 127, 255 };
	private static int[] highMasks = { 254, 252, 248, 240, 224, 192, 128, 0 };
	private static int[] keepMasks = { 127, 63, 31, 15, 7, 3, 1, 0 };

	public int readBits(int pos, int bits) {
		int byteIndex = pos / 8;
		int srcShift = 8 - (pos % 8);

		// The field fits in the current byte: for pos 3 and 2 bits, srcShift is 5, so the byte is
		// shifted right by 3 and masked with 3.
		if (srcShift >= bits) {
			return (data[byteIndex] >> (srcShift - bits) & lowMasks[bits - 1]);
		} else {
			int val = data[byteIndex] & lowMasks[srcShift - 1];
			bits -= srcShift;
			byteIndex++;
			while (bits >= 8) {
				val = (val << 8) + (data[byteIndex] & 0xff);
				byteIndex++;
				bits -= 8;
			}

			if (bits > 0) {
				val = val << bits;
				val += (data[byteIndex] >> (8 - bits) & lowMasks[bits - 1]);
			}

			return val;
		}
	}

	public void writeBits(int pos, int bits, int value) {
		int byteIndex = pos / 8;
		int srcShift = 8 - (pos % 8);

		if (srcShift >= bits) {
			int left = srcShift - bits;
			byte val = (byte) (data[byteIndex] & ~(lowMasks[bits - 1] << left));
			data[byteIndex] = val;

			// Only the low bits of value are stored, so a 4-bit write of 21 stores 5, making sums
			// wrap.
			val |= (value & lowMasks[bits - 1]) << left;
			data[byteIndex] = val;
		} else {
			int gen = bits - srcShift;
			// The field crosses a byte boundary: the low srcShift bits of this byte take the top
			// of value, whole bytes follow, and the last gen bits fill the top of the final byte
			// while its low bits are kept.
			byte el = (byte) (data[byteIndex] & highMasks[7 - (pos % 8)]);
			data[byteIndex] = el;

			el |= (value >> gen) & lowMasks[7 - (pos % 8)];
			data[byteIndex] = el;
			byteIndex++;

			while (gen >= 8) {
				data[byteIndex] = (byte) ((value >> (gen - 8)) & 0xff);
				byteIndex++;
				gen -= 8;
			}

			if (gen > 0) {
				el = (byte) (data[byteIndex] & keepMasks[gen - 1]);
				data[byteIndex] = el;

				el |= ((value & lowMasks[gen - 1])) << (8 - gen);
				data[byteIndex] = el;
			}
		}

	}


	public BitStream(byte[] bytes) {
		data = bytes;
	}
}
