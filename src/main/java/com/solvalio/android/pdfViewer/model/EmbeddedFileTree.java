/*
 * Reads and edits the embedded-files name tree of a PDF document catalog. The constructor walks
 * Names, then EmbeddedFiles, then every Kids branch, and wraps each file specification it finds as
 * an EmbeddedFile in the files list. addFile creates any missing Names and EmbeddedFiles
 * dictionaries in the catalog copy. It then builds a Filespec with a compressed embedded stream,
 * imports that stream through the parser, and adds or replaces the tree entry. removeFile deletes
 * the first pair that matches by name and size. Both edits follow only the first kid of a non-leaf
 * node, and neither changes the files list.
 */
package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.IEmbeddedFile;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.NumberParser;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class EmbeddedFileTree {

	private static final String namesKey = "Names"; //$NON-NLS-1$
	private static final String embeddedFilesKey = "EmbeddedFiles"; //$NON-NLS-1$
	private static final String kidsKey = "Kids"; //$NON-NLS-1$

	
	/**
	 * Filled only by the constructor; later addFile and removeFile calls leave it as it was.
	 */
	private Vector<IEmbeddedFile> files = new Vector<IEmbeddedFile>();
	/**
	 * Returns null only when the tree node has no Names array and an empty Kids array, because a
	 * node with neither array gets a fresh Names array.
	 */
	public IEmbeddedFile addFile(XRefParser parser, File data, PdfDictionary catalogCopy) throws IOException, PDFException {
		PdfDictionary names = (PdfDictionary) catalogCopy.getResolved(namesKey);
		if (names == null){
			names = new PdfDictionary();
			catalogCopy.put(namesKey, names);
		}
		PdfDictionary tree = (PdfDictionary)names.getResolved(embeddedFilesKey);
		if (tree == null){
			tree = new PdfDictionary();
			names.put(embeddedFilesKey, tree);
		}
		IEmbeddedFile newFile = insertFile(parser, data, tree);
		return newFile;
	}
	/**
	 * Hands out the live vector, so changes made by callers show up here.
	 */
	public Vector<IEmbeddedFile> getFiles() {
		return files;
	}
	/**
	 * Walks the tree depth first, taking a node's own Names pairs before recursing into all of its
	 * kids.
	 */
	private void collectFiles(PdfDictionary tree) throws PDFException {
		// the Names array holds key/value pairs, the value being the file specification
		PdfArray names = (PdfArray) tree.getResolved("Names"); //$NON-NLS-1$
		if (names != null) {
			// Entries are key/value pairs, so i steps over keys and i + 1 is the file
			// specification.
			for (int i = 0; i < names.size(); i += 2) {
				PdfDictionary embeddedFile = (PdfDictionary) names.getObject(i + 1);
				// Fallback name used when the specification has no F entry: the pair starting at i
				// = 2 becomes "file2".
				String name = "file" + i; //$NON-NLS-1$
				if (embeddedFile != null) { 
					PdfString fileName = (PdfString) embeddedFile.getResolvedIgnoreCase("F"); //$NON-NLS-1$
					if (fileName != null){
						name = fileName.getText();
					}
					PdfDictionary embedded = (PdfDictionary) embeddedFile.getResolvedIgnoreCase("EF"); //$NON-NLS-1$
					PDFStream stream = null;
					if (embedded != null){
						stream = (PDFStream) embedded.getResolvedIgnoreCase("F"); //$NON-NLS-1$
					}
					// The stream is still null here when EF or its F entry is absent, and it is
					// wrapped anyway.
					EmbeddedFile newFile = new EmbeddedFile(name, new FlateStream(stream));
					files.add(newFile);
				}
			}
		}
		PdfArray kids = (PdfArray) tree.getResolved("Kids");  //$NON-NLS-1$
		if (kids != null){
			for (int i = 0; i < kids.size(); i++){
				PdfDictionary kid = (PdfDictionary) kids.getObject(i);
				collectFiles(kid);
			}
		}
	}
	public boolean removeFile(IEmbeddedFile file, PdfDictionary catalogCopy) throws IOException, PDFException {
		PdfDictionary names = (PdfDictionary) catalogCopy.getResolved(namesKey);
		if (names != null){
			PdfDictionary tree = (PdfDictionary)names.getResolved(embeddedFilesKey);
			if (tree != null){
				return removeFileFromTree(tree, file);
			}
		}
		return false;
	}
	/**
	 * A pair matches only when its F name equals the file's name via NumberParser.equalsAsString
	 * and the sizes are equal, the size being read through an EmbeddedFile built from the entry.
	 */
	private boolean removeFileFromTree(PdfDictionary tree, IEmbeddedFile file) throws IOException, PDFException {
		PdfArray names = (PdfArray) tree.getResolved("Names"); //$NON-NLS-1$
		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfDictionary embeddedFile = (PdfDictionary) names.getObject(i + 1);
				if (embeddedFile != null){
					PdfString fileName = (PdfString) embeddedFile.getResolvedIgnoreCase("F"); //$NON-NLS-1$
					String name = null;
					if (fileName != null){
						name = fileName.getText();
					}
					PdfDictionary embedded = (PdfDictionary) embeddedFile.getResolvedIgnoreCase("EF"); //$NON-NLS-1$
					PDFStream stream = null;
					if (embedded != null){
						stream = (PDFStream) embedded.getResolvedIgnoreCase("F"); //$NON-NLS-1$
					}
					EmbeddedFile newFile = new EmbeddedFile(name, new FlateStream(stream));
					if (NumberParser.equalsAsString(name, file.getFileName()) && file.getSize() == newFile.getSize()){
						// removes both the key and the value of the pair
						names.remove(i);
						// After the key at i is removed, the value shifts down to i, so the same
						// index is removed again.
						names.remove(i);
						return true;
					}
				}
			}
		}
		PdfArray kids = (PdfArray) tree.getResolved("Kids");  //$NON-NLS-1$
		// Only the first kid is searched, so a match deeper in a later branch returns false.
		if (kids != null && kids.size() > 0){
			PdfDictionary kid = (PdfDictionary) kids.getObject(0);
			return removeFileFromTree(kid, file);
		}
		return false;
	}
	/**
	 * Leaves files empty when the catalog has no Names or EmbeddedFiles dictionary.
	 */
	public EmbeddedFileTree(PdfDictionary catalogCopy) throws PDFException{
		PdfDictionary names = (PdfDictionary) catalogCopy.getResolved(namesKey);
		if (names == null){
			return;
		}
		PdfDictionary tree = (PdfDictionary)names.getResolved(embeddedFilesKey);
		if (tree == null){
			return;
		}
		collectFiles(tree);
	}
	private IEmbeddedFile insertFile(XRefParser parser, File data, PdfDictionary tree) throws IOException, PDFException {
		PdfArray names = (PdfArray) tree.getResolved("Names"); //$NON-NLS-1$
		PdfArray kids = (PdfArray) tree.getResolved("Kids");  //$NON-NLS-1$
		// A node with neither array becomes a leaf holding a new empty Names array.
		if (names == null && kids == null){
			names = new PdfArray();
			tree.put("Names", names); //$NON-NLS-1$
		}
		if (names != null) {
			// value slot of an existing entry with the same file name, or -1
			int insert = -1;
			for (int i = 0; i < names.size(); i += 2) {
				PdfDictionary embeddedFile = (PdfDictionary) names.getObject(i + 1);
				if (embeddedFile != null){
					PdfString fileName = (PdfString) embeddedFile.getResolvedIgnoreCase("F"); //$NON-NLS-1$
					if (fileName != null){
						// Matching is by file name alone, and the first equal name wins.
						if (NumberParser.equalsAsString(fileName.getText(), data.getName())){
							insert = i + 1;
							break;
						}
					}
				}
			}
			PdfDictionary fileStream = new PdfDictionary();
			fileStream.put("Type", new PdfName("Filespec")); //$NON-NLS-1$ //$NON-NLS-2$
			fileStream.put("F", new PdfString(data.getName())); //$NON-NLS-1$
			FileData fileData = new FileData(data);
			PdfDictionary params = new PdfDictionary();
			// The length is cast to int, so a file longer than Integer.MAX_VALUE bytes gets a
			// wrapped value.
			params.put("Size", new PdfInteger((int) data.length())); //$NON-NLS-1$
			byte[] checksum = fileData.getChecksum();
			PdfString checksumString = new PdfString(checksum, 1);
			params.put("CheckSum", checksumString); //$NON-NLS-1$
			PDFStream fileStreamObject = new PDFStream();
			fileStreamObject.put("Type", new PdfName("EmbeddedFile")); //$NON-NLS-1$ //$NON-NLS-2$
			fileStreamObject.put("Params", params); //$NON-NLS-1$
			fileStreamObject.put("Filter", new PdfName("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
			// The data is stored already compressed, which agrees with the FlateDecode filter
			// declared above.
			fileStreamObject.setStreamData(fileData.getCompressedData());
			// The stream goes in as an indirect object, and EF's F entry holds the returned
			// reference.
			PdfReference newStream = parser.importObject((PdfObject) fileStreamObject);
			PdfDictionary embedded = new PdfDictionary();
			embedded.put("F", newStream); //$NON-NLS-1$
			fileStream.put("EF", embedded); //$NON-NLS-1$
			// With no name match, a new key and specification pair is appended; otherwise only the
			// value at insert is replaced, and the existing key stays.
			if (insert == -1){
				names.add(new PdfString(data.getName()));
				names.add(fileStream);
			} else {
				names.remove(insert);
				names.insert(fileStream, insert);
			}
			// The returned file wraps the in-memory stream object rather than the imported
			// reference.
			return new EmbeddedFile(data.getName(), new FlateStream(fileStreamObject));
		}
		// A node without Names descends only into its first kid.
		if (kids != null && kids.size() > 0){
			PdfDictionary kid = (PdfDictionary) kids.getObject(0);
			return insertFile(parser, data, kid);
		}
		return null;
	}
}
