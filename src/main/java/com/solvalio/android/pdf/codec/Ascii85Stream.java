/*
 * Decodes ASCII85 text into bytes, either incrementally through fill, which reads the wrapped
 * source stream, or all at once through decode, which works on an array. Both skip whitespace,
 * build each five-digit base-85 group into one int, expand 'z' to four zero bytes, and stop at
 * "~>".
 */
package com.solvalio.android.pdf.codec;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.Lexer;
import com.solvalio.android.pdf.output.ChunkedBuffer;

import java.io.IOException;
import java.io.InputStream;

public class Ascii85Stream extends FillingInputStream {

	/**
	 * Place values 85^4 down to 1; digit i of a group is multiplied by powers[i].
	 */
	private static final int[] powers = new int[] { 52200625, 614125, 7225, 85, 1 };

	@Override
	protected int fill(byte[] buffer) throws IOException {
		int bindex = 0;
		int count = 0;
		int cindex = 0;
		int c = readNonWhitespace();

		while (c != -1) {
			if (c >= 33 && c <= 117) { // '!' to 'u'
				c -= 33;
				// Sums above Integer.MAX_VALUE wrap to negative ints, but the bit pattern is still
				// the group's 32 bits, which storeBytes takes out by shifting and masking.
				bindex += c * powers[cindex++];
				if (cindex == 5) {
					storeBytes(bindex, 4, buffer, count);
					count += 4;
					bindex = 0;
					cindex = 0;
				}
			} else if (c == 'z') {
				// 'z' replaces a whole group, so it is rejected in the middle of one.
				if (cindex != 0) {
					throw new IOException("Invalid ASCII85 stream.");
				}
				buffer[count++] = 0;
				buffer[count++] = 0;
				buffer[count++] = 0;
				buffer[count++] = 0;
			} else if (c == '~') {
				if (readNonWhitespace() != '>') {
					throw new IOException("Invalid ASCII85 stream.");
				}

				// A partial group of n digits gives n-1 bytes. With three digits, cindex becomes
				// 2, powers[2] (7225) is added, and the top two bytes are stored.
				if (cindex > 0) {
					cindex--;
					bindex += powers[cindex];
					storeBytes(bindex, cindex, buffer, count);
					count += cindex;
				}

				return count;
			}

			// Stops while at least five slots are still free, so the next group or 'z' always
			// fits.
			if (count >= buffer.length - 4) {
				return count;
			}
			c = readNonWhitespace();
		}

		// The input ended without "~>". Two or more buffered digits give their top n-1 bytes with
		// nothing added, and a single digit is dropped.
		if (cindex > 1) {
			storeBytes(bindex, cindex - 1, buffer, count);
			count += cindex - 1;
		}

		// -1 is returned only when nothing at all was decoded.
		return count == 0 ? -1 : count;
	}

	/**
	 * Appends the top len bytes of qword, most significant first.
	 */
	private void emitBytes(int qword, int len, ChunkedBuffer out) {
		switch (len) {
		case 4:
			out.appendByte((byte) ((qword >> 24) & 0xff));
			out.appendByte((byte) ((qword >> 16) & 0xff));
			out.appendByte((byte) ((qword >> 8) & 0xff));
			out.appendByte((byte) (qword & 0xff));
			break;

		case 3:
			out.appendByte((byte) ((qword >> 24) & 0xff));
			out.appendByte((byte) ((qword >> 16) & 0xff));
			out.appendByte((byte) ((qword >> 8) & 0xff));
			break;

		case 2:
			out.appendByte((byte) ((qword >> 24) & 0xff));
			out.appendByte((byte) ((qword >> 16) & 0xff));
			break;

		case 1:
			out.appendByte((byte) ((qword >> 24) & 0xff));
			break;
			
		case 0: break; // No bytes requested, so we don't emit any.

		}
	}

	private void storeBytes(int qword, int len, byte[] out, int index) {

		switch (len) {
		case 4:
			out[index++] = ((byte) ((qword >> 24) & 0xff));
			out[index++] = ((byte) ((qword >> 16) & 0xff));
			out[index++] = ((byte) ((qword >> 8) & 0xff));
			out[index++] = ((byte) (qword & 0xff));
			break;

		case 3:
			out[index++] = ((byte) ((qword >> 24) & 0xff));
			out[index++] = ((byte) ((qword >> 16) & 0xff));
			out[index++] = ((byte) ((qword >> 8) & 0xff));
			break;

		case 2:
			out[index++] = ((byte) ((qword >> 24) & 0xff));
			out[index++] = ((byte) ((qword >> 16) & 0xff));
			break;

		case 1:
			out[index++] = ((byte) ((qword >> 24) & 0xff));
			break;

		case 0:
			break;
		}
	}

	public Ascii85Stream(InputStream inputStream) {
		super(inputStream);
	}

	public int readNonWhitespace() throws IOException {
		int r;

		// Loop until we hit -1, or until we hit something non-whitespace.
		do {
			r = source.read();
		} while (r != -1 && Lexer.isWhitespace((char) r));

		return r;
	}

	/**
	 * One-shot form of fill that collects its output in a ChunkedBuffer and reports a misplaced
	 * 'z' or '~' with PDFException instead of IOException.
	 */
	public byte[] decode(byte[] data) throws PDFException {
		int ch, qword, groupIndex;
		Ascii85Reader reader = new Ascii85Reader(data);

		byte[] buffer = new byte[4];
		ChunkedBuffer temp = new ChunkedBuffer(128);
		qword = 0;
		groupIndex = 0;
		final int[] powers = new int[] { 52200625, 614125, 7225, 85, 1 };
		ch = reader.nextByte();
		while (ch != -1) {
			if (ch >= 33 && ch <= 117) { // '!' to 'u'
				ch -= '!';
				qword += ch * powers[groupIndex++];
				if (groupIndex == 5) {
					emitBytes(qword, 4, temp);
					groupIndex = 0;
					qword = 0;
				}
			} else if (ch == 'z') {
				if (groupIndex != 0) {
					throw new PDFException("Invalid ASCII85 stream.");
				}
				// buffer is never written, so it holds four zero bytes.
				temp.appendBytes(buffer);
			} else if (ch == '~') {
				ch = reader.nextByte();
				if (ch != '>') {
					throw new PDFException("Invalid ASCII85 stream.");
				}
				if (groupIndex > 0) {
					groupIndex--;
					emitBytes(qword + powers[groupIndex], groupIndex, temp);
				}
				return temp.toByteArray();
			}
			ch = reader.nextByte();
		}

		// flush a partial group left when the data ends without the EOD marker
		if (groupIndex != 0) {
			if (groupIndex > 1) {
				emitBytes(qword, groupIndex - 1, temp);
			}
		}

		return temp.toByteArray();
	}

	/**
	 * Yields the bytes of data as 0-255, skipping whitespace, and -1 past the end.
	 */
	private class Ascii85Reader {
		private byte[] data;
		private int pos;

		public Ascii85Reader(byte[] data) {
			this.data = data;
			this.pos = 0;
		}

		public int nextByte() {
			do {
				if (pos >= data.length) {
					return -1;
				}

				int b = data[pos++] & 0xff;
				if (!Lexer.isWhitespace((char) b)) {
					return b;
				}
			} while (true);
		}
	}
}
