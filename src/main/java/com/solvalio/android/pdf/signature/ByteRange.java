/*
 * An immutable offset and length marking a stretch of file bytes that a signature covers. getEnd
 * is exclusive, so offset 0 with length 100 ends at 100.
 */
package com.solvalio.android.pdf.signature;

/**
 * A run of bytes of the file that a signature covers: length bytes from offset.
 */
public class ByteRange {
	private final int offset;
	private final int length;

	public ByteRange(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/**
	 * The offset just past the range.
	 */
	public int getEnd() {
		return offset + length;
	}
}
