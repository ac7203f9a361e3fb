package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.PDFException;

import java.io.IOException;
import java.util.Vector;

/**
 * Random access input stream over arrays of bytes held in a Vector. Seeking
 * simply moves one of several indexes.
 */
public class ChunkedInputStream extends PDFTokenizer {
	/**
	 * Internal class to return a position in the file.
	 */
	private static class StreamPosition {
		/**
		 * Pairs a chunk index with an offset. As built by locate, the offset is always below that
		 * chunk's length.
		 */
		public int chunk;
		public int offset;
	}

	/**
	 * Contains an array of byte[] objects to be read sequentially.
	 */
	private Vector chunks;

	/**
	 * Index in chunks of the current array of bytes.
	 */
	private int chunkIndex;

	/**
	 * Current offset in the byte array.
	 */
	private int offset;

	/**
	 * Byte array currently being referenced from chunks.
	 */
	private byte[] buffer;

	/**
	 * Offset into the final chunk at which the read ends. This is used to limit
	 * the final content of the stream.
	 */
	private int lastLimit;

	/**
	 * Index of the last chunk containing this stream. This can be zero or greater
	 * and must be less than the chunks Vector size.
	 */
	private int lastChunk;

	/**
	 * The current upper offset of the current buffer which may be set to
	 * the overal length of the chunk (if it is not the final chunk) or the
	 * final limit in the final chunk. 
	 */
	private int chunkLimit;

	/**
	 * Index into the chunks array that begins the stream data.
	 */
	private int startChunk;

	/**
	 * Offset into the chunk that begins the stream data.
	 */
	private int startOffset;

	/**
	 * Index into the chunks array for the beginning of the mark. This is updated
	 * by user calls to mark().
	 */
	private int markChunk;

	/**
	 * Offset into the buffer of the mark. This is updated by user calls to mark().
	 */
	private int markOffset;

	/**
	 * Set when the next byte has been peeked but not yet consumed.
	 */
	private boolean peeked = false;
	
	/**
	 * Create a ChunkedInputStream contained in the provided Vector of
	 * byte[] chunks beginning at the given byte offset with a limit
	 * truncating the final chunk before the end of its data.
	 * 
	 * @param chunks byte array data to read
	 * @param offset offset into the contained byte[] to begin reading
	 * @param limit offset upper limit into the final chunk
	 * @throws PDFException if the offset is past the available content
	 */
	public ChunkedInputStream(Vector chunks, long offset, int limit) throws PDFException {
		this.chunks = chunks;
		StreamPosition startPos = locate(chunks, offset);
		this.startChunk = startPos.chunk;
		this.startOffset = startPos.offset;
		// This form reads up to the last chunk in the Vector, which is cut off at the given limit.
		this.lastChunk = chunks.size() - 1;
		this.lastLimit = limit;

		markChunk = startChunk;
		markOffset = startOffset;
		// Must come after lastChunk and lastLimit are set, because seekChunk derives chunkLimit
		// from them.
		seekChunk(startChunk, startOffset);
	}

	/**
	 * Create a ChunkedInputStream wrapping of set of chunks defined by the
	 * start and end file offsets.
	 * 
	 * @param chunks byte array data to read
	 * @param startStream beginning offset for the stream in the total file
	 * @param endStream ending offset for the stream in the total file
	 * @throws PDFException if an offset is past the available content
	 */
	public ChunkedInputStream(Vector chunks, long startStream, long endStream, int length) throws PDFException {
		this.chunks = chunks;

		StreamPosition startPos = locate(chunks, startStream);
		// An end that falls exactly on a chunk boundary resolves to offset 0 of the next chunk.
		// That chunk then becomes lastChunk with a zero limit. An end equal to the total size
		// throws.
		StreamPosition endPos = locate(chunks, endStream);
		this.startChunk = startPos.chunk;
		this.startOffset = startPos.offset;
		this.lastChunk = endPos.chunk;
		this.lastLimit = endPos.offset;

		markChunk = startChunk;
		markOffset = startOffset;
		// Must come after lastChunk and lastLimit are set, because seekChunk derives chunkLimit
		// from them.
		seekChunk(startChunk, startOffset);
	}

	/**
	 * Get the current position in the chunks, counting the bytes of all
	 * chunks before the current one plus the offset into the current one.
	 * 
	 * @return current position in the chunks
	 */
	@Override
	public long getPosition() {
		// Counting starts at chunk 0, not startChunk, so this is the absolute position in the
		// Vector. With two 100-byte chunks, chunk 1 offset 30 gives 130.
		long offset = 0;
		for (int pos = 0; pos < chunkIndex; pos++) {
			offset += ((byte[])chunks.get(pos)).length;
		}

		return offset + this.offset;
	}

	/**
	 * Translate a given offset into the chunks to a chunk index and an
	 * offset into that chunk.
	 * 
	 * @param startOffset position to find in the file chunks
	 * @return index of the chunk and offset into the chunk
	 * @throws PDFException if the position is past the available content
	 */
	private StreamPosition locate(Vector chunks, long startOffset) throws PDFException {
		StreamPosition position = new StreamPosition();
		byte[] chunk = (byte[])chunks.get(0);

		// An offset equal to a chunk's length moves to the next chunk, and empty chunks are passed
		// over. With 100-byte chunks, 250 becomes chunk 2, offset 50.
		while (startOffset >= chunk.length) {
			startOffset -= chunk.length;
			position.chunk++;
			if (position.chunk >= chunks.size()) {
				throw new PDFException("Start of stream is past available content.");
			}
			chunk = (byte[])chunks.get(position.chunk);
		}

		// The cast cannot overflow because the value is below this chunk's int length.
		position.offset = (int)startOffset;
		return position;
	}

	/**
	 * Peek at the next byte. Don't increment, but set the flag for peeking.
	 * 
	 * @return next byte, or -1 for EOF
	 */
	@Override
	public int peek() {
		int nextByte;
		peeked = true;
		
		if (offset < chunkLimit) {
			nextByte = buffer[offset];
		} else if (chunkIndex < lastChunk) {
			// Reads index 0 of the next chunk without moving to it, so consumePeek must land at
			// offset 1 there.
			nextByte = ((byte[])chunks.get(chunkIndex + 1))[0];
		} else {
			// EOF!
			return -1;
		}
		
		// Masking turns byte 0xFF into 255 rather than -1, so -1 only ever means end of stream.
		return (nextByte & 0xff);
	}
	/**
	 * Consume the peeked byte if there was one.
	 */
	public void consumePeek() {
		if (peeked) {
			if (offset < chunkLimit) {
				offset++;
			} else if (chunkIndex < lastChunk) {
				// The peeked byte was index 0 of the next chunk, so consuming it leaves the
				// position at offset 1.
				seekChunk(chunkIndex + 1, 1);
			}		
			peeked = false;
		}
		
	}

	/**
	 * Call read() to get the next byte. If you're at the end of the chunk, go the next chunk. Otherwise
	 * return the value of the next byte.
	 * 
	 * @return byte at the current offset with a valid value from 0 to 255, or -1 for EOF
	 * @throws IOException to conform to the superclass interface, but never throws
	 */
	@Override
	public int read() throws IOException {
		// Any real read drops a pending peek, so a later consumePeek cannot skip an extra byte.
		peeked = false;
		
		if (offset < chunkLimit) {
			return (buffer[offset++] & 0x00ff);
		} else if (chunkIndex < lastChunk) {
			// Reads index 0 without checking the limit, so this assumes the next chunk holds at
			// least one byte.
			seekChunk(++chunkIndex, 0);
			return (buffer[offset++] & 0x00ff);
		} else {
			// EOF!
			return -1;
		}
	}

	/**
	 * Read up to len bytes into the given array, moving across chunks as needed.
	 * 
	 * @param b array receiving the bytes
	 * @param off offset in the array of the first byte written
	 * @param len maximum count of bytes to read
	 * @return count of bytes read, or -1 if already at the end of the stream
	 * @throws IOException to conform to the superclass interface, but never throws
	 */
	@Override
	public int read(byte b[], int off, int len) throws IOException {
		peeked = false;
		
		// If we're already at the end stream, nothing to do...
		if (chunkIndex >= lastChunk && offset >= chunkLimit) {
			// A zero-length read returns 0 everywhere except here, at the end.
			return -1;
		}

		int remaining = len;
		while (true) {
			// Zero when the current chunk is used up; nothing is copied and the loop moves to the
			// next chunk.
			int amount = Math.min(chunkLimit - offset, remaining);

			System.arraycopy(buffer, offset, b, off, amount);

			off += amount;
			remaining -= amount;
			if (remaining <= 0) {
				// The offset is only advanced on this path; a chunk change resets it through
				// seekChunk.
				offset += amount;
				break;
			}

			// We consumed to the end of the chunk. Check if we have more...
			if (chunkIndex >= lastChunk) {
				// Parks at the limit so that later reads report end of stream, and returns the
				// partial count.
				seekChunk(chunkIndex, chunkLimit);
				return len - remaining;
			}

			// Otherwise load the next chunk...
			seekChunk(++chunkIndex, 0);
		}

		return len;
	}

	/**
	 * Load the provided chunk and seek to the given offset.
	 * 
	 * @param index index of the chunk to load
	 * @param offset offset into the chunk
	 */
	private void seekChunk(int index, int offset) {
		this.chunkIndex = index;
		this.offset = offset;
		buffer = (byte[])chunks.get(chunkIndex);
		// Only the last chunk is truncated; every earlier chunk is read to its full length.
		chunkLimit = (chunkIndex == lastChunk)? lastLimit: buffer.length;
	}

	/**
	 * Mark the current location in the Vector with the index of the current
	 * chunk and the offset in that chunk. This will be used for reset().
	 */
	@Override
	public synchronized void mark(int readLimit) {
		// readLimit is ignored. All data stays in memory, so a mark remains valid until the next
		// mark().
		markChunk = chunkIndex;
		markOffset = offset;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	/**
	 * Reset the stream to the marked point, which is the start of the stream
	 * until mark() is called.
	 * 
	 * @throws IOException to conform to the superclass interface, but never throws
	 */
	@Override
	public synchronized void reset() throws IOException {
		seekChunk(markChunk, markOffset);
	}

	/**
	 * Skip over a given number of bytes, or to EOS if the stream is shorter.
	 * 
	 * @param n count of bytes to skip forward over
	 * @throws IOException to conform to the superclass interface, but never throws
	 */
	@Override
	public long skip(long n) throws IOException {
		if (chunkIndex >= lastChunk && offset >= chunkLimit) {
			// Already at the end stream, nothing to do...
			return -1;
		}

		long remaining = n;
		while (remaining > 0) {
			if (chunkIndex > lastChunk || offset > chunkLimit)
				break;
			
			// With limit 100, offset 90 and n = 25, this takes 10, moves to the next chunk, and
			// ends at offset 15.
			if (chunkLimit - offset < remaining) {
				remaining -= chunkLimit - offset;

				if (chunkIndex < lastChunk) {
					// Not at the end. Move to the next chunk and continue
					// subtracting....
					seekChunk(chunkIndex + 1, 0);
				} else {
					// At the end. Move to the ending offset and return...
					seekChunk(chunkIndex, chunkLimit);
					// The stream ended first, so this returns the count actually skipped.
					return n - remaining;
				}
			} else {
				// Do the final math on the current chunk and return updated offset...
				offset += remaining;
				return n;
			}
		}
		
		return n - remaining;
	}
}
