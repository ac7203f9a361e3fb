/*
 * Builds, once at class load, four FontMetrics objects that hold vertical metrics and a table of
 * advance widths indexed by code. The regular table is filled entry by entry. The bold, italic and
 * symbol metrics point to that same array rather than to copies, so only their ascent and descent
 * values differ. A width is read by indexing m_Advance with a code from 0 to 255, and codes never
 * assigned read as 0. The fields are public, static and not final, so any caller can replace or
 * edit them, and an edit to one table entry shows through all four objects.
 */
package com.solvalio.android.pdfProcess.fonts;

public class StandardFonts2
{
	/**
	 * Reassigning this field later leaves the other three objects untouched; they keep the array
	 * built in the static block.
	 */
	public static FontMetrics regularMetrics;
	
	public static FontMetrics boldMetrics;
	
	public static FontMetrics italicMetrics;

	public static FontMetrics symbolMetrics;
	
	/**
	 * Runs once when the class is first initialized, so a caller reading any of the four fields
	 * through this class sees them already filled.
	 */
	static
	{
		//Advance widths are indexed by character code.
		regularMetrics = new FontMetrics();
		// Here ascent equals max ascent (820) and descent equals max descent (143), so either pair
		// gives the same extent; the other three objects differ on this point.
		regularMetrics.m_Ascent = 820;
		regularMetrics.m_Descent = 143;
		regularMetrics.m_MaxAscent = 820;
		regularMetrics.m_MaxDescent = 143;
		// A new int array starts as all zeros, so every code not assigned below reads as width 0:
		// 0 to 31, 127, 142 to 160, 240 and 255. Indexing with a negative code or one above 255
		// throws ArrayIndexOutOfBoundsException, so a signed Java byte must be masked with 0xFF
		// first. For example, byte 0xE1 is -31, and masking gives 225, whose width is 828.
		regularMetrics.m_Advance = new int[256];
		
		// A run's total advance is the sum of its entries; for example, codes 32, 33 and 65 give
		// 278 + 974 + 692 = 1944 in the table's units.
		regularMetrics.m_Advance[32] = 278;
		regularMetrics.m_Advance[33] = 974;
		regularMetrics.m_Advance[34] = 961;
		regularMetrics.m_Advance[35] = 974;
		regularMetrics.m_Advance[36] = 980;
		regularMetrics.m_Advance[37] = 719;
		regularMetrics.m_Advance[38] = 789;
		regularMetrics.m_Advance[39] = 790;
		regularMetrics.m_Advance[40] = 791;
		regularMetrics.m_Advance[41] = 690;
		regularMetrics.m_Advance[42] = 960;
		regularMetrics.m_Advance[43] = 939;
		regularMetrics.m_Advance[44] = 549;
		regularMetrics.m_Advance[45] = 855;
		regularMetrics.m_Advance[46] = 911;
		regularMetrics.m_Advance[47] = 933;
		regularMetrics.m_Advance[48] = 911;
		regularMetrics.m_Advance[49] = 945;
		regularMetrics.m_Advance[50] = 974;
		regularMetrics.m_Advance[51] = 755;
		regularMetrics.m_Advance[52] = 846;
		regularMetrics.m_Advance[53] = 762;
		regularMetrics.m_Advance[54] = 761;
		regularMetrics.m_Advance[55] = 571;
		regularMetrics.m_Advance[56] = 677;
		regularMetrics.m_Advance[57] = 763;
		regularMetrics.m_Advance[58] = 760;
		regularMetrics.m_Advance[59] = 759;
		regularMetrics.m_Advance[60] = 754;
		regularMetrics.m_Advance[61] = 494;
		regularMetrics.m_Advance[62] = 552;
		regularMetrics.m_Advance[63] = 537;
		regularMetrics.m_Advance[64] = 577;
		regularMetrics.m_Advance[65] = 692;
		regularMetrics.m_Advance[66] = 786;
		regularMetrics.m_Advance[67] = 788;
		regularMetrics.m_Advance[68] = 788;
		regularMetrics.m_Advance[69] = 790;
		regularMetrics.m_Advance[70] = 793;
		regularMetrics.m_Advance[71] = 794;
		regularMetrics.m_Advance[72] = 816;
		regularMetrics.m_Advance[73] = 823;
		regularMetrics.m_Advance[74] = 789;
		regularMetrics.m_Advance[75] = 841;
		regularMetrics.m_Advance[76] = 823;
		regularMetrics.m_Advance[77] = 833;
		regularMetrics.m_Advance[78] = 816;
		regularMetrics.m_Advance[79] = 831;
		regularMetrics.m_Advance[80] = 923;
		regularMetrics.m_Advance[81] = 744;
		regularMetrics.m_Advance[82] = 723;
		regularMetrics.m_Advance[83] = 749;
		regularMetrics.m_Advance[84] = 790;
		regularMetrics.m_Advance[85] = 792;
		regularMetrics.m_Advance[86] = 695;
		regularMetrics.m_Advance[87] = 776;
		regularMetrics.m_Advance[88] = 768;
		regularMetrics.m_Advance[89] = 792;
		regularMetrics.m_Advance[90] = 759;
		regularMetrics.m_Advance[91] = 707;
		regularMetrics.m_Advance[92] = 708;
		regularMetrics.m_Advance[93] = 682;
		regularMetrics.m_Advance[94] = 701;
		regularMetrics.m_Advance[95] = 826;
		regularMetrics.m_Advance[96] = 815;
		regularMetrics.m_Advance[97] = 789;
		regularMetrics.m_Advance[98] = 789;
		regularMetrics.m_Advance[99] = 707;
		regularMetrics.m_Advance[100] = 687;
		regularMetrics.m_Advance[101] = 696;
		regularMetrics.m_Advance[102] = 689;
		regularMetrics.m_Advance[103] = 786;
		regularMetrics.m_Advance[104] = 787;
		regularMetrics.m_Advance[105] = 713;
		regularMetrics.m_Advance[106] = 791;
		regularMetrics.m_Advance[107] = 785;
		regularMetrics.m_Advance[108] = 791;
		regularMetrics.m_Advance[109] = 873;
		regularMetrics.m_Advance[110] = 761;
		regularMetrics.m_Advance[111] = 762;
		regularMetrics.m_Advance[112] = 762;
		regularMetrics.m_Advance[113] = 759;
		regularMetrics.m_Advance[114] = 759;
		regularMetrics.m_Advance[115] = 892;
		regularMetrics.m_Advance[116] = 892;
		regularMetrics.m_Advance[117] = 788;
		regularMetrics.m_Advance[118] = 784;
		regularMetrics.m_Advance[119] = 438;
		regularMetrics.m_Advance[120] = 138;
		regularMetrics.m_Advance[121] = 277;
		regularMetrics.m_Advance[122] = 415;
		regularMetrics.m_Advance[123] = 392;
		regularMetrics.m_Advance[124] = 392;
		regularMetrics.m_Advance[125] = 668;
		regularMetrics.m_Advance[126] = 668;
		// Code 127 is skipped, so it keeps width 0.
		regularMetrics.m_Advance[128] = 390;
		regularMetrics.m_Advance[129] = 390;
		regularMetrics.m_Advance[130] = 317;
		regularMetrics.m_Advance[131] = 317;
		regularMetrics.m_Advance[132] = 276;
		regularMetrics.m_Advance[133] = 276;
		regularMetrics.m_Advance[134] = 509;
		regularMetrics.m_Advance[135] = 509;
		regularMetrics.m_Advance[136] = 410;
		regularMetrics.m_Advance[137] = 410;
		regularMetrics.m_Advance[138] = 234;
		regularMetrics.m_Advance[139] = 234;
		regularMetrics.m_Advance[140] = 334;
		regularMetrics.m_Advance[141] = 334;
		// Codes 142 through 160 are skipped and keep width 0.
		regularMetrics.m_Advance[161] = 732;
		regularMetrics.m_Advance[162] = 544;
		regularMetrics.m_Advance[163] = 544;
		regularMetrics.m_Advance[164] = 910;
		regularMetrics.m_Advance[165] = 667;
		regularMetrics.m_Advance[166] = 760;
		regularMetrics.m_Advance[167] = 760;
		regularMetrics.m_Advance[168] = 776;
		regularMetrics.m_Advance[169] = 595;
		regularMetrics.m_Advance[170] = 694;
		regularMetrics.m_Advance[171] = 626;
		// Codes 172 through 211 all share the width 788.
		regularMetrics.m_Advance[172] = 788;
		regularMetrics.m_Advance[173] = 788;
		regularMetrics.m_Advance[174] = 788;
		regularMetrics.m_Advance[175] = 788;
		regularMetrics.m_Advance[176] = 788;
		regularMetrics.m_Advance[177] = 788;
		regularMetrics.m_Advance[178] = 788;
		regularMetrics.m_Advance[179] = 788;
		regularMetrics.m_Advance[180] = 788;
		regularMetrics.m_Advance[181] = 788;
		regularMetrics.m_Advance[182] = 788;
		regularMetrics.m_Advance[183] = 788;
		regularMetrics.m_Advance[184] = 788;
		regularMetrics.m_Advance[185] = 788;
		regularMetrics.m_Advance[186] = 788;
		regularMetrics.m_Advance[187] = 788;
		regularMetrics.m_Advance[188] = 788;
		regularMetrics.m_Advance[189] = 788;
		regularMetrics.m_Advance[190] = 788;
		regularMetrics.m_Advance[191] = 788;
		regularMetrics.m_Advance[192] = 788;
		regularMetrics.m_Advance[193] = 788;
		regularMetrics.m_Advance[194] = 788;
		regularMetrics.m_Advance[195] = 788;
		regularMetrics.m_Advance[196] = 788;
		regularMetrics.m_Advance[197] = 788;
		regularMetrics.m_Advance[198] = 788;
		regularMetrics.m_Advance[199] = 788;
		regularMetrics.m_Advance[200] = 788;
		regularMetrics.m_Advance[201] = 788;
		regularMetrics.m_Advance[202] = 788;
		regularMetrics.m_Advance[203] = 788;
		regularMetrics.m_Advance[204] = 788;
		regularMetrics.m_Advance[205] = 788;
		regularMetrics.m_Advance[206] = 788;
		regularMetrics.m_Advance[207] = 788;
		regularMetrics.m_Advance[208] = 788;
		regularMetrics.m_Advance[209] = 788;
		regularMetrics.m_Advance[210] = 788;
		regularMetrics.m_Advance[211] = 788;
		regularMetrics.m_Advance[212] = 894;
		regularMetrics.m_Advance[213] = 838;
		regularMetrics.m_Advance[214] = 1016;
		regularMetrics.m_Advance[215] = 458;
		regularMetrics.m_Advance[216] = 748;
		regularMetrics.m_Advance[217] = 924;
		regularMetrics.m_Advance[218] = 748;
		regularMetrics.m_Advance[219] = 918;
		regularMetrics.m_Advance[220] = 927;
		regularMetrics.m_Advance[221] = 928;
		regularMetrics.m_Advance[222] = 928;
		regularMetrics.m_Advance[223] = 834;
		regularMetrics.m_Advance[224] = 873;
		regularMetrics.m_Advance[225] = 828;
		regularMetrics.m_Advance[226] = 924;
		regularMetrics.m_Advance[227] = 924;
		regularMetrics.m_Advance[228] = 917;
		regularMetrics.m_Advance[229] = 930;
		regularMetrics.m_Advance[230] = 931;
		regularMetrics.m_Advance[231] = 463;
		regularMetrics.m_Advance[232] = 883;
		regularMetrics.m_Advance[233] = 836;
		regularMetrics.m_Advance[234] = 836;
		regularMetrics.m_Advance[235] = 867;
		regularMetrics.m_Advance[236] = 867;
		regularMetrics.m_Advance[237] = 696;
		regularMetrics.m_Advance[238] = 696;
		regularMetrics.m_Advance[239] = 874;
		// Code 240 is skipped and keeps width 0, even though its neighbours 239 and 241 both hold
		// 874.
		regularMetrics.m_Advance[241] = 874;
		regularMetrics.m_Advance[242] = 760;
		regularMetrics.m_Advance[243] = 946;
		regularMetrics.m_Advance[244] = 771;
		regularMetrics.m_Advance[245] = 865;
		regularMetrics.m_Advance[246] = 771;
		regularMetrics.m_Advance[247] = 888;
		regularMetrics.m_Advance[248] = 967;
		regularMetrics.m_Advance[249] = 888;
		regularMetrics.m_Advance[250] = 831;
		regularMetrics.m_Advance[251] = 873;
		regularMetrics.m_Advance[252] = 927;
		regularMetrics.m_Advance[253] = 970;
		// Code 255, the last index, is not set and keeps width 0.
		regularMetrics.m_Advance[254] = 918;
		
		//Bold font uses the same widths as regular.
		boldMetrics = new FontMetrics();
		// Unlike regular, the plain and max pairs differ here: 962 and 228 against 718 and 207.
		// Which pair a caller reads therefore changes the extent it gets.
		boldMetrics.m_Ascent = 962;
		boldMetrics.m_Descent = 228;
		boldMetrics.m_MaxAscent = 718;
		boldMetrics.m_MaxDescent = 207;
		// Assigns the array reference, not a copy, so writing bold's m_Advance[32] also changes
		// the width of code 32 for regular, italic and symbol.
		boldMetrics.m_Advance = regularMetrics.m_Advance;
		
		//Italic font uses the same widths as regular.
		italicMetrics = new FontMetrics();
		// Only these four values set italic apart, and its max pair, 718 and 207, matches bold and
		// symbol.
		italicMetrics.m_Ascent = 931;
		italicMetrics.m_Descent = 225;
		italicMetrics.m_MaxAscent = 718;
		italicMetrics.m_MaxDescent = 207;
		italicMetrics.m_Advance = regularMetrics.m_Advance;
		
		//Symbol font uses the same widths as regular.
		symbolMetrics = new FontMetrics();
		// Uses the same four numbers as bold but is a separate FontMetrics object, so changing a
		// vertical value on one does not affect the other.
		symbolMetrics.m_Ascent = 962;
		symbolMetrics.m_Descent = 228;
		symbolMetrics.m_MaxAscent = 718;
		symbolMetrics.m_MaxDescent = 207;
		// Fourth holder of the shared array; replacing m_Advance on one object with a new array
		// detaches only that object.
		symbolMetrics.m_Advance = regularMetrics.m_Advance;
	}
}
