package com.solvalio.android.bits;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class is used to build a byte array using a dynamic vector of byte array
 * blocks. Each new block is twice the size of the previous one.
 */
public class ByteArrayBuilder {

	private final static int DEFAULT_BLOCK_SIZE = 1024;
	private byte[] currentBlock;
	private int blockPos;
	private Vector blocks;

	public ByteArrayBuilder() {
		currentBlock = new byte[DEFAULT_BLOCK_SIZE];
		blockPos = 0;
		blocks = new Vector();
		blocks.add(currentBlock);
	}

	public ByteArrayBuilder(int blockSize) {

		currentBlock = new byte[blockSize];
		blockPos = 0;
		blocks = new Vector();
		blocks.add(currentBlock);
	}

	/**
	 * Adds the full lengths of all but the last block plus the fill of the last.
	 */
	public int size() {
		int size = blockPos;

		for (int i = 0; i < blocks.size() - 1; i++) {
			size += ((byte[]) blocks.get(i)).length;
		}
		return size;
	}

	/**
	 * No bounds check: an offset at or past size() returns stale zero bytes or throws when blocks
	 * run out.
	 */
	public byte byteAt(int offset) {
		byte[] blk;
		int blockIndex = 0;
		while (true) {
			blk = (byte[]) blocks.get(blockIndex);
			if (offset < blk.length) {
				return blk[offset];
			} else
				offset -= blk.length;
			blockIndex++;
		}
	}

	public byte[] toByteArray() {
		byte[] masterArray = new byte[size()];
		int offset = 0;
		for (int i = 0; i < blocks.size() - 1; i++) {
			byte[] block = (byte[]) blocks.get(i);
			System.arraycopy(block, 0, masterArray, offset, block.length);
			offset += block.length;
		}
		System.arraycopy(currentBlock, 0, masterArray, offset, blockPos);
		return masterArray;
	}

	public void writeByte(byte b) {

		if (blockPos >= currentBlock.length) {
			// Doubling keeps the block count logarithmic, e.g. 1024, 2048, 4096 hold 7168 bytes.
			currentBlock = new byte[currentBlock.length * 2];
			blockPos = 0;
			blocks.add(currentBlock);
		}

		currentBlock[blockPos++] = b;
	}

	public void writeTo(OutputStream out) throws IOException {

		for (int i = 0; i < blocks.size() - 1; i++) {
			out.write((byte[]) blocks.get(i));
		}

		if (blockPos > 0) {
			out.write(currentBlock, 0, blockPos);
		}
	}

	/**
	 * Adds an array of bytes into our stream
	 */
	public void writeBytes(byte[] newBytes) {
		int offset = 0;
		// Fills the remaining space of each block before opening a doubled one, until the rest
		// fits.
		while (blockPos + newBytes.length - offset > currentBlock.length) {
			// need to allocate a new block because this one is too small

			int partialSpace = currentBlock.length - blockPos;

			System.arraycopy(newBytes, offset, currentBlock, blockPos, partialSpace);

			offset += partialSpace;

			currentBlock = new byte[currentBlock.length * 2];
			blockPos = 0;
			blocks.add(currentBlock);
		}

		System.arraycopy(newBytes, offset, currentBlock, blockPos, newBytes.length - offset);
		blockPos += newBytes.length - offset;
	}

	public void writeBytesRange(byte[] newBytes, int offset, int length) {

		while (blockPos + length > currentBlock.length) {
			// need to allocate a new block because this one is too small

			int partialSpace = currentBlock.length - blockPos;

			System.arraycopy(newBytes, offset, currentBlock, blockPos, partialSpace);

			offset += partialSpace;

			length -= partialSpace;

			currentBlock = new byte[currentBlock.length * 2];
			blockPos = 0;
			blocks.add(currentBlock);
		}

		System.arraycopy(newBytes, offset, currentBlock, blockPos, length);
		blockPos += length;
	}

	/**
	 * Return a prefix segment of the buffer. Warning: This is an order (n)
	 * algorithm, so caution is warranted
	 * 
	 * @param length
	 *            - amount of bytes to return
	 * @return - a byte array containing the selected data
	 */
	public byte[] copyPrefix(int length) {
		// Requires length no greater than size(); otherwise the loop runs past the last block.
		byte[] destBytes = new byte[length];
		int pos = 0;
		int cblk = 0;

		while (pos < length) {

			byte[] blk = (byte[]) blocks.get(cblk);

			if (length - pos > blk.length) {
				System.arraycopy(blk, 0, destBytes, pos, blk.length);
				pos += blk.length;
			} else {
				System.arraycopy(blk, 0, destBytes, pos, length - pos);
				pos = length;
			}

			cblk++;
		}

		return destBytes;

	}
}
