/*
 * Growable byte buffer kept as a list of arrays, so appending never copies bytes already stored.
 * The append methods fill the last chunk before opening another. current is the last chunk,
 * lastLength counts the bytes used in it, and length counts all bytes. A position is found by
 * subtracting chunk sizes from the front. New chunks double the previous size up to 10 MiB. Search
 * methods scan forward or backward across chunk borders, and the copy, write and reader methods
 * expose the content without merging the chunks.
 */
package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ChunkedBuffer {
	/**
	 * Size of the first chunk for the no-argument constructor; later chunks are 10 KiB, 20 KiB and
	 * so on.
	 */
	private static final int INITIAL_CHUNK_SIZE = 5 * 1024;
	
	private static final int MAX_CHUNK_SIZE = 10 * 1024 * 1024;
	
	/**
	 * Chunks in order; every position indexes into their concatenation.
	 */
	private Vector chunks;

	private byte[] current;

	/**
	 * Bytes used in current; when it equals current.length the next append opens a new chunk.
	 */
	private int lastLength;

	private int length;

	public ChunkedBuffer() {
		current = new byte[INITIAL_CHUNK_SIZE];
		lastLength = 0;
		chunks = new Vector();
		chunks.add(current);
	}

	/**
	 * Searches backward from end, inclusive, for delimiter, matching its bytes last to first, and
	 * returns the position of the delimiter's first byte or -1. For example, in "abcd" with
	 * delimiter "bc" and end 2, 'c' then 'b' match and 1 is returned.
	 */
	public int lastIndexOf(int end, byte[] delimiter) {
		if (end >= length) {
			return -1;
		}
		
		byte[] chunk = (byte[]) chunks.get(0);
		int chunkIdx = 0;
		int ptr = end;
		for (; ptr >= chunk.length;) {
			ptr -= chunk.length;
			chunkIdx++;
			chunk = (byte[]) chunks.get(chunkIdx);
		}
		
		int current = delimiter.length - 1;

		byte b = chunk[ptr];
		
		while (true) {

			if (b == delimiter[current]) {
				current--;
				
				if (current < 0) {
					return end;
				}

			} else {

				// A mismatching byte that equals the delimiter's last byte starts a new match.
				if (b == delimiter[delimiter.length - 1]) {
					current = delimiter.length - 2;
				} else {
					current = delimiter.length - 1;
				}
			}

			ptr--;
			end--;
			
			// Position 0 was passed without a full match.
			if (ptr < 0 && chunkIdx == 0) {
				return -1;
			}
			
			if (ptr < 0) {
				chunkIdx--;
				chunk = (byte[]) chunks.get(chunkIdx);
				ptr = chunk.length - 1;				
			}
			
			b = chunk[ptr];

		}
	}
	
	/**
	 * Forward search for several delimiters at once; returns the position of the first byte of
	 * whichever delimiter completes first, or -1 once the written data ends.
	 */
	public int indexOfAny(int start, byte[][] delimiters) {
		
		if (start >= length) {
			return -1;
		}
		
		
		byte[] chunk = (byte[]) chunks.get(0);
		int chunkIdx = 0;
		int ptr = start;
		for (; ptr >= chunk.length;) {
			ptr -= chunk.length;
			chunkIdx++;
			chunk = (byte[]) chunks.get(chunkIdx);
		}
		
		int[] current = new int[delimiters.length];

		byte b = chunk[ptr];
		
		while (true) {
			for (int i = 0; i < delimiters.length; i++) {
				byte[] delimiter = delimiters[i];

				if (b == delimiter[current[i]]) {
					current[i]++;

					if (current[i] == delimiter.length) {
						return start - delimiter.length + 1;
					}

				} else if (b == delimiter[0]) {
					current[i] = 1;
				} else {
					current[i] = 0;
				}
			}
			ptr++;
			start++;
			
			// Stops at lastLength, so unused space in the last chunk is never read.
			if (chunkIdx == chunks.size() - 1 && ptr >= lastLength) {
				return -1;
			}
			
			if (ptr >= chunk.length) {
				if (chunkIdx >= chunks.size()) {
					return -1;
				}
				
				chunkIdx++;
				chunk = (byte[]) chunks.get(chunkIdx);
				ptr = 0;				
			}
			
			b = chunk[ptr];

		}
	}

	public int size() {
		return length;
	}

	public ChunkedBuffer(int size) {
		current = new byte[size];
		lastLength = 0;
		chunks = new Vector();
		chunks.add(current);
	}

	/**
	 * Backward search for several delimiters; each counter tracks how many trailing bytes of its
	 * delimiter match so far.
	 */
	public int lastIndexOfAny(int end, byte[][] delimiters) {
		if (end >= length) {
			return -1;
		}
		
		byte[] chunk = (byte[]) chunks.get(0);
		int chunkIdx = 0;
		int ptr = end;
		for (; ptr >= chunk.length;) {
			ptr -= chunk.length;
			chunkIdx++;
			chunk = (byte[]) chunks.get(chunkIdx);
		}
		
		int[] current = new int[delimiters.length];

		byte b = chunk[ptr];
		
		while (true) {
			for (int i = 0; i < delimiters.length; i++) {
				byte[] delimiter = delimiters[i];

				if (b == delimiter[delimiter.length - 1 - current[i]]) {
					current[i]++;

					if (current[i] == delimiter.length) {
						// end has moved back to the delimiter's first byte, as in lastIndexOf.
						return end;
					}

				} else {

					if (b == delimiter[delimiter.length - 1]) {
						current[i] = 1;
					} else {
						current[i] = 0;
					}
				}
			}
			ptr--;
			end--;
			
			if (ptr < 0 && chunkIdx == 0) {
				return -1;
			}
			
			if (ptr < 0) {
				chunkIdx--;
				chunk = (byte[]) chunks.get(chunkIdx);
				ptr = chunk.length - 1;				
			}
			
			b = chunk[ptr];

		}
	}

	/**
	 * Removes i bytes from the end. When they all fit in the last chunk only lastLength shrinks.
	 * Otherwise the last chunk is dropped and the rest comes off the one before, e.g. lastLength
	 * 100 and i 150 drop the last chunk and cut 50 bytes from the previous one.
	 */
	public void truncate(int i) {
		int removed = i;
		int l = 0;
		if (lastLength > i) {
			l = lastLength - i;			
		} else if (chunks.size() == 1) {
			l = 0;			
		} else {
			i -= lastLength;
			chunks.remove(chunks.size() - 1);			
			current = (byte[]) chunks.get(chunks.size() - 1);
			l = current.length - i;
		}
		
		lastLength = l;
		
		length -= removed;
	}

	/**
	 * Walks the chunks from the front; returns 0 to 255, or -1 at or past length.
	 */
	public int unsignedByteAt(int i) {
		if (i >= length) {
			return -1;
		}		
		for (int buffer = 0; buffer < chunks.size(); buffer++) {
			byte[] b = (byte[]) chunks.get(buffer);
			if (i < b.length) {
				return b[i] & 0xFF;
			}
			i -= b.length;
		}
		
		return -1;
	}

	/**
	 * Wraps b as the only chunk, already full, so the next append opens a chunk twice its size.
	 */
	public ChunkedBuffer(byte[] b) {
		current = b;
		lastLength = b.length;
		chunks = new Vector();
		chunks.add(current);
		
		length = b.length;
	}

	/**
	 * Fills tail with tail.length bytes taken from position start, crossing chunk borders, and
	 * returns how many were copied; it returns fewer only when the chunk list runs out.
	 */
	public int copyTo(byte[] tail, int start) {
		int toCopy = tail.length;
		
		int chunkIdx = 0;
		byte[] b = (byte[]) chunks.get(chunkIdx);
		while (start >= b.length) {
			start -= b.length;
			b = (byte[]) chunks.get(++chunkIdx);
		}		
		
		int oidx = 0;
		while (toCopy >= b.length - start) {
			System.arraycopy(b, start, tail, oidx, b.length - start);
			oidx += b.length - start;
			chunkIdx++;
			toCopy -= (b.length - start);
			if (toCopy == 0) {
				return tail.length - toCopy;
			}
			if (chunkIdx >= chunks.size()) {
				return tail.length - toCopy;
			}
			b = (byte[]) chunks.get(chunkIdx);
			start = 0;
		}

		System.arraycopy(b, start, tail, oidx, toCopy);
		return tail.length;
	}

	/**
	 * Full chunks are copied whole and only lastLength bytes of current, so the result has exactly
	 * length bytes.
	 */
	public byte[] toByteArray() {
		byte[] newLast = new byte[length];
		int total = 0;
		for (int i = 0; i < chunks.size() - 1; i++) {
			byte[] chunk = (byte[]) chunks.get(i);
			System.arraycopy(chunk, 0, newLast, total, chunk.length);
			total += chunk.length;
		}
		System.arraycopy(current, 0, newLast, total, lastLength);
		return newLast;
	}

	public PDFTokenizer readerFrom(int i) throws PDFException {
		// The reader receives the chunk list itself plus lastLength, which marks where the data in
		// the last chunk stops.
		return new ChunkedInputStream(chunks, i, lastLength);
	}

	/**
	 * Returns the buffer's bytes followed by b in one new array; the buffer itself is not changed.
	 */
	public byte[] concat(byte[] b) {
		byte[] newLast = new byte[length + b.length];
		int total = 0;
		for (int i = 0; i < chunks.size() - 1; i++) {
			byte[] chunk = (byte[]) chunks.get(i);
			System.arraycopy(chunk, 0, newLast, total, chunk.length);
			total += chunk.length;
		}
		System.arraycopy(current, 0, newLast, total, lastLength);
		System.arraycopy(b, 0, newLast, total + lastLength, b.length);

		return newLast;
	}

	public PDFTokenizer readerRange(long start, long end) throws PDFException {
		return new ChunkedInputStream(chunks, start, end, lastLength);
	}

	/**
	 * A new chunk is opened only when current is full, so no partly filled chunk is left behind
	 * another.
	 */
	public void appendByte(byte b) {
		if (lastLength >= current.length) {
			current = new byte[Math.min(MAX_CHUNK_SIZE, 2 * current.length)];
			lastLength = 0;
			chunks.add(current);
		}

		current[lastLength++] = b;
		length++;
	}

	/**
	 * Reads until the stream returns 0 or -1, filling current completely before allocating the
	 * next chunk.
	 */
	public void readFrom(InputStream is) throws IOException {
		while (true) {
			int read = is.read(current, lastLength, current.length - lastLength);
			if (read <= 0) {
				return;
			}

			lastLength += read;
			length += read;

			// True exactly when this read filled current, that is, lastLength now equals
			// current.length.
			if (read == (current.length - lastLength + read)) {
				lastLength = 0;
				current = new byte[Math.min(MAX_CHUNK_SIZE, 2 * current.length)];
				chunks.add(current);
			}
		}
	}

	public void writeTo(OutputStream os) throws IOException {
		for (int i = 0; i < chunks.size() - 1; i++) {
			os.write((byte[]) chunks.get(i));
		}
		if (lastLength > 0) {
			os.write(current, 0, lastLength);
		}
	}

	/**
	 * Writes length bytes starting at start; the parameter shadows the field, and a start at or
	 * past the buffer's size writes nothing.
	 */
	public void writeRange(OutputStream os, long start, long length)
			throws IOException {
		if (start >= this.length) {
			return;
		}

		int currentBuffer = 0;
		byte[] buffer = (byte[]) chunks.get(currentBuffer);
		while (start >= buffer.length) {
			start -= buffer.length;
			buffer = (byte[]) chunks.get(++currentBuffer);
		}

		int pos = (int) start;
		long left = length;
		while (left > 0) {
			if (buffer.length - pos > left) {
				os.write(buffer, pos, (int) left);
				left = 0;
			} else {
				os.write(buffer, pos, (buffer.length - pos));
				left -= (buffer.length - pos);
				if (left > 0) {
					buffer = (byte[]) chunks.get(++currentBuffer);
					pos = 0;
				}

			}
		}
	}

	/**
	 * Fills current, then keeps opening larger chunks for the rest. For example, with 5000 of 5120
	 * bytes used, appending 300 puts 120 bytes in current and 180 in a new 10240-byte chunk.
	 */
	public void appendBytes(byte[] bytes) {
		int i = 0;
		while (bytes.length - i + lastLength > current.length) {
			System.arraycopy(bytes, i, current, lastLength, current.length
					- lastLength);
			i += current.length - lastLength;
			current = new byte[Math.min(MAX_CHUNK_SIZE, 2 * current.length)];
			lastLength = 0;
			chunks.add(current);
		}
		System.arraycopy(bytes, i, current, lastLength, bytes.length - i);
		lastLength += bytes.length - i;
		length += bytes.length;

	}

	public void write(byte b) {
		appendByte(b);
	}

	public void write(byte[] bytes) {
		appendBytes(bytes);
	}

	/**
	 * end is used as the number of bytes to copy from tail starting at start; the copy spreads
	 * over new chunks the same way as in appendBytes.
	 */
	public void appendRange(byte[] tail, int start, int end) {
		int left = end;
		while (left + lastLength > current.length) {
			System.arraycopy(tail, start, current, lastLength, current.length
					- lastLength);
			start += current.length - lastLength;
			left -= current.length - lastLength;

			current = new byte[Math.min(MAX_CHUNK_SIZE, 2 * current.length)];
			lastLength = 0;
			chunks.add(current);
		}

		System.arraycopy(tail, start, current, lastLength, left);
		lastLength += left;
		length += end;
	}

	/**
	 * Overwrites existing bytes in place from start without growing the buffer; writing stops at
	 * the end of the last chunk's array, and a start at or past size does nothing.
	 */
	public void overwriteAt(byte[] b, long start) {
		if (start >= this.length) {
			return;
		}

		int chunkIdx = 0;
		byte[] buffer = (byte[]) chunks.get(chunkIdx);
		while (start >= buffer.length) {
			start -= buffer.length;
			buffer = (byte[]) chunks.get(++chunkIdx);
		}

		int oidx = 0;
		while (oidx < b.length) {
			int toCopy = (int) (buffer.length - start);
			int left = b.length - oidx;
			if (toCopy >= left) {
				System.arraycopy(b, oidx, buffer, (int) start, b.length - oidx);
				break;
			}

			System.arraycopy(b, oidx, buffer, (int) start, toCopy);
			if (++chunkIdx >= chunks.size()) {
				break;
			}
			buffer = (byte[]) chunks.get(chunkIdx);
			oidx += toCopy;
			start = 0;
		}

	}

	/**
	 * Returns the stored array, not a copy, so writes through it change the buffer.
	 */
	public byte[] firstChunk() {
		return (byte[]) chunks.get(0);
	}

	/**
	 * Copies the half-open range [start, end). The loop first finds the chunk holding start and
	 * that chunk's offset, runningLength. With chunks of 5120 and 10240 bytes, start 6000 gives
	 * chunk 1 at offset 5120, and copying begins at index 880 of that chunk.
	 */
	public byte[] copyRange(int start, int end) {
		int startChunk = 0;
		int runningLength = 0;
		if (start < 0) {
			throw new ArrayIndexOutOfBoundsException(start);
		}
		
		if (end > length) {
			throw new ArrayIndexOutOfBoundsException(end);
		}
		
		if (start > end) {
			throw new ArrayIndexOutOfBoundsException(end - start);
		}
		
		for (int i = 0; i < chunks.size(); i++) {
			byte[] cb = (byte[]) chunks.get(i);
			if (start < runningLength + cb.length) {
				startChunk = i;
				break;
			}
			runningLength += cb.length;			
		}
		
		byte[] buffer = new byte[end - start];
		
		int current = start;
		int currentChunk = startChunk;
		int chunkOffset = runningLength;
		int copied;
		while (current < end && currentChunk < chunks.size()) {
			byte[] cb = (byte[]) chunks.get(currentChunk);
			// Takes the rest of this chunk from current onward, or less if end comes first.
			copied = Math.min(cb.length - current + chunkOffset, end - current);
			System.arraycopy(cb, current - chunkOffset, buffer, current - start, copied); 
			current += copied;
			currentChunk++;
			chunkOffset += cb.length;
		}

		return buffer;
	}

	/**
	 * Copies the first i bytes from the front of the buffer.
	 */
	public byte[] readBytes(int i) {
		int copied = 0;

		byte[] retVal = new byte[i];

		int currentChunk = 0;
		while (copied < i) {
			byte[] chunk = (byte[]) chunks.get(currentChunk);

			if (i - copied > chunk.length) {
				System.arraycopy(chunk, 0, retVal, copied, chunk.length);
				copied += chunk.length;
			} else {
				System.arraycopy(chunk, 0, retVal, copied, i - copied);
				copied = i;
			}

			currentChunk++;
		}

		return retVal;
	}

	/**
	 * Signed variant: the -1 returned past length equals what a stored 0xFF byte returns, while
	 * unsignedByteAt keeps the two apart.
	 */
	public byte byteAt(int i) {
		if (i >= length) {
			return -1;
		}		
		for (int buffer = 0; buffer < chunks.size(); buffer++) {
			byte[] b = (byte[]) chunks.get(buffer);
			if (i < b.length) {
				return b[i];
			}
			i -= b.length;
		}
		
		return -1;
	}

}
