package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.image.SampleDecoder;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.GrayscaleDecoder;
import com.solvalio.android.pdfViewer.images.decoders.ImageDecoder;
import com.solvalio.android.pdfViewer.images.decoders.OneBitDecoder;

import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

/**
 * Image decoded from a JBIG2 stream, combined with the JBIG2Globals data from
 * the decode parameters when present. The decoded data holds one bit per
 * pixel.
 *
 */
public class Jbig2Image extends PdfImage implements SampledImage2 {

	private final static String JBIG2_GLOBALS_KEY = "JBIG2Globals";
	/**
	 * This one shared array is what the constructor stores when no Decode array is given, so
	 * callers of getDecodeArray must not modify it.
	 */
	public final static double[] DEFAULT_DECODE = { 1.0, 0.0 };

	/**
	 * Maps bit 0 to gray 0 and bit 1 to gray 255.
	 */
	private static final int[] PALETTE = { 0, 255 };

	private int width;
	private int height;
	private double[] decodeArray;
	private PDFStream stream;

	private SoftReference<byte[]> cachedData;

	/**
	 * Find the JBIG2 decode parms in a stream
	 * 
	 * @param stream
	 * @return
	 * @throws PDFException
	 */
	private static PdfDictionary findDecodeParms(PDFStream stream) throws PDFException {
		/*
		 * The JBIG2 filter may have parameters that contain the global decoder
		 * values.
		 */
		PdfObject f = stream.getResolvedIgnoreCase(FILTER_KEY);

		if (f != null) {
			PdfObject dParms = null;

			if (f instanceof PdfArray) {
				PdfArray filters = (PdfArray) f;
				// With a Filter array, DecodeParms is cast to an array and read at the same index
				// as the filter.
				PdfArray decodeParms = (PdfArray) stream.getResolvedIgnoreCase(DECODE_PARMS_KEY);
				for (int i = 0; i < filters.size(); i++) {
					// The first JBIG2Decode filter whose parameter entry is a dictionary supplies
					// the parameters.
					if (((PdfName) filters.getObject(i)).matches("JBIG2Decode") && decodeParms != null && decodeParms.getObject(i) != null
							&& decodeParms.getObject(i) instanceof PdfDictionary) {
						dParms = decodeParms.getObject(i);
						break;
					}
				}
			} else {
				if (!(f instanceof PdfName && ((PdfName) f).matches("JBIG2Decode")))
					return null;

				// With a single filter, whatever DecodeParms holds is cast to a dictionary.
				dParms = stream.getResolvedIgnoreCase(DECODE_PARMS_KEY);
			}
			return (PdfDictionary) dParms;
		}
		return null;
	}

	/**
	 * Creates an ImageDecoder for reading scanlines.
	 * 
	 * @return ImageDecoder
	 * @throws PDFException
	 */
	@Override
	public ImageDecoder createReader() throws PDFException {
		// Decoded bytes come from the soft cache, so repeated readers reuse them while they are
		// still reachable.
		byte[] imageData = getDecodedData();
		return new OneBitDecoder(new DataInputStream(new ByteArrayInputStream(imageData)), width, height);
	}

	@Override
	public SampleDecoder getRawBitmap() {
		try {
			byte[] imageData = getDecodedData();
			return SampleDecoder.create(imageData, width, height, new int[] { 0, 255 }, 1);
		} catch (Throwable t) {
			DebugFlags.report(t);
		
			return null;
		}
	}

	public SampleDecoder decodeTile(int columnCount, int rowCount) {
		try {
			// Resamples to columnCount x rowCount 8-bit gray. Any failure, including the cast, is
			// reported and returns null.
			SampleDecoder sampleDecoder = SampleDecoder.create(
					ImageResampler.resample((GrayscaleDecoder) createReader(), 
							columnCount, rowCount, PALETTE), columnCount, rowCount, Palettes.GRAY_8BIT, 8);

			return sampleDecoder;
		} catch (Throwable t) {
			DebugFlags.report(t);		
			return null;
		}
	}

	/**
	 * For embedded JBIG2 there is header data that is stored as a global Object.
	 * This will be prepended to the Image data.
	 */
	public static byte[] decodeJbig2(PDFStream stream, boolean removeOverlap) throws PDFException {
		byte[] decodedStream = null;

		try {
			/*
			 * Image data may have an optional globals object with information
			 * that applies to all images within the file.
			 */
			PdfDictionary decodeParms = findDecodeParms(stream);

			byte[] globals = null;
			if (decodeParms != null) {
				PDFStream gStream = (PDFStream) decodeParms.getResolvedIgnoreCase(JBIG2_GLOBALS_KEY);
				if (gStream != null)
					globals = gStream.getDecodedData();
			}

			// Raw data here means the bytes as they enter the JBIG2Decode filter.
			byte[] data = stream.getRawData("JBIG2Decode");

			/*
			 * If there is global data then it should be prepended to the image
			 * data before decoding.
			 */
			if (globals != null && data != null) {
				// The globals come first and the page data follows. For example, 40 global bytes
				// plus 1000 data bytes give a 1040-byte buffer with the page data at offset 40.
				int dataLength = data.length;
				int globalLength = globals.length;
				byte[] streamData = new byte[globalLength + dataLength];
				System.arraycopy(globals, 0, streamData, 0, globalLength);
				System.arraycopy(data, 0, streamData, globalLength, dataLength);

				data = streamData;
			}

			/*
			 * Decode image data
			 */
			JBIG2ImageReader decoder = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
			decoder.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
			decodedStream = ((DataBufferByte) decoder.read(0).getRaster().getDataBuffer()).getData();

			// Inverts every bit when requested. getDecodedData always passes false.
			if (removeOverlap) {
				for (int i = 0; i < decodedStream.length; i++) {
					decodedStream[i] ^= 0xFF;
				}
			}
		} catch (IOException e) {
			throw new PDFException("Error reading JBIG2 image.", e);
		}
		return decodedStream;
	}

	/**
	 * Create JBIG2 image object using the provided image stream dictionary
	 * 
	 * @param stream
	 * @throws PDFException
	 */
	public Jbig2Image(PDFStream stream) throws PDFException {
		super();

		/*
		 * Verify that the BitsPerComponent key is valid.
		 */
		int bitsPerComp = NumberParser.toInt(stream.getResolvedIgnoreCase(BITS_PER_COMPONENT_KEY));
		// JBIG2 images here hold one bit per pixel, so any other depth is rejected.
		if (bitsPerComp != 1)
			throw new PDFException("Invalid JBIG2 Image");

		this.width = NumberParser.toInt(stream.getResolvedIgnoreCase(WIDTH_KEY));
		this.height = NumberParser.toInt(stream.getResolvedIgnoreCase(HEIGHT_KEY));
		this.decodeArray = parseDecodeArray(stream.getResolvedIgnoreCase(DECODE_KEY));

		/*
		 * A given Decode array is inverted; without one the default [1 0]
		 * array is used.
		 */
		if (decodeArray != null) {
			// Only the first pair is inverted. parseDecodeArray returns null for [0 1], so only a
			// non-default array reaches this point; for example, [1 0] becomes [0 1].
			decodeArray[0] = 1 - decodeArray[0];
			decodeArray[1] = 1 - decodeArray[1];
		} else {
			decodeArray = DEFAULT_DECODE;
		}

		this.stream = stream;
	}
	
	/**
	 * Return decoded image data, using cached value if its available
	 * @return 
	 * @throws PDFException 
	 */

	private synchronized byte[] getDecodedData() throws PDFException {
		// The SoftReference lets the decoded bytes be reclaimed under memory pressure; they are
		// then decoded again. Synchronized so concurrent callers do not decode the same stream
		// twice.
		if (cachedData != null) {
			byte[] data = cachedData.get();
			
			if (data != null) {
				return data;
			}
		}
		
		byte[] data = decodeJbig2(stream, false);		
		cachedData = new SoftReference<byte[]>(data);
		
		return data;
	}

	@Override
	public double[] getDecodeArray() {
		return decodeArray;
	}
	
	@Override
	public ColorSpace getColorSpace() {
		return GrayColorSpace.getInstance();
	}

	/**
	 * Get the ImageMask for this image. The mask is used to provide transparent
	 * or semi-transparent alpha paint data, or a color to mask out.
	 *
	 * @return ImageMask
	 */
	@Override
	public ImageMask getMask() {
		return null;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

}
