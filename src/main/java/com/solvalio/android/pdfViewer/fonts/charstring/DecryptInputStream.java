/*
 * Decrypts an encrypted font section read from another stream. The constructor may strip a binary
 * segment header, then reads four cipher bytes, decides from them whether the data is hex text or
 * raw bytes, and feeds them into the key so that reading starts after them. Each read takes one
 * cipher byte (raw, or built from two hex digits), returns it XORed with the key's high byte, and
 * advances the 16-bit key with that cipher byte.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class DecryptInputStream extends InputStream {
	private InputStream source;
	/**
	 * Running 16-bit key; every read depends on all cipher bytes consumed before it.
	 */
	char decryptKey;
	int randomBytesLeft;
	public boolean hexMode;
	/**
	 * Set when the stream did not start with the 0x80 segment marker.
	 */
	boolean pfbHeaderAbsent = false;

	public DecryptInputStream(InputStream inputStream, boolean readHeader)
			throws IOException {
		this.source = inputStream;
		int[] headerBytes = new int[4];
		this.hexMode = true;
		if (readHeader)
			skipSegmentHeader();
		else
			this.randomBytesLeft = 4;
		int headerValue = this.source.read();
		while (headerValue == ' ')
			headerValue = this.source.read();
		if (headerValue == '\n' || headerValue == '\r')
			headerValue = this.source.read();
		// Masking turns end of stream (-1) into 255, which is not a hex digit and so selects
		// binary mode.
		headerValue &= 0xff;
		int index = 0;
		// the first four bytes decide between hex and binary encoding
		do {
			if (!(PsLexer.isHexDigit(headerValue))
					&& headerValue != ' ' && headerValue != '\t'
					&& headerValue != '\n' && headerValue != '\r') {
				hexMode = false;
			}
			headerBytes[index++] = headerValue;
			if (index >= 4)
				break;
			headerValue = this.source.read();
			headerValue &= 0xff;
		} while (true);

		// In hex mode, leading whitespace is shifted out and one more byte is read, so all four
		// slots hold hex digits.
		while (hexMode && (headerBytes[0] == ' ' || headerBytes[0] == '\t'
				|| headerBytes[0] == '\n' || headerBytes[0] == '\r')) {
			for (int i = 0; i < 4 - 1; i++)
				headerBytes[i] = headerBytes[i + 1];
			randomBytesLeft--;
			headerValue = this.source.read();
			headerBytes[3] = headerValue;
		}

		decryptKey = 0xd971;
		if (!hexMode)
			for (int i = 0; i < 4; i++) {
				int cipherInt = headerBytes[i];
				decryptKey = (char) ((cipherInt + decryptKey) * 52845L + 22719L);
			}
		else {
			// Two hex digits form one cipher byte, e.g. '3' and 'f' give (3 << 4) | 15 = 63; the
			// four digits therefore advance the key twice.
			int cipherInt = (PsLexer.hexDigitValue(headerBytes[0])
					& 0xf)
					<< 4
					| PsLexer.hexDigitValue(headerBytes[1])
							& 0xf;
			decryptKey = (char) ((cipherInt + decryptKey) * 52845L + 22719L);
			cipherInt = (PsLexer.hexDigitValue(headerBytes[2])
					& 0xf)
					<< 4
					| PsLexer.hexDigitValue(headerBytes[3])
							& 0xf;
			decryptKey = (char) ((cipherInt + decryptKey) * 52845L + 22719L);
		}
	}

	/**
	 * Decrypts data[start..end] inclusive in place with its own starting key, independent of the
	 * stream's key.
	 */
	static void decrypt(byte[] data, int start, int end) {
		char sr = 0x10ea;
		for (int i = start; i <= end; i++) {
			int cipherInt = data[i] & 0xff;
			int plainInt = cipherInt ^ (sr >> 8);
			sr = (char) ((cipherInt + (sr & 0xffff)) * 52845L + 22719L);
			data[i] = (byte) (plainInt & 0xff);
		}
	}

	void skipSegmentHeader() {
		try {
			int headerByte = source.read() & 0xff;
			while (headerByte == 32 || headerByte == 9 || headerByte == 10
					|| headerByte == 13)
				headerByte = source.read() & 0xff;
			int segmentType = source.read();

			if (headerByte != 0x80) {
				pfbHeaderAbsent = true;
				// Without a segment header the two bytes just read are data, so they are put back.
				PushbackInputStream data = new PushbackInputStream(source, 2);
				// If end of stream was hit after the first byte, only that byte is pushed back.
				data.unread(new byte[] {(byte) headerByte, (byte) segmentType}, 0, segmentType < 0 ? 1 : 2);
				source = data;
			} else {
				// little-endian segment length
				int k = source.read();
				int length = source.read() << 8;
				length += source.read() << 16;
				length += source.read() << 24;
				randomBytesLeft = k + length;
			}
		} catch (Throwable thrown) {
			// Rethrows the IOException unchecked, since this method declares none.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public int available() throws IOException {
		return source.available();
	}

	@Override
	public int read() throws IOException {
		int cipher;
		int firstByte;
		if (!hexMode) {
			firstByte = source.read();
			if (firstByte == -1)
				return -1;
			cipher = firstByte & 0xff;
		} else {
			int hexDigit;
			int hexValue;
			int hexCount;
			hexValue = hexCount = 0;
			do {
				hexDigit = source.read();
				if (PsLexer.isHexDigit(hexDigit)) {
					hexValue = (hexValue << 4)
							+ PsLexer.hexDigitValue(hexDigit);
					hexCount++;
				}
			} while (hexCount < 2 && hexDigit != -1);
			cipher = hexValue;
		}
		int cipherInt = cipher & 0xff;
		// The old key decrypts this byte, e.g. key 0xd971 has high byte 0xd9, so cipher 0xd9
		// yields 0.
		char s = decryptKey;
		decryptKey = (char) ((cipherInt + decryptKey) * 52845L + 22719L);

		return (char) ((cipher ^ (s >> 8)) & 0xff);
	}

	@Override
	public void reset() throws IOException {
		source.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		long index = 0;
		// Every byte is read and decrypted because the key must advance through each skipped
		// cipher byte.
		while (index < n) {
			read();
			index++;
		}
		return n;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
