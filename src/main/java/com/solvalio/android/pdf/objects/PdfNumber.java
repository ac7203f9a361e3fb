/*
 * Wraps one double and turns it into text through one shared DecimalFormat, so toString and
 * writeTo always produce the same text.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.security.PDFDecryptor;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Immutable PDF real number, written in plain decimal with at most six fraction digits and never
 * with an exponent, e.g. 0.5, 12 or -3.25.
 */
public class PdfNumber extends PdfObject {
	/**
	 * Pinned to US symbols so the decimal separator is always a dot, whatever the device locale; a
	 * German default locale would otherwise give 0,5.
	 */
	private static final DecimalFormat REAL_FORMAT = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US)); //$NON-NLS-1$

	private double value;

	@Override
	public DebugNode debugNode(String key) {
		DebugNode realNode = new DebugNode ("REAL");
		if (!NumberParser.isEmpty((Object) key)) {
			realNode.setAttribute("KEY", (Object) key);
		}
		realNode.setAttribute("VAL", new Double(value));
		return realNode;
	}

	public PdfNumber (double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public int intValue() {
		// Truncates toward zero: 2.7 gives 2, -2.7 gives -2.
		return (int) value;
	}

	@Override
	public void writeTo (CountingOutputStream out, PDFDecryptor crypt, int obj, int gen) throws IOException, PDFException {
		out.writeString (toString());
	}

	@Override
	public boolean sameAs (PdfObject obj) {
		// Exact double comparison: 0.1+0.2 and 0.3 differ here, even though both write as 0.3.
		return obj instanceof PdfNumber && value == ((PdfNumber)obj).value;
	}

	@Override
	public String toString() {
		// DecimalFormat is not thread-safe, so every use of the shared instance is serialised on
		// it.
		synchronized (REAL_FORMAT) {
			return REAL_FORMAT.format (value);
		}
	}
}
