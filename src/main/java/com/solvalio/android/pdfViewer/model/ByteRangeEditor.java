package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.output.ChunkedBuffer;

import java.util.Collections;
import java.util.Vector;

/**
 * Utility class for editing byte ranges in a file. Stores a list of ranges and
 * replacement data, and applies them to the input file.
 */
public class ByteRangeEditor {

	private Vector ranges;

	/**
	 * Replacement of bytes from start up to end with data. Ordering uses start only, so equal
	 * starts compare as equal.
	 */
	private static class ByteRange implements Comparable {

		int start, end;
		byte[] data;

		public ByteRange(int start, int end, byte[] data) {
			this.start = start;
			this.end = end;
			this.data = data;
		}

		@Override
		public int compareTo(Object o) {
			ByteRange or = (ByteRange) o;
			if (start > or.start)
				return 1;
			else if (start < or.start)
				return -1;
			else
				return 0;
		}

	}

	public void addRange(int start, int end, byte[] data) {
		if (ranges == null)
			ranges = new Vector();

		ranges.add(new ByteRange(start, end, data));
	}

	/**
	 * True once any range has been added, even if none remain to apply.
	 */
	public boolean hasRanges() {
		return ranges != null;
	}

	public byte[] applyRanges(byte[] buf) {
		if (ranges == null || ranges.size() == 0)
			return buf;

		// Sort the ranges so that we apply them to the buffer in ascending
		// order.
		Collections.sort(ranges);

		ChunkedBuffer cb = new ChunkedBuffer();

		int nPosition = 0;
		for (int i = 0; i < ranges.size(); ++i) {
			ByteRange range = (ByteRange) ranges.get(i);

			// add everything leading up to this range
			cb.appendRange(buf, nPosition, range.start - nPosition + 1);

			// add the replacement data for this range
			cb.appendBytes(range.data);

			// Copying resumes at this range's end offset.
			nPosition = range.end;
		}

		// append the remainder
		if (nPosition < buf.length)
			cb.appendRange(buf, nPosition, buf.length - nPosition);

		return cb.toByteArray();
	}

}
