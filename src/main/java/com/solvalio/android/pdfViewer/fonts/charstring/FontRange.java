/*
 * Abstract base for a code range whose start and end are fixed at construction; subclasses map a
 * code to a value and add their entries to a Hashtable and a Vector.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class FontRange {
	private int end;
	private int start;

	public int getStart() {
		return start;
	}

	public FontRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public abstract int decodeValue(int code, boolean flag) throws IOException;

	public abstract void collectInto(Hashtable reverseMap,
			Vector orderedStrings);

	public int getEnd() {
		return end;
	}
}
