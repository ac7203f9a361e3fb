/*
 * Encodes a bilevel image into a JBIG2 arithmetic-coded byte stream held in an EncoderContext.
 * encodeBitmap walks the rows and builds a 16-bit context for each pixel from sliding windows over
 * the current row and the two rows above. It hands each pixel and its context to encodeDecision,
 * which narrows the interval, updates that context's state byte and calls renormalize. renormalize
 * doubles the registers and, whenever shiftCount reaches zero, calls checkCarry, which settles
 * carries into the pending byte and outputs bytes through shiftOutByte or emitCarryByte. flush is
 * called once after encodeBitmap to push out the remaining bits and the closing bytes.
 */
package com.solvalio.android.jbig2;

import com.solvalio.android.bits.BitImage;
import com.solvalio.android.bits.ByteUtil;

/* JBIG2 binary image arithmetic encoder: Qe table, per-bit encoding,
   carry handling, and the 16-pixel template generic bitmap coder.  */
public class ArithmeticEncoder
{
	/**
	 * One probability state: qeValue is the interval share given to the less probable symbol, and
	 * the two indexes are the qeTable entries a context moves to after coding its more or less
	 * probable symbol.
	 */
	private static class QeEntry
	{
		char qeValue;
		byte nextIndexMps;
		byte nextIndexLps;

		public QeEntry(char qeValue, byte nextIndexMps, byte nextIndexLps)
		{
			this.qeValue = qeValue;
			this.nextIndexMps = nextIndexMps;
			this.nextIndexLps = nextIndexLps;
		}
	}

	/**
	 * Indexed by the byte each context keeps in eCtx.buffer. encodeDecision treats an index above
	 * 46 as predicting 1 and any other index as predicting 0, so a move across that boundary flips
	 * what a context predicts.
	 */
	private static QeEntry[] qeTable = new QeEntry[]{new QeEntry((char) 0x5601,
		(byte) 1, (byte) 47), new QeEntry((char) 0x3401, (byte) 2, (byte) 6),
		new QeEntry((char) 0x1801, (byte) 3, (byte) 9), new QeEntry(
		(char) 0x0AC1, (byte) 4, (byte) 12), new QeEntry((char) 0x0521,
		(byte) 5, (byte) 29), new QeEntry((char) 0x0221, (byte) 38, (byte) 33),
		new QeEntry((char) 0x5601, (byte) 7, (byte) 52), new QeEntry(
		(char) 0x5401, (byte) 8, (byte) 14), new QeEntry((char) 0x4801,
		(byte) 9, (byte) 14), new QeEntry((char) 0x3801, (byte) 10, (byte) 14),
		new QeEntry((char) 0x3001, (byte) 11, (byte) 17), new QeEntry(
		(char) 0x2401, (byte) 12, (byte) 18), new QeEntry((char) 0x1C01,
		(byte) 13, (byte) 20), new QeEntry((char) 0x1601, (byte) 29, (byte) 21),
		new QeEntry((char) 0x5601, (byte) 15, (byte) 60), new QeEntry(
		(char) 0x5401, (byte) 16, (byte) 14), new QeEntry((char) 0x5101,
		(byte) 17, (byte) 15), new QeEntry((char) 0x4801, (byte) 18, (byte) 16),
		new QeEntry((char) 0x3801, (byte) 19, (byte) 17), new QeEntry(
		(char) 0x3401, (byte) 20, (byte) 18), new QeEntry((char) 0x3001,
		(byte) 21, (byte) 19), new QeEntry((char) 0x2801, (byte) 22, (byte) 19),
		new QeEntry((char) 0x2401, (byte) 23, (byte) 20), new QeEntry(
		(char) 0x2201, (byte) 24, (byte) 21), new QeEntry((char) 0x1C01,
		(byte) 25, (byte) 22), new QeEntry((char) 0x1801, (byte) 26, (byte) 23),
		new QeEntry((char) 0x1601, (byte) 27, (byte) 24), new QeEntry(
		(char) 0x1401, (byte) 28, (byte) 25), new QeEntry((char) 0x1201,
		(byte) 29, (byte) 26), new QeEntry((char) 0x1101, (byte) 30, (byte) 27),
		new QeEntry((char) 0x0AC1, (byte) 31, (byte) 28), new QeEntry(
		(char) 0x09C1, (byte) 32, (byte) 29), new QeEntry((char) 0x08A1,
		(byte) 33, (byte) 30), new QeEntry((char) 0x0521, (byte) 34, (byte) 31),
		new QeEntry((char) 0x0441, (byte) 35, (byte) 32), new QeEntry(
		(char) 0x02A1, (byte) 36, (byte) 33), new QeEntry((char) 0x0221,
		(byte) 37, (byte) 34), new QeEntry((char) 0x0141, (byte) 38, (byte) 35),
		new QeEntry((char) 0x0111, (byte) 39, (byte) 36), new QeEntry(
		(char) 0x0085, (byte) 40, (byte) 37), new QeEntry((char) 0x0049,
		(byte) 41, (byte) 38), new QeEntry((char) 0x0025, (byte) 42, (byte) 39),
		new QeEntry((char) 0x0015, (byte) 43, (byte) 40), new QeEntry(
		(char) 0x0009, (byte) 44, (byte) 41), new QeEntry((char) 0x0005,
		(byte) 45, (byte) 42), new QeEntry((char) 0x0001, (byte) 45, (byte) 43),
		new QeEntry((char) 0x5601, (byte) 47, (byte) 1), new QeEntry(
		(char) 0x3401, (byte) 48, (byte) 52), new QeEntry((char) 0x1801,
		(byte) 49, (byte) 55), new QeEntry((char) 0x0AC1, (byte) 50, (byte) 58),
		new QeEntry((char) 0x0521, (byte) 51, (byte) 75), new QeEntry(
		(char) 0x0221, (byte) 84, (byte) 79), new QeEntry((char) 0x5601,
		(byte) 53, (byte) 6), new QeEntry((char) 0x5401, (byte) 54, (byte) 60),
		new QeEntry((char) 0x4801, (byte) 55, (byte) 60), new QeEntry(
		(char) 0x3801, (byte) 56, (byte) 60), new QeEntry((char) 0x3001,
		(byte) 57, (byte) 63), new QeEntry((char) 0x2401, (byte) 58, (byte) 64),
		new QeEntry((char) 0x1C01, (byte) 59, (byte) 66), new QeEntry(
		(char) 0x1601, (byte) 75, (byte) 67), new QeEntry((char) 0x5601,
		(byte) 61, (byte) 14), new QeEntry((char) 0x5401, (byte) 62, (byte) 60),
		new QeEntry((char) 0x5101, (byte) 63, (byte) 61), new QeEntry(
		(char) 0x4801, (byte) 64, (byte) 62), new QeEntry((char) 0x3801,
		(byte) 65, (byte) 63), new QeEntry((char) 0x3401, (byte) 66, (byte) 64),
		new QeEntry((char) 0x3001, (byte) 67, (byte) 65), new QeEntry(
		(char) 0x2801, (byte) 68, (byte) 65), new QeEntry((char) 0x2401,
		(byte) 69, (byte) 66), new QeEntry((char) 0x2201, (byte) 70, (byte) 67),
		new QeEntry((char) 0x1C01, (byte) 71, (byte) 68), new QeEntry(
		(char) 0x1801, (byte) 72, (byte) 69), new QeEntry((char) 0x1601,
		(byte) 73, (byte) 70), new QeEntry((char) 0x1401, (byte) 74, (byte) 71),
		new QeEntry((char) 0x1201, (byte) 75, (byte) 72), new QeEntry(
		(char) 0x1101, (byte) 76, (byte) 73), new QeEntry((char) 0x0AC1,
		(byte) 77, (byte) 74), new QeEntry((char) 0x09C1, (byte) 78, (byte) 75),
		new QeEntry((char) 0x08A1, (byte) 79, (byte) 76), new QeEntry(
		(char) 0x0521, (byte) 80, (byte) 77), new QeEntry((char) 0x0441,
		(byte) 81, (byte) 78), new QeEntry((char) 0x02A1, (byte) 82, (byte) 79),
		new QeEntry((char) 0x0221, (byte) 83, (byte) 80), new QeEntry(
		(char) 0x0141, (byte) 84, (byte) 81), new QeEntry((char) 0x0111,
		(byte) 85, (byte) 82), new QeEntry((char) 0x0085, (byte) 86, (byte) 83),
		new QeEntry((char) 0x0049, (byte) 87, (byte) 84), new QeEntry(
		(char) 0x0025, (byte) 88, (byte) 85), new QeEntry((char) 0x0015,
		(byte) 89, (byte) 86), new QeEntry((char) 0x0009, (byte) 90, (byte) 87),
		new QeEntry((char) 0x0005, (byte) 91, (byte) 88), new QeEntry(
		(char) 0x0001, (byte) 91, (byte) 89)};

	/**
	 * Context index under which encodeBitmap codes the per-row typical-prediction bit; its state
	 * byte lives in the same eCtx.buffer as the pixel contexts.
	 */
	private static final int SLTP_CONTEXT = 39717;

	/**
	 * Writes the previously pending byte, moves bits 19 to 26 of codeLow into pendingByte and
	 * keeps the low 19 bits, so eight more shifts fill the next byte. For example, codeLow
	 * 0x3F80000 gives pendingByte 0x7F and leaves codeLow at 0.
	 */
	private static void shiftOutByte(EncoderContext eCtx)
	{
		// byteCount starts at -1, so the first call writes nothing and the initial pendingByte
		// never reaches the output.
		if (eCtx.byteCount >= 0)
			eCtx.flushBits();

		long l = eCtx.codeLow;

		eCtx.pendingByte = (byte) (int) (l >> 19);
		eCtx.byteCount++;
		eCtx.codeLow = l & 0x7FFFF;
		eCtx.shiftCount = 8;
	}

	/**
	 * Codes one bit in the given context; the context's state byte selects Qe, and the state
	 * changes only when renormalization is needed. Worked example: interval 0x8000 with Qe 0x5601,
	 * coded as the predicted value, gives 0x29FF. That lacks bit 15 and is below Qe, so interval
	 * becomes 0x5601, and one doubling in renormalize yields 0xAC02.
	 */
	private static void encodeDecision(EncoderContext eCtx, int contextIndex,
			byte bit)
	{
		byte[] contextBuffer = eCtx.buffer;
		int iCx_I = (int) contextBuffer[contextIndex] & 0xFF;
		// The predicted value comes from the state index range alone; no separate bit is stored
		// per context.
		byte bCx_MPS = (byte) (iCx_I > 46 ? 1 : 0);
		QeEntry qeEntry = qeTable[iCx_I];
		char qCx_Qe = qeEntry.qeValue;

		if ((int) bit == (int) bCx_MPS)
		{
			char qCx_I = (char) (eCtx.interval - qCx_Qe);

			eCtx.interval = qCx_I;
			// With bit 15 still set the interval is at least 0x8000, so only codeLow moves and the
			// context keeps its state.
			if ((qCx_I & 0x8000) == 0)
			{
				// If the remainder is smaller than Qe, the predicted symbol takes the Qe part and
				// codeLow stays put; otherwise codeLow moves past the Qe part.
				if (qCx_I < qCx_Qe)
					eCtx.interval = qCx_Qe;
				else
					eCtx.codeLow += (long) qCx_Qe;

				contextBuffer[contextIndex] = qeEntry.nextIndexMps;
				renormalize(eCtx);
			}
			else
				eCtx.codeLow += (long) qCx_Qe;
		}
		else
		{
			// Less probable symbol: if the remainder after removing Qe is smaller than Qe, this
			// symbol keeps that remainder and codeLow moves past Qe; otherwise it takes Qe. Either
			// way the interval ends below 0x8000, so renormalize must shift.
			if ((eCtx.interval -= qCx_Qe) < qCx_Qe)
				eCtx.codeLow += qCx_Qe;
			else
				eCtx.interval = qCx_Qe;

			// The move to nextIndexLps may cross the index-46 boundary, which flips the context's
			// predicted value.
			contextBuffer[contextIndex] = qeEntry.nextIndexLps;
			renormalize(eCtx);
		}
	}

	/**
	 * Runs when shiftCount reaches zero and twice from flush. A pending 0xFF byte (-1 as a Java
	 * byte) cannot absorb a carry, so the next byte is taken through emitCarryByte. Otherwise bit
	 * 27 of codeLow is the carry: if it is clear, a plain shiftOutByte follows; if it is set, the
	 * carry is first added into pendingByte.
	 */
	private static void checkCarry(EncoderContext eCtx)
	{
		if (eCtx.pendingByte == -1)
			emitCarryByte(eCtx);
		else if (eCtx.codeLow < 0x8000000L)
			shiftOutByte(eCtx);
		else
		{
			eCtx.pendingByte++;
			// If adding the carry turned pendingByte into 0xFF, the following byte must go through
			// the 7-bit path.
			if (eCtx.pendingByte != -1)
				shiftOutByte(eCtx);
			else
			{
				// The carry already sits in pendingByte, so bit 27 is cleared before emitCarryByte
				// reads bits 20 to 27, leaving that byte's top bit 0.
				eCtx.codeLow &= 0x7FFFFFF;
				emitCarryByte(eCtx);
			}
		}
	}

	/**
	 * Like shiftOutByte, but it reads bits 20 to 27, keeps 20 low bits and sets shiftCount to 7,
	 * so the byte after a 0xFF is filled by seven shifts instead of eight.
	 */
	private static void emitCarryByte(EncoderContext eCtx)
	{
		if (eCtx.byteCount >= 0)
			eCtx.flushBits();

		long l = eCtx.codeLow;

		eCtx.pendingByte = (byte) (int) (l >> 20);
		eCtx.byteCount++;
		eCtx.codeLow = l & 0xFFFFF;
		eCtx.shiftCount = 7;
	}

	/**
	 * Doubles interval and codeLow at least once and keeps going until interval has bit 15 set
	 * again. Each shift counts down shiftCount, and a byte is settled when the count hits zero.
	 */
	private static void renormalize(EncoderContext eCtx)
	{
		do
		{
			// The char cast drops any bit shifted past bit 15.
			eCtx.interval = (char) (eCtx.interval << 1);
			eCtx.codeLow = eCtx.codeLow << 1;
			if (--eCtx.shiftCount == 0)
				checkCarry(eCtx);

		} while ((eCtx.interval & 0x8000) == 0);
	}

	/**
	 * Codes the rows from top to bottom with one decision per pixel. The context for pixel x packs
	 * row y-2 pixels x-2..x+2 into bits 11-15, row y-1 pixels x-3..x+3 into bits 4-10 and
	 * current-row pixels x-4..x-1 into bits 0-3. Pixels left of the image or above the first row
	 * count as 0.
	 */
	public static void encodeBitmap(EncoderContext eCtx, BitImage bitmap,
			boolean doTypicalPrediction)
	{
		// lineDuplicate carries the previous row's state across rows. Row 0 makes no comparison,
		// so its typical-prediction bit is coded as 0.
		boolean lineDuplicate = false;
		boolean lineDupChanged = false;

		for (int yIndex_I = 0; yIndex_I < bitmap.getHeight(); yIndex_I++)
		{
			long xRow_I_2 = 0;

			// Only the first word of each row above is read here; later words are loaded inside
			// the pixel loop.
			if (yIndex_I >= 2)
				xRow_I_2 = ByteUtil.readInt32(bitmap.bits,
						(yIndex_I - 2) * bitmap.rowBytes);

			long xRow_I_1 = 0;

			if (yIndex_I >= 1)
			{
				xRow_I_1 = ByteUtil.readInt32(bitmap.bits, (yIndex_I - 1)
						* bitmap.rowBytes);
				if (doTypicalPrediction)
				{
					// The whole row, pad bytes included, is compared byte for byte with the row
					// above.
					boolean lineComparison = ByteUtil.compareRegion(
							bitmap.bits, yIndex_I * bitmap.rowBytes,
							bitmap.bits, (yIndex_I - 1) * bitmap.rowBytes,
							bitmap.rowBytes) == 0;

					// the coded bit marks a change of the line-duplicate state
					lineDupChanged = lineComparison != lineDuplicate;
					lineDuplicate = lineComparison;
				}
			}

			if (doTypicalPrediction)
			{
				encodeDecision(eCtx, SLTP_CONTEXT,
						(byte) ByteUtil.toInt(lineDupChanged));
				// A row equal to the row above has only its typical-prediction bit coded.
				if (lineDuplicate)
					continue;
			}

			long xRow_I = ByteUtil.readInt32(bitmap.bits, yIndex_I
					* bitmap.rowBytes);
			char cLine = 0;

			// The windows are seeded with pixels 0..3 of row y-1 and 0..2 of row y-2, so for x=0
			// they already cover x..x+3 and x..x+2, with the left-hand positions 0.
			char cLine_I_1 = (char) (xRow_I_1 >> 28 & 15);
			char cLine_I_2 = (char) (xRow_I_2 >> 29 & 7);

			long xLine = xRow_I;
			// The word copies are shifted past the seeded pixels, so the top bit of each word is
			// always the next pixel to enter its window.
			long xLine_I_1 = ByteUtil.shiftLeftUnsigned(xRow_I_1, 4);
			long xLine_I_2 = ByteUtil.shiftLeftUnsigned(xRow_I_2, 3);

			for (int xIndex_I = 0; xIndex_I < bitmap.getWidth(); xIndex_I++)
			{
				// The top bit of the current-row word is pixel x, the bit being coded.
				byte ctxPixel = (byte) (int) ((xLine & 0xFFFFFFFF80000000L) >> 31);
				// Example: cLine_I_2 0b00111, cLine_I_1 0 and cLine 0b0001 give 7<<11 | 1 = 14337.
				int eCx_I = cLine_I_2 << 11 | cLine_I_1 << 4 | cLine;

				encodeDecision(eCtx, eCx_I, ctxPixel);
				// Each window shifts left by one pixel and takes in the top bit of its word; the
				// pixel just coded enters the current-row window.
				char c_1 = (char) (cLine_I_2 << 1);

				cLine_I_2 = (char) (c_1 | ((xLine_I_2 & 0xFFFFFFFF80000000L) >> 31));
				c_1 = (char) (cLine_I_1 << 1);
				cLine_I_1 = (char) (c_1 | ((xLine_I_1 & 0xFFFFFFFF80000000L) >> 31));
				c_1 = (char) (cLine << 1);
				cLine = (char) (c_1 | ctxPixel);

				// After step x this word must supply pixel x+4, which for x%32 == 28 is the first
				// pixel of the next word, so that word is loaded instead of shifting. Rows above
				// the image are never loaded and keep shifting in zeros.
				if (xIndex_I % 32 == 28 && yIndex_I >= 2)
					xLine_I_2 = bitmap.getWord(yIndex_I - 2,
							(xIndex_I / 32) + 1);
				else
					xLine_I_2 = ByteUtil.shiftLeftUnsigned(xLine_I_2, 1);

				// Here the next pixel needed is x+5, which starts the next word when x%32 == 27.
				if (xIndex_I % 32 == 27 && yIndex_I >= 1)
					xLine_I_1 = bitmap
							.getWord(yIndex_I - 1, (xIndex_I / 32) + 1);
				else
					xLine_I_1 = ByteUtil.shiftLeftUnsigned(xLine_I_1, 1);

				// The current row needs pixel x+1 next, which starts a new word after x%32 == 31.
				if (xIndex_I % 32 == 31)
					xLine = bitmap.getWord(yIndex_I, (xIndex_I / 32) + 1);
				else
					xLine = ByteUtil.shiftLeftUnsigned(xLine, 1);

				// These masks trim the windows to 7, 4 and 5 bits, dropping the oldest pixel.
				cLine_I_1 = (char) (cLine_I_1 & 0x7F);
				cLine = (char) (cLine & 0xF);
				cLine_I_2 = (char) (cLine_I_2 & 0x1F);
			}
		}
	}

	/**
	 * Ends the code stream. codeLow takes its low 16 bits set, lowered by 0x8000 if that reaches
	 * codeLow+interval. Two rounds of shifting and checkCarry push it out, and the last pending
	 * byte is written. A 0xFF byte is written unless the last byte already was 0xFF, and a fixed
	 * closing byte follows.
	 */
	public static void flush(EncoderContext eCtx)
	{
		long codeLowsum = eCtx.codeLow + (long) eCtx.interval;

		eCtx.codeLow |= 0xFFFF;
		if (eCtx.codeLow >= codeLowsum)
			eCtx.codeLow = eCtx.codeLow - 0x8000;

		// Shifting by the remaining shiftCount lines the next byte up exactly where checkCarry
		// reads it.
		eCtx.codeLow <<= eCtx.shiftCount;
		checkCarry(eCtx);
		eCtx.codeLow <<= eCtx.shiftCount;
		checkCarry(eCtx);
		eCtx.flushBits();

		if (eCtx.pendingByte != -1)
		{
			eCtx.pendingByte = -1;
			eCtx.flushBits();
		}

		eCtx.pendingByte = -84;
		eCtx.flushBits();
	}

}
