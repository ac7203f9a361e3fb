package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.source.PDFContent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * Content backed by a ByteBuffer whose limit is the content length. Bulk reads, append and
 * setBytes move the shared position, which is why they are synchronized.
 */
public class ByteBufferContent implements PDFContent {
	private ByteBuffer buffer;
	
	/**
	 * Create a PDFContent source based on a byte buffer.
	 * 
	 * @param buf
	 */
	public ByteBufferContent(ByteBuffer buf) {
		buffer = buf;
	}
	
	/**
	 * Append bytes to the end of this content source.
	 */
	public synchronized void append(byte[] contents) {
		ByteBuffer src = buffer.duplicate();
		((Buffer) src).position(0);
		ByteBuffer grown = ByteBuffer.allocate(src.remaining() + contents.length);
		grown.put(src);
		grown.put(contents);
		((Buffer) grown).flip();
		buffer = grown;
	}
	
	/**
	 * Returns the length of all bytes that make up the content source.
	 */
	public long length() {
		return buffer.limit();
	}

	/**
	 * Return the byte at the given offset. Return -1 if at the end of the stream.
	 */
	public synchronized int read(long offset) {
		if (offset < buffer.limit()) {
			// Absolute get leaves the buffer position alone; masked to 0..255 so -1 stays the end
			// marker.
			return buffer.get((int)offset) & 0xff;
		}
		return -1;
	}

	/**
	 * Reads up to <code>len</code> bytes of data from the input stream into an
	 * array of bytes. An attempt is made to read as many as
	 * <code>len</code> bytes, but a smaller number may be read.  The
	 * number of bytes actually read is returned as an integer.  Return
	 * -1 if at the end of the stream.
	 */
	@Override
	public synchronized int read(long offset, byte[] b, int off, int len) {
		((Buffer) buffer).position((int)offset);
		// An offset equal to the limit leaves nothing remaining, so -1 is returned.
		if (buffer.hasRemaining()) {
			len = Math.min(buffer.remaining(), len);
			buffer.get(b, off, len);
			return len;
		}
		return -1;
	}
	
	/**
	 * Close the content source.
	 */
	public void close() {
		buffer = null;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.source.PDFContent#writeContents(java.io.OutputStream, long, long)
	 */
	@Override
	public synchronized void writeContents(OutputStream os, long offset, long len) throws IOException {
		// The duplicate shares the bytes but has its own position and limit, so the shared buffer
		// is not disturbed.
		ByteBuffer br = buffer.duplicate();
		((Buffer) br).position((int)offset);
		((Buffer) br).limit((int)(offset + len));
		WritableByteChannel chan = Channels.newChannel(os);
		chan.write(br);
		// The channel is not closed, as that would also close os.
		os.flush();

	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.source.PDFContent#writeContents(java.io.OutputStream)
	 */
	@Override
	public synchronized void writeContents(OutputStream os) throws IOException {
		if (!(os instanceof BufferedOutputStream))
			os = new BufferedOutputStream(os);
		// Starts at 256 KB and halves on OutOfMemoryError, down to no less than 16 KB.
		byte[] buf = allocateWithFallback(256 * 1024, 16 * 1024);
		((Buffer) buffer).position(0);
		int length = buffer.limit();
		// Copies in chunks, e.g. a 600 KB limit with a 256 KB buffer writes 256, 256, then 88 KB.
		while (length > 0) {
			int len = length > buf.length ? buf.length : length;
			buffer.get(buf, 0, len);
			os.write(buf, 0, len);
			length -= len;
		}
		// Flushes so that a wrapping BufferedOutputStream has pushed everything; os is not closed.
		os.flush();
	}

	/**
	 * Try to allocate {@code amt} bytes' worth of memory, repeatedly trying to
	 * allocate smaller amount if it fails with an <code>OutOfMemoryError</code>
	 * until it reaches the limit defined by {@code limit}.  
	 */
	private byte[] allocateWithFallback(int amt,  int limit) {
		// Tries amt, amt/2, and so on while at least limit: 256K down to 16K is five attempts.
		for (;amt >= limit; amt /= 2) {
			try {
				return new byte[amt];
			} catch (OutOfMemoryError e) {}
		}
		
		throw new OutOfMemoryError();
	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.source.PDFContent#setBytes(byte[], long)
	 */
	@Override
	public synchronized void setBytes(byte[] contents, long offset) {
		((Buffer) buffer).position((int)offset);
		// Overwrites at offset; put throws BufferOverflowException if contents run past the limit.
		buffer.put(contents);
	}

}
