/*
 * Round-trips a bitmap through the JBIG2 encoder and the viewer's decoder, once without and once
 * with typical prediction. The encoded bytes are deflated and wrapped in an image stream filtered
 * by FlateDecode, then JBIG2Decode, so decoding also runs the filter chain. Every pixel must come
 * back inverted.
 */
package com.solvalio.android.jbig2;

import static org.junit.Assert.assertEquals;

import com.solvalio.android.bits.BitImage;
import com.solvalio.android.pdf.PdfFiles;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfViewer.images.Jbig2Image;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Embedded JBIG2 data of the encoder is read back by the viewer's JBIG2 image decoder. */
@RunWith(RobolectricTestRunner.class)
public class Jbig2EncoderTest {

	@Test
	public void encodedImageDecodesBitForBit() throws Exception {
		// 37 pixels wide, so rows end in padding bits; rows 10 to 14 repeat for typical prediction
		BitImage image = new BitImage(37, 21);
		// The pattern is a diagonal that stays at column 10 for rows 10 to 14, a block at x 21 to
		// 29 below row 5, and a scatter from row 15 on. The most significant bit is the leftmost
		// pixel of each byte.
		for (int y = 0; y < image.height; y++)
			for (int x = 0; x < image.width; x++)
				if (x == (y < 10 || y > 14 ? y : 10) || (x > 20 && x < 30 && y > 5) || (x * 7 + y * 3) % 11 == 0 && y > 14)
					image.bits[y * image.rowBytes + x / 8] |= 0x80 >> (x % 8);

		// Both passes encode the same image into a fresh stream, so a failure message names the
		// mode through tp.
		for (boolean typicalPrediction : new boolean[] { false, true }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Jbig2Encoder.writeImage(out, image, 300, 300, typicalPrediction, false);

			// stored as an image XObject whose data is deflated before JBIG2Decode
			PdfDictionary dict = new PdfDictionary();
			dict.put("Subtype", new PdfName("Image"));
			PdfArray filters = new PdfArray();
			filters.add(new PdfName("FlateDecode"));
			filters.add(new PdfName("JBIG2Decode"));
			dict.put("Filter", filters);
			PDFStream stream = new PDFStream(dict, null);
			stream.setRawData(PdfFiles.deflate(out.toByteArray()));

			byte[] decoded = Jbig2Image.decodeJbig2(stream, false);
			// The decoded buffer uses the source's rowBytes, so both share one byte layout; x 9 is
			// byte 1, shifted right by 6.
			for (int y = 0; y < image.height; y++)
				for (int x = 0; x < image.width; x++) {
					// JBIG2 black (1) comes back as a raster sample 0
					int sample = decoded[y * image.rowBytes + x / 8] >> (7 - x % 8) & 1;
					assertEquals("pixel " + x + "," + y + " tp=" + typicalPrediction, image.getBit(x, y), 1 - sample);
				}
		}
	}
}
