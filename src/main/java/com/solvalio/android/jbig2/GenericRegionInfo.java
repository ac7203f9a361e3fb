/*
 * Holds the fields of a JBIG2 generic region segment's data header. writeTo emits four 4-byte
 * integers for size and position, a combination-operator byte and a flags byte. It then writes
 * two, eight or no adaptive-template bytes, depending on typicalPrediction and template.
 */
package com.solvalio.android.jbig2;

import com.solvalio.android.bits.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;

public class GenericRegionInfo
{
	public int regionWidth;

	public int regionHeight;

	public int regionX;

	public int regionY;

	public byte externalCombOp;

	public byte padding0;

	public byte useExtension;

	public byte template;

	public byte typicalPrediction;

	public byte at1x;

	public byte at1y;

	public byte at2x;

	public byte at2y;

	public byte at3x;

	public byte at3y;

	public byte at4x;

	public byte at4y;

	public byte extendedFlag;


	/**
	 * 26 is the 16 integer bytes, the combination-operator byte, the flags byte and all eight
	 * template bytes. It matches what writeTo emits only when typicalPrediction and template are
	 * both 0.
	 */
	public static int size()
	{
		return 17 + 9;
	}

	public void writeTo(OutputStream outputStream) throws IOException
	{
		ByteUtil.writeInt(outputStream, regionWidth, 4);
		ByteUtil.writeInt(outputStream, regionHeight, 4);
		ByteUtil.writeInt(outputStream, regionX, 4);
		ByteUtil.writeInt(outputStream, regionY, 4);

		outputStream.write((byte) (externalCombOp & 7));

		// useExtension goes in bit 3, template in bits 1-2 and typicalPrediction in bit 0; for
		// example, useExtension 1 with template 0 gives 0x08.
		outputStream.write((byte) (((useExtension & 1) << 3) | ((template & 3) << 1) | typicalPrediction & 1));

		if (typicalPrediction == 0)
		{
			outputStream.write(at1x);
			outputStream.write(at1y);
			if (template == 0)
			{
				outputStream.write(at2x);
				outputStream.write(at2y);
				outputStream.write(at3x);
				outputStream.write(at3y);
				outputStream.write(at4x);
				outputStream.write(at4y);
			}
		}
	}

}
