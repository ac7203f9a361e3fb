package com.solvalio.android.pdf.codec;

/**
 * This class provides the ability to calculate the MD5 message digest of a set
 * of supplied data. To compute the digest, call the appropriate update methods,
 * and then call getDigest() to retrieve the digest value as an array of bytes.
 * The digest is automatically reset when it's requested, so it's possible to
 * add new data to the digest for a new calculation.
 */

public class MD5Digest implements Cloneable {

	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------

	private static final char hexDigits[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Per-step additive constants for the 64 steps, indexed by step number j in transformBlock.
	 */
	private static final int roundConstants[] = { 
		0xd76aa478, 0xe8c7b756,	0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613,
		0xfd469501, 0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e,
		0x49b40821, 0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681,
		0xe7d3fbc8, 0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9,
		0x8d2a4c8a, 0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60,
		0xbebfbc70, 0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8,
		0xc4ac5665, 0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d,
		0x85845dd1, 0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb,
		0xeb86d391
	};

	/**
	 * Message word used at each of the 64 steps; entries not set in the static block stay 0.
	 */
	private static final byte wordIndexes[] = new byte[64];
	/**
	 * Left-rotate amounts for each step; each round of 16 repeats its own group of four.
	 */
	private static final byte shiftAmounts[] = {
		7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
		5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
		4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
		6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
	};

	/**
	 * Only the first byte is set, to 0x80; the rest stay zero, so finish appends one 1 bit
	 * followed by zero bits.
	 */
	private static final byte padding[] = new byte[64];

	static {
		// Unrolled wordIndexes initialization
		wordIndexes[1] = 1;
		wordIndexes[2] = 2;
		wordIndexes[3] = 3;
		wordIndexes[4] = 4;
		wordIndexes[5] = 5;
		wordIndexes[6] = 6;
		wordIndexes[7] = 7;
		wordIndexes[8] = 8;
		wordIndexes[9] = 9;
		wordIndexes[10] = 10;
		wordIndexes[11] = 11;
		wordIndexes[12] = 12;
		wordIndexes[13] = 13;
		wordIndexes[14] = 14;
		wordIndexes[15] = 15;

		wordIndexes[16] = 1;
		wordIndexes[17] = 6;
		wordIndexes[18] = 11;
		wordIndexes[20] = 5;
		wordIndexes[21] = 10;
		wordIndexes[22] = 15;
		wordIndexes[23] = 4;
		wordIndexes[24] = 9;
		wordIndexes[25] = 14;
		wordIndexes[26] = 3;
		wordIndexes[27] = 8;
		wordIndexes[28] = 13;
		wordIndexes[29] = 2;
		wordIndexes[30] = 7;
		wordIndexes[31] = 12;

		wordIndexes[32] = 5;
		wordIndexes[33] = 8;
		wordIndexes[34] = 11;
		wordIndexes[35] = 14;
		wordIndexes[36] = 1;
		wordIndexes[37] = 4;
		wordIndexes[38] = 7;
		wordIndexes[39] = 10;
		wordIndexes[40] = 13;
		wordIndexes[42] = 3;
		wordIndexes[43] = 6;
		wordIndexes[44] = 9;
		wordIndexes[45] = 12;
		wordIndexes[46] = 15;
		wordIndexes[47] = 2;

		wordIndexes[49] = 7;
		wordIndexes[50] = 14;
		wordIndexes[51] = 5;
		wordIndexes[52] = 12;
		wordIndexes[53] = 3;
		wordIndexes[54] = 10;
		wordIndexes[55] = 1;
		wordIndexes[56] = 8;
		wordIndexes[57] = 15;
		wordIndexes[58] = 6;
		wordIndexes[59] = 13;
		wordIndexes[60] = 4;
		wordIndexes[61] = 11;
		wordIndexes[62] = 2;
		wordIndexes[63] = 9;

		padding[0] = (byte) 0x80;
	}

	// ------------------------------------------------------------------------
	// State Variables
	// ------------------------------------------------------------------------

	private int block[] = new int[16];
	/**
	 * Running digest value; transformBlock adds each block's result into it, and reset restores
	 * the starting words.
	 */
	private int state[] = new int[4];
	/**
	 * Scratch copy of state for one block, so state is only updated once all 64 steps are done.
	 */
	private int workState[] = new int[state.length];
	/**
	 * Total bytes hashed since the last reset. Its low 6 bits give the position within the current
	 * 64-byte block.
	 */
	private int byteCount = 0;

	// ------------------------------------------------------------------------
	// Object Overrides
	// ------------------------------------------------------------------------

	public MD5Digest() {
		initialize();
	}

	// ------------------------------------------------------------------------
	// Algorithm Implementation
	// ------------------------------------------------------------------------

	private void transformBlock() {
		int i, j, k;
		int a, b, c, d;

		// The steps work on the copy; the original state is still needed for the final additions.
		System.arraycopy(state, 0, workState, 0, state.length);

		for (i = 0; i < 4; i++) {
			// The round number selects the mixing function
			for (j = i << 4, k = j + 16; j < k; j++) {
				// The register written at each step rotates through 0, 3, 2, 1. The other three
				// are taken in order after it.
				a = -j & 0x03;
				b = workState[(a + 1) & 0x03];
				c = workState[(a + 2) & 0x03];
				d = workState[(a + 3) & 0x03];

				// Masked to 0..31 so the rotate below always uses a valid shift count.
				int firstBits = shiftAmounts[j] & 31;

				switch (i) {
				case 0:
					c = (c & b) | (d & ~b);
					break;
				case 1:
					c = (c & ~d) | (b & d);
					break;
				case 2:
					c = b ^ c ^ d;
					break;
				case 3:
					c = c ^ (b | ~d);
					break;
				}

				// The sum wraps modulo 2^32 through plain int overflow, which is what the
				// rotate-and-add needs.
				int tmp = (c + (roundConstants[j] + block[wordIndexes[j]] + workState[a]));
				workState[a] = b + ((tmp << firstBits) | (tmp >>> (32 - firstBits)));
			}
		}

		// Each block's result is added onto the state rather than replacing it.
		for (i = 0; i < state.length; i++) {
			state[i] += workState[i];
		}

	}

	/**
	 * Pads the message, appends its bit length, runs the last block and returns the 16-byte
	 * digest. It then resets, so the next update starts a new message.
	 */
	public final synchronized byte[] finish() {

		byte[] results = new byte[16];

		int position = byteCount;
		int indexBytes = position & 0x3f;

		// Pad up to 56 bytes modulo 64, leaving room for the bit length
		indexBytes = (indexBytes < 56) ? 56 - indexBytes : 120 - indexBytes;

		processBytes(padding, 0, indexBytes);

		// The bit count is split across two words: low 32 bits here, high bits below. Only the int
		// byte count is kept, so the high word holds at most 3 bits.
		block[14] = position << 3;
		block[15] = position >>> 29;

		// Padding has left exactly 56 bytes in the block, so words 14 and 15 are free for the
		// length.
		transformBlock();

		for (int i = 0; i < 16; i++) {
			// Output is little-endian, lowest byte of state[0] first.
			results[i] = (byte) ((state[i >> 2] >>> ((i & 0x03) << 3)) & 0xff);
		}

		reset();
		return results;
	}

	// ------------------------------------------------------------------------
	// Public Interface
	// ------------------------------------------------------------------------

	/**
	 * @see java.security.MessageDigest#reset
	 */
	public final synchronized void reset() {
		byteCount = 0;

		state[0] = 0x67452301;
		state[1] = 0xEFCDAB89;
		state[2] = 0x98BADCFE;
		state[3] = 0x10325476;
	}

	/**
	 * @see java.security.MessageDigest#digest
	 */
	public byte[] digest(byte src[]) {
		update(src);
		return finish();
	}

	/**
	 * @see java.security.MessageDigest#update
	 */
	public void update(byte src[]) {
		processBytes(src, 0, src.length);
	}

	/**
	 * @see java.security.MessageDigest#update
	 */
	public void update(byte src[], int offset, int length) {
		processBytes(src, offset, length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.MessageDigest#digest()
	 */
	public byte[] getDigest() {
		return finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.MessageDigest#update(byte)
	 */
	public void updateByte(byte input) {
		update(input);
	}

	/**
	 * Adds a single byte to the current block.
	 */
	public final synchronized void update(byte input) {
		int pos = byteCount++ & 0x3f;
		int word = pos >>> 2;
		// Each new byte enters at the top of the word and older bytes move down. After four bytes
		// the first one is lowest, matching the little-endian layout of the fast path in
		// processBytes.
		block[word] = (input & 0xff) << 24 | block[word] >>> 8;
		if (pos == 63) {
			transformBlock();
		}
	}

	/**
	 * Returns a copy of this digest with its own block and state buffers.
	 * 
	 * @return Object copy of this MD5Digest
	 */
	public synchronized Object clone() {
		try {
			MD5Digest md = (MD5Digest) super.clone();
			md.block = block.clone();
			md.state = state.clone();
			md.workState = new int[workState.length];
			return md;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}

	/**
	 * Caller must ensure offset and length lie within src. Zero or negative length does nothing.
	 */
	public final synchronized void processBytes(byte[] src, int offset, int length) {
		int nbytes;
		int k, last;
		int bpos, spos;
		int i, j;

		while (length > 0) {
			k = byteCount & 0x03f; // Position in block
			nbytes = 64 - k; // # of available bytes
			last = Math.min(length, nbytes); // bytes to digest
			bpos = offset - k; // Bounds shift

			// Fast path: at a word boundary, whole 4-byte words are packed directly. Any tail
			// shorter than 4 bytes goes round the loop again.
			if (((byteCount & 0x03) == 0) && (last >= 4)) { // Quick case
				last &= ~0x03;
				spos = k + last;

				for (j = k; j < spos; j += 4) {
					i = bpos + j;
					block[j >> 2] = (src[i] & 0xff) | ((src[i + 1] & 0xff) << 8)
							| ((src[i + 2] & 0xff) << 16) | ((src[i + 3] & 0xff) << 24);
				}
			} else { // General case
				// The general path moves at most enough bytes to reach the next word boundary, so
				// following passes can use the fast path.
				if (last > 12) {
					last = 4 - (byteCount & 0x03);
				}
				spos = k + last;

				for (j = k; j < spos; j++) {
					block[j >> 2] = (block[j >> 2] >>> 8)
							| ((src[bpos + j] & 0xff) << 24);
				}
			}

			// Adjusts for this input block
			length -= last;
			offset += last;
			byteCount += last;

			// Check if we've got a full 64-byte block
			if ((byteCount & 0x03f) == 0) {
				transformBlock();
			}
		} // End while more bytes to process
	}

	/**
	 * Two nulls, or the same array, count as equal. Every byte is compared, even after a mismatch
	 * is found.
	 */
	public static boolean digestsEqual(byte digest1[], byte digest2[]) {

		if (digest1 == digest2) {
			// They are the same object, so the result is a given
			return true;
		}

		if ((digest1 == null) || (digest2 == null) || (digest1.length != digest2.length)) {
			// One digest is null or the two digests aren't even the same length
			return false;
		}

		boolean equal = true;
		// Walks from the last byte down.
		for (int i = digest1.length; i-- > 0;) {
			equal = equal && (digest1[i] == digest2[i]);
		}

		return equal;
	}

	/**
	 * Returns a printable representation of a message digest.
	 */
	public static String toHex(byte b[]) {
		if (b == null) {
			return "null";
		}

		int l = b.length;
		// Two hex characters per byte, high nibble first.
		char c[] = new char[l << 1];

		// Fill the resulting characters array
		for (int i = l, j = l << 1; --i >= 0;) {
			c[--j] = hexDigits[b[i] & 0xf];
			c[--j] = hexDigits[b[i] >>>  4 & 0xf];
		}

		return new String(c, 0, c.length);
	}

	/**
	 * Appends the lowest length bytes of value to this Digest.
	 */

	public void appendInt(int value, int length) {
		int i;
		for (i = length; i-- > 0; value >>>= 8) {
			updateByte((byte) value);
		}
	}

	public void initialize() {
		reset();
	}

	public String getAlgorithm() {
		return "MD5";
	}
}
