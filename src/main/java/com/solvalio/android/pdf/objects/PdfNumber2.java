/*
 * Wraps a whole number held as a long and writes it in decimal. intValue narrows with a plain cast
 * that keeps the low 32 bits, so 4294967297 becomes 1. debugNode returns null, so dictionaries
 * leave these numbers out of their debug tree.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdf.output.CountingOutputStream;

import java.io.IOException;

public class PdfNumber2 extends PdfObject {
	private long value;

	@Override
	public DebugNode debugNode(String key) throws PDFException {
		return null;
	}

	@Override
	public void writeTo(CountingOutputStream output, PDFDecryptor decryptor, int objectNum, int generation) throws IOException,
			PDFException {
		output.writeString(Long.toString(value));
	}

	@Override
	public boolean sameAs(PdfObject other) {
		return other instanceof PdfNumber2 && ((PdfNumber2) other).value == value;
	}

	public PdfNumber2(long value) {
		this.value = value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}

	public long getValue() {
		return value;
	}
}
