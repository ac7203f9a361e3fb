/*
 * Plain holder that a full-file scan fills in; callers read and write its public fields directly,
 * and offset stays -1 until a startxref is found.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.objects.PdfDictionary;

import java.util.Hashtable;

/**
 * What a scan of a whole file found: the objects by reference, the trailer, the offset of the last
 * xref keyword and the offset the last startxref names (-1 when there is none).
 */
public class XRefIndex {
	public PdfDictionary trailer;
	public long offset = -1;
	public Hashtable entries = new Hashtable();
	public int objectCount;
	public long xrefOffset;
}
