/*
 * Undoes TIFF and PNG predictors set by a filter parameter dictionary. decode reads the
 * parameters, derives bytes per pixel and per row, then either adjusts the array in place for
 * predictor 2 or passes rows, each led by a filter byte, through decodeRow. Two row buffers, each
 * with bytesPerPixel zero bytes before the row, are swapped per row so the last decoded row serves
 * as the upper neighbour.
 */
package com.solvalio.android.pdf.codec;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.output.ChunkedBuffer;
import com.solvalio.android.pdf.output.NumberParser;

public class PredictorDecoder {
	private int inPos;
	private byte[] data;
	private byte[] prevRow;
	private byte[] curRow;

	int columns = 1;
	private int predictor = 1;
	private int colors = 1;
	private int bitsPerComponent = 8;
	private int samplesPerRow;
	private int bytesPerPixel;
	private int rowBytes;

	private boolean readRowData() {
		// Swapping makes the row just decoded the previous row and reuses the older buffer; a
		// final row shorter than rowBytes is dropped.
		byte[] tmp = prevRow;
		prevRow = curRow;
		curRow = tmp;
		if (rowBytes <= data.length - inPos) {
			System.arraycopy(data, inPos, tmp, bytesPerPixel, rowBytes);
			inPos += rowBytes;
			return true;
		}
		return false;
	}

	public byte[] decode(byte[] buffer, PdfDictionary params) throws PDFException {
		data = buffer;

		if (params.getResolvedIgnoreCase("Predictor") != null)
			predictor = NumberParser.toInt(params.getResolvedIgnoreCase("Predictor"));

		if (params.getResolvedIgnoreCase("Columns") != null)
			columns = NumberParser.toInt(params.getResolvedIgnoreCase("Columns"));

		if (params.getResolvedIgnoreCase("Colors") != null)
			colors = NumberParser.toInt(params.getResolvedIgnoreCase("Colors"));

		if (params.getResolvedIgnoreCase("BitsPerComponent") != null)
			bitsPerComponent = NumberParser.toInt(params.getResolvedIgnoreCase("BitsPerComponent"));

		if (columns < 1 || colors < 1 || bitsPerComponent < 1 || bitsPerComponent > 16)
			throw new PDFException("Bad predictor parameters");

		long pixelBits = (long) colors * bitsPerComponent;
		// Keeps columns * pixelBits within eight times Integer.MAX_VALUE, so rowBytes fits in an
		// int.
		if (columns > ((long) Integer.MAX_VALUE << 3) / pixelBits)
			throw new PDFException("Bad predictor parameters - row too large");

		if (predictor == 2 && bitsPerComponent > 8)
			throw new PDFException("Unsupported bits per component for TIFF predictor");

		samplesPerRow = columns * colors;
		// For 3 colours at 8 bits bytesPerPixel is 3; for 5 columns of one 4-bit colour, rowBytes
		// is (20 + 7) / 8 = 3.
		bytesPerPixel = (int) ((pixelBits + 7) >> 3);
		rowBytes = (int) ((columns * pixelBits + 7) >> 3);

		// Capping both parts at data.length stops a huge Columns value from allocating beyond the
		// input; such a row then fails readRowData at once.
		int rowLength = Math.min(rowBytes, data.length) + Math.min(bytesPerPixel, data.length);
		curRow = new byte[rowLength]; // leading bytesPerPixel bytes stay zero as the left neighbour
		prevRow = new byte[rowLength];
		inPos = 0;

		// Predictor values below 10 other than 2 return the input array unchanged.
		if (predictor < 10) {
			applyTiffPredictor();
			return data;
		} else {
			ChunkedBuffer out = new ChunkedBuffer();
			while (decodeRow())
				out.appendRange(curRow, bytesPerPixel, rowBytes);
			return out.toByteArray();
		}
	}

	private void applyTiffPredictor() {
		if (predictor == 2) {
			// 1, 2 and 4 bits per component go through the BitStream branch below.
			if (bitsPerComponent == 8) {
				for (int i = 0; i < data.length; i += rowBytes) {
					// Bytes are summed left to right so each uses an already restored neighbour;
					// with 3 colours, 10 20 30 1 2 3 becomes 10 20 30 11 22 33.
					for (int b = i + colors, end = i + rowBytes; b < end && b < data.length; b++) {
						data[b] = (byte) (data[b] + data[b - colors]);
					}
				}
			} else {
				BitStream bs = new BitStream(data);
				long bitLimit = Math.min((long) data.length * 8, Integer.MAX_VALUE);
				for (int i = 0; i < data.length; i += rowBytes) {
					// s0 is the bit offset of the left sample and sCol that of the sample one
					// pixel later; bitLimit stops at the end of a short final row.
					long s0 = (long) i * 8;
					long sCol = s0 + (long) colors * bitsPerComponent;
					for (int c = 1; c < columns && sCol + bitsPerComponent <= bitLimit; c++) {
						for (int s = 0; s < colors && sCol + bitsPerComponent <= bitLimit; s++) {
							int clrl = bs.readBits((int) s0, bitsPerComponent);
							int clrr = bs.readBits((int) sCol, bitsPerComponent);
							bs.writeBits((int) sCol, bitsPerComponent, clrl + clrr);
							s0 += bitsPerComponent;
							sCol += bitsPerComponent;
						}
					}
				}
			}
		}
	}

	private void applyPaeth() {
		for (int i = bytesPerPixel, sz = rowBytes + bytesPerPixel; i < sz; i++) {
			int left = curRow[i - bytesPerPixel] & 0xff;
			int up = prevRow[i] & 0xff;
			int upLeft = prevRow[i - bytesPerPixel] & 0xff;
			int initVal = left + up - upLeft;
			int leftDistance = Math.abs(initVal - left);
			int upDistance = Math.abs(initVal - up);
			int upLeftDistance = Math.abs(initVal - upLeft);
			int predictor;
			// Ties prefer left, then up; with left 10, up 20 and upLeft 15 the estimate is 15, and
			// upLeft, at distance 0, wins.
			if (leftDistance <= upDistance && leftDistance <= upLeftDistance) {
				predictor = left;
			} else if (upDistance <= upLeftDistance) {
				predictor = up;
			} else {
				predictor = upLeft;
			}

			curRow[i] = (byte) (curRow[i] + predictor);
		}
	}

	private void applyAverage() {
		for (int i = bytesPerPixel, sz = rowBytes + bytesPerPixel; i < sz; i++) {
			int prior = prevRow[i] & 0xff;
			int prevPixel = curRow[i - bytesPerPixel] & 0xff;
			curRow[i] = (byte) (curRow[i] + ((prevPixel + prior) >> 1));
		}
	}

	private void applyUp() {
		for (int i = bytesPerPixel, sz = rowBytes + bytesPerPixel; i < sz; i++) {
			int prior = prevRow[i] & 0xff;
			curRow[i] = (byte) (curRow[i] + prior);
		}
	}

	private void applySub() {
		for (int i = bytesPerPixel, sz = rowBytes + bytesPerPixel; i < sz; i++) {
			int prevPixel = curRow[i - bytesPerPixel] & 0xff;
			curRow[i] = (byte) (curRow[i] + prevPixel);
		}
	}

	private boolean decodeRow() {
		// At least the filter byte and one more byte must remain.
		if (inPos >= data.length - 1)
			return false;

		// the row's filter byte is offset by 10 to match the predictor values
		int filterType = (data[inPos] & 0xff) + 10;
		inPos++;

		if (!readRowData())
			return false;

		// APPLY FILTER

		switch (filterType) {
		case 11:
			applySub();
			break;
		case 12:
			applyUp();
			break;
		case 13:
			applyAverage();
			break;
		case 14:
			applyPaeth();
			break;
		}

		return true;
	}
}
