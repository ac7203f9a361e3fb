/*
 * Reads bit fields from a byte array from high bit to low; BitImage's shifted combine seeks to
 * each row's start and then reads.
 */
package com.solvalio.android.bits;

public class BitReader {

	private byte[] data;

	private int bytePos;

	/**
	 * Bits still unread in data[bytePos]: 8 at a byte boundary, 0 when the byte is used up.
	 */
	private int bitOffset;

	private static final byte[] LOW_BIT_MASKS = { 0x0, 0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F, 0x7F, (byte) 0xFF };

	/**
	 * Returns the next 8 bits without changing bitOffset, joining this byte's low bitOffset bits
	 * with the next byte's high bits.
	 */
	public byte readByte() {

		if (bitOffset != 8) {
			int leadingShift = 8 - bitOffset;

			byte val = (byte) (((0xFF & data[bytePos] & LOW_BIT_MASKS[bitOffset]) << (leadingShift)) | (0xFF & data[bytePos + 1] >>> bitOffset & LOW_BIT_MASKS[leadingShift]));

			bytePos++;

			return val;
		} else {
			return data[bytePos++];
		}
	}

	/**
	 * Returns count bits, at most 8, right-aligned: with 3 bits left and count 5, the low 3 bits
	 * shift up by 2 and join the next byte's top 2, leaving bitOffset 6.
	 */
	public byte readBits(int count) {
		byte val;
		if (bitOffset >= count) {
			val = (byte) (((0xFF & data[bytePos] >>> bitOffset - count) & LOW_BIT_MASKS[count]));
			bitOffset -= count;
		} else {
			byte firstVal = (byte) (0xFF & data[bytePos] & LOW_BIT_MASKS[bitOffset]);
			bytePos++;

			int remainingBits = count - bitOffset;

			bitOffset = 8;

			byte secondVal = (byte) (((0xFF & data[bytePos] >>> (8 - remainingBits)) & LOW_BIT_MASKS[remainingBits]));
			val = (byte) ((firstVal << remainingBits) | secondVal);
			bitOffset = 8 - remainingBits;
		}

		return val;
	}

	public BitReader(byte[] data, int bitPos) {
		this.data = data;

		bytePos = bitPos / 8;

		// Bit position 10 gives byte 1 with 6 bits left.
		bitOffset = 8 - (bitPos % 8);

	}

	public void seek(int bitPos) {
		bytePos = bitPos / 8;

		bitOffset = 8 - (bitPos % 8);
	}

}
