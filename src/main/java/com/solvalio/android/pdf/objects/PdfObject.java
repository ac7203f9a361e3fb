/*
 * Serves as the base for every PDF value type. Its defaults let subclasses override only what
 * applies: resolve returns the object itself, stringValue returns an empty string, the numeric
 * values are 0, every name and text test is false, and decrypt does nothing. The alias getters all
 * forward to one of these, so overriding stringValue, doubleValue, matches or matchesName covers
 * its aliases too. Output, comparison and debug display are abstract and must be written by each
 * subclass.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;

import java.io.IOException;

public abstract class PdfObject {
	
	public abstract DebugNode debugNode (String key) throws PDFException;
	
	/**
	 * References override this to follow their target; direct values resolve to themselves.
	 */
	public PdfObject resolve () throws PDFException {
		return this;
	}
	
	public String stringValue() { return ""; }
	public String getStringValue() { return stringValue(); }
	public String getText() { return stringValue(); }

	public double doubleValue() { return 0; }
	public double toDouble() { return doubleValue(); }
	public float floatValue() { return (float) doubleValue(); }
	public int intValue() { return 0; }

	/**
	 * Objects of the same kind have the same type.
	 */
	public Class getType() { return getClass(); }
	
	public XRefParser getDocument() { return null; }

	/**
	 * obj and gen are the numbers of the enclosing indirect object, passed down so strings can be
	 * encrypted; PdfString skips encryption when obj is -1.
	 */
	public abstract void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException, PDFException;

	public abstract boolean sameAs (PdfObject obj) throws PDFException;
	
	public boolean matchesName (String name) {
		return false;
	}
	
	public boolean matchesText (String text) {
		return false;
	}

	/**
	 * Only names match, ignoring case.
	 */
	public boolean matches (String name) {
		return false;
	}

	public boolean isName (String name) { return matches (name); }
	public boolean equalsName (String name) { return matches (name); }
	public boolean isEqualTo (String name) { return matches (name); }

	public boolean isKeyword (String keyword) { return matchesName (keyword); }

	public void decrypt (PDFDecryptor crypt, int obj, int gen) throws PDFException {}
}
