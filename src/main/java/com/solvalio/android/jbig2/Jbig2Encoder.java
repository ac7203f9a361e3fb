package com.solvalio.android.jbig2;

import android.graphics.Bitmap;

import com.solvalio.android.bits.BitImage;
import com.solvalio.android.imaging.exceptions.ImageFormatException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encoder for basic JBIG2 encoding - generic region data only.
 */
public class Jbig2Encoder
{
	private static final int END_OF_FILE_TYPE = 51;

	private static final int GENERIC_REGION_TYPE = 38;

	private static final int PAGE_INFO_TYPE = 48;

	private static final int END_OF_PAGE_TYPE = 49;

	private static final byte[] FILE_HEADER_SIGNATURE = new byte[]{ (byte) 0x97, (byte) 0x4A, (byte) 0x42, (byte) 0x32, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A,
		(byte) 0x0A};


	/**
	 * Wraps the Android bitmap in a BitImage and writes it exactly like writeImage.
	 */
	public static void writeBitmap(OutputStream outputStream, Bitmap bitmap, int dpix, int dpiy, boolean doTypicalPrediction, boolean fileMode)
			throws IOException, ImageFormatException
	{
		writeImage(outputStream, new BitImage(bitmap), dpix, dpiy, doTypicalPrediction, fileMode);
	}

	/**
	 * Writes a JBIG2 image to an output stream.
	 * 
	 * @param outputStream
	 *            a stream to write data to
	 * @param bitmap
	 *            the image to write
	 * @param dpix
	 *            dots per inch, horizontal
	 * @param dpiy
	 *            dots per inch, vertical
	 * @param doTypicalPrediction
	 *            whether to use typical prediction, skipping lines identical
	 *            to the line above
	 * @param fileMode
	 *            true to write a stand-alone file, false to write embeddable
	 *            segment data
	 */
	public static void writeImage(OutputStream outputStream, BitImage bitmap, int dpix, int dpiy, boolean doTypicalPrediction, boolean fileMode)
			throws IOException, ImageFormatException
	{
		// If a full file is required add the file header.
		if (fileMode)
		{
			outputStream.write(FILE_HEADER_SIGNATURE);
			outputStream.write(1); // Sequential organization of file.

			// Set the number of pages to 1.
			byte[] num = new byte[4];
			num[3] = 1;
			// The bytes are 0, 0, 0, 1, so the count is big-endian.
			outputStream.write(num);
		}

		// Create the information writers
		SegmentWriter pageInformationSegmentHeader = new SegmentWriter();
		PageInfo pageInfo = new PageInfo();

		// Create the generic region information writers
		SegmentWriter genericRegionSegmentHeader = new SegmentWriter();
		GenericRegionInfo genericRegionInfo = new GenericRegionInfo();

		// Page information segment header
		pageInformationSegmentHeader.segmentNumber = 0;
		pageInformationSegmentHeader.segmentType = PAGE_INFO_TYPE;
		pageInformationSegmentHeader.pageAssociation = 1;
		pageInformationSegmentHeader.dataLength = PageInfo.size();

		pageInfo.pageWidth = bitmap.getWidth();
		pageInfo.pageHeight = bitmap.getHeight();
		pageInfo.resolutionX = dpix;
		pageInfo.resolutionY = dpiy;
		// maxStripeSize is left at 0, so the stripe field is written as 0.
		pageInfo.pageStriped = 1;

		// Generic region segment header.
		EncoderContext eCtx = new EncoderContext();
		// Encoding runs before any header is written, because the region's data length depends on
		// the coded byte count.
		ArithmeticEncoder.encodeBitmap(eCtx, bitmap, doTypicalPrediction);
		ArithmeticEncoder.flush(eCtx);

		genericRegionSegmentHeader.segmentNumber = 1;
		genericRegionSegmentHeader.segmentType = GENERIC_REGION_TYPE;
		genericRegionSegmentHeader.pageAssociation = 1;
		// Example: 1000 coded bytes give a data length of 26 + 1000 = 1026.
		genericRegionSegmentHeader.dataLength = GenericRegionInfo.size()
				+ eCtx.getByteCount();

		genericRegionInfo.regionWidth = bitmap.getWidth();
		genericRegionInfo.regionHeight = bitmap.getHeight();
		// Typical prediction is flagged through useExtension, bit 3 of the flag byte.
		// typicalPrediction stays 0, so writeTo emits all four AT pairs.
		if (doTypicalPrediction)
			genericRegionInfo.useExtension = 1;
		genericRegionInfo.at1x = 3;
		genericRegionInfo.at1y = -1;
		genericRegionInfo.at2x = -3;
		genericRegionInfo.at2y = -1;
		genericRegionInfo.at3x = 2;
		genericRegionInfo.at3y = -2;
		genericRegionInfo.at4x = -2;
		genericRegionInfo.at4y = -2;

		// Write file
		pageInformationSegmentHeader.writeTo(outputStream);
		pageInfo.writeTo(outputStream);

		genericRegionSegmentHeader.writeTo(outputStream);
		genericRegionInfo.writeTo(outputStream);

		// Write the coded data
		eCtx.getBitSink().writeTo(outputStream);

		if (fileMode)
		{
			// One writer serves both trailing segments. Its segment number and data length stay 0
			// and it has no referred segments.
			SegmentWriter endOfPageSegment = new SegmentWriter();

			endOfPageSegment.segmentType = END_OF_PAGE_TYPE;
			endOfPageSegment.pageAssociation = 1;
			endOfPageSegment.writeTo(outputStream);

			endOfPageSegment.segmentType = END_OF_FILE_TYPE;
			endOfPageSegment.pageAssociation = 0;
			endOfPageSegment.writeTo(outputStream);
		}
	}

}
