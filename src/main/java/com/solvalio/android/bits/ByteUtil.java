package com.solvalio.android.bits;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides some handy utility methods for working with bytes
 */
public class ByteUtil {

	/**
	 * 
	 * Reconstructs an unsigned 4-byte integer from 4 raw bytes
	 * 
	 * @param b
	 *            - byte array to read the bytes from
	 * @param index
	 *            - current position in the array
	 * @return a long representing the 4 bytes
	 */
	public static long readInt32(byte[] b, int index) {

		// The top byte is widened to long first so the result stays unsigned, e.g. 0xFF000000
		// gives 4278190080, not a negative int.
		return (((long) (b[index] & 0xFF)) << 24) + ((b[index + 1] & 0xFF) << 16) + ((b[index + 2] & 0xFF) << 8) + (b[index + 3] & 0xFF);

	}

	/**
	 * 
	 * Reconstructs an unsigned 2-byte integer from 2 raw bytes
	 * 
	 * @param b
	 *            - byte array to read the bytes from
	 * @param index
	 *            - current position in the array
	 * @return an int representing the 2 bytes
	 */
	public static int readUInt16(byte[] b, int index) {

		return ((b[index] & 0xFF) << 8) + (b[index + 1] & 0xFF);

	}

	public static long shiftLeftUnsigned(long val, int shift) {
		// Keeps only the low 32 bits, so bits shifted past bit 31 are dropped.
		return (val << shift) & 0xFFFFFFFFl;
	}

	public static boolean toBoolean(int i) {
		return (i != 0);
	}

	public static int toInt(boolean val) {
		return val ? 1 : 0;
	}

	/**
	 * Compares some region of two arrays for equality (using ==)
	 * 
	 * @return -1 if different, 0 if equal
	 */
	public static int compareRegion(byte[] src, int index, byte[] compareWith, int compareIndex, int length) {
		for (int i = 0; i < length; i++) {
			if (src[index + i] != compareWith[compareIndex + i])
				return -1;
		}
		return 0;
	}

	/**
	 * Writes 4 or 2 bytes big-endian; any other count writes only the low byte.
	 */
	public static void writeInt(OutputStream stream, int i, int bytes) throws IOException {
		switch (bytes) {
		case 4:
			stream.write((i >> 24) & 0xFF);
			stream.write((i >> 16) & 0xFF);
			stream.write((i >> 8) & 0xFF);
			break;
		case 2:
			stream.write((i >> 8) & 0xFF);
			break;

		}
		stream.write(i & 0xFF);

	}

	/**
	 * Same layout as writeInt, but into an array; other digit counts store one byte.
	 */
	public static void writeIntAt(byte[] bytes, int index, int val, int digits) {
		if (digits == 4) {
			bytes[index] = (byte) ((val >> 24) & 0xFF);
			bytes[index + 1] = (byte) ((val >> 16) & 0xFF);
			bytes[index + 2] = (byte) ((val >> 8) & 0xFF);
			bytes[index + 3] = (byte) (val & 0xFF);
		} else if (digits == 2) {
			bytes[index] = (byte) ((val >> 8) & 0xFF);
			bytes[index + 1] = (byte) (val & 0xFF);
		} else
			bytes[index] = (byte) (val & 0xFF);
	}

}
