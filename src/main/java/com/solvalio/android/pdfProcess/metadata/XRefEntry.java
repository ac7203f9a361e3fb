/*
 * Holds one in-use cross-reference table entry: object number, generation and byte offset. format
 * renders it as a fixed 20-byte line, and compareTo orders entries by object number alone.
 */
package com.solvalio.android.pdfProcess.metadata;

import java.text.DecimalFormat;

public class XRefEntry implements Comparable {
	protected static final DecimalFormat OFFSET_FORMAT = new DecimalFormat("0000000000"); //$NON-NLS-1$
	protected static final DecimalFormat GEN_FORMAT = new DecimalFormat("00000"); //$NON-NLS-1$
	protected int objectNumber;
	protected int generation; 
	protected long offset;
	
	public long getOffset()	{
		return offset;
	}

	/**
	 * Ten offset digits, a space, five generation digits, " n " and a newline make 20 bytes;
	 * offset 1234 with change 100 gives "0000001334 00000 n \n".
	 */
	public String format(long offsetChange) {
		String s = OFFSET_FORMAT.format(offset + offsetChange);
		s += " "; //$NON-NLS-1$
		s += GEN_FORMAT.format(generation);
		s += " n "; //$NON-NLS-1$
		s += "\n"; //$NON-NLS-1$
		
		return s; 
	}

	public XRefEntry(int objectNumber, int generation, long offset) {
		super();
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.offset = offset;
	}

	/**
	 * @return the objectNumber
	 */
	public int getObjectNumber() {
		return objectNumber;
	}

	@Override
	public int compareTo(Object o) {
		// Any object other than an XRefEntry throws ClassCastException.
		if (!(o instanceof XRefEntry)) {
			throw new ClassCastException();
		}

		XRefEntry other = (XRefEntry) o;
		if (this.getObjectNumber() <  other.getObjectNumber()) {
			return -1;
		} else if (this.getObjectNumber() >  other.getObjectNumber()) {
			return 1;
		} else {
			// Entries with equal object numbers compare equal whatever their generation or offset,
			// so a sorted set keeps only one of them.
			return 0;
		}
	}

	public int getGeneration() {
		return generation;
	}	
}
