/*
 * Builds the relative, slash-separated path from a data file's folder to a PDF file. It splits
 * both absolute paths into name parts and skips their common leading parts. It then climbs with
 * "../" for each remaining folder part and descends to the PDF.
 */
package com.solvalio.android.pdf.output;

import java.io.File;

/**
 * File name helpers for form data exports.
 */
public class PathUtils {

	/**
	 * The path of the PDF file relative to the folder of the data file, with '/' between the
	 * parts, as the F entry of an FDF or the href of an XFDF/XDP names it. For example, data file
	 * /a/b/data.fdf and PDF /a/c/form.pdf give "../c/form.pdf". Null when there is no PDF file.
	 */
	public static String relativeName(File dataFile, File pdfFile) {
		if (pdfFile == null) {
			return null;
		}
		File dir = dataFile.getAbsoluteFile().getParentFile();
		String[] from = dir == null ? new String[0] : parts(dir);
		String[] to = parts(pdfFile.getAbsoluteFile());

		// The PDF's last part, its file name, is never counted as common, so the result always
		// ends with the name even when a folder part matches it.
		int common = 0;
		while (common < from.length && common < to.length - 1 && from[common].equals(to[common])) {
			common++;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = common; i < from.length; i++) {
			sb.append("../");
		}
		for (int i = common; i < to.length; i++) {
			sb.append(to[i]);
			if (i < to.length - 1) {
				sb.append('/');
			}
		}
		return sb.toString();
	}

	/**
	 * Splits a path into its non-empty names. Separators become '/', leading slashes are dropped,
	 * and a run of slashes counts as one. A root path gives an empty array.
	 */
	private static String[] parts(File file) {
		String path = file.getPath().replace(File.separatorChar, '/');
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path.length() == 0 ? new String[0] : path.split("/+");
	}
}
