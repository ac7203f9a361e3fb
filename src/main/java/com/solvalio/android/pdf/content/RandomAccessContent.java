/*
 * Serves PDF content from a file through RandomAccessFile, doing every PDFContent read, write and
 * copy by seeking to an absolute offset first. Methods that move the file pointer are
 * synchronized, so a seek and the read or write after it happen together for one caller. The
 * unsynchronized PDFContent methods delegate to synchronized ones. readUnsignedByte, readByte and
 * getPosition work from wherever the last seek left the pointer.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.source.PDFContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class RandomAccessContent implements PDFContent {
	private RandomAccessFile file;
	
	public RandomAccessContent(File f, String m) throws FileNotFoundException {
		file = new RandomAccessFile(f, m);
	}
	
	public synchronized int readAt(long offset, byte[] buf) throws IOException {
		return readAt(offset, buf, 0, buf.length);
	}

	public synchronized int readUnsignedByteAt(long offset) throws IOException {
		file.seek(offset);
		return file.read();
	}
	
	public synchronized byte readByteAt(long offset) throws IOException {
		file.seek(offset);
		return file.readByte();
	}
	
	public synchronized int readAt(long offset, byte[] buf, int off, int len) throws IOException {
		// The request is clamped to the bytes left after offset: with a 100-byte file, offset 90
		// and len 64 read 10 bytes.
		len = (int) Math.min(len, file.length() - offset);
		
		// Reading at exactly the file length returns 0 here, not -1; read(long, byte[], int, int)
		// checks the end first to return -1.
		if (len == 0)
			return 0;
		
		file.seek(offset);
		
		file.readFully(buf, off, len);
		return len;
	}
	
	public synchronized void close() throws IOException {
		file.close();
	}

	/**
	 * Returns the byte at offset, or -1 past the end.
	 */
	public int read(long offset) throws IOException {
		// RandomAccessFile.read returns -1 at end of file, which gives the -1 past the end that is
		// documented above.
		return readUnsignedByteAt(offset);
	}

	public int read(long offset, byte[] buf, int off, int len) throws IOException {
		if (offset >= length())
			return -1;
		return readAt(offset, buf, off, len);
	}

	public void setBytes(byte[] bytes, long offset) throws IOException {
		writeAt(bytes, offset);
	}

	public void writeContents(OutputStream os) throws IOException {
		copyRange(os, 0, length());
	}

	public void writeContents(OutputStream os, long offset, long len) throws IOException {
		copyRange(os, offset, len);
	}

	public synchronized int readUnsignedByte() throws IOException {
		return file.read();
	}
	
	public synchronized byte readByte() throws IOException {
		return file.readByte();
	}
	
	public synchronized long length() throws IOException {
		return file.length();
	}
	
	public synchronized long getPosition() throws IOException {
		 return file.getFilePointer();
	}

	public synchronized void seek(long offset) throws IOException {
		file.seek(offset);
	}

	/**
	 * Copy bytes from this file to {@code os1} in the range specified by {@code offset} and {@code len}
	 */
	public synchronized void copyRange( OutputStream os1, long offset, long len ) throws IOException {
		file.seek(offset);
		final int magic = 256 * 1024;
		// The buffer starts at 256 KiB and halves on OutOfMemoryError, down to no less than 16
		// KiB.
		byte[] buf = allocateWithFallback(magic, 16 * 1024);
		for (long i = 0; i < len; ) {
			int l = (int) Math.min(buf.length, len - i);
			// readFully throws EOFException if the file ends before len bytes have been copied.
			file.readFully(buf, 0, l);
			os1.write(buf, 0, l);
			i += l;
		}
	}

	/**
	 * Appends the given {@code contents} to this content source.
	 */
	public synchronized void append(byte[] contents) throws IOException  {
		// Seeking to the current length makes the write extend the file, and leaves the pointer
		// just after the new bytes.
		file.seek( file.length() );
		file.write( contents );
	}

	/**
	 * Write the bytes in {@code bs} at {@code offset}.
	 * 
	 * @param bs The bytes to write
	 * @param offset The offset into the file
	 * @throws IOException
	 */
	public synchronized void writeAt( byte[] bs, long offset ) throws IOException  {
		file.seek( offset );
		file.write( bs );
	}

	private byte[] 	allocateWithFallback(int amt,  int limit) {
		// Tries 262144, 131072, 65536, 32768 and 16384 bytes in turn, then throws a new
		// OutOfMemoryError.
		for (;amt >=limit; amt /= 2) {
			try {
				return new byte[amt];
			} catch (OutOfMemoryError e) {}
		}
		
		throw new OutOfMemoryError();
		}

	public synchronized FileChannel getChannel() {
		return file.getChannel();
	}
}
