package com.solvalio.android.pdfProcess.writer;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.content.DirectObjectEntry;
import com.solvalio.android.pdf.content.RandomAccessContent;
import com.solvalio.android.pdf.content.XRefEntry;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber2;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdf.source.EmptyPDFSource;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdfProcess.metadata.XRefTable;
import com.solvalio.android.pdfProcess.signature.SignatureDictionary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * This class allows the manipulation of a PDF document. This class is intended
 * to create an object from an existing PDF file. The user can then add new
 * objects and manipulate existing ones. Finally, the user can either overwrite
 * the exiting file or create a new file containing the new content.
 */
public class IncrementalDocument extends XRefParser
{
	/**
	 * Every written object is encrypted with this handler; the trailer is written without one.
	 */
	private PDFDecryptor securityHandler;
	
	/**
	 * When set, saves write new content even with an empty cache; each save that writes clears it.
	 */
	private boolean modified2;
	/**
	 * Objects created or cached since the last incremental save, keyed by reference;
	 * writeNewContent appends exactly these. Null and empty both mean nothing to append.
	 */
	private Hashtable objectCache;
	
	//Header information:
	private String header = "%PDF-";

	/**
	 * Initialize an empty document object
	 * 
	 * @param fileId
	 *            the document ID array
	 */
	public IncrementalDocument(PdfArray fileId)
	{
		super();
		
		source = new EmptyPDFSource();
		
		// Initialize entry table:
		entries = new Hashtable();
		objectCount = 0;

		// default catalog
		PdfDictionary catalog = new PdfDictionary();
		catalog.put("Type", new PdfName("Catalog"));
		// Goes through the override, so the catalog also lands in objectCache.
		PdfObject rootRef = createRef(catalog);
		
		// default trailer
		trailer = new PdfDictionary();
		// Placeholder; each writer recomputes Size before output.
		trailer.put("Size", new PdfInteger(0));
		trailer.put("Root", rootRef);

		trailer.put("ID", fileId);
	}

	/**
	 * This is an internal-only method to create a new object reference
	 * @see XRefParser#createRef(PdfObject)
	 */
	@Override
	public PdfReference createRef(PdfObject obj)
	{
		// Add object to the list and return a reference
		PdfReference ref = super.createRef(obj);
		
		if (objectCache == null)
			objectCache = new Hashtable();
		// Every new object is queued here so the next save appends it.
		objectCache.put(ref, obj);
		
		return ref;
	}


	/**
	 * Parse a PDF file
	 * 
	 * @param source
	 *            data source to read
	 * @param pwd
	 *            password object
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public IncrementalDocument(PDFSource source, IPassword pwd)
			throws PDFException, IOException
	{
		super(source, pwd);
		
		// Same instance as decryptor, so isEncrypted() is false until encryption is changed.
		securityHandler = decryptor;
	}


	/**
	 * This is an internal-only method to cache an object
	 * @see XRefParser#cacheObject(PdfReference, PdfObject)
	 */
	@Override
	public void cacheObject(PdfReference ref, PdfObject obj) 
	{
		super.cacheObject(ref, obj);
		
		if (objectCache == null)
			objectCache = new Hashtable();
		objectCache.put(ref, obj);
	}


	/**
	 * Sets the flag that makes the next save write new content even when no
	 * objects are cached.
	 */
	public void setModified2(boolean bModified)
	{
		modified2 = bModified;
	}

	private void writeObject(PdfReference ref, PdfObject o, CountingOutputStream cos, XRefTable xref) throws IOException, PDFException
	{
		// The offset is recorded before the obj header because the table entry must point at the
		// object's first byte; it counts from cos's start, not the file's.
		xref.addEntry(ref, cos.getByteCount());
		cos.writeString(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n");
		o.writeTo(cos, securityHandler, ref.getObjectNumber(), ref.getGeneration());
		cos.writeString("\nendobj\n");
	}

	/*
	 * Write PDF header information
	 */
	private void writeHeader(CountingOutputStream cos) throws IOException
	{
		cos.writeString(header + getMajorVersion() + "." + getMinorVersion());
		cos.writeString("\n");
		// Add some high-bit characters to make it a binary file
		cos.writeString("%\u00e2\u00e3\u00cf\u00d3\n");
	}

	/*
	 * Write out these objects to the PDF
	 */
	private void writeObjects(CountingOutputStream cos, XRefTable xref) throws IOException, PDFException
	{

		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			PdfReference ref = (PdfReference) e.nextElement();
			XRefEntry xe = (XRefEntry) entries.get(ref);
			// Hashtable key order is unspecified, so object order varies; a null object gets no
			// table entry.
			PdfObject o = xe.getObject(this, decryptor, ref);
			if (o != null)
				writeObject(ref, o, cos, xref);
		}
	}

	/**
	 * Use a recursive algorithm to walk the object hierarchy starting from the
	 * root object and find all objects referenced so that we write only objects
	 * that are being used.
	 * 
	 * @param cos
	 *            output stream
	 * @param xref
	 *            XREF table to add entries to
	 * @param container
	 *            current object that we are processing
	 * @param written
	 *            list of references written so far
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	private void writeReferencedObjects(CountingOutputStream cos,
			XRefTable xref, PdfContainer container, Set<PdfReference> written)
			throws PDFException, IOException
	{
		PdfContainer.Iterator2 i = container.valueIterator();
		while (i.hasNext()) {
			PdfObject value = i.next();
			if (value instanceof PdfReference) {
				PdfReference ref = (PdfReference) value;

				// The set stops cycles from recursing forever and keeps shared objects from being
				// written twice, so a reference is added before recursing into it.
				if (!written.contains(ref)) {
					// References in streamRefs are skipped without being marked.
					if (streamRefs != null && streamRefs.contains(ref))
						continue;
					written.add(ref);

					// A reference with no entry is marked but writes nothing.
					XRefEntry xe = (XRefEntry) entries.get(ref);
					if (xe != null) {
						PdfObject o = xe.getObject(this, decryptor, ref);
						if (o != null) {
							writeObject(ref, o, cos, xref);
							if (o instanceof PdfContainer)
								writeReferencedObjects(cos, xref, (PdfContainer) o, written);
						}
					}
				}
			} else if (value instanceof PdfContainer) {
				writeReferencedObjects(cos, xref, (PdfContainer) value, written);
			}
		}
	}

	private void writeXref(XRefTable xref, CountingOutputStream cos,
			boolean incremental, long ofs) throws IOException, PDFException
	{
		// 0: cross-reference table with trailer, 1 and 2: cross-reference stream
		switch (xrefState) {
		case 0: {
			int size = xref.getMaxGeneration() + 1;

			if (incremental) {
				// Size never shrinks below the earlier trailer's value, and Prev must read
				// xrefOffset before it is overwritten below.
				size = Math.max(
						trailer.getResolvedIgnoreCase("Size").intValue(), size);
				trailer.put("Prev", new PdfNumber2(xrefOffset));
			} else
				trailer.removeIgnoreCase("prev");

			trailer.put("Size", new PdfInteger(size));

			// Offset of this table, taken before writing it; ofs adds the bytes that precede cos.
			xrefOffset = cos.getByteCount() + ofs;

			xref.writeTable(cos, ofs, !incremental);

			cos.writeString("trailer\n");
			trailer.writeTo(cos, null, -1, -1);
			cos.writeString("\n");
			break;
		}

		case 1:
		case 2: {
			xrefOffset = xref.write(this, cos, ofs, incremental ? xrefOffset : 0,
					!incremental);
			break;
		}
		}

		cos.writeString("startxref\n" + xrefOffset + "\n");
		cos.writeString("%%EOF\n");
		cos.flush();
	}

	/**
	 * Write the original PDF content to an output stream
	 * 
	 * @param os
	 *            output stream used to write the PDF content
	 * @throws IOException
	 */
	public void write(OutputStream os) throws IOException
	{
		//Just write and ignore all the modified objects.
		content.writeContents(os);
	}

	/**
	 * This method writes the modified PDF document to an output stream. With
	 * optimize set, modified objects are appended to the end of the original
	 * PDF content; otherwise all objects reachable from the trailer are written
	 * as a new file.
	 * 
	 * @param os
	 *            output stream used to write the PDF content
	 * @throws IOException
	 * @throws PDFException
	 */
	public void save(OutputStream os, boolean decompress, boolean optimize) throws IOException, PDFException
	{
		// If we don't have any objects or the only object is the header
		// then we have and empty PDF document.
		if (entries == null || entries.size() == 0)
			throw new PDFException("Empty PDF document.");
		
		//Without cached objects or modifications, copy the original content.
		if ((objectCache == null || objectCache.size() == 0) && (content != null && !modified2)) {
			// Nothing changed, so the original bytes are copied unchanged.
			content.writeContents(os);
			return;
		}

		modified2 = false;

		if (optimize && content != null) {
			// first copy the entire document
			
			content.writeContents(os);

			// cos starts counting at zero after the copy, so the original length is the offset
			// base.
			long ofs = content.length();


			CountingOutputStream cos = new CountingOutputStream(os);

			// The copy is another file, so xrefOffset keeps pointing at the source's last section,
			// which the next save links to with Prev.
			writeNewContent(cos, ofs);

			cos.flush();
			cos.close();
		} else {
			CountingOutputStream cos = new CountingOutputStream(os);

			cos.writeString(header + getMajorVersion() + "." + getMinorVersion());
			cos.writeString("\n");

			XRefTable xref = new XRefTable(false);

			HashSet written = new HashSet();

			// Only objects reachable from the trailer are written, so unreferenced objects are
			// dropped.
			writeReferencedObjects(cos, xref, trailer, written);
			
			long offset = 0;

			switch (xrefState) {
			case 1:
			case 2:
				offset = xref.write(this, cos, offset, 0, true);
				break;

			case 0: {
				offset = cos.getByteCount();

				xref.writeTable(cos, 0, true);

				// A copy, so the live trailer keeps its Size and Prev for later incremental saves.
				PdfDictionary trailer1 = (PdfDictionary) trailer.copy();
				trailer1.put("Size", new PdfInteger(xref.getMaxGeneration() + 1));
				trailer1.removeIgnoreCase("prev");

				cos.writeString("trailer\n");
				trailer1.writeTo(cos, null, -1, -1);
				cos.writeString("\n");
				break;
			}
			}

			cos.writeString("startxref\n" + offset + "\n");
			cos.writeString("%%EOF\n");
			cos.flush();
		}
	}

	/**
	 * This method writes the modified PDF document to a file and then completes
	 * the signature in the written file.
	 * 
	 * @param outputFile
	 *            path of the file to write
	 * @param sig
	 *            signature information
	 * @throws IOException
	 * @throws PDFException
	 */

	public void saveWithSignature(String outputFile, SignatureDictionary sig) throws IOException, PDFException
	{
		// Assertions run only with -ea; the null check before finishSignature still applies.
		assert (sig != null) : "Signature information is null.";

		// If we don't have any object, content or modifications in place,
		// there is nothing to save.
		if (content == null && objectCache == null)  
			throw new PDFException("Empty PDF document.");

		long dstart = 0;
		
		// If we only add annotations to pages, the original file
		// and modified object cache may be the only thing we have.

		if (objectCache == null || objectCache.size() == 0) {
			// Nothing cached: the original is copied and no signature is finished.
			OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile));
			
			content.writeContents(os);

			os.close();
			return;
		}


		OutputStream iost = new BufferedOutputStream(new FileOutputStream(outputFile));
		CountingOutputStream cos = new CountingOutputStream(iost);

		// If we have data from the original file
		if (content != null) {
			// Original bytes go straight to iost, so cos counts only appended bytes; both share
			// one buffer, so byte order holds. dstart marks where appended data starts for
			// finishSignature.
			dstart = content.length();

			// Copy the original document
			content.writeContents(iost);

			// Append any new objects
			writeNewContent(cos, content.length());
		}
		//We don't have original data.
		else {
			writeHeader(cos);

			XRefTable xref = new XRefTable(false);

			writeObjects(cos, xref);
			writeXref(xref, cos, false, 0);

			dstart = 0;

		}
		
		// The file must be closed so buffered bytes reach disk before it is reopened for the
		// signature.
		iost.close();
		
		PDFContent rac = new RandomAccessContent(new File(outputFile), "rw");

		
		// Complete the signature in the written file.
		if (sig != null)
			sig.finishSignature(dstart, rac);

		rac.close();
	}
	

	/**
	 * This method appends the cached objects, a new cross-reference section and
	 * trailer to the output stream.
	 * 
	 * @param cos
	 *            output stream used to write the PDF content
	 * @return offset of the new cross-reference section
	 * @throws PDFException
	 */

	private long writeNewContent(CountingOutputStream cos, long ofs) throws PDFException
	{

		try {
			long start = 0;
			// Offsets start at ofs only when original content precedes this output.
			if (content != null)
				start = ofs;
	
			XRefTable xref = new XRefTable(true);
	
			// A section must list an object: with nothing cached the catalog is written again.
			if (objectCache == null || objectCache.isEmpty())
				cacheObject((PdfReference) trailer.getIgnoreCase("Root"), trailer.getResolvedIgnoreCase("Root"));
			writeTableObjects(objectCache, cos, xref);
	
			// Taken before the table is written, so it points at the table's start.
			long xofs = cos.getByteCount() + start;
	
			switch (xrefState) {
			case 0: {
				xref.writeTable(cos, start, false);
				int size = Math.max(
						trailer.getResolvedIgnoreCase("Size").intValue(), xref
								.getMaxGeneration() + 1);
				trailer.put("Size", new PdfInteger(size));
				// Links this section to the previous one; the live trailer keeps the new Size and
				// Prev.
				trailer.put("Prev", new PdfNumber2(xrefOffset));
	
				cos.writeString("trailer\n");
				trailer.writeTo(cos, null, -1, -1);
				cos.writeString("\n");
				break;
			}
	
			case 1:
			case 2:
				xofs = xref.write(this, cos, start, xrefOffset, false);
				break;
			}
	
			cos.writeString("startxref\n" + xofs + "\n");
			cos.writeString("%%EOF\n");
			cos.flush();
			return xofs;
		} catch (IOException e) {
			DebugFlags.logException(e);
			// The IOException is rewrapped as a PDFException carrying its message.
			throw new PDFException("Error creating new content: " + e.getMessage());
		}
	}

	/**
	 * Enable PDF file encryption and set document parameters
	 * 
	 * @param userPwd
	 * @param ownPwd
	 * @param perms
	 * @param fileId
	 * @param len
	 */
	public void encrypt(String userPwd, String ownPwd, PDFPermissions perms,
			byte[] fileId, int len)
	{
		// initialize a security handler
		securityHandler = new PDFDecryptor(userPwd, ownPwd, perms, fileId, len);

		// update the document
		PdfObject encryptRef = trailer.getIgnoreCase("Encrypt");
		if (encryptRef != null && encryptRef instanceof PdfReference) {
			PdfReference ref = (PdfReference) encryptRef;
			
			PdfDictionary obj = securityHandler.getEncryptionDictionary();

			// An existing Encrypt reference keeps its number; its entry is replaced and the new
			// dictionary queued for writing.
			entries.put(ref, new DirectObjectEntry(obj));

			if (objectCache == null)
				objectCache = new Hashtable();
			objectCache.put(ref, obj);
		} else {
			// No reference yet, so createRef allocates one and queues it.
			PdfObject encrRef = createRef(securityHandler.getEncryptionDictionary());
			trailer.put("Encrypt", encrRef);
		}
	}

	/*
	 * Write out the given objects to the PDF
	 */
	private void writeTableObjects(Hashtable entries, CountingOutputStream cos,
			XRefTable xref) throws IOException, PDFException
	{

		// Here entries is the parameter, the object cache, not the field of the same name.
		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			PdfReference ref = (PdfReference) e.nextElement();
			PdfObject o = (PdfObject) entries.get(ref);

			xref.addEntry(ref, cos.getByteCount());
			cos.writeString(ref.getObjectNumber() + " " + ref.getGeneration()
					+ " obj\n");
			o.writeTo(cos, securityHandler, ref.getObjectNumber(), ref
					.getGeneration());
			cos.writeString("\nendobj\n");
		}
	}

	/**
	 * This method is internal only.
	 * @see XRefParser#getDecryptor()
	 */
	@Override
	public PDFDecryptor getDecryptor()
	{
		return securityHandler;
	}

	/**
	 * Return true if the security handler differs from the one the document
	 * was read with.
	 */
	public boolean isEncrypted()
	{
		// Reference comparison: true after encrypt(), and after removeEncryption() when the
		// document was read with a decryptor.
		return securityHandler != decryptor;
	}

	/**
	 * Remove the document encryption information
	 */
	public void removeEncryption()
	{
		securityHandler = null;

		// update the document
		PdfObject encryptRef = trailer.getIgnoreCase("Encrypt");
		if (encryptRef != null && encryptRef instanceof PdfReference) {
			// Dropped from both maps so it is neither written nor listed.
			entries.remove(encryptRef);
			if (objectCache != null)
				objectCache.remove(encryptRef);
		}

		// remove from trailer
		trailer.removeIgnoreCase("Encrypt");
	}

	/**
	 * This method appends the modified objects to the end of the original PDF
	 * source. This method does only the minimum work to write out the modified
	 * objects.
	 * 
	 * @throws IOException
	 * @throws PDFException
	 */
	public void saveIncremental() throws IOException, PDFException
	{
		// If we don't have any objects or the only object is the header then we
		// have and empty PDF document.
		if (entries == null || entries.size() == 0)
			throw new PDFException("Empty PDF document.");

		// Check to see that we have objects to append
		if (objectCache == null || objectCache.size() == 0) {
			// Nothing cached and not flagged, so the file is left untouched.
			if (!modified2)
				return;
		}

		// mark the document as not being modified
		modified2 = false;

		// find the number of bytes in the current file
		long ofs = content.length();

		// create a counting output stream
		CountingOutputStream cos = new CountingOutputStream(source
				.getOutputStream(true));

		// Kept so the next incremental save's Prev points here.
		xrefOffset = writeNewContent(cos, ofs);

		cos.flush();
		// After closing, content is reloaded so its length includes the new section, and the cache
		// is cleared so the next save appends only later changes.
		cos.close();

		// reset the data source and content
		content = source.getContent();

		//Clear the cache
		objectCache = null;
	}

	public PDFSource getSource() {
		return source;
	}
}
