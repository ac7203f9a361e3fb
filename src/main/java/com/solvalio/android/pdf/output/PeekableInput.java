/*
 * Gives a stream one byte of look-ahead. peek reads a byte and parks it, and the next read hands
 * out that parked byte before reading the stream again. Only read advances the position, and only
 * for real bytes, so peeking never moves it.
 */
package com.solvalio.android.pdf.output;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives any InputStream one byte of look-ahead. The position counts the bytes consumed.
 */
public class PeekableInput extends PDFTokenizer {

	private InputStream input;
	/**
	 * -2 marks an empty look-ahead slot, because -1 already means end of stream and must itself be
	 * kept when peeked.
	 */
	private int peeked = -2;
	private long position;

	public PeekableInput(InputStream input) {
		this.input = input;
	}

	public PeekableInput(byte[] data) {
		this(new ByteArrayInputStream(data));
	}

	@Override
	public int peek() throws IOException {
		if (peeked == -2)
			peeked = input.read();
		return peeked;
	}

	/**
	 * Drops the byte that peek returned.
	 */
	public void consume() throws IOException {
		read();
	}

	@Override
	public int read() throws IOException {
		int b = peeked != -2 ? peeked : input.read();
		peeked = -2;
		if (b != -1)
			position++;
		return b;
	}

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public void close() throws IOException {
		input.close();
	}
}
