/*
 * Builds an index from PDF object numbers to the places their objects can be read from. It finds
 * startxref near the end of the content and follows the chain of classic cross-reference tables or
 * cross-reference streams through their Prev links. When that fails, it falls back to a full scan
 * with XRefScanner. The entries table is the shared state: the readers add OffsetEntry or
 * StreamObjectEntry values, getObject hands lookups to them with the decryptor, and createRef,
 * cacheObject and the import/copy helpers add DirectObjectEntry values. The constructor fixes the
 * order of steps: version header, cross-reference, document IDs, then the decryptor, which needs
 * the merged trailer.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFNull;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PDFWrapper;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.PDFTokenizer;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.source.PDFSource;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * The XRefParser class provides non-sequential access to PDF documents.  This class parses the cross-reference table
 * and makes objects available by request.
 */
public class XRefParser {
	// These are the PDF states regarding the cross reference format.
	
	/** The state of the XRef in the document has not been initialized */
	protected static final int STATE_NONE = 0;
	
	/**
	 * Assigned only after a cross-reference stream was parsed, either in readXRef or in
	 * applyIndex's missing-trailer branch; the classic table path leaves xrefState untouched.
	 */
	protected static final int STATE_TABLE = 1;
	
	/** The XRef in the document is a stream */
	protected static final int STATE_STREAM = 2;
	
	/** Cross-reference entries by reference */
	protected Hashtable entries = new Hashtable();
	
	/** Highest object number known */
	protected int objectCount;
	
	/** The document trailer, or cross-reference stream */
	protected PdfDictionary trailer;
	
	/** The current state of the XRef being parsed */
	protected int xrefState;

	/** The PDF source the parser is reading */
	protected PDFSource source;
	
	/** The PDF content */
	protected PDFContent content;

	/** Offset to the current xref being read */
	protected long xrefOffset;
	
	/** Decryptor for an encrypted document */
	protected PDFDecryptor decryptor;

	/**
	 * Set by cacheObject and setModified, and read back through isModified; nothing in the parsing
	 * code sets it.
	 */
	private boolean modified;

	/** List of xref stream references */
	protected Vector streamRefs;

	/** Object streams by object number */
	protected Hashtable objectStreams;

	/**
	 * Default used when readVersion finds no "%PDF-" header in the first 256 bytes.
	 */
	private int majorVersion = 1;
	
	private int minorVersion = 5;

	/**
	 * Trailer keys whose indirect values loadTrailerRefs must find in entries, in this order; a
	 * missing one aborts table loading.
	 */
	private static final String[] TRAILER_KEYS = { "Prev", "Root", "Encrypt" };
	
	/**
	 * Folds numBytes bytes into an int, most significant byte first; for example bytes 0x01 0x02
	 * give (1 << 8) + 2 = 258. A zero width returns 0, which lets a W field of width 0 read as 0
	 * without touching the data.
	 */
	private int readBigEndian(byte[] data, int offset, int numBytes) {
		int num = 0;
		for(int j = 0; j < numBytes; j++) {
			// Masking with 0xff keeps a signed byte such as 0x80 from becoming negative before it
			// is added.
			num = (num << 8) + (data[j + offset] & 0xff);
		}
		return num;
	}
	
	/**
	 * Create a reference for a direct object that is not known in the cross reference
	 *
	 * @param obj The object to wrap with a reference
	 *
	 * @return the created reference for the object 
	 */
	public PdfReference createRef (PdfObject obj) {
		// The new object number is one past the highest known, so an objectCount of 41 yields 42 0
		// R; objectCount itself advances, so later calls never reuse a number.
		PdfReference ref = new PdfReference(this, ++objectCount, 0);
		entries.put(ref, new DirectObjectEntry(obj));
		
		// Containers are told their new reference so later writes can identify them by it.
		if (obj instanceof PdfContainer) 
			((PdfContainer)obj).setReference(ref);
		
		return ref;
	}
	
	protected XRefParser () {
	}
	
	/**
	 * Throws before any parsing when the content is empty, since every later step reads from the
	 * content.
	 */
	public XRefParser (PDFSource source, IPassword ipass) throws PDFException, IOException {
		this.source = source;
		
		content = source.getContent();
		if (content.length() == 0)
			throw new PDFException(Localizer.getString("zerolengthdocument"));
		
		// The version must be read before the cross-reference, and the cross-reference before the
		// IDs, because readDocumentIds and the Encrypt lookup both need the trailer that readXRef
		// sets.
		readVersion ();
		readXRef ();
		readDocumentIds();

		PdfString id = getFileId ();		
		PdfObject enc = trailer.getResolved ("Encrypt");
		
		// A decryptor is created only when Encrypt resolves to a dictionary and the trailer has a
		// string first ID; otherwise decryptor stays null and getObject passes null to the
		// entries.
		if (enc != null && (id != null) && (enc instanceof PdfDictionary)) {
			((PdfDictionary)enc).setUseContext (false);
			
			// Enable the decryptor
			decryptor = new PDFDecryptor((PdfDictionary)enc, ipass, id.getBytes ());
		}
	}
	
	private void readVersion () throws IOException, PDFException {
		byte[] buf = new byte[256];
		content.read (0, buf, 0, 256);
		
		int i = 0;
		
		// Searches the first 256 bytes for "%PDF-" and takes the characters five and seven bytes
		// further on as the major and minor digits, skipping the separator between them.
		for (i = 0; i < 256; i++){
			if ((buf[i] == '%') && (buf[i+1] == 'P') && (buf[i+2] == 'D') && (buf[i+3] == 'F') && (buf[i+4] == '-')) {
				majorVersion = buf[i + 5] & 0xff;
				// Subtracting 0x30 turns an ASCII digit into its value, so "%PDF-1.7" gives major
				// 1 and minor 7.
				majorVersion -= 0x30;

				minorVersion = buf[i + 7] & 0xff;
				minorVersion -= 0x30;
				break;
			}
		}
	}


	/**
	 * Subclasses may override to provide the document root.
	 */
	public PdfContainer getRoot() {
		return null;
	}

	/**
	 * Called with the newest trailer first, so keys already present win and an older trailer only
	 * fills gaps; for a null trailer the incoming dictionary becomes the merged one as is.
	 */
	private PdfDictionary mergeTrailers (PdfDictionary trailer, PdfDictionary ref) {
		
		if (trailer == null)
			return ref;

		for (Enumeration e = ref.getKeys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();

			if (trailer.getIgnoreCase(key) == null) {
				PdfObject obj = ref.getIgnoreCase(key);
				
				// Containers are moved over to the merged trailer
				if (obj instanceof PdfContainer)
					((PdfContainer)obj).setParent(trailer);
				trailer.put (key, obj);
			}
		}
		
		return trailer;
	}

	public void setMajorVersion (int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion (int minorVersion) {
		this.minorVersion = minorVersion;
	}

	private void parseXRefStream(PDFStream stream) {
		parseXRefStream(stream, new Hashtable());
	}

	private void parseXRefStream(PDFStream stream, Hashtable visited) {
		try {
			
			// W gives the byte width of each field in a row; for W [1 2 1] every row is 1 + 2 + 1
			// = 4 bytes.
			PdfArray w = (PdfArray)stream.getResolvedIgnoreCase("W");

			int length = w.size ();
			if (length < 2)
				throw new PDFException("Invalid cross-reference stream");
			int fieldLengths[] = new int[length];
			int lineLength = 0;
			
			for (int j = 0; j < length; j++){
				fieldLengths[j] = w.getObject(j).intValue();
				// Rejects negative widths and any sum that would overflow int before it is added
				// into lineLength.
				if (fieldLengths[j] < 0 || fieldLengths[j] > Integer.MAX_VALUE - lineLength)
					throw new PDFException("Invalid cross-reference stream");
				lineLength += fieldLengths[j];
			}
			
			PdfArray indexArray = (PdfArray)stream.getResolvedIgnoreCase("Index");
			
			// Without Index the stream covers objects 0 to Size - 1, modelled as the single pair
			// [0 Size]; without a valid Size nothing is read.
			if (indexArray == null) {				
				PdfObject size = stream.getResolvedIgnoreCase("Size");
				if (size == null || !(size instanceof PdfInteger))
					return;
				
				indexArray = new PdfArray ();
				indexArray.add (new PdfInteger (0));
				indexArray.add (size);
			}
			
			byte[] data = stream.getData ();

			length = 0;
			int offset = 0;
			int fieldOffset = 0;
			
			// Index holds pairs of first object number and count; a trailing unpaired element is
			// ignored by the j+1 bound.
			for (int j = 0; j+1 < indexArray.size (); j+=2) {
				offset = indexArray.getObject(j).intValue();
				length = indexArray.getObject(j+1).intValue();
				
				for (int i = 0; i < length; i++){
					// Checks that a whole row still fits in the data before any field in it is
					// read.
					if (fieldOffset > data.length - lineLength)
						throw new PDFException("Invalid cross-reference stream");
					// This pass records only type 2 rows, meaning objects held in object streams;
					// rows of other types only advance offset and fieldOffset.
					int type = readBigEndian(data, fieldOffset, fieldLengths[0]);
					
					// Only entries of objects stored in object streams are taken from here
					if (type == 2){
						Integer objStmIndex = new Integer (readBigEndian(data, fieldOffset + fieldLengths[0], fieldLengths[1]));

						if (objectStreams == null)
							objectStreams = new Hashtable ();
						
						// One ObjectStream per container object number is shared by every entry
						// that lives in it.
						ObjectStream objStream = (ObjectStream)objectStreams.get(objStmIndex);
						
						if (objStream == null){
							objStream = new ObjectStream (objStmIndex, this);
							objectStreams.put(objStmIndex, objStream);
						}
						
						PdfReference ref = new PdfReference (this, objStmIndex, 0);
						// An entry is added only when entries already holds generation 0 of the
						// containing object stream's number; otherwise the row is passed over,
						// although the ObjectStream is still registered.
						if (entries.containsKey(ref)) {
							PdfReference ref1 = new PdfReference (this, offset, 0);
							entries.put(ref1, new StreamObjectEntry (objStream, ref1));
						}
						objectCount = Math.max(objectCount, offset);
					}
					offset++;
					fieldOffset += lineLength;
				}
			}
			
			PdfObject prev = stream.getResolvedIgnoreCase("Prev");

			// visited.put returns null only for an offset not seen before, so a Prev chain that
			// loops back stops instead of recursing forever.
			if (prev != null && prev instanceof PdfInteger && visited.put(new Integer(prev.intValue()), prev) == null) {
				int prevOffset = prev.intValue();

				PdfObject refObj = ObjectParser.parseIndirectObject(new ObjectPosition(content, prevOffset), this);
				
				if (refObj != null && refObj instanceof PDFStream) { 
					PdfObject type = ((PdfDictionary)refObj).getResolvedIgnoreCase("Type");

					// Scan previous cross reference
					if (type != null && type.isName("xref"))
						parseXRefStream((PDFStream)refObj, visited);
				}
			}
		} catch (PDFException e) {
			// Keep the entries read so far
			DebugFlags.log(e);
		}
	}
	
	/**
	 * Renumbers a foreign object into this index and then rewrites the references inside it,
	 * seeding lookup so a cycle back to the root reuses the new reference.
	 */
	public PdfReference importObject (PdfObject obj) throws PDFException {
		PdfReference newObj = createRef (obj);
		
		Hashtable lookup = new Hashtable ();
		lookup.put(obj, newObj);
		
		if (obj instanceof PdfContainer) 
			resolveRefs (obj, lookup);
		
		return newObj;
	}

	/**
	 * References already owned by this parser stay as they are; foreign ones are resolved and
	 * replaced with new local references, and lookup is keyed by the resolved object so one shared
	 * target is copied once.
	 */
	private void copyDictRefs (PdfDictionary dict, Hashtable lookup) throws PDFException{
		
		for (Enumeration e = dict.getKeys();  e.hasMoreElements(); ){
			String key = (String)e.nextElement();
			PdfObject obj = dict.getIgnoreCase(key);
			
			if (obj instanceof PdfReference) {
				PdfReference ref = (PdfReference)obj;

				if (ref.getOwner() != this) {
					// Check if we've already copied the object
					PdfObject refObj = ref.resolve();

					if (refObj != null) {
						PdfReference newRef = (PdfReference)lookup.get (refObj);

						if (newRef == null) {
							newRef = createRef (refObj);

							// The mapping is recorded before recursing so that a child pointing
							// back to this object finds it and does not create a second copy.
							lookup.put (refObj, newRef);
							
							resolveRefs (refObj, lookup);
						}
						dict.put (key, newRef);
					}else
						dict.removeIgnoreCase(key);
				}
				
			}else if  (obj instanceof PdfContainer) 
				resolveRefs (obj, lookup);
		}
	}

	/**
	 * Array counterpart of copyDictRefs; the difference is that an unresolvable foreign reference
	 * becomes a PDFNull in place, so element positions are preserved.
	 */
	private void copyArrayRefs (PdfArray arry, Hashtable lookup) throws PDFException {
		for (int i = 0; i < arry.size (); i++) {
			PdfObject obj = arry.get(i);
			
			if  (obj instanceof PdfReference) {
				PdfReference ref = (PdfReference)obj;

				if (ref.getOwner() != this) {
					PdfObject refObj = ref.resolve();
					
					if (refObj != null) {
						PdfReference newRef = (PdfReference)lookup.get(refObj);

						if (newRef != null)
							arry.set (i, newRef);
						else {
							newRef = createRef (refObj);
							lookup.put (refObj, newRef);

							resolveRefs (refObj, lookup);

							arry.set (i, newRef);
						}
					}else
						arry.set (i, new PDFNull ());
				}
				
			}else if  (obj instanceof PdfContainer) {
				resolveRefs (obj, lookup);
			}
		}
	}

	/**
	 * Returns null for a reference with no entry; otherwise the entry produces the object, with
	 * the current decryptor (possibly null) passed along.
	 */
	public PdfObject getObject(PdfReference objRef) throws PDFException {
		XRefEntry ref = (XRefEntry)entries.get(objRef);

		if (ref != null)
			return ref.getObject(this, decryptor , objRef);
		
		return null;
	}

	
	/**
	 * Non-container values need no walk, since only dictionaries and arrays can hold references.
	 */
	private void copyObjectRefs (PdfObject obj, Hashtable lookup) throws PDFException {
		if (obj instanceof PdfDictionary)
			resolveDictRefs ((PdfDictionary)obj, lookup);
		else if (obj instanceof PdfArray)
			resolveArrayRefs ((PdfArray)obj, lookup);
	}
	
	/**
	 * Unlike importObject, lookup here is keyed by the source reference, so callers that copy
	 * several objects from one document can share lookup and keep shared targets shared.
	 */
	public PdfReference copyObject (PdfReference objRef, PdfObject obj, Hashtable lookup) throws PDFException {
		
		// Wrappers are unwrapped first so the entry holds the underlying object and not the
		// wrapper.
		if (obj instanceof PDFWrapper)
			obj = ((PDFWrapper)obj).unwrap();
		
		PdfReference newObj = createRef (obj);
		
		// Update the source reference if there is one
		if (objRef != null)
			lookup.put (objRef, newObj);
		
		// If we are a composite type scan the structure
		if (obj instanceof PdfContainer) 
			copyObjectRefs (obj, lookup);
		
		return newObj;
	}
	
	/**
	 * For each foreign reference the source reference is looked up first; a repeat returns the
	 * already allocated local reference without resolving the object again.
	 */
	private void resolveDictRefs (PdfDictionary dict, Hashtable lookup) throws PDFException {

		for (Enumeration e = dict.getKeys();  e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			PdfObject obj = dict.getIgnoreCase(key);

			if (obj instanceof PdfReference) {
				PdfReference ref = (PdfReference)obj;

				if (ref.getOwner() != this) {
					PdfReference newRef = (PdfReference)lookup.get(ref);

					if (newRef == null) {
						PdfObject refObj = ref.resolve();
						
						if (refObj != null) {
							if (refObj instanceof PDFWrapper)
								refObj = ((PDFWrapper)refObj).unwrap();
							
							newRef = createRef (refObj);
							
							// Registering before copyObjectRefs makes cyclic structures terminate
							// on the second visit.
							lookup.put (ref, newRef);
							
							dict.put (key, newRef);
							
							copyObjectRefs (refObj, lookup);
						}else
							dict.removeIgnoreCase(key);
						
					}else
						dict.put (key, newRef);
					
				}
			}else if (obj instanceof PdfContainer) {
				// An embedded wrapper is replaced in the dictionary by the object it wraps before
				// that object is walked.
				if (obj instanceof PDFWrapper) {
					obj = ((PDFWrapper)obj).unwrap();
					dict.put (key, obj);
				}
				
				copyObjectRefs (obj, lookup);
			}
		}
	}
	
	/**
	 * Replaces any existing entry for the reference, so a later getObject returns obj instead of
	 * rereading the file.
	 */
	public void cacheObject(PdfReference objRef, PdfObject obj){
		modified = true;
		entries.put(objRef, new DirectObjectEntry (obj));
	}
	
	public void resolveRefs (PdfObject obj, Hashtable lookup) throws PDFException {
		
		if (obj instanceof PdfDictionary)
			copyDictRefs ((PdfDictionary)obj, lookup);
		else if (obj instanceof PdfArray)
			copyArrayRefs ((PdfArray)obj, lookup);
	}
	
	/**
	 * Recursively scan an array for references so we can import them 
	 * into our cross reference structure.
	 *  
	 * @param arry The array to scan
	 * @param lookup The table used for tracking references and their identity 
	 * @throws PDFException If an object cannot be read
	 */
	private void resolveArrayRefs (PdfArray arry, Hashtable lookup) throws PDFException {
		
		// Same walk as resolveDictRefs over array slots; an unresolvable foreign reference becomes
		// a PDFNull so indexes do not shift.
		for (int i = 0; i < arry.size (); i++) {
			PdfObject obj = arry.get(i);
			
			if  (obj instanceof PdfReference) {
				PdfReference ref = (PdfReference)obj;

				if (ref.getOwner() != this) {
					PdfReference newRef = (PdfReference)lookup.get(ref);
					if (newRef == null) {
						PdfObject refObj = ref.resolve();
						if (refObj != null) {
							
							if (refObj instanceof PDFWrapper)
								refObj = ((PDFWrapper)refObj).unwrap();
							
							newRef = createRef (refObj);
							
							lookup.put (ref, newRef);
							arry.set(i, newRef);
							
							copyObjectRefs (refObj, lookup);
						}else
							arry.set(i, new PDFNull());
					}else
						arry.set (i, newRef);
				}
				
			}else if  (obj instanceof PdfContainer) {
				if (obj instanceof PDFWrapper){
					obj = ((PDFWrapper)obj).unwrap();
					arry.set(i, obj);
				}
				copyObjectRefs (obj, lookup);
			}
		}
	}

	/**
	 * Reads subsection headers "start count" followed by count rows of offset, generation and
	 * keyword, until a non-integer token, which must be the trailer keyword.
	 */
	private void readXRefTable (PDFTokenizer parser) throws PDFException {		
		PdfObject tok = ObjectParser.parseObject(parser);		

		while (tok instanceof PdfInteger) {
			int start = tok.intValue();
			tok = ObjectParser.parseObject(parser);
			
			if (tok instanceof PdfInteger) {
				int length = tok.intValue();
				
				// The highest number in a subsection is start + count - 1, so "0 6" raises
				// objectCount to at least 5.
				objectCount = Math.max(objectCount, start + length - 1);				
				
				for(int j = 0; j < length; j++) {
					tok = ObjectParser.parseObject(parser);
					PdfObject genTok = ObjectParser.parseObject(parser);
					PdfObject statTok = ObjectParser.parseObject(parser);
					
					// Enter in-use entries into the hashtable
					if ((tok instanceof PdfInteger) && (genTok instanceof PdfInteger)) {
						// Only rows marked "n" are indexed; free rows are read and discarded so
						// that the token stream stays aligned.
						if (statTok.isKeyword("n")){
							
							// Ensure an object with this generation does not exist
							PdfReference ref = new PdfReference (this, start + j, genTok.intValue());
							// Tables are read newest first, so an existing entry for the same
							// number and generation is kept; object 0 and non-positive offsets are
							// never indexed.
							if (!entries.containsKey(ref) && (start + j != 0) && (tok.intValue() > 0)) 
								entries.put(new PdfReference (this, start + j, genTok.intValue()), new OffsetEntry (tok.intValue()));
						}
						
					} else
						throw new PDFException("Invalid token at cross-reference table: " + tok + " and " + genTok);
				}
			}
			
			tok = ObjectParser.parseObject(parser);
		}
		
		// Anything other than the trailer keyword after the last subsection makes the table
		// invalid.
		if (!tok.isKeyword("trailer"))
			throw new PDFException("Invalid token at cross-reference table: " + tok);
		
		readTrailer (parser);
	}

	/**
	 * Hook for subclasses; does nothing here.
	 * 
	 * @param cont the container
	 */
	public void visitComposite (PdfContainer cont) {
		
	}

	private void parseXRefStreamChain(PDFStream xrefStm) throws PDFException {
		parseXRefStreamChain(xrefStm, new Hashtable());
	}

	/**
	 * Unlike parseXRefStream, this reads type 1 and type 2 rows and so needs at least three
	 * widths; it adds to streamRefs, which readXRef creates before the first call.
	 */
	private void parseXRefStreamChain(PDFStream xrefStm, Hashtable visited) throws PDFException {
		PdfArray w = (PdfArray)xrefStm.getResolvedIgnoreCase("W");			
		
		int length = w.size ();
		if (length < 3)
			throw new PDFException("Invalid cross-reference stream");
		int fieldLengths[] = new int[length];
		int lineLength = 0;
		
		for (int i = 0; i < length; i++){
			fieldLengths[i] = w.getObject(i).intValue();
			if (fieldLengths[i] < 0 || fieldLengths[i] > Integer.MAX_VALUE - lineLength)
				throw new PDFException("Invalid cross-reference stream");
			lineLength += fieldLengths[i];
		}

		PdfArray indexArray = (PdfArray)xrefStm.getResolvedIgnoreCase("Index");
		
		if (indexArray == null) {				
			PdfObject size = xrefStm.getResolvedIgnoreCase("Size");
			if (size == null || !(size instanceof PdfInteger))
				return;
			
			indexArray = new PdfArray ();
			indexArray.add (new PdfInteger (0));
			indexArray.add (size);
		}
		
		int fieldType = 0;
		int fieldOffset = 0;
		long offset = 0;
		int refLength = 0;		
		byte[] data = xrefStm.getData ();
		
		for (int i = 0; i+1 < indexArray.size (); i+=2) {
			int objOffset = indexArray.getObject(i).intValue();
			refLength = indexArray.getObject(i+1).intValue();
			
			// Counts as in readXRefTable: Index pair [10 5] covers objects 10 to 14, so
			// objectCount becomes at least 14.
			objectCount = Math.max(objectCount, objOffset + refLength - 1);
			
			for (int j = 0; j < refLength; j++) {
				if (fieldOffset > data.length - lineLength)
					throw new PDFException("Invalid cross-reference stream");
				if (fieldLengths[0] != 0) {
					fieldType = readBigEndian(data, fieldOffset, fieldLengths[0]);
				}
				else{
					// Without a type field every entry is an offset entry
					fieldType = 1;
				}

				// Remembering the row start lets the end of the loop jump a whole row whatever
				// fields the branches read.
				int firstFieldOff = fieldOffset;
				
				fieldOffset += fieldLengths[0];
				
				if (fieldType == 1) {
					offset = readBigEndian(data, fieldOffset, fieldLengths[1]);
					fieldOffset += fieldLengths[1];	

					// Offset entries keep their generation from the third field, while
					// object-stream entries below always use generation 0.
					int gen = readBigEndian(data, fieldOffset, fieldLengths[2]);
					fieldOffset += fieldLengths[2];

					// Ensure not an object with this generation in the cross reference
					PdfReference ref = new PdfReference (this, objOffset, gen);
					// Newer sections are parsed first, so an entry already present is not replaced
					// by an older one.
					if (!entries.containsKey(ref)) 
						entries.put(ref, new OffsetEntry (offset));
				}
				else if (fieldType == 2) {
					PdfReference ref = new PdfReference (this, objOffset, 0);
					
					// Ensure not an object with this generation in the cross reference
					if (!entries.containsKey(ref)){
						offset = readBigEndian(data, fieldOffset, fieldLengths[2-1]);
						fieldOffset += fieldLengths[1];	

						Integer objStmIndex = new Integer ((int)offset);
						
						if (objectStreams == null)
							objectStreams = new Hashtable ();
						
						ObjectStream objStream = (ObjectStream)objectStreams.get(objStmIndex);
						
						if (objStream == null){
							objStream = new ObjectStream (objStmIndex, this);
							objectStreams.put(objStmIndex, objStream);
						}
						
						entries.put(ref, new StreamObjectEntry (objStream, ref));
					}
				}
				objOffset++;
				// Resetting from the row start keeps rows aligned even when a branch skipped its
				// fields, such as type 2 rows already indexed or types other than 1 and 2.
				fieldOffset = firstFieldOff + lineLength;
			}
		}

		PdfObject prev = xrefStm.getResolvedIgnoreCase("Prev");
		// Follows Prev to an older cross-reference stream, parsing the "num gen obj" header by
		// hand so the older stream's reference can be recorded in streamRefs.
		if (prev != null && prev instanceof PdfInteger && visited.put(new Integer(prev.intValue()), prev) == null) {
			int prevOffset = prev.intValue();
			ObjectPosition objPos = new ObjectPosition(content, prevOffset);
			
			PdfObject tok = ObjectParser.parseObject(objPos);
			if (tok instanceof PdfInteger) {
				int num = tok.intValue();
				
				tok = ObjectParser.parseObject(objPos);
				if (tok instanceof PdfInteger) {
					int gen = tok.intValue();

					tok = ObjectParser.parseObject(objPos);
					if (tok.isKeyword("obj")) {
						PdfObject refObj = ObjectParser.parseObjectWithDocument(objPos, this);

						if (refObj != null && refObj instanceof PDFStream) { 
							PdfObject type = ((PdfDictionary)refObj).getResolvedIgnoreCase("Type");

							if (type != null && type.isName("xref")) {
								streamRefs.add(new PdfReference (this, num, gen));
								parseXRefStreamChain((PDFStream)refObj, visited);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Every trailer is merged into the one already held, then a Prev offset that starts with the
	 * xref keyword leads to reading that older table, which calls back here for its own trailer.
	 */
	private void readTrailer (PDFTokenizer parser) throws PDFException {
		
		PdfObject tr = ObjectParser.parseObjectWithDocument(parser, this);
		
		if (!(tr instanceof PdfDictionary))
			throw new PDFException("Invalid token at cross-reference table: " + tr);
		
		PdfDictionary trailerDict = (PdfDictionary)tr;
		trailer = mergeTrailers (trailer, trailerDict);

		PdfObject prev = trailerDict.getIgnoreCase("Prev");
		if (prev != null && prev instanceof PdfInteger) {
			ObjectPosition prevPos = new ObjectPosition(content, prev.intValue());
			
			PdfObject objTok = ObjectParser.parseObject (prevPos);
			if (objTok.isKeyword("xref"))
				readXRefTable (prevPos);
		}
	}

	/**
	 * Picks the trailer after a full scan: the scanned trailer if there is one, or else the
	 * cross-reference stream found at the scanned xref offset; with neither, the document is
	 * rejected.
	 */
	private void applyIndex (XRefIndex xref) throws PDFException {
		PdfDictionary trailerDictionary = xref.trailer;
		
		// Expected trailer is missing
		if (trailerDictionary == null){
			
			if (xref.offset != -1){
				PdfObject obj = ObjectParser.parseIndirectObject(new ObjectPosition(content, xref.offset), this);
				if (obj != null && obj instanceof PDFStream){ 
					PdfObject objType = ((PdfDictionary)obj).getResolvedIgnoreCase("Type");
					if (objType != null && objType.isName("xref")){
						trailer = (PDFStream)obj;
						
						parseXRefStream((PDFStream)trailer);
						xrefState = STATE_TABLE;
						xrefOffset = xref.offset;
						return;
					}
				}
			}
			
			throw new PDFException("Unable to find PDF trailer.");
		}
		
		trailer = trailerDictionary;
		PdfObject objType = trailer.getResolvedIgnoreCase("Type");
		// A trailer that is itself a cross-reference stream also supplies its object-stream
		// entries.
		if (objType != null && objType.isName("xref") && trailer instanceof PDFStream){
			xrefState = STATE_STREAM;
			parseXRefStream((PDFStream)trailer);
			return;
		}
			
		// A classic trailer may point with XRefStm to a stream holding entries for compressed
		// objects.
		PdfObject xrefStmOffset = trailer.getResolvedIgnoreCase("XRefStm");
		
		if (xrefStmOffset != null && xrefStmOffset instanceof PdfInteger) {
			try {
				PdfObject obj = ObjectParser.parseIndirectObject(new ObjectPosition(content, xrefStmOffset.intValue()), this);
				if (obj != null && obj instanceof PDFStream){ 
					PdfObject objType1 = ((PdfDictionary)obj).getResolvedIgnoreCase("Type");
					if (objType1 != null && objType1.isName("xref")){
						xrefState = STATE_STREAM;
						parseXRefStream((PDFStream)obj);
						return;
					}
				}
				
				// An XRefStm that does not lead to a cross-reference stream is removed so that it
				// is not carried forward.
				trailer.removeIgnoreCase("XRefStm");
			} catch (PDFException ex) {
				// Continue with the trailer as it is
				DebugFlags.log(ex);
			}
		}
	}
	
	/**
	 * Get the modified status of this XRef
	 * @return true if the content has been modified 
	 */
	public boolean isModified () {
		return modified;
	}
	
	/**
	 * Mark this Parsers cross reference as being modified
	 * @param mod true is the document has been modified
	 */
	public void setModified (boolean mod) {
		modified = mod;
	}
	
	private void readDocumentIds() {
		try {
			PdfObject objIDArray = trailer.getResolvedIgnoreCase("ID");
			if (objIDArray == null || !(objIDArray instanceof PdfArray))
				return;
			
			PdfArray arIDs = (PdfArray)objIDArray;
			
			// Only a pair of IDs has both strings switched to encoding type 1.
			if (arIDs.size() >= 2){
				PdfObject objID0 = arIDs.getObject(0);
				
				if (objID0 != null && objID0 instanceof PdfString)
					((PdfString)objID0).setEncodingType(1);
		
				PdfObject objID1 = arIDs.getObject(1);
				if (objID1 != null && objID1 instanceof PdfString)
					((PdfString)objID1).setEncodingType(1);
			}

			// This check leaves all state unchanged.
			if (arIDs.size() > 0 && arIDs.getObject(0) != null){
				boolean isStringType = arIDs.getObject(0) instanceof PdfString;
			}
		}catch (PDFException ex){
			// We don't care if we don't have document IDs
		}
	}	

	/**
	 * Discards whatever the startxref path collected and replaces entries, objectCount and
	 * xrefOffset with the results of scanning the whole content from offset 0.
	 */
	private void rebuildIndex () throws PDFException {
		try {
			XRefIndex index = (new XRefScanner()).readXref(this, new ObjectPosition(content, 0));

			entries = index.entries;
			objectCount = index.objectCount;
			xrefOffset = index.xrefOffset;
			
			applyIndex (index);
		} catch (IOException ex) {
			// IOExceptions from the scan are reported as PDFException so callers handle a single
			// failure type.
			throw new PDFException("Error indexing document: " + ex.getMessage());
		}
	}

	/**
	 * Loading Prev, Root and Encrypt up front makes a table that names objects it lacks fail here,
	 * inside readXRef's try, which then rebuilds the index.
	 */
	private void loadTrailerRefs () throws PDFException {
		if (trailer != null)  {
			PdfObject obj;
			
			for (int i = 0; i < TRAILER_KEYS.length; i++) {
				obj = trailer.getIgnoreCase(TRAILER_KEYS[i]);
				if (obj instanceof PdfReference) {
					XRefEntry entry = (XRefEntry)entries.get(obj);
					
					if (entry != null) 
						entry.load(this, (PdfReference)obj);
					else
						throw new PDFException ("Missing object in trailer: " + TRAILER_KEYS[i] + " - " + obj);
				}
			}
			
			// XRefStm is dropped from the merged trailer once loading succeeds.
			trailer.removeIgnoreCase ("XRefStm");
		} else
			throw new PDFException ("Missing PDF Trailer");
	}
	
	/**
	 * Returns the position of the "s" in the last "startxref" found, or -1 when the marker is
	 * absent from the final 2048 bytes.
	 */
	private long findStartXRef() throws IOException, PDFException {
		long ret = -1;
		byte[] buf;
		byte[] marker = "startxref".getBytes();
		
		int bufOff = marker.length - 1;
		
		// Find the start X Ref offset from the end of the document
		long offset = content.length() - 2048;
		int length = 2048;
		
		if (offset < 0) { 
			offset = 0;
			length = (int)content.length ();
		}
		
		buf = new byte[length];
		content.read(offset, buf, 0, length);

		int i = buf.length-1;
		byte cur = buf[i];

		// Scan backwards for "startxref" marker
		while (i >= 0) {
			// Matches the marker from its last character backwards, moving bufOff down one
			// character per match.
			if (cur == marker[bufOff]) { 
				bufOff--;
				
				if (bufOff < 0){
					// With bufOff below zero, i points at the marker's first byte, and adding the
					// window start gives the absolute position.
					ret = i + offset;
					break;
				}
			
			} else if (cur == marker[marker.length-1]) 
				bufOff = marker.length - 2;
			else 
				bufOff = marker.length-1;
			
			i--;
			if (i >= 0)
				cur = buf[i];
		}
		
		return ret;
	}

	public PDFContent getContent() {
		return content;
	}

	public PdfDictionary getTrailer() {
		return trailer;
	}
	
	/**
	 * Tries, in order, a classic table, then a cross-reference stream at the startxref offset,
	 * then a full rescan; it throws only if no trailer exists after all of these.
	 */
	protected void readXRef () throws IOException, PDFException {
		long startxref = findStartXRef(); 
			
		if (startxref == -1) {
			rebuildIndex ();
			return;
		}
		
		// Adding the marker's length of 9 skips "startxref" to reach the offset number that
		// follows it.
		PdfObject tok = ObjectParser.parseObject(new ObjectPosition(content, startxref + 9));
		
		if (tok instanceof PdfInteger) 
			xrefOffset = tok.intValue();
		else 
			throw new PDFException ("Invalid XRef position");
		
		ObjectPosition xrefPos = new ObjectPosition(content, xrefOffset);
		tok = ObjectParser.parseObject(xrefPos);
		
		if (tok.isKeyword("xref")) {
			try {
				readXRefTable(xrefPos);
				loadTrailerRefs ();
			
			} catch (Throwable t){
				DebugFlags.log(t);
				rebuildIndex ();
				return;
			}
		}else if (tok instanceof PdfInteger){
			int objNum = tok.intValue();
			PdfObject tok2 = ObjectParser.parseObject(xrefPos);
			if (tok2 instanceof PdfInteger) {
				int genNum = tok2.intValue();
				PdfObject tok3 = ObjectParser.parseObject (xrefPos);
				if (tok3.isKeyword("obj")) {
					PdfObject refObj = ObjectParser.parseObjectWithDocument(xrefPos, this);
					
					if (refObj != null && refObj instanceof PDFStream) { 
						PdfObject objType = ((PdfDictionary)refObj).getResolvedIgnoreCase("Type");
						
						if (objType != null && objType.isName("xref")) {
							// The stream's own object number seeds objectCount before its Index
							// pairs can raise it.
							objectCount = objNum;
							// Try to parse the cross reference stream
							trailer = (PDFStream)refObj;
							
							// streamRefs must exist before parseXRefStreamChain runs, because each
							// Prev stream in the chain is added to it.
							streamRefs = new Vector ();
							streamRefs.add(new PdfReference (this, objNum, genNum));
							parseXRefStreamChain((PDFStream)refObj);
							xrefState = STATE_TABLE;
							return;
						}
					}
				}
			}
		}
		
		// Reached when the startxref offset led neither to a table nor to a cross-reference
		// stream.
		if (trailer == null)
			rebuildIndex ();
		
		if (trailer == null)
			throw new PDFException("Unable to find PDF trailer.");
	}

	/**
	 * Returns the first ID element when it is a string, and null when the trailer has no usable ID
	 * or reading it fails.
	 */
	public PdfString getFileId () {
		try {
			PdfObject trailerIDValue = trailer.getResolvedIgnoreCase("ID");
			if (trailerIDValue != null && trailerIDValue instanceof PdfArray) {
				PdfArray ar = (PdfArray) trailerIDValue;
				if (ar.size() > 0 && ar.getObject(0) != null && ar.getObject(0) instanceof PdfString)
					return (PdfString) ar.getObject(0);
			}
		} catch (PDFException ex) {
			// We can't return anything in this case
		}
		
		return null;
	}

	public int getMajorVersion () {
		return majorVersion;
	}

	public int getMinorVersion () {
		return minorVersion;
	}

	/**
	 * Null unless the constructor found both an Encrypt dictionary and a file ID.
	 */
	public PDFDecryptor getDecryptor () {
		return decryptor;
	}

}
