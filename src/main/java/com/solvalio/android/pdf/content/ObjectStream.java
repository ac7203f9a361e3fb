/*
 * Lazily loads an object stream: read fetches and decodes it once, records each object's offset,
 * and getObject parses a member object from those offsets, relative to First, with document
 * references resolved through the XRefParser.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;

import java.util.Hashtable;

/**
 * An object stream (/Type /ObjStm): /N pairs "object number, offset" followed, from /First on, by
 * the objects themselves. The stream is read on first use.
 */
public class ObjectStream {

	private int objectNumber;
	private XRefParser xref;
	private ByteArrayContent data;
	private int first;
	private Hashtable offsets;

	public ObjectStream(Integer objectNumber, XRefParser xref) {
		this.objectNumber = objectNumber.intValue();
		this.xref = xref;
	}

	/**
	 * Synchronized so concurrent first uses decode the stream once.
	 */
	private synchronized void read() throws PDFException {
		if (data != null)
			return;
		PdfObject obj = xref.getObject(new PdfReference(xref, objectNumber, 0));
		if (!(obj instanceof PDFStream))
			throw new PDFException("Object stream not found: " + objectNumber);
		PDFStream stream = (PDFStream) obj;
		int count = stream.get("N").intValue();
		first = stream.get("First").intValue();
		// The whole stream is decoded, filters applied, before any entry is parsed.
		ByteArrayContent content = new ByteArrayContent(stream.getDecodedData());
		ObjectPosition position = new ObjectPosition(content);
		offsets = new Hashtable();
		for (int i = 0; i < count; i++) {
			PdfObject number = ObjectParser.parseObject(position);
			PdfObject offset = ObjectParser.parseObject(position);
			// A duplicated object number keeps the offset listed last.
			offsets.put(new Integer(number.intValue()), new Integer(offset.intValue()));
		}
		// Assigned last, so a failure above leaves data null and the next call reads again.
		data = content;
	}

	/**
	 * Parses the object ref names, or returns null when this stream does not hold it.
	 */
	public PdfObject getObject(PdfReference ref) throws PDFException {
		read();
		Integer offset = (Integer) offsets.get(new Integer(ref.getObjectNumber()));
		if (offset == null)
			return null;
		// Offsets count from First, so First 40 and offset 15 parse from byte 55.
		return ObjectParser.parseObjectWithDocument(new ObjectPosition(data, first + offset.intValue()), xref);
	}
}
