package com.solvalio.android.pdfViewer.images;

import java.io.IOException;

import com.solvalio.android.pdfViewer.images.decoders.GrayscaleDecoder;

/**
 * This class resamples a one component image to a new size by convolving
 * its rows and then its columns with weight tables.
 *
 */
public class ImageResampler extends Resampling {
	/**
	 * Read an entire row of pixels from a one component image.
	 *
	 * @param col The column of the image first pixel.
	 * @param inRow One component image data read from the input image.
	 * @param stride Number of input values per row
	 * @param rowSize Number of values per row to process.
	 * @param outRow The output row data array.
	 */
	private static void readRow (int col, byte[] inRow, int stride, int rowSize, int[] outRow) {
		int end = rowSize;

		for (int i2 = 0; i2 < end; i2++) {
			// The mask turns the signed byte into 0-255. Example: byte -1 reads as 255.
			outRow[i2] = inRow[col] & 0xFF;
			// Stepping by the stride reads a column of row-major data as if it were a row.
			col += stride;
		}
	}

	/**
	 * Convolve the rows.  Takes input rows of length sWidth and scales them
	 * to length tWidth.
	 *
	 * @param in Input stream to read from.
	 * @param weights Kernel array to apply.
	 * @param tWidth Target width.
	 * @param inRowData Array that receives the scaled rows.
	 * @param decodeTable Lookup table applied to each input sample.
	 * @throws IOException if the input stream is not readable.
	 */
	private static void convolveRows (GrayscaleDecoder in, FilterWeights[] weights, int tWidth, byte[] inRowData, int[] decodeTable) throws IOException {
		int inRow[] = new int[in.getWidth()];
		int row;
		int end;
		int destPos;
		float weight;
		float value;
		FilterWeights weightMat;
		while ((row = in.readRow(inRow, 0)) != -1) {
			// Each input row goes to its own row of length tWidth, so the buffer must hold tWidth
			// times the source height.
			destPos = row * tWidth;

			for (int col = 0; col < tWidth; col++) {
				weightMat = weights[col];

				value = 0;
				end = weightMat.count;
				for (int i = 0; i < end; i++) {
					weight = weightMat.weights[i];
					// Zero weights are skipped only to save work; they would add nothing.
					if (weight == 0)
						continue;
					// Every input sample is mapped through decodeTable before weighting, so the
					// table must cover every sample value.
					value += decodeTable[inRow[weightMat.indices[i]]] * weight;
				}
				// The weighted sum is clamped to 0-255 before the byte cast, since negative
				// weights or overshoot would otherwise wrap.
				value = Math.max (0, value);
				value = Math.min (255, value);

				inRowData[destPos] = (byte) value;
				destPos++;
			}
		}
	}

	/**
	 * Read in a column from the row-scaled data, multiply it by the weights, and write
	 * it back out to the scaled data.
	 *
	 * @param inTile Row-scaled data.
	 * @param outTile Array that receives the scaled data.
	 * @param weights Kernel array to apply.
	 * @param rowSize Number of values in one column of the row-scaled data.
	 * @param tWidth Target width.
	 * @param tHeight Target height.
	 * @param lowerBound First column to process.
	 * @param upperBound Column after the last one to process.
	 */
	private static void convolveColumns (byte[] inTile, byte[] outTile, FilterWeights[] weights, int rowSize, int tWidth, int tHeight, int lowerBound, int upperBound) {
		int inRow[] = new int[rowSize];
		FilterWeights weightMat;
		float weight;
		float value;
		int end;
		for (int i = lowerBound; i < upperBound; i++) {
			readRow (i, inTile, tWidth, rowSize, inRow);

			for (int row = 0; row < tHeight; row++) {
				weightMat = weights[row];

				value = 0;
				end = weightMat.count;
				for (int w = 0; w < end; w++) {
					weight = weightMat.weights[w];
					if (weight == 0)
						continue;
					value += inRow[weightMat.indices[w]] * weight;
				}

				value = Math.max (0, value);
				value = Math.min (255, value);

				// Results land at row times tWidth plus column, giving row-major output for the
				// target size.
				outTile[row * tWidth + i] = (byte) value;
			}
		}
	}

	/**
	 * Resample an image.
	 *
	 * @param in Image decoder to read pixels from.
	 * @param tWidth Width of resampled image.
	 * @param tHeight Height of resampled image.
	 * @param decArr Lookup table applied to each input sample.
	 * @return byte array with resampled data.
	 * @throws IOException if the input stream is not readable.
	 */
	public static byte[] resample (GrayscaleDecoder in, int tWidth, int tHeight, int[] decArr) throws IOException {
		int rowSize = in.getWidth();
		int sHeight = in.getHeight();

		/* Calculate the scale-down factor */
		float xScale = Resampling.sampleRatio (tWidth, rowSize);
		float yScale = Resampling.sampleRatio (tHeight, sHeight);

		/* Check local cache */
		ResampleFilter cache = createDefaultFilter ();

		/* Compute the horizontal kernel */
		FilterWeights[] weightMat = computeContributions (xScale, tWidth, rowSize, cache);

		/* Convolve each row in the input image with the kernel */
		byte sData[] = new byte[tWidth * sHeight];
		convolveRows (in, weightMat, tWidth, sData, decArr);

		/* Compute the vertical kernel */
		weightMat = computeContributions (yScale, tHeight, sHeight, cache);

		/* Convolve in two passes so that each column can be read as a row */
		byte dest[] = new byte[tWidth * tHeight];
		convolveColumns (sData, dest, weightMat, sHeight, tWidth, tHeight, 0, tWidth);

		return dest;
	}
}
