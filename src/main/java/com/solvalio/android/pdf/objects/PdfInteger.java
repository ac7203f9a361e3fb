/*
 * Wraps an int PDF value. doubleValue and intValue both return that number, so callers that read
 * numbers through the PdfObject base get it directly. It is written in plain decimal and matches
 * only another PdfInteger with the same value.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.security.PDFDecryptor;

import java.io.IOException;

public class PdfInteger extends PdfObject {
	private int value;

	@Override
	public DebugNode debugNode(String key) {
		DebugNode intNode = new DebugNode ("INT");
		// The KEY attribute is left off when NumberParser.isEmpty judges the key empty, so unkeyed
		// entries such as array elements show only VAL.
		if (!NumberParser.isEmpty((Object) key)) {
			intNode.setAttribute("KEY", (Object) key);
		}
		intNode.setAttribute("VAL", new Integer(value));
		return intNode;
	}
	
	public PdfInteger (int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
		
	@Override
	public double doubleValue() {
		return (double) value;
	}
	
	@Override
	public int intValue() {
		return value;
	}
	
	@Override
	public void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException, PDFException {
		out.writeString (Integer.toString (value));
	}
	

	@Override
	public boolean sameAs (PdfObject obj) { 
		// Matching is by exact type, so a number of another PdfObject type never matches, even
		// when its value is equal.
		return obj instanceof PdfInteger && value == ((PdfInteger)obj).value; 
	}

	@Override
	public String toString() {
		return Integer.toString (value);
	}

	
}
