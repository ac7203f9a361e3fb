package com.solvalio.android.pdfProcess.metadata;

import com.solvalio.android.pdf.output.NumberParser;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands user-given paths, directories and simple wildcards into sorted canonical file paths.
 */
public class FileListing {
	/**
	 * Returns the PDF file paths among the files found for the given paths.
	 */

	public static Vector getPdfFiles(Vector paths) {
		Vector allFiles = expandPaths(paths);

		if (allFiles.size() <= 0) {
			return allFiles;
		}

		// find all matching pdf files (ignore other files)
		Pattern ptn = Pattern.compile(".*\\.pdf", Pattern.CASE_INSENSITIVE);
		// Iterates backwards so that removing an index does not skip the next entry.
		for (int i = (allFiles.size() - 1); i >= 0; --i) {
			String fileName = NumberParser.toStringOrEmpty(allFiles.get(i));
			Matcher mtch = ptn.matcher(fileName);
			if (!mtch.matches()) {
				allFiles.remove(i);
			}
		}

		return allFiles;
	}

	public static Vector expandPaths(Vector paths) {
		// Sorts and deduplicates, so one file reached through two paths is listed once.
		TreeSet allFiles = new TreeSet();

		try {
			for (int i = 0; i < paths.size(); ++i) {
				String path = NumberParser.toStr(paths.get(i));
				File f = new File(path);

				if (f.exists()) {

					if (f.isDirectory()) {
						// Use directory listing if path is an actual directory
						File[] files = f.listFiles();
						for (int j = 0; files != null && j < files.length; j++) {
							// Subdirectories are skipped, not searched.
							if (!files[j].isDirectory())
								allFiles.add(files[j].getCanonicalPath());
						}
					} else {
						// if path is a specific file, just add the path of
						// that file
						allFiles.add(f.getCanonicalPath());
					}
				} else {
					// if the file does not exist then the user may have
					// entered a pattern using the wildcard '*'
					int lastSlash = path.lastIndexOf(File.separator);

					File[] matchingFiles = null;
					if (lastSlash >= 0) {

						File listDir = new File(path.substring(0, ++lastSlash));
						String wildcard = path.substring(lastSlash);

						matchingFiles = listDir.listFiles(new WildcardFileFilter(wildcard));

					} else {

						// A pattern with no separator is matched in the working directory.
						File listDir = new File(System.getProperty("user.dir"));
						matchingFiles = listDir.listFiles(new WildcardFileFilter(path));
					}

					if (matchingFiles != null) {
						for (int j = 0; j < matchingFiles.length; ++j) {
							allFiles.add(matchingFiles[j].getCanonicalPath());
						}
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return new Vector(allFiles);
	}

	/**
	 * Filters a list of files based on a wild card pattern
	 * 
	 */
	private static class WildcardFileFilter implements FileFilter {
		String wildcard;
		Pattern pattern = null;

		WildcardFileFilter(String wildcard) {
			this.wildcard = wildcard;
			compilePattern();
		}

		private void compilePattern() {
			if (wildcard != null) {

				if ("*".equals(wildcard) || "*.*".equals(wildcard))
					pattern = Pattern.compile(".*");
				else
					pattern = Pattern.compile(wildcard.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*").replaceAll("\\?", ".{1}").toLowerCase(), Pattern.CASE_INSENSITIVE);
			}
		}

		@Override
		public boolean accept(File pathname) {
			// A null wildcard accepts nothing.
			if (pattern == null) {
				return false;
			}
			if (pathname.isDirectory()) {
				return false;
			}
			Matcher m = pattern.matcher(pathname.getName());
			return m.matches();
		}
	}

}
