/*
 * Turns text into bytes through the default FontEncoding, for writing content stream operators and
 * operands.
 */
package com.solvalio.android.pdfViewer.fonts.charset;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

/**
 * Encodes content stream text, such as operators and their operands, as PDFDocEncoding bytes.
 */
public class ByteEncoder {

	public static byte[] toBytes(String text) {
		return FontEncoding.getDefault().encode(text, false);
	}
}
