/*
 * Mutable state that the static ArithmeticEncoder methods share for one code stream: the coder
 * registers, one state byte per 16-bit context in buffer, and the sink that collects the output
 * bytes.
 */
package com.solvalio.android.jbig2;

import com.solvalio.android.bits.ByteArrayBuilder;

public class EncoderContext
{
	private static final int BUFFER_SIZE = 65536;

	byte[] buffer = new byte[BUFFER_SIZE];

	byte[][] contexts = new byte[13][512];

	char interval = 32768;

	long codeLow = 0;

	byte shiftCount = 12;

	byte[] extraBuffer;

	/**
	 * Stays at -1 until the first byte is taken, which keeps shiftOutByte from writing the
	 * placeholder pendingByte.
	 */
	int byteCount = -1;

	byte pendingByte = 0;

	private ByteArrayBuilder bitSink = new ByteArrayBuilder();


	public int getByteCount()
	{
		return this.bitSink.size();
	}


	public ByteArrayBuilder getBitSink()
	{
		return bitSink;
	}


	public void flushBits()
	{
		bitSink.writeByte(pendingByte);
	}

}
