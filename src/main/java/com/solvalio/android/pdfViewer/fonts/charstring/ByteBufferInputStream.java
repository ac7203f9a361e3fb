/*
 * Exposes a ByteBuffer as a markable InputStream. The constructor slices the buffer, so stream
 * offsets start at zero at the source's position at that moment, and reading never moves the
 * source buffer's own position.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {

	public ByteBuffer buffer;
	private int markPosition = 0;

	public int read() throws IOException {
		if (buffer.remaining() > 0) {
			int b = buffer.get() & 0xFF;
			return b;
		} else
			return -1;
	}

	public int read(byte[] bytes) throws IOException {
		int length = Math.min(bytes.length, buffer.remaining());
		if (length == 0) {
			return -1;
		}
		buffer.get(bytes, 0, length);
		return length;
	}

	/**
	 * The third argument is a byte count, not an end index. The method returns -1 whenever nothing
	 * would be copied, so a zero count also yields -1 while data remains.
	 */
	public int read(byte[] bytes, int off, int end) throws IOException {
		int length = Math.min(end, buffer.remaining());
		if (length == 0) {
			return -1;
		}
		buffer.get(bytes, off, length);
		return length;
	}

	public ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer.slice();
	}

	@Override
	public int available() throws IOException {
		return buffer.remaining();
	}

	@Override
	public synchronized void mark(int readlimit) {
		markPosition = buffer.position();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	/**
	 * Without a prior mark this rewinds to the start of the slice, because markPosition starts at
	 * 0; readlimit is ignored.
	 */
	@Override
	public synchronized void reset() throws IOException {
		((Buffer) buffer).position(markPosition);
	}

	@Override
	public long skip(long amount) throws IOException {
		long skip = Math.min(buffer.remaining(), amount);
		((Buffer) buffer).position((int) (buffer.position() + skip));
		return skip;
	}
}
