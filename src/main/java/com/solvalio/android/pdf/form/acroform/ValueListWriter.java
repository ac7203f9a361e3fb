/*
 * Serialises the value list of a choice field as a PDF array literal.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes the selected values of a choice field as a PDF array of strings.
 */
public class ValueListWriter {

	/**
	 * Writes, for example, "[(a) (b)]" and a line break for the values a and b.
	 */
	public static void writeValues(Vector values, CountingOutputStream out) throws IOException {
		out.writeString("[");
		// An empty vector writes "[]" followed by a line break.
		for (int i = 0; i < values.size(); i++) {
			if (i > 0)
				out.writeString(" ");
			// Each value is turned to text with String.valueOf, encoded with the default font
			// encoding, then escaped into a PDF string literal.
			out.write(PdfString.escape(FontEncoding.getDefault().encode(String.valueOf(values.get(i)), false), true, false));
		}
		out.writeString("]\n");
	}
}
