/*
 * Holds a grayscale sampled image described by a PDF stream dictionary. The constructor reads
 * width, height, bits per component (1 to 16) and the optional decode array. It then builds a
 * lookup table from every possible raw sample to a 0..255 gray level. getRawBitmap wraps the
 * stream's decoded data with that table as the palette. createBitmap instead resamples through a
 * grayscale decoder to the requested size and produces 8-bit gray. Both log any failure and return
 * null.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.image.SampleDecoder;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.GrayscaleDecoder;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;

public class SampledImage extends PdfImage implements SampledImage2 {
	protected int width;

	protected int height;

	/**
	 * Number of bits per component.
	 */
	private int bitsPerComponent;

	/**
	 * Decode array defines how to translate raw sample values to the values
	 * which the PDF painting operators expect.
	 */
	protected double[] decode;

	/**
	 * Each sample is re-mapped to another value through a lookup table.
	 */
	private int[] sampleLookup;
	
	/**
	 * The re-mapping table derived from the sample lookup. Sample lookup will
	 * not be written in this case.
	 */
	private int[] remapTable;

	/**
	 * Stream this object will read from.
	 */
	protected PDFStream dictionary;

	protected ImageMask colorSpace;

	public SampleDecoder createBitmap(int width, int height, boolean invert) {
		try {
			if (remapTable == null) {
				// The table is built on the first call only and reused by later calls, so the
				// invert flag of the first call decides its contents.
				remapTable = new int[sampleLookup.length];
				
				if (invert) {
					for (int i = 0; i < sampleLookup.length; ++i) {
						// Inverting flips each gray level, so 255 becomes 0 and 0 becomes 255.
						remapTable[i] = 255 - sampleLookup[i];
					}
				} else {
					System.arraycopy(sampleLookup, 0, remapTable, 0, sampleLookup.length);
				}
			}

			// createReader must return a GrayscaleDecoder here; any other decoder fails the cast,
			// and that failure is caught below.
			byte[] resample = ImageResampler.resample((GrayscaleDecoder) createReader(), width, height, remapTable);

			return SampleDecoder.create(resample, width, height, Palettes.GRAY_8BIT, 8);
		} catch (Throwable t) {
			DebugFlags.logException(t);
		}

		return null;
	}

	@Override
	public ImageDecoder createReader() throws PDFException {
		return GrayscaleDecoder.createGrayscaleDecoder(dictionary);
	}

	/**
	 * Builds a table which will translate from the encoded sample value to the
	 * sample value fed to the graphics engine.
	 */
	private int[] buildLookup(int bitsPerComponent, double[] decode) {
		// One entry per possible raw value: 2 for 1 bit, 256 for 8 bits, 65536 for 16 bits.
		int[] table = new int[(int) Math.pow(2, bitsPerComponent)];

		if (decode != null) {
			for (int i = 0; i < table.length; ++i) {
				double dmin = decode[0];
				double dmax = decode[1];
				double delta = dmax - dmin;
				// Spreads the indices linearly from dmin to dmax and scales to 0..255. With 1 bit
				// and decode [1, 0], index 0 gives 255 and index 1 gives 0.
				table[i] = (int) ((dmin + (double) i / (double) (table.length - 1) * delta) * 255);
			}
		} else {
			for (int i = 0; i < table.length; ++i) {
				// Without a decode array the range is 0..1, so with 1 bit the entries are 0 and
				// 255.
				table[i] = (int) (((double) i / (double) (table.length - 1)) * 255);
			}
		}

		return table;
	}

	public SampledImage(PDFStream dictionary, ImageMask colorSpace) throws PDFException {
		width = NumberParser.toInt(dictionary.getResolvedIgnoreCase("width"));
		height = NumberParser.toInt(dictionary.getResolvedIgnoreCase("height"));
		bitsPerComponent = NumberParser.toInt(dictionary.getResolvedIgnoreCase("bitspercomponent"));
		// Rejecting depths outside 1..16 also bounds the lookup table at 65536 entries.
		if (bitsPerComponent < 1 || bitsPerComponent > 16)
			throw new PDFException("Invalid image: BitsPerComponent");
		decode = parseDecodeArray(dictionary.getResolvedIgnoreCase("decode"));
		sampleLookup = buildLookup(bitsPerComponent, decode);
		// keep a reference to the dictionary
		this.dictionary = dictionary;
		this.colorSpace = colorSpace;
	}

	@Override
	public ImageMask getMask() {
		return colorSpace;
	}

	@Override
	public double[] getDecodeArray() {
		return decode;
	}

	@Override
	public ColorSpace getColorSpace() {
		return GrayColorSpace.getInstance();
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public SampleDecoder getRawBitmap() {
		try {
			// The lookup table serves as the palette, mapping each raw sample straight to its gray
			// level.
			return SampleDecoder.create(dictionary.getDecodedData(), width, height, sampleLookup, bitsPerComponent);
		} catch (Throwable t) {
			DebugFlags.logException(t);
		}

		return null;
	}
}
