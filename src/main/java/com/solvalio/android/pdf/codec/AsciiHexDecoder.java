/*
 * Decodes ASCII hex text into bytes, either streaming through fill, which pulls characters from
 * the wrapped source, or in one pass over an array with decodeHex. Both paths skip everything
 * before the first hex digit, ignore other non-hex characters, pair digits high nibble first and
 * stop at '>'.
 */
package com.solvalio.android.pdf.codec;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.ChunkedBuffer;
import com.solvalio.android.pdf.output.NumberParser;

import java.io.IOException;
import java.io.InputStream;

public class AsciiHexDecoder extends FillingInputStream {
	@Override
	protected int fill(byte[] buffer) throws IOException {
		int count = 0;
		boolean high = true;
		int is = 0;

		do {
			is = source.read();
		} while (is != -1 && !NumberParser.isHexDigit(is));
		
		byte outByte = 0;
		while (is != -1 && count < buffer.length) {
			// A lone pending digit becomes a high nibble with a zero low nibble, so "4A 6>" yields
			// 0x4A and then 0x60.
			if (is == '>') {
				if (!high) {
					buffer[count++] = outByte;
				}
				break;
			} else if (NumberParser.isHexDigit(is)) {
				int digit = NumberParser.hexDigitValue(is);
				if (high) {
					outByte = (byte) (digit << 4);
					high = false;
				} else {
					// The low nibble of outByte is still zero, so adding the digit fills it; 0xF0
					// as a byte is -16, and -16 + 15 casts back to 0xFF.
					outByte = (byte) (outByte + digit);
					buffer[count++] = outByte;
					outByte = 0;
					high = true;
				}
			}

			is = source.read();
		}

		return count;
	}

	public AsciiHexDecoder(InputStream source) {
		super(source);
	}

	public static byte[] decodeHex(byte[] hex) throws PDFException {
		int i = 0;
		ChunkedBuffer output = new ChunkedBuffer();

		while ((i < hex.length) && !NumberParser.isHexDigit(hex[i] & 0xff)) {
			i++;
		}

		boolean high = true;
		byte outByte = 0;
		while (i < hex.length) {
			int c = hex[i] & 0xff;

			if (c == '>') {
				if (!high) {
					output.appendByte(outByte);
				}
				break;
			} else if (NumberParser.isHexDigit(c)) {
				int digit = NumberParser.hexDigitValue(c);
				if (high) {
					outByte = (byte) (digit << 4);
					high = false;
				} else {
					outByte = (byte) (outByte + digit);
					high = true;
					output.appendByte(outByte);
					outByte = 0;
				}
			}

			i++;
		}

		return output.toByteArray();
	}

}
