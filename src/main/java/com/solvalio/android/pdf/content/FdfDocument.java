/*
 * Holds a set of FDF objects and writes them out. The object set is either built empty or parsed
 * from a file or stream through XRefParser. The no-argument constructor creates an entry table
 * holding one empty root dictionary, and a trailer whose Root key points to it. writeFdf writes
 * the header, then each entry as an "obj … endobj" block, then the trailer and the end marker.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class FdfDocument extends XRefParser {

	private static final String FDF_HEADER = "%FDF-1.2\n";
	
	public FdfDocument ()
	{
		entries = new Hashtable<PdfReference, XRefEntry>();
		objectCount = 1;

		PdfObject root = new PdfDictionary();
		PdfReference ref = createRef(root);
			
		trailer = new PdfDictionary();
		trailer.put("Root", ref);
	}
	
	public FdfDocument(File file) throws IOException, PDFException
	{
		super(new FilePDFSource(file), null);
	}
	
	public FdfDocument(InputStream in) throws IOException, PDFException
	{
		super(new InputStreamPDFSource(in), null);
	}
		
	public void writeFdf (CountingOutputStream out) throws IOException, PDFException
	{
		out.writeString(FDF_HEADER);
		// Hashtable enumeration has no defined order, so objects are written in hash order, not by
		// object number.
		Enumeration<PdfReference> e = entries.keys();
		while (e.hasMoreElements()) {
			PdfReference ref = e.nextElement();
			XRefEntry entry = (XRefEntry)entries.get(ref);
			if (entry instanceof DirectObjectEntry) {
				out.writeString(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n");
				((DirectObjectEntry)entry).getObject().writeTo(out, null, ref.getObjectNumber(), ref.getGeneration());
				out.writeString("\nendobj\n");
			} else {
				// Throwing here leaves the header and any earlier objects already written to the
				// stream.
				throw new PDFException("FDF Store can only handle new objects.");
			}	
        }
	out.writeString("trailer\n");
	trailer.writeTo(out, null, -1, -1);
	out.writeString("%%EOF\n");
	out.flush();
    }
}
