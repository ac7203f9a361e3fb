/*
 * Maps between PageLabel objects and an array of NumberFormat dictionaries keyed by the constants
 * below. readLabels turns each accepted dictionary into a PageLabel, and writeLabels writes labels
 * back by position, updating a dictionary already in a slot or placing a new one there.
 */
package com.solvalio.android.pdf.output;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.util.Vector;

public class PageLabel {

	public static final String SECONDARY_SUFFIX_KEY = "SS";
	public static final String PRIMARY_SUFFIX_KEY = "PS";
	public static final String PREFIX_KEY = "U";
	public static final String FIXED_DIGITS_KEY = "FD";
	public static final String FIXED_TEXT_KEY = "F";
	public static final String DIGITS_KEY = "D";
	public static final String OFFSET_KEY = "C";
	private static final String TYPE_VALUE = "NumberFormat";

	/**
	 * A null or non-array initialTree is replaced by a new empty array, which is returned. A
	 * dictionary reused from slot i keeps any key not rewritten, such as an old U when the label's
	 * prefix is null, and slots beyond labels.size() are left unchanged.
	 */
	public static PdfObject writeLabels(Vector labels, PdfObject initialTree) throws PDFException {
		PdfObject root = initialTree;
		PdfArray nums;
		if (root == null || !(root instanceof PdfArray)) {
			root = new PdfArray();
		}

		nums = (PdfArray) root;

		for (int i = 0; i < labels.size(); ++i) {
			PdfDictionary child;
			PdfObject old = null;
			if (nums.size() > i) {
				old = nums.getObject(i);
				if (old instanceof PdfDictionary) {
					child = (PdfDictionary) old;
				} else {
					old = null;
					child = new PdfDictionary();
				}
			} else {
				old = null;
				child = new PdfDictionary();
			}

			PageLabel pl = (PageLabel) labels.get(i);

			// Type, C, D and FD are always written; U, F, PS and SS only when non-null.
			child.put("Type", new PdfName(TYPE_VALUE));
			if (pl.getPrefix() != null) {
				child.put(PREFIX_KEY, new PdfString(pl.getPrefix()));
			}
			// Written as a PdfNumber; readLabels reads it back through NumberParser.toFloat.
			child.put(OFFSET_KEY, new PdfNumber(pl.getOffset()));
			if (pl.getFixedText() != null) {
				child.put(FIXED_TEXT_KEY, new PdfName(pl.getFixedText()));
			}
			child.put(DIGITS_KEY, new PdfInteger(pl.getFirstNumber()));
			child.put(FIXED_DIGITS_KEY, new PdfBoolean(pl.isFixedDigits()));
			if (pl.getPrimarySuffix() != null) {
				child.put(PRIMARY_SUFFIX_KEY, new PdfString(pl.getPrimarySuffix()));
			}
			if (pl.getSecondarySuffix() != null) {
				child.put(SECONDARY_SUFFIX_KEY, new PdfString(pl.getSecondarySuffix()));
			}

			// Only new dictionaries are stored; one reused from slot i is already in the array. A new
			// one replaces a non-dictionary in slot i, or is appended when the array ends before i.
			if (old == null) {
				nums.set(i, child);
			}
		}

		return root;
	}

	private String type = TYPE_VALUE;
	private String prefix;
	private float offset;
	private String fixedText;
	/**
	 * Stays 100 only for labels read without an integer D entry; the public constructor overwrites
	 * it.
	 */
	private int firstNumber = 100;
	private boolean fixedDigits;
	private String primarySuffix;
	private String secondarySuffix;
	
	/**
	 * Used only by readLabels, which fills the fields from a dictionary.
	 */
	private PageLabel() {}

	/**
	 * @param pfx prefix
	 * @param oset offset
	 * @param ftext fixed text
	 * @param digits number of digits
	 * @param ps primary suffix
	 * @param ss secondary suffix
	 */
	public PageLabel(String pfx, float oset, String ftext, int digits, String ps, String ss) {
		this.prefix = pfx;
		this.offset = oset;
		this.fixedText = ftext;
		this.firstNumber = digits;

		// fixedDigits is derived, not passed: it is false only when NumberParser.textEquals finds
		// pfx equal to a lone double quote.
		this.fixedDigits = !NumberParser.textEquals(pfx, "\"");

		this.primarySuffix = ps;
		this.secondarySuffix = ss;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Every element must be a PdfDictionary for the cast to succeed. Keys are matched
	 * case-insensitively; a missing D keeps 100, FD keeps false, U and F stay null, and PS or SS
	 * becomes a single space. Skipped entries shift later labels, so result indices may not match
	 * nums.
	 */
	public static Vector readLabels(PdfArray nums) throws PDFException {
		Vector vec = new Vector();

		for (int i = 0; i < nums.size(); ++i) {
			PdfDictionary child = (PdfDictionary) nums.getObject(i);

			PageLabel pl = new PageLabel();

			PdfObject pdfType = child.getResolvedIgnoreCase("Type");
			// A dictionary without Type is accepted.
			if (pdfType != null && !pdfType.isEqualTo(TYPE_VALUE))
				continue;

			pl.type = TYPE_VALUE;

			PdfObject u = child.getResolvedIgnoreCase(PREFIX_KEY);
			if (u != null && u instanceof PdfString) {
				pl.prefix = ((PdfString) u).getText();
			}

			pl.offset = NumberParser.toFloat(child.getResolvedIgnoreCase(OFFSET_KEY));

			PdfObject pdfFixed = child.getResolvedIgnoreCase(FIXED_TEXT_KEY);
			if (pdfFixed != null && pdfFixed instanceof PdfName) {
				pl.fixedText = ((PdfName) pdfFixed).toString();
			}

			PdfObject pdfFirstNumber = child.getResolvedIgnoreCase(DIGITS_KEY);
			if (pdfFirstNumber != null && pdfFirstNumber instanceof PdfInteger) {
				pl.firstNumber = NumberParser.toInt(pdfFirstNumber);
			}

			PdfObject pdfFixedDigits = child.getResolvedIgnoreCase(FIXED_DIGITS_KEY);
			if (pdfFixedDigits != null && pdfFixedDigits instanceof PdfBoolean) {
				pl.fixedDigits = NumberParser.toBoolean(pdfFixedDigits, false);
			}

			PdfObject pdfPrimarySuffix = child.getResolvedIgnoreCase(PRIMARY_SUFFIX_KEY);
			if (pdfPrimarySuffix != null && pdfPrimarySuffix instanceof PdfString) {
				pl.primarySuffix = ((PdfString) pdfPrimarySuffix).getText();
			} else {
				pl.primarySuffix = " ";
			}

			PdfObject pdfSecondarySuffix = child.getResolvedIgnoreCase(SECONDARY_SUFFIX_KEY);
			if (pdfSecondarySuffix != null && pdfSecondarySuffix instanceof PdfString) {
				pl.secondarySuffix = ((PdfString) pdfSecondarySuffix).getText();
			} else {
				pl.secondarySuffix = " ";
			}

			vec.add(pl);
		}

		return vec;
	}

	
	/**
	 * @return the type
	 */
	public String getType() {
		// Always NumberFormat, whichever constructor made the label.
		return type;
	}
	
	/**
	 * @return the firstNumber
	 */
	public int getFirstNumber() {
		return firstNumber;
	}
	
	/**
	 * @return the fixedDigits
	 */
	public boolean isFixedDigits() {
		return fixedDigits;
	}
	
	/**
	 * @return the fixedText
	 */
	public String getFixedText() {
		return fixedText;
	}
	
	/**
	 * @return the secondarySuffix
	 */
	public String getSecondarySuffix() {
		return secondarySuffix;
	}
	
	/**
	 * @return the offset
	 */
	public float getOffset() {
		return offset;
	}
	
	public String getPrimarySuffix() {
		return primarySuffix;
	}
}
