/*
 * Holds the register state of a binary arithmetic coder. The constructor sets bitInverted to the
 * opposite of bitValue, starts bytePosition at -1 and sets hasLimit only for a non-negative limit.
 */
package com.solvalio.android.jbig2;

public class CoderRegister
{
	int codeLow;

	int codeRange;

	boolean bitValue;

	boolean bitInverted;

	int shiftCount;

	int bytePosition;

	boolean hasLimit;

	int limit;


	public CoderRegister(int codeLow, int codeRange, boolean bitValue,
			int limit)
	{
		this.codeLow = codeLow;
		this.codeRange = codeRange;
		this.bitValue = bitValue;
		this.bitInverted = !bitValue;
		this.shiftCount = 0;
		this.bytePosition = -1;
		this.hasLimit = limit >= 0;
		this.limit = limit;
	}

}
