/*
 * Builds a complete PDF 1.4 file as a string and writes it as ISO-8859-1, so every char becomes
 * one byte and the recorded offsets match positions in the file. A regex helper returns the last
 * capture found in a file's bytes.
 */
package com.solvalio.android.pdfProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Writes small PDF 1.4 files for the tests: catalog, page tree, pages, Info, xref table. */
public final class TestPdf {

	/** One page per entry; each entry holds the page's own keys, such as "/MediaBox [0 0 612 792]". */
	public static File write(File file, String... pages) throws IOException {
		List<String> objs = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.length; i++)
			kids.append(3 + 2 * i).append(" 0 R ");
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.length + " >>");
		for (int i = 0; i < pages.length; i++) {
			objs.add("<< /Type /Page /Parent 2 0 R " + pages[i] + " /Resources << >> /Contents " + (4 + 2 * i) + " 0 R >>");
			// Length 7 counts exactly the seven bytes of "0 0 m S".
			objs.add("<< /Length 7 >>\nstream\n0 0 m S\nendstream");
		}
		// The Info dictionary is always the last object, numbered objs.size() in the trailer.
		objs.add("<< /Producer (TestPdf) >>");
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		// Size is the object count plus one because entry 0 is the free-list head.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.size(); i++) {
			// Each offset is recorded before its object is appended, and pdf.length() equals the
			// byte offset only because every char written maps to a single ISO-8859-1 byte.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R /Info ")
				.append(objs.size()).append(" 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		return file;
	}

	/** The last match of the pattern's first group in the file's bytes, or null. */
	public static String last(byte[] pdf, String regex) {
		Matcher m = Pattern.compile(regex).matcher(new String(pdf, StandardCharsets.ISO_8859_1));
		String found = null;
		// Each match overwrites the one before, so the last match wins; found stays null if the
		// pattern never matches.
		while (m.find())
			found = m.group(1);
		return found;
	}
}
