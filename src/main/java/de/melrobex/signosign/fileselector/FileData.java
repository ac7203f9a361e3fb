/*
 * Value object for one row of the file list, whose compareTo gives the list order.
 */
package de.melrobex.signosign.fileselector;

/**
 * One row of the file list: the name and its type (0 parent dir, 1 dir, 2 file, 3 PDF,
 * 4 certificate). Sorting puts the parent row first, then folders, then files, each by name.
 */
public class FileData implements Comparable<FileData> {

	private final String fileName;
	private final int fileType;

	public FileData(String fileName, int fileType) {
		this.fileName = fileName;
		this.fileType = fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public int getFileType() {
		return fileType;
	}

	@Override
	public int compareTo(FileData other) {
		// Types 2, 3 and 4 all fold into group 2, so PDFs and certificates sort among plain files.
		// Example: a folder (1) against a PDF (3) gives 1 - 2 = -1, so the folder comes first.
		// Equal groups fall back to case-insensitive name order.
		int group = Math.min(fileType, 2) - Math.min(other.fileType, 2);
		return group != 0 ? group : fileName.compareToIgnoreCase(other.fileName);
	}
}
