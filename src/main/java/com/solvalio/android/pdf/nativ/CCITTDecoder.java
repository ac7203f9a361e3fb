/*
 * Decodes CCITT fax image data with PDFBox's CCITTFaxDecode filter and paints one rectangle of it.
 * decodeAndPaint builds the filter's decode parameters and stream dictionary from CCITTParams,
 * decodes the whole image into a byte buffer, then maps each pixel of the requested region to RGB
 * black or white with no alpha bits and hands that array to the painter.
 */
package com.solvalio.android.pdf.nativ;

import com.solvalio.android.pdfViewer.images.painters.Painter2;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.FilterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the JNI bridge to a native CCITT fax decoder. No native library ships with this
 * build; PDFBox's CCITTFaxDecode filter decodes in Java instead.
 */
public class CCITTDecoder {

	/**
	 * Answers true unconditionally, since decoding here needs only PDFBox.
	 */
	public static boolean isNativeAvailable() {
		return true;
	}

	/**
	 * Decodes the fax data and paints the rows top..bottom, columns left..right, black for the
	 * black pixels (after blackIs1) and white elsewhere. Answers 0 on success.
	 */
	public static int decodeAndPaint(InputStream in, Painter2 painter, CCITTParams params, int left, int top,
			int right, int bottom) {
		COSDictionary parms = new COSDictionary();
		parms.setInt(COSName.K, params.K);
		parms.setInt(COSName.COLUMNS, params.imgWidth);
		parms.setInt(COSName.ROWS, params.imgHeight);
		parms.setBoolean(COSName.ENCODED_BYTE_ALIGN, params.encByteAlign);
		parms.setBoolean(COSName.BLACK_IS_1, params.blackIs1);
		COSDictionary dict = new COSDictionary();
		dict.setItem(COSName.FILTER, COSName.CCITTFAX_DECODE);
		dict.setItem(COSName.DECODE_PARMS, parms);
		dict.setInt(COSName.HEIGHT, params.imgHeight);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			FilterFactory.INSTANCE.getFilter(COSName.CCITTFAX_DECODE).decode(in, out, dict, 0);
		} catch (IOException e) {
			// Any decode failure answers 1 and paints nothing.
			return 1;
		}
		byte[] data = out.toByteArray();

		// The filter answers 0 bits for black.
		int rowBytes = (params.imgWidth + 7) / 8, w = right - left, h = bottom - top;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// For left=10 and x=0 the pixel lies in byte 1 of its row, tested with the mask
				// 0x80>>2 = 0x20.
				int i = (top + y) * rowBytes + (left + x) / 8;
				// Bytes past the end of the decoded data count as white, so a short result leaves
				// the rest of the region white.
				boolean white = i >= data.length || (data[i] & (0x80 >> ((left + x) % 8))) != 0;
				pixels[y * w + x] = white ? 0xFFFFFF : 0;
			}
		painter.paint(pixels, left, top, w, h);
		return 0;
	}
}
