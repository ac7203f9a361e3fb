/*
 * Wraps a ByteBuffer for random-access reads of font data. Callers jump with setPosition or
 * readBytesAt, then read in sequence, and every read moves the one shared buffer position.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BufferReader {

	private ByteBuffer buffer;

	public ByteBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Clamps out-of-range targets instead of throwing: with limit 100, setPosition(250) lands on
	 * 99 and setPosition(-3) lands on 0.
	 */
	public void setPosition(int position) {
		try {
			((Buffer) buffer).position(position);
		} catch (Throwable t) {
			if (position < 0)
				((Buffer) buffer).position(0);
			else if (position < buffer.limit())
				return;
			else
				((Buffer) buffer).position(buffer.limit() - 1);
		}
	}

	/**
	 * Copies at most the remaining bytes, so on a short read the tail of the array keeps whatever
	 * it held before.
	 */
	public void readBytes(byte[] bytes) {
		int used = (buffer.remaining() < bytes.length) ? buffer.remaining() : bytes.length;
		buffer.get(bytes, 0, used);
	}

	public void readBytesAt(byte[] bytes, int position) {
		((Buffer) buffer).position(position);
		readBytes(bytes);
	}

	public BufferReader(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public BufferReader slice() {
		return new BufferReader(buffer.slice());
	}

	public short readShort() {
		return buffer.getShort();
	}

	public int getPosition() {
		return buffer.position();
	}

	public int readUnsignedByte() {
		return buffer.get() & 0xFF;
	}
}
