/*
 * Maps PDF font names to one of the fourteen standard fonts and loads an Android Typeface for
 * each. standardName strips a subset tag and tries the short aliases by exact match. Failing that,
 * it guesses the family and style from words in the name and passes them to styled. getTypeface
 * turns the resulting standard name into a Typeface, from the assets or from a system family, and
 * caches it per name.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * The standard 14 fonts of PDF, drawn with the TrueType fonts shipped in the app's assets
 * (fonts/&lt;standard name&gt;.ttf; Symbol and ZapfDingbats share fonts/Symbol.ttf). The app sets
 * mAssetMgr at start; without it the system's families stand in.
 */
public class StandardFontTF {

	/**
	 * Read on every cache miss in getTypeface. While it is null, only system families are
	 * produced, and those are cached for good.
	 */
	public static AssetManager mAssetMgr;

	/**
	 * Cache keyed by standard name. Only getTypeface touches it, under its class lock.
	 */
	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	/**
	 * Short resource names such as Helv are matched exactly and case-sensitively before any
	 * guessing from words in the name.
	 */
	private static final String[][] ALIASES = { { "Helv", "Helvetica" }, { "HeBo", "Helvetica-Bold" },
			{ "HeOb", "Helvetica-Oblique" }, { "HeBO", "Helvetica-BoldOblique" }, { "TiRo", "Times-Roman" },
			{ "TiBo", "Times-Bold" }, { "TiIt", "Times-Italic" }, { "TiBI", "Times-BoldItalic" }, { "Cour", "Courier" },
			{ "CoBo", "Courier-Bold" }, { "CoOb", "Courier-Oblique" }, { "CoBO", "Courier-BoldOblique" },
			{ "Symb", "Symbol" }, { "ZaDb", "ZapfDingbats" } };

	/**
	 * The standard font a font name stands for, such as Times-Bold for TimesNewRoman,Bold, or null
	 * when the name belongs to none of the standard families.
	 */
	public static String standardName(String name) {
		if (name == null)
			return null;
		// Drops a subset tag of six characters and a '+', so ABCDEF+Arial becomes Arial.
		if (name.length() > 7 && name.charAt(6) == '+')
			name = name.substring(7);
		for (String[] alias : ALIASES) {
			if (alias[0].equals(name))
				return alias[1];
		}
		// Example: "Times New Roman,Bold" becomes "timesnewroman,bold", which matches times and
		// bold below and yields Times-Bold.
		String lower = name.toLowerCase().replace(" ", "");
		if (lower.contains("zapf") || lower.contains("dingbat"))
			return "ZapfDingbats";
		// Only a leading symbol counts, so SymbolMT matches but a name that merely contains it
		// does not.
		if (lower.startsWith("symbol"))
			return "Symbol";
		String family;
		// Courier is tested first, so a name containing both courier and times is Courier. Arial
		// stands for Helvetica.
		if (lower.contains("courier"))
			family = "Courier";
		else if (lower.contains("times"))
			family = "Times";
		else if (lower.contains("helvetica") || lower.contains("arial"))
			family = "Helvetica";
		else
			return null;
		return styled(family, lower.contains("bold") || lower.contains("black") || lower.contains("heavy"),
				lower.contains("italic") || lower.contains("oblique"));
	}

	/**
	 * The standard font of a family (Helvetica, Times or Courier) in the given style.
	 */
	public static String styled(String family, boolean bold, boolean italic) {
		// Only Times uses Roman and Italic, so styled("Times", false, true) gives Times-Italic.
		if (family.equals("Times")) {
			if (bold)
				return italic ? "Times-BoldItalic" : "Times-Bold";
			return italic ? "Times-Italic" : "Times-Roman";
		}
		// Other families use Oblique and the bare family name, giving for example
		// Courier-BoldOblique or plain Helvetica.
		if (bold)
			return family + (italic ? "-BoldOblique" : "-Bold");
		return italic ? family + "-Oblique" : family;
	}

	/**
	 * Returns the cached Typeface for a standard name and creates it on first use. It is
	 * synchronized because the cache is shared static state.
	 */
	public static synchronized Typeface getTypeface(String standardName) {
		Typeface typeface = typefaces.get(standardName);
		if (typeface != null)
			return typeface;
		boolean symbolic = standardName.equals("Symbol") || standardName.equals("ZapfDingbats");
		if (mAssetMgr != null) {
			try {
				typeface = Typeface.createFromAsset(mAssetMgr, "fonts/" + (symbolic ? "Symbol" : standardName) + ".ttf");
			} catch (RuntimeException e) {
				// A missing or unreadable asset throws a RuntimeException, which falls through to
				// the system family.
				typeface = null;
			}
		}
		if (typeface == null) {
			Typeface family = standardName.startsWith("Times") ? Typeface.SERIF
					: standardName.startsWith("Courier") ? Typeface.MONOSPACE : Typeface.SANS_SERIF;
			// Style bits come from the name, so Times-BoldItalic gives BOLD | ITALIC on SERIF.
			// Symbol and ZapfDingbats get plain SANS_SERIF.
			int style = (standardName.contains("Bold") ? Typeface.BOLD : 0)
					| (standardName.contains("Italic") || standardName.contains("Oblique") ? Typeface.ITALIC : 0);
			typeface = Typeface.create(family, style);
		}
		// Fallbacks are cached too, so setting mAssetMgr later does not replace a name that was
		// already requested.
		typefaces.put(standardName, typeface);
		return typeface;
	}
}
