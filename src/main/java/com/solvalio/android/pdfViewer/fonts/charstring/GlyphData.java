/*
 * Plain holder of per-glyph arrays, a main entry table and subroutine tables, filled and read
 * elsewhere through public fields.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

public class GlyphData {
	public int[] leftSideBearings;
	public int[] advanceWidths;
	public int glyphCount;
	public int[] glyphOffsets;
	public int maxStackDepth = 32;
	public CharStringIndex[] subroutines;
	public CharStringIndex charStrings;
	public int[] glyphExtents;
	public int[] glyphFlags;
	public int[] subrOffsets;
	int[] glyphCodes;
	int[] glyphLengths;
	public int[][] operandStacks = new int[3][];

	public GlyphData() {
		// All three operand stacks start with 16 slots.
		operandStacks[0] = new int[16];
		operandStacks[1] = new int[16];
		operandStacks[2] = new int[16];
	}
}
