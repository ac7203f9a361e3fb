/*
 * Represents a PDF name object holding its unescaped text. Writing adds the leading slash and
 * turns a fixed set of delimiter and whitespace characters into "#xx" hex escapes, either to a
 * CountingOutputStream or to a ContentWriter. Equality and hashing use the exact text, while
 * matches defers to NumberParser.namesMatch.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.metadata.ContentWriter;

import java.io.IOException;

public class PdfName extends PdfObject {
	/**
	 * Held without the slash and with no escapes.
	 */
	private String name;

	@Override
	public DebugNode debugNode(String key) throws PDFException {
		DebugNode dn = new DebugNode("NAME");
		dn.put("KEY", (Object) key);
		dn.put("VAL", (Object) name);
		return dn;
	}

	@Override
	public String stringValue() {
		return name;
	}

	@Override
	public void writeTo(CountingOutputStream output, PDFDecryptor decryptor, int objectNum, int generation) throws IOException,
			PDFException {
		writeEscaped(output, name);
	}

	/** Writes the name with a leading slash; line breaks, spaces, '%', '/', brackets and parentheses are
	 * written as #xx escapes */
	public static void writeEscaped(CountingOutputStream output, String name) throws IOException {
		// For example, "A B(1)" is written as "/A#20B#281#29"; characters outside the switch are
		// written unchanged.
		output.write('/');
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String write;
			switch (c) {
			case '%':
				write = "#25"; //$NON-NLS-1$
				break;
			case '/':
				write = "#2F"; //$NON-NLS-1$
				break;
			case '(':
				write = "#28"; //$NON-NLS-1$
				break;
			case ')':
				write = "#29"; //$NON-NLS-1$
				break;
			case '[':
				write = "#5B"; //$NON-NLS-1$
				break;
			case ']':
				write = "#5D"; //$NON-NLS-1$
				break;
			case ' ':
				write = "#20"; //$NON-NLS-1$
				break;
			case 0x0D:
				write = "#0D"; //$NON-NLS-1$
				break;
			case 0x0A:
				write = "#0A"; //$NON-NLS-1$
				break;
			default:
				output.write(c);
				continue;
			}
			output.writeString(write);
		}
	}

	public static void writeEscaped(ContentWriter contentWriter, String name) {
		// Uses the same escape table as the stream version, writing through the content writer.
		contentWriter.writeByte('/');
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String write;
			switch (c) {
			case '%':
				write = "#25"; //$NON-NLS-1$
				break;
			case '/':
				write = "#2F"; //$NON-NLS-1$
				break;
			case '(':
				write = "#28"; //$NON-NLS-1$
				break;
			case ')':
				write = "#29"; //$NON-NLS-1$
				break;
			case '[':
				write = "#5B"; //$NON-NLS-1$
				break;
			case ']':
				write = "#5D"; //$NON-NLS-1$
				break;
			case ' ':
				write = "#20"; //$NON-NLS-1$
				break;
			case 0x0D:
				write = "#0D"; //$NON-NLS-1$
				break;
			case 0x0A:
				write = "#0A"; //$NON-NLS-1$
				break;
			default:
				contentWriter.writeByte(c);
				continue;
			}
			contentWriter.writeString(write);
		}
	}

	@Override
	public boolean sameAs(PdfObject other) {
		if (other instanceof PdfName) {
			return name.equals(((PdfName) other).name);
		}
		return false;
	}

	public PdfName(String name) {
		this.name = name;
	}

	@Override
	public boolean matches(String compareName) {
		// Unlike equals and sameAs, which compare exact text, this uses NumberParser.namesMatch.
		return NumberParser.namesMatch(name, compareName);
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof PdfName)) {
			return false;
		}
		return name.equals(((PdfName) other).name);
	}

	@Override
	public int hashCode() {
		// Matches equals, so names with equal text land in the same Hashtable slot.
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}
}
