/*
 * Buffers output to another stream and totals the bytes passed to both write overloads since
 * construction; getByteCount returns that total.
 */
package com.solvalio.android.pdf.output;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends BufferedOutputStream {
	protected long byteCount = 0;

	
	public long getByteCount() {
		return byteCount;
	}

	@Override
	public void write(int b) throws IOException {
		++byteCount;
		super.write(b);
	}

	
	public void writeString(String s) throws IOException {
		// Counts encoded bytes in the platform default charset, not characters.
		byte[] bytes = s.getBytes();
		write(bytes, 0, bytes.length);
	}

	@Override
	public void write(byte[] b, int start, int len) throws IOException {
		byteCount += len;
		super.write(b, start, len);
	}

	public CountingOutputStream(OutputStream os) {
		super(os);
	}

}
