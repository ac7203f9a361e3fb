package de.melrobex.signosign.fileselector;

import java.io.File;

/**
 * FileUtils contain different implementations related to file management.
 *
 */
public class FileUtils {

	/** 
	 * the file filter for all files.
	 */
	public static final String FILTER_ALLOW_ALL = "*.*";
	
	/**
	 * Checks whether the file passes the given filters.
	 * 
	 * @param f the pathname to be tested.
	 * @return true if and only if pathname should be included. 
	 */
	public static boolean accept(File f, String[] fileFilters) {
		 // Only the first filter is compared with "*.*". If it matches, every file and directory
		 // passes. The array must hold at least one entry.
		 if(fileFilters[0].compareTo(FILTER_ALLOW_ALL)==0)
			   return true;

		   // Allow all directories (To be filtered directories should exclude the next line).
		   if (f.isDirectory())
		    return true;

		   // Check for allowed file types.
		   int filterBegin = f.getName().lastIndexOf('.');
		   // Names without a dot never pass a specific filter.
		   if (filterBegin == -1)
		    return false;

		   // The ending keeps the dot and is lowercased, e.g. "Doc.PDF" becomes ".pdf", so filters
		   // must be lowercase with a leading dot.
		   String filenameEnding = f.getName().substring(filterBegin);
		   filenameEnding = filenameEnding.toLowerCase();
		   return checkAllFilters(filenameEnding, fileFilters);
		}

	private static boolean checkAllFilters(String filterToCheck, String[] fileFilters) {
		String currentFilter;
		for(int i=0; i<fileFilters.length; i++){
			currentFilter = fileFilters[i];

			// Only exact matches pass. For "a.tar.gz", only ".gz" is compared.
			if(filterToCheck.compareTo(currentFilter)==0){
				return true;
			}
		}
		
		return false;
	}

}
