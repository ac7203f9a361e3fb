/*
 * Collects cross-reference entries (object number, generation and an offset relative to the output
 * start) and writes them either as a classic xref table or as a cross-reference stream object.
 * Both writers sort the entries first and add the offset argument only at write time. In
 * compatibility mode, gaps in object numbering are filled with free entries, each linked to the
 * next free number, to give one section starting at 0. Otherwise, each run of consecutive object
 * numbers becomes its own subsection or Index pair. A non-incremental table starts with the object
 * 0 free entry.
 */
package com.solvalio.android.pdfProcess.metadata;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber2;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.output.ChunkedBuffer;
import com.solvalio.android.pdf.output.CountingOutputStream;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Vector;

public class XRefTable {
	private Vector entries;

	private boolean incremental;

	/**
	 * Fixed-width fields for the classic table: a ten-digit offset and a five-digit generation.
	 */
	private static final DecimalFormat offsetFormat = new DecimalFormat("0000000000");

	private static final DecimalFormat generationFormat = new DecimalFormat("00000");

	public XRefTable(boolean incremental) {
		this.incremental = incremental;
		entries = new Vector();

		// A full table needs object 0 as the head of the free list, with generation 65535.
		if (!this.incremental)
			entries.addElement(new XRefFreeEntry(0, 65535));
	}

	public void addEntry(PdfReference pr, long offset) {
		entries.addElement(new XRefEntry(pr.getObjectNumber(), pr.getGeneration(), offset));
	}

	/**
	 * Despite the name, returns the largest object number among the entries, or 0; it sizes the
	 * single compatibility section.
	 */
	public int getMaxGeneration() {
		int max = 0;
		for (int i = 0; i < entries.size(); i++) {
			XRefEntry entry = (XRefEntry) entries.get(i);
			if (entry.getObjectNumber() > max)
				max = entry.getObjectNumber();
		}
		return max;
	}

	/**
	 * Writes a subsection header "first count" and then one line per entry; for example, entries
	 * 5, 6 and 7 give "5 3". Object 0 is always written as a free entry with generation 65535.
	 */
	private void writeEntryRange(CountingOutputStream bos, int start, int end, long offset) throws IOException {
		int i;
		XRefEntry entry;

		int firstNumber = ((XRefEntry) entries.get(start)).getObjectNumber();
		int len = end - start + 1;

		bos.writeString(firstNumber + " " + len + "\n");

		for (i = start; i <= end; i++) {
			entry = (XRefEntry) entries.get(i);
			if (entry.getObjectNumber() == 0)
				bos.writeString(offsetFormat.format(0l) + " 65535 f \n");
			else
				bos.writeString(offsetFormat.format(entry.getOffset() + offset) + " " + generationFormat.format(entry.getGeneration()) + " n \n");
		}
	}

	public void writeTable(final CountingOutputStream bos, final long offset, boolean compatibility) throws IOException {
		int i;

		XRefEntry entry;
		int start = 0; // start of the entry range

		// Sorting is required both for finding runs and for filling gaps.
		Collections.sort(entries);

		bos.writeString("xref\n");

		if (compatibility) {
			bos.writeString("0 " + (getMaxGeneration() + 1) + "\n");
			Vector expandedEntries = new Vector();

			XRefFreeEntry prev = new XRefFreeEntry(0, 65535);
			expandedEntries.add(prev);
			int index = 0;
			// Starts at 1 on the assumption that the first sorted entry is object 0. For entries
			// 0, 1 and 4, free entries 2 and 3 are inserted; 0 then points to 2, 2 points to 3,
			// and 3 keeps 0, which ends the list.
			for (i = 1; i < entries.size(); i++) {
				entry = (XRefEntry) entries.get(i);
				while (entry.getObjectNumber() > index + 1) {
					index++;
					XRefFreeEntry fe = new XRefFreeEntry(index, 0);
					expandedEntries.add(fe);
					prev.setGeneration(index);
					prev = fe;
				}
				expandedEntries.add(entry);
				index = entry.getObjectNumber();
			}

			for (i = 0; i < expandedEntries.size(); i++) {
				entry = (XRefEntry) expandedEntries.get(i);
				bos.writeString(entry.format(offset));
			}
		} else {
			i = 0;
			entry = (XRefEntry) entries.get(i);
			// A subsection ends wherever an object number is not the previous one plus 1; for
			// example, 0, 1, 2, 7, 8 give "0 3" and "7 2".
			for (i = 1; i < entries.size(); i++) {
				XRefEntry old = entry;
				entry = (XRefEntry) entries.get(i);
				if (entry.getObjectNumber() != old.getObjectNumber() + 1) {
					writeEntryRange(bos, start, i - 1, offset);
					start = i;
				}
			}

			writeEntryRange(bos, start, entries.size() - 1, offset);
		}
	}

	/**
	 * Smallest byte count i from 1 to 7 with maxOffset < 256^i, otherwise 8; for example, 70000
	 * needs 3, since 65536 <= 70000 < 16777216.
	 */
	private int byteWidth(long maxOffset) {
		for (int i = 1; i < 8; i++) {
			if (maxOffset < Math.pow(256, i))
				return i;
		}
		return 8;
	}

	private void writeField(ChunkedBuffer out, long value, int byteWidth) {
		// Big-endian, most significant byte first; for example, 0x012345 at width 3 gives 01 23
		// 45.
		long val = value;
		for (int i = (byteWidth - 1) * 8; i >= 0; i -= 8)
			out.appendByte((byte) ((val >> i) & 0xff));
	}

	/**
	 * Writes the table as an xref stream built from the trailer dictionary and returns the byte
	 * position where that stream object starts. That position is also recorded as the stream's own
	 * final row.
	 */
	public long write(XRefParser parser, CountingOutputStream out, long offset, long previous, boolean compatibility) throws IOException, PDFException {
		PdfDictionary dict = parser.getTrailer();
		PdfReference r;

		PDFStream stream = new PDFStream(dict);
		r = parser.createRef(stream);

		stream.put("Type", new PdfName("XRef"));
		stream.put("Size", new PdfInteger(r.getObjectNumber() + 1));

		if (!incremental) {
			stream.removeIgnoreCase("Prev");
		} else {
			stream.put("Prev", new PdfNumber2(previous));
		}

		Collections.sort(entries);
		int i, index = 0;
		XRefEntry entry;
		int endIndex = 0;
		long maxOffset = 0;
		// Without an Index entry, the rows must cover 0..Size-1, so only the largest offset is
		// needed here.
		if (compatibility) {
			stream.removeIgnoreCase("Index");
			maxOffset = ((XRefEntry) entries.get(0)).getOffset() + offset;
			for (i = 1; i < entries.size(); i++) {
				entry = (XRefEntry) entries.get(i);
				maxOffset = Math.max(maxOffset, entry.getOffset() + offset);
			}
		} else {
			// Builds Index as [first count] pairs, one per run of consecutive object numbers, plus
			// an entry for the stream object itself.
			i = 0;
			entry = (XRefEntry) entries.get(i);
			index = entry.getObjectNumber();
			endIndex = index;
			maxOffset = entry.getOffset() + offset;
			PdfArray index2 = new PdfArray();
			PdfInteger i2;
			PdfInteger i4 = null;

			for (i = 1; i < entries.size(); i++) {
				entry = (XRefEntry) entries.get(i);
				maxOffset = Math.max(maxOffset, entry.getOffset() + offset);
				if (entry.getObjectNumber() != endIndex + 1) {

					index2.add(new PdfInteger(index));
					i2 = new PdfInteger(endIndex - index + 1);
					index2.add(i2);
					index = entry.getObjectNumber();
				}
				endIndex = entry.getObjectNumber();
			}
			// When the stream's object number directly follows the last run, that run grows by
			// one; for example, a run of 10..12 with the stream at 13 gives the pair 10 4.
			// Otherwise the run is closed and a separate pair [r 1] is added.
			if (r.getObjectNumber() == endIndex + 1) {
				// the xref stream object extends the last range
				index2.add(new PdfInteger(index));
				i4 = (new PdfInteger(endIndex - index + 2));
			} else {
				index2.add(new PdfInteger(index));
				i2 = new PdfInteger(endIndex - index + 1);
				index2.add(i2);

				int j = r.getObjectNumber();
				index2.add(new PdfInteger(j));
				i4 = new PdfInteger(1);
			}

			index2.add(i4);
			stream.put("Index", index2);
		}
		int byteWidth;
		// The width also covers the current output position, so the stream's own offset, written
		// last, still fits. W is [1 width 1]: the type byte, the offset or next-free field, and
		// one generation byte.
		byteWidth = byteWidth(Math.max(maxOffset, out.getByteCount() + offset));
		PdfArray width = new PdfArray();
		width.add(new PdfInteger(1));
		width.add(new PdfInteger(byteWidth));
		width.add(new PdfInteger(1));
		stream.put("W", width);

		ChunkedBuffer buffer = new ChunkedBuffer();
		if (compatibility) {
			XRefFreeEntry prev = new XRefFreeEntry(0, 65535);

			Vector expandedEntries = new Vector();
			expandedEntries.add(prev);
			index = 0;
			for (i = 1; i < entries.size(); i++) {
				entry = (XRefEntry) entries.get(i);
				while (entry.getObjectNumber() > index + 1) {
					index++;
					XRefFreeEntry fe = new XRefFreeEntry(index, 0);
					expandedEntries.add(fe);
					prev.setGeneration(index);
					prev = fe;
				}
				expandedEntries.add(entry);
				index = entry.getObjectNumber();
			}

			// Rows continue up to just before the stream's object number, so the last row that
			// follows lines up with Size - 1.
			while (r.getObjectNumber() > index + 1) {
				index++;
				XRefFreeEntry fe = new XRefFreeEntry(index, 0);
				expandedEntries.add(fe);
			}

			for (i = 0; i < expandedEntries.size(); i++) {
				XRefEntry region = (XRefEntry) expandedEntries.get(i);
				long entryOffset = 0;
				// Free rows have type 0 and carry the next free object number; in-use rows have
				// type 1 and carry the shifted offset.
				if (region instanceof XRefFreeEntry) {
					buffer.appendByte((byte) 0);
					entryOffset = ((XRefFreeEntry) region).getGeneration();
				} else {
					buffer.appendByte((byte) 1);
					entryOffset = region.getOffset() + offset;
				}

				writeField(buffer, entryOffset, byteWidth);
				buffer.appendByte((byte) 0); // generation number
			}
		} else {
			for (i = 0; i < entries.size(); i++) {
				entry = (XRefEntry) entries.get(i);
				if (entry.getObjectNumber() == 0)
					buffer.appendByte((byte) 0);
				else
					buffer.appendByte((byte) 1);
				writeField(buffer, entry.getOffset() + offset, byteWidth);
				buffer.appendByte((byte) 0); // generation number
			}
		}
		// The final row describes the stream object itself as in use, at the position where its
		// header is about to be written.
		buffer.appendByte((byte) 1);
		long xrefOffset = out.getByteCount() + offset;
		writeField(buffer, xrefOffset, byteWidth);
		buffer.appendByte((byte) 0);
		stream.setData(buffer.toByteArray());
		stream.removeIgnoreCase("DecodeParms");
		// The object header and trailer are written here; writeTo emits only the dictionary and
		// the data.
		out.writeString(r.getObjectNumber() + " " + r.getGeneration() + " obj\n");
		stream.writeTo(out, null, r.getObjectNumber(), r.getGeneration());
		out.writeString("\nendobj\n");

		return xrefOffset;
	}

}
