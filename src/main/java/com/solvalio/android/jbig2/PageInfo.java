/*
 * Holds the JBIG2 page information fields and writes them as four 4-byte integers for size and
 * resolution, one flags byte and a 2-byte striping field, which is the 19 bytes that size()
 * reports.
 */
package com.solvalio.android.jbig2;

import com.solvalio.android.bits.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * JBIG2 PageInfo data structure.
 */
public class PageInfo
{
	public int pageWidth;

	public int pageHeight;

	public int resolutionX;

	public int resolutionY;

	public byte pageEventuallyLossless;

	public byte pageMightRefine;

	public byte pageDefaultPixel;

	public byte pageDefaultCombOp;

	public byte pageRequiresAuxBuffers;

	public byte pageCombOpOverride;

	public byte pageStriped;

	public int maxStripeSize;


	public static int size()
	{
		return 18 + 1;
	}

	public void writeTo(OutputStream outputStream) throws IOException
	{
		ByteUtil.writeInt(outputStream, pageWidth, 4);
		ByteUtil.writeInt(outputStream, pageHeight, 4);
		ByteUtil.writeInt(outputStream, resolutionX, 4);
		ByteUtil.writeInt(outputStream, resolutionY, 4);

		outputStream.write((byte) (((pageEventuallyLossless & 1) << 7)
				| ((pageMightRefine & 1) << 6)
				| ((pageDefaultPixel & 1) << 5) | ((pageDefaultCombOp & 3) << 4)
				| ((pageRequiresAuxBuffers & 1) << 2)
				| ((pageCombOpOverride & 1) << 1) | (pageStriped & 1)));

		// The top bit marks striping and the low 15 bits hold the stripe size. maxStripeSize 100
		// gives 0x8064, and zero or a negative value writes 0.
		ByteUtil.writeInt(outputStream,
				maxStripeSize > 0 ? 0x8000 | (maxStripeSize & 0x7FFF) : 0, 2);
	}
}
