/*
 * Writes a JBIG2 segment header from the fields set on it. writeTo copies them into a
 * SegmentHeader, which packs the segment number and two flag bytes. It then appends the referred
 * segment numbers, the page association and the 4-byte data length; the payload is written
 * separately. Example: type 38, page 1 and no referred segments give 4+1+1+1+4 = 11 bytes.
 */
package com.solvalio.android.jbig2;

import com.solvalio.android.bits.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class SegmentWriter
{
	private static class SegmentHeader
	{
		int headerSegmentNumber;
		int headerDeferredFlag;
		int headerPageAssocSizeFlag;
		int headerType;
		int headerReferredCount;
		int headerRetainBits;

		public void writeHeader(OutputStream outputStream) throws IOException
		{
			ByteUtil.writeInt(outputStream, headerSegmentNumber, 4);

			// First flag byte: deferred flag in bit 7, page-association-size flag in bit 6 and
			// type in bits 0-5, so type 38 gives 0x26.
			int headererByte = (byte) (headerDeferredFlag << 7);

			headererByte = (byte) (headererByte | ((headerPageAssocSizeFlag << 6) & 0x40));
			headererByte = (byte) (headererByte | (headerType & 0x3F));

			outputStream.write((byte) headererByte);
			// Second byte: the referred-segment count in bits 5-7, so only counts 0 to 7 fit, with
			// the retain bits in bits 0-4.
			headererByte = (byte) ((headerReferredCount << 5) & 0xE0);

			headererByte = (byte) (headererByte | (headerRetainBits & 0x1F));

			outputStream.write((byte) headererByte);
		}
	}

	int segmentNumber;

	int segmentType;

	int deferredFlag;

	int retainFlag;

	int pageAssociation;

	int dataLength;

	Vector referredSegments = new Vector();


	/**
	 * The width of each referred segment number is chosen from this segment's own number: 1 byte
	 * up to 256, 2 up to 65536, otherwise 4.
	 */
	public int referenceSize()
	{
		if (segmentNumber <= 256)
			return 1;

		if (segmentNumber <= 65536)
			return 2;

		return 4;
	}

	public void writeTo(OutputStream outputStream) throws IOException
	{
		SegmentHeader header = new SegmentHeader();

		header.headerSegmentNumber = segmentNumber;
		header.headerType = segmentType;
		header.headerDeferredFlag = deferredFlag;
		header.headerRetainBits = retainFlag;
		header.headerReferredCount = referredSegments.size();

		// Page associations above 255 take two bytes and set the size flag.
		int pageAssocSize = pageAssociation > 255 ? 2 : 1;

		int refSize = referenceSize();

		if (pageAssocSize == 2)
			header.headerPageAssocSizeFlag = 1;

		header.writeHeader(outputStream);

		for (int i = 0; i < referredSegments.size(); i++)
		{
			// referredSegments must hold Integer values; anything else fails this cast.
			ByteUtil.writeInt(outputStream, ((Integer) referredSegments.get(i))
					.intValue(), refSize);
		}

		ByteUtil.writeInt(outputStream, pageAssociation, pageAssocSize);
		ByteUtil.writeInt(outputStream, dataLength, 4);
	}
}
