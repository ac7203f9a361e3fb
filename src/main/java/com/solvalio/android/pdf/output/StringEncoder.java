/*
 * Writes text as a PDF string operand. In hex form each character becomes two hex digits from its
 * low byte. In literal form characters are copied as they are, with parentheses, backslash and
 * common control characters escaped.
 */
package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.objects.PdfString;

/**
 * Writes text as a PDF string operand for a content stream, as a hex string (PdfString.TYPE_HEX)
 * or as a literal string (PdfString.TYPE_LITERAL). Characters are kept as they are: each one
 * stands for its own code, and a literal can still be mapped to a font encoding afterwards.
 */
public class StringEncoder {

	public static String encode(String text, int type) {
		StringBuilder sb = new StringBuilder(text.length() + 2);
		if (type == PdfString.TYPE_HEX) {
			sb.append('<');
			for (int i = 0; i < text.length(); i++) {
				// Only the low 8 bits are used, so 'A' (0x41) becomes "41".
				int c = text.charAt(i) & 0xFF;
				sb.append(NumberParser.HEX_CHARS[c >> 4]);
				sb.append(NumberParser.HEX_CHARS[c & 0xF]);
			}
			sb.append('>');
		} else {
			sb.append('(');
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				switch (c) {
				case '(':
				case ')':
				case '\\':
					// Escaping the parentheses keeps an unbalanced one from ending the string
					// early; for example a(b becomes (a\(b).
					sb.append('\\').append(c);
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				default:
					sb.append(c);
				}
			}
			sb.append(')');
		}
		return sb.toString();
	}
}
