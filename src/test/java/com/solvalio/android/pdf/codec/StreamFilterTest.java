/*
 * Each test writes a one-page PDF into a temporary folder and points the page's Contents array at
 * the streams it adds, in order. It then opens the file and matches each stream to its encoding by
 * its index in that array. The encodings come from the small encoders at the end of the class and
 * from the deflate and png helpers of PdfFiles, all fed the same 3000 bytes from data(). Bad input
 * is expected to raise PDFException from getDecodedData rather than return wrong bytes.
 */
package com.solvalio.android.pdf.codec;

import static com.solvalio.android.pdf.PdfFiles.bytes;
import static com.solvalio.android.pdf.PdfFiles.deflate;
import static com.solvalio.android.pdf.PdfFiles.obj;
import static com.solvalio.android.pdf.PdfFiles.png;
import static com.solvalio.android.pdf.PdfFiles.stream;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PdfFiles;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The filters of pdf.codec decode page content streams of a written PDF, joined as PDFStream joins
 * them from /Filter and /DecodeParms; both the byte array and the streaming path are read.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamFilterTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** 3000 bytes: runs of zeros and of one letter, then bytes that hardly repeat. */
	private static byte[] data() {
		// The pattern repeats every 300 bytes, which is ten of the 30-byte rows the predictor
		// tests use. The 40 zeros give ASCII85 'z' groups and long runs, the 40 'x' give runs
		// again, and the rest change almost every byte, so run length must also write literal
		// blocks. For i = 80 the value is 80 * 31 + 11 = 2491, which is stored as its low byte,
		// 187.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 300 < 40 ? 0 : i % 300 < 80 ? 'x' : i * 31 + i / 7);
		return data;
	}

	@Test
	public void eachFilterAndAChainDecodeToTheBytesWritten() throws Exception {
		byte[] data = data();
		// The last entry abbreviates both filter names and gives DecodeParms per filter: null for
		// ASCII85 and the predictor for Flate. With Predictor 15, 10 columns of 3 colours make
		// 30-byte rows.
		String[] entries = { "/Filter /FlateDecode /DecodeParms << /Predictor 15 /Colors 3 /Columns 10 >>",
				"/Filter /LZWDecode", "/Filter /ASCII85Decode", "/Filter /ASCIIHexDecode", "/Filter /RunLengthDecode",
				"/Filter [/A85 /Fl] /DecodeParms [null << /Predictor 12 /Columns 30 >>]" };
		// encoded[i] must match entries[i]. For the chain, the encoders run in the reverse of the
		// decode order, so png and deflate come first and ASCII85 last.
		byte[][] encoded = { deflate(png(data, 30, 3)), lzw(data), ascii85(data), hex(data), runLength(data),
				ascii85(deflate(png(data, 30, 1))) };
		List<PdfFiles.Obj> objects = PdfFiles.onePage();
		// Replaces the page object so its Contents array lists the six streams added next, in the
		// order of entries.
		objects.set(2, obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents [5 0 R 6 0 R 7 0 R 8 0 R 9 0 R 10 0 R] >>"));
		for (int i = 0; i < entries.length; i++)
			objects.add(stream(entries[i], encoded[i]));

		PDFDocument doc = new PDFDocument(new FilePDFSource(PdfFiles.write(dir.getRoot(), "f.pdf",
				PdfFiles.classic(objects, 0))), null);
		PdfArray contents = (PdfArray) doc.getPage(0).getPageDict().getResolvedIgnoreCase("Contents");
		for (int i = 0; i < entries.length; i++) {
			PDFStream stream = (PDFStream) contents.getObject(i);
			// getDecodedData and getDecodedStream are separate decode paths, so each must give
			// back all 3000 bytes.
			assertArrayEquals(entries[i], data, stream.getDecodedData());
			assertArrayEquals(entries[i], data, readAll(stream.getDecodedStream()));
		}
	}

	@Test
	public void tiffPredictorOfSmallSamplesDecodesToTheBytesWritten() throws Exception {
		byte[] data = data();
		int[] bits = { 4, 2, 1 };
		List<PdfFiles.Obj> objects = PdfFiles.onePage();
		objects.set(2, obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents [5 0 R 6 0 R 7 0 R] >>"));
		// Columns is 120 / b, so every row is Columns * Colors * b / 8 = 30 bytes, the row length
		// passed to tiff. That is 30 columns for 4 bits and 120 for 1 bit.
		for (int b : bits)
			objects.add(stream("/Filter /FlateDecode /DecodeParms << /Predictor 2 /Colors 2 /BitsPerComponent " + b
					+ " /Columns " + 120 / b + " >>", deflate(tiff(data, 30, b, 2))));

		PDFDocument doc = new PDFDocument(new FilePDFSource(PdfFiles.write(dir.getRoot(), "f.pdf",
				PdfFiles.classic(objects, 0))), null);
		PdfArray contents = (PdfArray) doc.getPage(0).getPageDict().getResolvedIgnoreCase("Contents");
		for (int i = 0; i < bits.length; i++) {
			PDFStream stream = (PDFStream) contents.getObject(i);
			assertArrayEquals(bits[i] + " bits", data, stream.getDecodedData());
			assertArrayEquals(bits[i] + " bits", data, readAll(stream.getDecodedStream()));
		}
	}

	@Test
	public void brokenDataAndUnknownFiltersFail() throws Exception {
		String[] entries = { "/Filter /ASCII85Decode", "/Filter /LZWDecode", "/Filter /Foo" };
		// 'z' inside a group; code 300 before any table entry exists
		byte[][] encoded = { bytes("9jqoz~>"), new byte[] { (byte) 0x96, 0x00 }, bytes("x") };
		List<PdfFiles.Obj> objects = PdfFiles.onePage();
		for (int i = 0; i < entries.length; i++)
			objects.add(stream(entries[i], encoded[i]));
		objects.set(2, obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents [5 0 R 6 0 R 7 0 R] >>"));
		PDFDocument doc = new PDFDocument(new FilePDFSource(PdfFiles.write(dir.getRoot(), "f.pdf",
				PdfFiles.classic(objects, 0))), null);
		PdfArray contents = (PdfArray) doc.getPage(0).getPageDict().getResolvedIgnoreCase("Contents");
		// Each entry must throw PDFException; returning any bytes at all reaches fail.
		for (int i = 0; i < entries.length; i++) {
			try {
				((PDFStream) contents.getObject(i)).getDecodedData();
				fail(entries[i] + " decoded");
			} catch (PDFException expected) {
			}
		}
	}

	/**
	 * The 700-byte buffer does not divide 3000, so the last read is a partial one of 200 bytes. A
	 * read returning 0 ends the loop just as -1 does.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[700];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** TIFF-predicts rows of rowBytes: each sample of bits minus the same colour's sample one pixel left. */
	private static byte[] tiff(byte[] data, int rowBytes, int bits, int colors) {
		// out starts zeroed, so each difference is ORed into its slot without clearing. perRow
		// counts samples per row: 30 bytes of 2-bit samples give 120. The first colors samples of
		// a row have no left neighbour and are stored unchanged. A negative difference wraps
		// through mask, so 1 - 3 with 2 bits stores 2.
		byte[] out = new byte[data.length];
		int mask = (1 << bits) - 1, perRow = rowBytes * 8 / bits;
		for (int i = 0; i < data.length * 8 / bits; i++) {
			int left = i % perRow < colors ? 0 : sample(data, i - colors, bits);
			// The first sample of a byte takes its high bits: with 2 bits, sample 5 goes into byte
			// 1, shifted left by 8 - 2 - 2 = 4.
			out[i * bits / 8] |= ((sample(data, i, bits) - left) & mask) << (8 - bits - i * bits % 8);
		}
		return out;
	}

	private static int sample(byte[] data, int i, int bits) {
		// Shifts the sample down to the low bits and masks it, which also drops the sign bits the
		// signed byte brings in.
		return data[i * bits / 8] >> (8 - bits - i * bits % 8) & (1 << bits) - 1;
	}

	private static byte[] hex(byte[] data) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < data.length; i++)
			s.append(String.format(i % 32 == 31 ? "%02x\n" : "%02X", data[i] & 0xFF));
		return bytes(s.append('>').toString());
	}

	private static byte[] ascii85(byte[] data) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < data.length; i += 4) {
			// Each group of four bytes is read as a big-endian number, and a short last group is
			// padded with zeros. A short group writes only n + 1 of its five digits.
			int n = Math.min(4, data.length - i);
			long v = 0;
			for (int j = 0; j < 4; j++)
				v = v << 8 | (j < n ? data[i + j] & 0xFF : 0);
			if (n == 4 && v == 0) {
				s.append('z');
				continue;
			}
			char[] c = new char[5];
			// Fills the digits from the last one upward; for example, a group of value 85 gives
			// the digits 0, 0, 0, 1, 0.
			for (int k = 4; k >= 0; k--, v /= 85)
				c[k] = (char) ('!' + v % 85);
			// A newline follows every twentieth group, which the decoder must skip.
			s.append(c, 0, n + 1).append(i % 80 == 76 ? "\n" : "");
		}
		return bytes(s.append("~>").toString());
	}

	private static byte[] runLength(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length;) {
			int run = 1;
			// A repeat is cut at 128 bytes, the longest one length byte can encode: 257 - 128 =
			// 129.
			while (i + run < data.length && run < 128 && data[i + run] == data[i])
				run++;
			if (run > 1) {
				out.write(257 - run);
				out.write(data[i]);
				i += run;
				continue;
			}
			int j = i;
			// A literal block grows while the next byte differs from the current one, up to 128
			// bytes, and stops before a byte that starts a repeat. Because run was 1, the block
			// holds at least one byte.
			while (j < data.length && j - i < 128 && (j + 1 == data.length || data[j + 1] != data[j]))
				j++;
			out.write(j - i - 1);
			out.write(data, i, j - i);
			i = j;
		}
		// Length byte 128 marks the end of data.
		out.write(128);
		return out.toByteArray();
	}

	/** LZW with EarlyChange 1: the code width grows as the decoder's table reaches 511, 1023, 2047. */
	private static byte[] lzw(byte[] data) {
		// Codes 256 and 257 are clear and end-of-data, so new entries start at 258.
		Map<String, Integer> table = new HashMap<String, Integer>();
		for (int i = 0; i < 256; i++)
			table.put(String.valueOf((char) i), i);
		Bits out = new Bits();
		out.put(256, 9);
		int next = 258, width = 9;
		String w = "";
		for (byte b : data) {
			String wc = w + (char) (b & 0xFF);
			if (table.containsKey(wc)) {
				w = wc;
				continue;
			}
			out.put(table.get(w), width);
			table.put(wc, next++);
			// The encoder adds each entry one code before the decoder can, so its next is one
			// ahead. Widening when next reaches 512 therefore matches the decoder widening at 511.
			if (next == 512 || next == 1024 || next == 2048)
				width++;
			w = String.valueOf((char) (b & 0xFF));
		}
		// next also counts the entry the decoder adds on reading this last code, so the end code
		// is written in the width the decoder then expects.
		out.put(table.get(w), width);
		next++;
		if (next == 512 || next == 1024 || next == 2048)
			width++;
		out.put(257, width);
		// Seven zero bits push out a partly filled last byte and add nothing when the codes ended
		// on a byte boundary.
		out.put(0, 7);
		return out.bytes.toByteArray();
	}

	private static class Bits {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int buffer, count;

		void put(int code, int width) {
			// Only the low count bits of buffer are still pending; older bits shift off the top of
			// the int, and write keeps only the low eight bits of the shifted value.
			buffer = buffer << width | code;
			for (count += width; count >= 8; count -= 8)
				bytes.write(buffer >> (count - 8));
		}
	}
}
