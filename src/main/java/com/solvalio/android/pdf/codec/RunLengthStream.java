/*
 * Expands RunLength data. A length byte n of 0-127 is followed by n+1 literal bytes, 129-255 by
 * one byte repeated 257-n times, and 128 ends the data. fill decodes one run per call and can
 * record the raw input; decode handles a whole array.
 */
package com.solvalio.android.pdf.codec;

import com.solvalio.android.pdf.output.ChunkedBuffer;

import java.io.IOException;
import java.io.InputStream;

public class RunLengthStream extends FillingInputStream {

	private boolean trace;
	private ChunkedBuffer recorder;

	public RunLengthStream(InputStream inputStream, boolean trace) {
		super(inputStream);
		this.trace = trace;
		if (trace) {
			recorder = new ChunkedBuffer();
		}
	}

	/**
	 * Writes at most 128 bytes per call, so buffer must hold that many. Returns 0 both at the end
	 * of source and on 128.
	 */
	@Override
	protected int fill(byte[] buffer) throws IOException {
		int length = 0;

		int runLength = source.read();
		if (runLength == FilterConstants.EOF) {
			return 0;
		}

		if (trace) {
			recorder.appendByte((byte) runLength);
		}

		if (runLength <= 127) {
			runLength++;
			for (; length < runLength; length++) {
				int c = source.read();
				if (c == -1) {
					break;
				}
				if (trace) {
					recorder.appendByte((byte) c);
				}

				buffer[length] = (byte) c;
			}
		} else if (runLength == 128) {
			return 0;
		} else {
			int b = source.read();
			if (trace) {
				recorder.appendByte((byte) b);
			}

			// For example, 254 gives 257 - 254 = 3 copies.
			runLength = 257 - runLength;
			for (int i = 0; i < runLength; i++) {
				buffer[length++] = (byte) b;
			}
		}
		return length;
	}

	public byte[] getRecorded() {
		return recorder != null ? recorder.toByteArray() : null;
	}

	/**
	 * Expands the RunLength-encoded contents of "data" and returns the decoded bytes.
	 */
	public static byte[] decode(byte[] data) {
		int ch, runLength;
		ChunkedBuffer baos = new ChunkedBuffer();
		int i = 0;
		while (i < data.length) {
			ch = data[i] & 0xff;
			if (ch <= 127) {// literal bytes follow
				// A literal run past the end is cut to the remaining bytes. With length 5, i 0 and
				// ch 10, ch becomes 3 and bytes 1 to 4 are copied.
				if (i + ch + 2 >= data.length) {
					ch = data.length - i - 2;
				}
				baos.appendRange(data, i + 1, ch + 1);
				i += 2 + ch;
			} else if (ch == 128) {
				break;
			} else {// one byte repeated
				for (runLength = 0; runLength < 257 - ch; runLength++) {
					baos.appendByte(data[i + 1]);
				}
				i += 2;
			}
		}
		return baos.toByteArray();
	}
}
