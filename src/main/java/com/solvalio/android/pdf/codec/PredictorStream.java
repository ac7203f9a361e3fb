package com.solvalio.android.pdf.codec;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.NumberParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Filter stream for decoding PNG and TIFF predictor codes.
 */
public class PredictorStream extends FillingInputStream {
	private int predictor = 1;
	private int colors = 1;
	private int bitsPerComponent = 8;
	private int rowSamples;
	private int bytesPerPixel;
	private int rowLength;

	/** Row being decoded; its data starts after bytesPerPixel leading bytes. */
	private byte[] currentRow;
	private byte[] previousRow;

	/**
	 * @param in The input stream to filter.
	 * @param parms Parameters pulled from the PDF file to calculate the
	 *        predictor.
	 */

	public PredictorStream(InputStream in, PdfDictionary parms) throws PDFException {
		super(in);

		int columns = 1;

		if (parms.getResolvedIgnoreCase("Predictor") != null) {
			predictor = NumberParser.toInt(parms.getResolvedIgnoreCase("Predictor"));
		}
		if (parms.getResolvedIgnoreCase("Columns") != null) {
			columns = NumberParser.toInt(parms.getResolvedIgnoreCase("Columns"));
		}
		if (parms.getResolvedIgnoreCase("Colors") != null) {
			colors = NumberParser.toInt(parms.getResolvedIgnoreCase("Colors"));
		}
		if (parms.getResolvedIgnoreCase("BitsPerComponent") != null) {
			bitsPerComponent = NumberParser.toInt(parms.getResolvedIgnoreCase("BitsPerComponent"));
		}

		if (columns < 1 || colors < 1) {
			throw new IllegalArgumentException("Invalid predictor Columns or Colors");
		}
		if (bitsPerComponent != 1 && bitsPerComponent != 2 && bitsPerComponent != 4
				&& bitsPerComponent != 8 && bitsPerComponent != 16) {
			throw new IllegalArgumentException("Invalid predictor BitsPerComponent: " + bitsPerComponent);
		}

		long samples = (long) columns * colors;
		// Bytes per whole pixel, rounded up. For example, 3 colors at 8 bits gives 3, and 1 color
		// at 1 bit gives 1.
		long pixelBytes = (((long) colors * bitsPerComponent) + 7) >> 3;
		// Row size in bytes, rounded up. For example, 10 columns × 1 color × 1 bit = 10 bits,
		// which rounds up to 2 bytes.
		long rowBytes = ((samples * bitsPerComponent) + 7) >> 3;
		// Computed as longs so large Columns or Colors values are rejected instead of wrapping the
		// int array sizes.
		if (samples > Integer.MAX_VALUE || rowBytes + pixelBytes > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Predictor row size too large");
		}

		rowSamples = (int) samples;
		bytesPerPixel = (int) pixelBytes;
		rowLength = (int) rowBytes;

		currentRow = new byte[rowLength + bytesPerPixel];
		previousRow = new byte[rowLength + bytesPerPixel];

		buffer = new byte[rowLength];
	}

	private void unfilterPaeth() {
		int a;
		int b;
		int c;
		int pb;
		int pc;
		int i;

		int pa;
		int p;

		for (i = bytesPerPixel; i < (bytesPerPixel + rowLength); i++) {
			a = (currentRow[i - bytesPerPixel] & 0xFF);
			b = (previousRow[i] & 0xFF);
			c = (previousRow[i - bytesPerPixel] & 0xFF);

			// Paeth predictor: picks whichever of left (a), above (b) or upper-left (c) is closest
			// to a + b - c. Ties prefer a, then b.
			p = (a + b) - c;
			pa = Math.abs(p - a);
			pb = Math.abs(p - b);
			pc = Math.abs(p - c);

			if ((pa <= pb) && (pa <= pc)) {
				currentRow[i] = (byte) (currentRow[i] + a);
			} else if (pb <= pc) {
				currentRow[i] = (byte) (currentRow[i] + b);
			} else {
				currentRow[i] = (byte) (currentRow[i] + c);
			}
		}
	}

	private boolean readNextRow() throws IOException {
		// Buffers are swapped, not copied, so the row just decoded becomes the previous row for
		// the next one.
		byte[] tmp = previousRow;
		previousRow = currentRow;
		currentRow = tmp;

		// A source may return part of a row per read; a row cut short by the end of data is dropped.
		int nbytes = 0;
		for (int n; nbytes < rowLength && (n = source.read(tmp, bytesPerPixel + nbytes, rowLength - nbytes)) > 0;) {
			nbytes += n;
		}
		return (nbytes >= rowLength);
	}

	private void unfilterSub() {
		for (int i = bytesPerPixel; i < (bytesPerPixel + rowLength); i++) {
			currentRow[i] = (byte) (currentRow[i - bytesPerPixel] + currentRow[i]);
		}
	}

	private void unfilterAverage() {
		int i;

		for (i = (bytesPerPixel); i < (bytesPerPixel + rowLength); i++) {
			currentRow[i] = (byte) ((((currentRow[i - bytesPerPixel] & 0xFF) + (previousRow[i] & 0xFF)) >> 1) + currentRow[i]);
		}
	}

	private boolean readPngRow() throws IOException {
		// A -1 end-of-stream byte becomes 9 and falls into the default case, which leaves the row
		// as read. PNG type 0 becomes 10 and does the same.
		int filterByte = source.read() + 10; // Add 0x0a to start up with
		// switch
		// identifiers

		if (!readNextRow()) {
			return false;
		}

		switch (filterByte) {
			case 0x0b:
				unfilterSub();
				break;
			case 0x0c:
				unfilterUp();
				break;
			case 0x0d:
				unfilterAverage();
				break;
			case 0x0e:
				unfilterPaeth();
				break;
			default:
				break;
		}

		return true;
	}

	private boolean decodeTiff() throws IOException {
		if (!readNextRow()) {
			return false;
		}

		if (predictor == 2) {
			// Decode the tiff row into currentRow

			// 1-bit rows are decoded sample by sample in the last branch, like 2 and 4 bits.
			if (bitsPerComponent == 8) {
				// Handle the deltas
				for (int i = bytesPerPixel; i < (bytesPerPixel + rowLength); i++) {
					// Each byte adds the byte of the same component one pixel to the left; the
					// leading zero bytes cover the first pixel.
					currentRow[i] += currentRow[i - colors];
				}

				return true;
			} else {

				int buf;

				// This is the # of bits for a single sample.

				int sampleBits = bitsPerComponent;

				// The bitMask handles isolating all the different sample sizes.

				final long bitMask = (1 << sampleBits) - 1;

				// Read the samples of the current row bit by bit, add the
				// matching earlier sample and pack the results back into the
				// row.

				int inPos = bytesPerPixel;
				int outPos = bytesPerPixel;

				int inCnt = 0;
				int outCnt = 0;
				long tmpi, tmpo;

				int col = 0;

				tmpi = tmpo = 0;

				int pels[] = new int[Math.max(4, colors + 1)];

				while (col < rowSamples) {
					while (inCnt < sampleBits) {
						tmpi = ((tmpi << 8) | (currentRow[inPos] & 0xff));
						inCnt += 8;
						inPos++;
					}

					for (int p = pels.length - 1; p > 0; p--) {
						pels[p] = pels[p - 1];
					}
					// pels keeps recent samples, so pels[colors] is the same component one pixel
					// back. The sum is masked to sampleBits to wrap.
					pels[0] = (int) (((pels[colors] + (tmpi >> (inCnt - sampleBits))) & bitMask));

					tmpo = (tmpo << sampleBits) | pels[0];

					inCnt -= sampleBits;
					outCnt += sampleBits;

					while (outCnt >= 8) {
						buf = (int) (tmpo >> (outCnt - 8));
						currentRow[outPos] = (byte) buf;
						outPos++;
						outCnt -= 8;
					}
					col++;
				}

				if (outCnt > 0) {
					buf = (int) (tmpo << (8 - outCnt));
					currentRow[outPos] = (byte) buf;
				}
			}
		}

		return true;
	}

	private void unfilterUp() {
		for (int i = bytesPerPixel; i < (bytesPerPixel + rowLength); i++) {
			currentRow[i] = (byte) ((previousRow[i] & 0xFF) + currentRow[i]);
		}
	}

	/**
	 * Called from fill to decode the filtered predictor data. The filter code
	 * is advanced in this call.
	 * 
	 * @return true if data has been decoded into the current row, false
	 *         otherwise.
	 */

	private boolean decodeRow() throws IOException {
		// Predictor values of 10 and above select PNG row filters, each row starting with a
		// filter-type byte. Lower values use the TIFF path.
		if (predictor >= 10) {
			return (readPngRow());
		} else {
			return (decodeTiff());
		}
	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.codec.FillingInputStream#fill(byte[])
	 */
	@Override
	protected int fill(byte[] inbuf) throws IOException {
		if (decodeRow()) {
			// The leading bytesPerPixel padding bytes are skipped, so only row data reaches the
			// reader.
			System.arraycopy(currentRow, bytesPerPixel, inbuf, 0, rowLength);
			return rowLength;
		}
		return 0;
	}
}
