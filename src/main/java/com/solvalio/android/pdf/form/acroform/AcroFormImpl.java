/*
 * Holds a PDF interactive form, either loaded from an AcroForm dictionary or built empty, and
 * keeps three views of it in step: the backing dictionary with its Fields array, a vector of
 * top-level field objects, and a table from name to field. Loading and createField build field
 * objects from dictionary references and fill the vector and the table. registerField, removeField
 * and mergeFrom change both the objects and the dictionary. Import methods read FDF, XFDF or XDP
 * data and push values into fields found by name, and export methods write enabled fields back out
 * in those formats, while the signature methods stream document bytes through each signature's
 * validator.
 */
package com.solvalio.android.pdf.form.acroform;

import android.util.Log;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.xml.DebugParseException;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.appearance.Annotation2;
import com.solvalio.android.pdf.content.FdfDocument;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.signature.SignatureValidator;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.CountingOutputStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PDFTokenizer;
import com.solvalio.android.pdf.output.PathUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class AcroFormImpl implements AcroForm {

	/**
	 * Bit flags for the SigFlags entry; setSigFlags writes the combined value, and registerField
	 * ORs in SIGNATURES_EXIST when a signature field is added.
	 */
	public final static int SIGNATURES_EXIST = 0x1;
	public final static int APPEND_ONLY = 0x2;

	/**
	 * Top-level fields only, in the order they were created or registered; kids are reached
	 * through each field, as getFieldList and getAllFields do.
	 */
	private Vector fields;
	/**
	 * Maps names to fields, filled from each field's getFieldMap; getField, importXFDF and
	 * importFDF look fields up here, and registerField uses it to detect name clashes.
	 */
	private Hashtable fieldsByName;

	/**
	 * Backing dictionary; the DA, Q, SigFlags, NeedAppearances, Fields, CO and DR entries are read
	 * from it, and the setters write their changes back into it.
	 */
	private PdfDictionary acroFormDict;
	/**
	 * Stays null for the empty constructor and whenever XfaData.load yields null; the XDP import
	 * and export then throw, and filterWidgets falls back to positional sorting.
	 */
	private XfaData xfaForm;

	private boolean needAppearances = false;
	private String defaultAppearance;

	/**
	 * Public and also read through getSigFlags; assigning it directly skips the dictionary update
	 * that setSigFlags performs.
	 */
	public int sigFlags = 0;

	/**
	 * Left/Center/Right justification settings
	 */
	private int quadding = 2;

	/**
	 * Source document; supplies relative file names and file IDs for exports, and is null-checked
	 * in writeFdf, writeXfdf and getDocumentName.
	 */
	private PDFDocument document;
	/**
	 * Null unless the loaded dictionary has a non-empty CO array.
	 */
	private Vector calculationOrder;
	private static final String FIELDS_KEY = "Fields";

	/**
	 * Renames incoming field dictionaries so their T and TM names do not clash with any name
	 * already used by this form's fields, kids included. Names are gathered from the field objects
	 * first, then each incoming dictionary tree is checked against those two sets.
	 */
	private void uniquifyFieldNames(PdfArray existingFields) throws PDFException {
		HashSet fullFieldNames = new HashSet();
		HashSet mapFieldNames = new HashSet();
		int fc;

		for (fc = 0; fc < fields.size(); fc++) {
			collectFieldNames((BaseFormField)fields.get(fc), fullFieldNames, mapFieldNames);
		}
		for (fc = 0; fc < existingFields.size(); fc++) {
			ensureUniqueNames((PdfDictionary)existingFields.getObject(fc), fullFieldNames, mapFieldNames);
		}
	}
	/**
	 * Recurses through Kids, so nested kid dictionaries are checked as well; each kid entry must
	 * resolve to a dictionary or the cast fails.
	 */
	private void ensureUniqueNames(PdfDictionary fieldDict, HashSet fullFieldNames, HashSet mapFieldNames) throws PDFException {
		ensureUniqueName(fieldDict, "T", fullFieldNames);
		ensureUniqueName(fieldDict, "TM", mapFieldNames);

		PdfObject kids = fieldDict.getResolvedIgnoreCase("Kids");

		if (kids instanceof PdfArray) {
			PdfArray kidsArray = (PdfArray) kids;
			for (int kc = 0; kc < kidsArray.size(); kc++) {
				PdfDictionary kidDict = (PdfDictionary) kidsArray.getObject(kc);

				ensureUniqueNames(kidDict, fullFieldNames, mapFieldNames);
			}
		}
	}

	/**
	 * Rewrites a clashing name by prefixing "n" and a counter, trying counters upward until the
	 * result is free. Example: with "Total" and "n1Total" already present, the loop tries
	 * "n1Total", then settles on "n2Total" and stores it as a new PdfString. A null table, a
	 * missing key or a null string value leaves the dictionary untouched.
	 */
	private void ensureUniqueName(PdfDictionary fieldDict, String nameKey, HashSet nameTable) throws PDFException {
		if (nameTable != null) {
			PdfObject nameObj = fieldDict.getResolvedIgnoreCase(nameKey);
			if (nameObj != null) {
				String name = nameObj.stringValue();
				if (name != null) {
					if (nameTable.contains(name)) {
						int uc = 1;
						String uniqueName;
						do {
							uniqueName = "n" + uc + name;
							uc++;
						} while (nameTable.contains(uniqueName));
						fieldDict.put(nameKey, new PdfString(uniqueName));
					}
				}
			}
		}
	}

	/**
	 * Depth-first walk that adds every non-null full name and mapping name of a field and its kids
	 * to the two sets.
	 */
	private void collectFieldNames(BaseFormField field, HashSet fullFieldNames, HashSet mapFieldNames) {
		String name = field.getFieldName();
		if (name != null) fullFieldNames.add(name);
		name = field.getMapFieldName();
		if (name != null) mapFieldNames.add(name);

		if (field.hasKids()) {
			Vector kids = field.getKids();
			for (int kc = 0; kc < kids.size(); kc++) {
				collectFieldNames((BaseFormField) kids.get(kc), fullFieldNames, mapFieldNames);
			}
		}
	}

	/**
	 * Constructor to create an empty acroform
	 */
	public AcroFormImpl(PDFDocument document) {
		// An empty Fields array is stored from the start, so the dictionary already has a field
		// list before any field is registered.
		acroFormDict = new PdfDictionary();
		acroFormDict.put(FIELDS_KEY, new PdfArray());
		fields = new Vector();
		fieldsByName = new Hashtable();
		this.document = document;
	}

	/**
	 * Constructor to load the acroform from an existing acroform dictionary
	 */
	public AcroFormImpl(PDFDocument document, XRefParser xrefs, PdfDictionary acroFormDict, ResourceContext locker, Destinations dests) throws PDFException {
		xfaForm = XfaData.load(acroFormDict);
		this.acroFormDict = acroFormDict;
		fields = new Vector();
		fieldsByName = new Hashtable();
		this.document = document;

		// The DA entry is cast to PdfString; defaultAppearance stays null when the key is absent.
		PdfString daString = (PdfString) acroFormDict.getResolvedIgnoreCase("DA");
		if (daString != null) {
			defaultAppearance = daString.getText();
		}

		// map the PDF quadding value to the internal justification setting
		if (acroFormDict.getResolvedIgnoreCase("Q") != null) {
			int q = NumberParser.asInt(acroFormDict.getResolvedIgnoreCase("Q"));
			// Only Q values 0, 1 and 2 change the setting, mapping to 2, 0 and 4 respectively; any
			// other value keeps the default of 2.
			if (q == 0) {
				setQuadding(2);
			} else if (q == 1) {
				setQuadding(0);
			} else if (q == 2) {
				setQuadding(4);
			}
		}

		// A missing SigFlags or NeedAppearances entry falls back to 0 and false.
		sigFlags = NumberParser.asInt(acroFormDict.getResolvedIgnoreCase("SigFlags"), 0);
		needAppearances = NumberParser.asBoolean(acroFormDict.getResolvedIgnoreCase("NeedAppearances"), false);

		PdfArray fieldArray = (PdfArray) acroFormDict.getResolvedIgnoreCase(FIELDS_KEY);
		// Resources from the DR entry are built once and shared by every field created in the loop
		// below; they are null when DR is absent.
		PageResources resources = createResources(acroFormDict);
		if (fieldArray != null && fieldArray.size() > 0) {
			// Tracks references already handled, so a field listed twice in Fields is created only
			// once; entries that are direct objects rather than references are skipped.
			HashSet seenRefs = new HashSet();
			for (int fc = 0; fc < fieldArray.size(); fc++) {
				PdfObject fieldObj = fieldArray.get(fc);
				if (fieldObj instanceof PdfReference && !seenRefs.contains(fieldObj)) {
					seenRefs.add(fieldObj);
					// A failed creation is only reported when debugging is on, with entries
					// counted from 1, and the loop goes on with the next entry.
					if (createField(resources, (PdfReference) fieldObj, locker, dests) == null && DebugFlags.isDebug()) {
						System.out.println("Couldn't Add Acroform Field " + (fc + 1));
					}
				}
			}
		}

		// Builds calculationOrder from CO by full name; an entry whose name is not in fieldsByName
		// is dropped, so the vector can be shorter than CO. This has to follow the field loop,
		// because the lookup relies on fieldsByName being filled.
		PdfArray coArray = (PdfArray) this.acroFormDict.getResolvedIgnoreCase("CO");
		if (coArray != null && coArray.size() > 0) {
			calculationOrder = new Vector();
			for (int cc = 0; cc < coArray.size(); cc++) {
				String fullName = BaseFormField.buildFullName((PdfDictionary) coArray.getObject(cc));
				if (fieldsByName.get(fullName) != null) {
					calculationOrder.add(fieldsByName.get(fullName));
				}
			}
		}
	}

	/**
	 * Pulls another form's fields, resources and default appearance into this one; dupeObjectMap
	 * is handed to every object copy and to the resource merge.
	 */
	public void mergeFrom(AcroFormImpl mergeAcroForm, XRefParser xrefs, ResourceContext locker, Destinations dests, Hashtable dupeObjectMap) throws PDFException {
		// unify the fields
		PdfArray mergeFields = (PdfArray) mergeAcroForm.acroFormDict.getResolvedIgnoreCase(FIELDS_KEY);
		// An empty or absent Fields array on the other form ends the merge early, so its resources
		// and DA are not merged either.
		if (mergeFields == null || mergeFields.size() == 0) {
			// nothing to do
			return;
		}

		PdfArray existingFields = (PdfArray) acroFormDict.getResolvedIgnoreCase(FIELDS_KEY);
		// When this form has no fields, the whole incoming Fields array is copied and stored as a
		// reference in one step; no renaming is done because nothing can clash.
		if (existingFields == null || existingFields.size() == 0) {
			PdfReference fieldsRef = xrefs.copyObject(null, mergeFields, dupeObjectMap);
			acroFormDict.put(FIELDS_KEY, fieldsRef);
		} else {
			// Renaming runs on the incoming dictionaries before they are copied, so the copies
			// carry the new names.
			uniquifyFieldNames(mergeFields);
			for (int fc = 0; fc < mergeFields.size(); fc++) {
				PdfObject fld = mergeFields.getObject(fc);
				if (fld instanceof PdfDictionary) {
					PdfReference mergeDictRef = ((PdfDictionary) fld).getReference();
					// Only field dictionaries that carry their own reference are copied; direct
					// entries are skipped. Each copy is appended to the Fields array and also
					// turned into a field object through addField.
					if (mergeDictRef != null) {
						PdfReference newFldRef = xrefs.copyObject(mergeDictRef, fld, dupeObjectMap);
						existingFields.add(newFldRef);
						addField(newFldRef, locker, dests);
					}
				}
			}
		}
		// resource dictionary merging
		PdfDictionary existingResources = getResourceDict();
		PdfDictionary mergeResources = mergeAcroForm.getResourceDict();
		if (mergeResources != null) {
			if (existingResources == null) {
				acroFormDict.putReference("DR", mergeResources);
			} else {
				existingResources.mergeFrom(mergeResources, dupeObjectMap);
			}
		}

		// default apperance merging
		if (getDefaultAppearance() == null && mergeAcroForm.getDefaultAppearance() != null) {
			acroFormDict.put("DA", new PdfString(mergeAcroForm.getDefaultAppearance()));
		}
	}

	/**
	 * Register a new acroform field
	 */
	public void registerField(XRefParser parser, PdfReference objRef, BaseFormField field) throws PDFException {
		// Renames on a clash by appending "_" and a counter to the original name: if "Name" and
		// "Name_1" are taken, the field becomes "Name_2". The counter always builds on oldName, so
		// suffixes never pile up.
		String oldName = field.getFieldName();
		int dupeCount = 1;

		while (fieldsByName.containsKey(field.getFieldName())) {
			field.setFieldName(oldName + "_" + dupeCount);
			dupeCount++;
		}

		// The field is listed and its names are mapped before any dictionary work, so getField
		// finds it even when there is no dictionary.
		fields.add(field);
		fieldsByName.putAll(field.getFieldMap());

		// Back-link that lets the field reach this form.
		field.acroForm = this;

		if (acroFormDict == null) {
			return;
		}
		// A missing Fields array is created on demand so the field's dictionary tree can be
		// attached below.
		PdfArray fieldArray = (PdfArray) acroFormDict.getResolvedIgnoreCase(FIELDS_KEY);
		if (fieldArray == null) {
			fieldArray = new PdfArray();
			acroFormDict.put(FIELDS_KEY, fieldArray);
		}

		// objRef becomes the Parent of the field's top dictionary when that dictionary has a
		// Parent key, and the whole dictionary tree is re-added as indirect objects.
		reparentField(objRef, fieldArray, field.getDictionary());
		// Adding any signature field sets the SIGNATURES_EXIST bit and keeps the other bits.
		if (field instanceof SignatureFormField) {
			setSigFlags(getSigFlags() | AcroFormImpl.SIGNATURES_EXIST);
		}
	}

	/**
	 * Adds fieldDict to parentArray as an indirect object and rebuilds its Kids array with fresh
	 * indirect references, recursing so each kid's Parent points at the newly added object. Parent
	 * is only overwritten when the key is already present, so a top-level dictionary without one
	 * stays without one. Kids is removed before the add, and a new array filled by the recursive
	 * calls is attached afterwards.
	 */
	private void reparentField(PdfReference newParentRef, PdfArray parentArray, PdfDictionary fieldDict) throws PDFException {
		if (fieldDict.getIgnoreCase("Parent") != null) {
			fieldDict.put("Parent", newParentRef);
		}
		PdfArray myKids = (PdfArray) fieldDict.getResolvedIgnoreCase("Kids");
		fieldDict.removeIgnoreCase("Kids");
		PdfReference fieldRef = parentArray.addIndirect(fieldDict);
		if (myKids != null) {
			PdfArray newKidArray = new PdfArray();
			fieldDict.put("Kids", newKidArray);
			for (int kc = 0; kc < myKids.size(); kc++) {
				PdfDictionary kidDict = (PdfDictionary) myKids.getObject(kc);
				reparentField(fieldRef, newKidArray, kidDict);
			}
		}
	}

	/**
	 * Import all form fields from the given input stream into the current form.
	 * 
	 * @param inStream
	 *            Input stream to read from.
	 */
	@Override
	public void importXFDF(InputStream inStream) throws PDFException {
		// XML parse errors and read errors both surface as PDFException, read errors with the
		// stream's message included.
		try {
			DebugNode xfdfNode = new DebugNode();
			xfdfNode.parse(inStream);

			importXFDF(xfdfNode);
		} catch (DebugParseException ex) {
			throw new PDFException(ex.getMessage());
		} catch (IOException eofEx) {
			throw new PDFException("Error reading from InputStream (" + eofEx.getMessage() + ")"); //$NON-NLS-1$
		}
	}

	/**
	 * Import all form fields from the given file into the current form.
	 * 
	 * @param fileName
	 *            XML file to import.
	 */
	@Override
	public void importXFDF(String fileName) throws PDFException {
		// Parses the file directly; parse errors and read errors become PDFException, with the
		// file name included for read errors.
		try {
			DebugNode xfdfNode = new DebugNode();
			xfdfNode.parse(new File(fileName));

			importXFDF(xfdfNode);
		} catch (IOException eofEx) {
			throw new PDFException("Error reading " + fileName + "(" + eofEx.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (DebugParseException ex) {
			throw new PDFException(ex.getMessage());
		}
	}

	/**
	 * Import all form fields from the given node into the current form.
	 * <p/>
	 * Supported elements include:
	 * <ul>
	 * <li><font color="#000080"><fields></font></li>
	 * </ul>
	 */
	@Override
	public void importXFDF(DebugNode xfdfNode) throws PDFException {
		// Returns quietly when the node, its fields element or its field elements are absent, so
		// an empty document imports nothing.
		if (xfdfNode == null) {
			return;
		}
	
		DebugNode fieldsNode = xfdfNode.getChild(FIELDS_ELEMENT);
		if (fieldsNode == null) {
			return;
		}
	
		Vector fieldNodes = fieldsNode.getChildren(FIELD_ELEMENT);
		if (fieldNodes == null) {
			return;
		}
	
		for (int fc = 0; fc < fieldNodes.size(); fc++) {
			DebugNode fieldNode = (DebugNode) fieldNodes.get(fc);
	
			// Fields without a name attribute are skipped, and names that match no entry in
			// fieldsByName are ignored; only matching fields load from their XML node.
			String name = NumberParser.asString(fieldNode.getAttribute(NAME_ATTRIBUTE));
			if (name == null) {
				continue;
			}
	
			BaseFormField bff = (BaseFormField) getField(name);
			if (bff != null) {
				bff.load(fieldNode);
			}
		}
	}

	/**
	 * Import all of the fields from an XDP (XML Data Package) file.
	 *
	 * @param fileName
	 *            XML data file to import.
	 */
	@Override
	public void importXDP(String fileName) throws PDFException, IOException {
		// Opens the file and delegates to the stream variant.
		FileInputStream in = new FileInputStream(fileName);

		importXDP(in);
	
		in.close();
	}

	/**
	 * Import all of the fields from an XDP (XML Data Package) data stream.
	 *
	 * @param in
	 *            Data stream to read XML data from
	 */
	@Override
	public void importXDP(InputStream in) throws PDFException, IOException {
		// Needs an XFA form; the parsed XDP must hold an xfa:datasets child, which replaces the
		// form's datasets before each field re-reads its value.
		if (xfaForm == null) {
			throw new PDFException("No XFA Form Present.");
		}
	
		DebugNode xdpNode = new DebugNode();
		xdpNode.parse(in);
	
		DebugNode xfaDatasets = xdpNode.getChild("xfa:datasets");
	
		if (xfaDatasets == null) {
			throw new PDFException("Invalid XDP data.");
		}
	
		xfaForm.setDatasets(xfaDatasets);
	
		// Iterates the name table, so every mapped field, not only the top-level ones, reads its
		// value from the new datasets.
		for (Enumeration fldEnum = fieldsByName.elements(); fldEnum.hasMoreElements();) {
			((BaseFormField) fldEnum.nextElement()).readXml(xfaForm);
		}
	}

	/**
	 * Import all fields from an FDF form file.
	 */
	@Override
	public void importFDF(String fileName) throws PDFException {
		try {
			// A missing file and any other read error map to distinct PDFException messages.
			BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(fileName));
			importFDF(fileStream);
			fileStream.close();
		} catch (FileNotFoundException e) {
			throw new PDFException("File not found: " + fileName); //$NON-NLS-1$
		} catch (IOException e) {
			throw new PDFException("Error reading FDF file: " + fileName); //$NON-NLS-1$
		}
	}

	/**
	 * Import all of the fields from an FDF form stream.
	 *
	 * @param inStream
	 *            Stream to read FDF from.
	 */
	@Override
	public void importFDF(InputStream inStream) throws PDFException {
		try {
			// Follows the trailer's Root to the FDF dictionary and its Fields array; each entry's
			// T text is looked up directly in fieldsByName, and the matching field populates
			// itself from that dictionary. Entries without T or without a matching field are
			// logged and skipped.
			FdfDocument fdfDoc = new FdfDocument(inStream);
			PdfDictionary trailer = fdfDoc.getTrailer();
			if (trailer == null) {
				throw new PDFException("Unable to parse document"); //$NON-NLS-1$
			}
			PdfDictionary rootDict = (PdfDictionary) ((PdfDictionary) trailer.getResolvedIgnoreCase("Root")).getResolvedIgnoreCase("FDF"); //$NON-NLS-1$ //$NON-NLS-2$
			if (rootDict == null) {
				throw new PDFException("Invalid FDF File"); //$NON-NLS-1$
			}
			PdfArray fieldArray = (PdfArray) rootDict.getResolvedIgnoreCase("Fields"); //$NON-NLS-1$
			if (fieldArray != null && fieldArray.size() > 0) {
				for (int fc = 0; fc < fieldArray.size(); fc++) {
					PdfDictionary fieldDict = (PdfDictionary) fieldArray.getObject(fc);
					PdfString fieldName = (PdfString) fieldDict.getResolvedIgnoreCase("T"); //$NON-NLS-1$
					if (fieldName == null || fieldName.getText() == null) {
						DebugFlags.log("Empty Name for Field " + (fc + 1)); //$NON-NLS-1$
						continue;
					}
					BaseFormField bff = (BaseFormField) getField(fieldName.getText());
					if (bff == null) {
						DebugFlags.log("Field not found: " + fieldName.getText()); //$NON-NLS-1$
						continue;
					}
					bff.populate(fieldDict);
				}
			}
		} catch (IOException eofEx) {
			// The stack trace is printed only when debugging is on.
			if (DebugFlags.isDebug()) {
				eofEx.printStackTrace();
			}
			throw new PDFException("Error reading FDF document."); //$NON-NLS-1$
		}
	}

	/**
	 * This method takes a Vector of annotations and orders them based on their
	 * form field's tab order.
	 */
	public Vector filterWidgets(Vector annotations, String tabOrder) {
		// With XFA present, the result follows the field tree, each top-level field followed by
		// its kids in tab order, and keeps only widgets found in the given annotations.
		// Annotations owned by no field are left out. Example: fields A and B with widgets a1 and
		// b1, given {b1, x}, return [b1].
		if (xfaForm != null) {
			// Build up a vector of all the fields in order
			Vector leafFields = new Vector();
			for (int fc = 0; fc < fields.size(); fc++) {
				BaseFormField bff = (BaseFormField) fields.get(fc);
				leafFields.add(bff);
				bff.collectInTabOrder(leafFields);
			}
			Vector filteredAnnots = new Vector();
			int fc;
			// A hash set makes each membership test a lookup instead of a scan of the vector.
			HashSet annotSet = new HashSet(annotations);
			for (fc = 0; fc < leafFields.size(); fc++) {
				BaseFormField bff = (BaseFormField) leafFields.get(fc);
				if (bff.hasWidgets()) {
					for (int wcount = 0; wcount < bff.getWidgets().size(); wcount++) {
						Annotation2 annot = (Annotation2) bff.getWidgets().get(wcount);
						if (annotSet.contains(annot)) {
							filteredAnnots.add(annot);
						}
					}
				}
			}
			return filteredAnnots;
		} else {
			// Without XFA every annotation is kept; they are sorted by PositionComparator only
			// when tabOrder is a mode it accepts, and otherwise keep their given order.
			Vector filteredAnnots = new Vector();
			filteredAnnots.addAll(annotations);
			if (PositionComparator.isValidMode(tabOrder)) {
				Collections.sort(filteredAnnots, new PositionComparator(tabOrder));
			}
			return filteredAnnots;
		}
	}


	@Override
	public void exportAsFDF(OutputStream outStream, String dataFileName, boolean imports) throws PDFException, IOException {
		// Passes all top-level fields; whether each one is written is decided inside writeFdf.
		writeFdf(outStream, dataFileName, imports, fields);
	}

	/**
	 * Export form data to a file in FDF format.
	 *
	 * @see #exportAsFDF(java.io.OutputStream, String, boolean)
	 */
	@Override
	public void exportAsFDF(String fileName, boolean imports) throws PDFException, IOException {
		FileOutputStream fout = new FileOutputStream(fileName);
		try {
			String dataFileName;
			// The F entry gets the PDF's path relative to the output file; the stream is closed
			// even when writing fails.
			dataFileName = PathUtils.relativeName(new File(fileName), document.getPDFSource());
			exportAsFDF(fout, dataFileName, imports);
		} finally {
			fout.close();
		}
	}

	/**
	 * Writes a minimal FDF: object 1 is the catalog pointing at object 2, object 2 lists the
	 * fields, then comes one object per enabled field numbered from 3, then the trailer. Both
	 * loops must skip the same fields in the same order, or the references in Fields would not
	 * match the objects. Example: A enabled, B disabled and C enabled give Fields [3 0 R 4 0 R],
	 * with A as object 3 and C as object 4.
	 */
	public void writeFdf(OutputStream out, String dataFileName, boolean imports, List fields) throws PDFException, IOException {
		CountingOutputStream cout = new CountingOutputStream(out);
		cout.writeString("%FDF-1.2\n"); //$NON-NLS-1$

		// object 1 is the document catalog
		cout.writeString("1 0 obj\n"); //$NON-NLS-1$
		cout.writeString("<< /FDF 2 0 R >>\n"); //$NON-NLS-1$
		cout.writeString("endobj\n"); //$NON-NLS-1$

		// object 2 is the FDF catalog
		cout.writeString("2 0 obj\n"); //$NON-NLS-1$
		cout.writeString("<< /Fields [");//$NON-NLS-1$
		int objNum;
		int nextObjNum = 3;
		int fc;
		for (fc = 0; fc < fields.size(); fc++) {
			if (!((BaseFormField)fields.get(fc)).isEnabledOr(imports)) continue;
			objNum = nextObjNum;
			cout.writeString(objNum + " 0 R "); //$NON-NLS-1$
			nextObjNum++;
		}
		cout.writeString("]\n");//$NON-NLS-1$

		// F is written only for a non-empty data file name, and ID only when both document IDs are
		// known, each escaped as a PDF string.
		if (!NumberParser.isEmpty(dataFileName)) {
			cout.writeString("/F (" + dataFileName + ")\n");//$NON-NLS-1$ //$NON-NLS-2$
		}

		if (document != null) {
			String origID = document.getFileOriginalID();
			String modID = document.getFileModifiedID();
			if (origID != null && modID != null) {
				cout.writeString("/ID ["); //$NON-NLS-1$
				cout.write(PdfString.escape(origID.getBytes(), true, true));
				cout.writeString(" "); //$NON-NLS-1$
				cout.write(PdfString.escape(modID.getBytes(), true, true));
				cout.writeString("]\n"); //$NON-NLS-1$
			}
		}
		cout.writeString(">>\n"); //$NON-NLS-1$

		cout.writeString("endobj\n"); //$NON-NLS-1$

		// Reset to 3 so this pass numbers the objects exactly as the Fields array did.
		nextObjNum = 3;
		for (fc = 0; fc < fields.size(); fc++) {
			BaseFormField field = (BaseFormField) fields.get(fc);
			if (!field.isEnabledOr(imports))
				continue;

			objNum = nextObjNum;
			cout.writeString(objNum + " 0 obj\n");//$NON-NLS-1$
			cout.writeString("<<\n"); //$NON-NLS-1$

			field.writeEntries(cout);

			cout.writeString(">>\n"); //$NON-NLS-1$
			cout.writeString("endobj\n");//$NON-NLS-1$

			nextObjNum++;
		}
		cout.writeString("trailer\n"); //$NON-NLS-1$
		cout.writeString("<< /Root 1 0 R >>\n");//$NON-NLS-1$
		cout.writeString("%%EOF\n");//$NON-NLS-1$

		// Flushes without closing; the caller owns the stream.
		cout.flush();
	}

	/**
	 * Export form data to a file in XFDF format.
	 *
	 * @see #exportAsXFDF(java.io.OutputStream, String, boolean)
	 */
	@Override
	public void exportAsXFDF(String fileName, boolean imports) throws PDFException {
		// Write errors become PDFException with the file name; the stream is closed in the finally
		// block, and a failure while closing is ignored.
		FileOutputStream stream = null;
	
		try {
			stream = new FileOutputStream(fileName);
			exportAsXFDF(stream, PathUtils.relativeName(new File(fileName), document.getPDFSource()), imports);
		} catch (IOException ioEx) {
			PDFException pdfEx = new PDFException("Error writing to file " + fileName + " (" + ioEx.getMessage() + ")"); //$NON-NLS-1$
			throw pdfEx;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	@Override
	public void exportAsXDP(OutputStream out, String dataFileName, boolean imports) throws PDFException, IOException {
		// Needs XFA; writes an xdp root holding the current datasets and, when a data file name is
		// given, a pdf element whose href names it.
		if (xfaForm == null) {
			throw new PDFException("No XFA form present.");
		}
		DebugNode xdpNode = new DebugNode("xdp:xdp"); //$NON-NLS-1$
		xdpNode.setAttribute("xmlns:xdp", "http://ns.adobe.com/xdp/"); //$NON-NLS-1$ //$NON-NLS-2$
		xdpNode.addChild(xfaForm.getDatasets());
		if (dataFileName != null) {
			DebugNode pdfNode = new DebugNode("pdf"); //$NON-NLS-1$
			pdfNode.setAttribute("href", dataFileName); //$NON-NLS-1$
			pdfNode.setAttribute("xmlns", "http://ns.adobe.com/xdp/pdf/"); //$NON-NLS-1$ //$NON-NLS-2$
			xdpNode.addChild(pdfNode);
		}
		xdpNode.write(out);
	}

	@Override
	public void exportAsXDP(String fileName, boolean imports) throws PDFException, IOException {
		// Delegates to the stream variant with the PDF path relative to the output file.
		FileOutputStream in = new FileOutputStream(fileName);
		exportAsXDP(in, PathUtils.relativeName(new File(fileName), document.getPDFSource()), imports);
		in.close();
	}


	@Override
	public void exportAsXFDF(OutputStream outStream, String dataFileName, boolean imports) throws PDFException {
		// Passes all top-level fields; enablement is checked per field inside writeXfdf.
		writeXfdf(outStream, dataFileName, imports, fields);
	}

	/**
	 * Builds an XFDF tree: an optional f element with the PDF path, an ids element when at least
	 * one document ID is known, and a fields element filled by each enabled top-level field's
	 * saveField. The tree is only written once it is complete, after the field loop.
	 */
	public void writeXfdf(OutputStream out, String dataFileName, boolean imports, List fields) throws PDFException {
		try {
			DebugNode xfdfNode = new DebugNode("xfdf"); //$NON-NLS-1$
			xfdfNode.setAttribute("xmlns", "http://ns.adobe.com/xfdf/"); //$NON-NLS-1$ //$NON-NLS-2$
			xfdfNode.setAttribute("xml:space", "preserve"); //$NON-NLS-1$  //$NON-NLS-2$

			if (!NumberParser.isEmpty(dataFileName)) {
				DebugNode refNode = new DebugNode("f"); //$NON-NLS-1$
				refNode.setAttribute("href", dataFileName); //$NON-NLS-1$
				xfdfNode.addChild(refNode);
			}
			if (document != null) {
				DebugNode idsNode = new DebugNode("ids"); //$NON-NLS-1$
				String origID = document.getFileOriginalID();
				if (origID != null) {
					idsNode.setAttribute("original", PdfString.escape(origID.getBytes(), false, true)); //$NON-NLS-1$
				}
	
				String modID = document.getFileModifiedID();
				if (modID != null) {
					idsNode.setAttribute("modified", PdfString.escape(modID.getBytes(), false, true));  //$NON-NLS-1$
				}
				if (origID != null || modID != null) {
					xfdfNode.addChild(idsNode);
				}
			}

			DebugNode fieldsNode = new DebugNode(FIELDS_ELEMENT);
			xfdfNode.addChild(fieldsNode);
	
			for (int fc = 0; fc < fields.size(); fc++) {
				BaseFormField bff = (BaseFormField) fields.get(fc);
				if (bff.isEnabledOr(imports)) {
					bff.saveField(fieldsNode);
				}
			}
	
			xfdfNode.write(out);
		} catch (IOException ioEx) {
			throw new PDFException("Error writing to outputstream (" + ioEx.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Walks each top-level field tree depth-first through refreshField.
	 */
	public void refreshAllFields() {
		for (int fc = 0; fc < fields.size(); fc++) {
			BaseFormField field = (BaseFormField) fields.get(fc);
			refreshField(field);
		}
	}

	/**
	 * Recurses into every kid; it relies on getKids returning a vector for every field, leaves
	 * included.
	 */
	public void refreshField(BaseFormField field) {
		for (int kc = 0; kc < field.getKids().size(); kc++) {
			refreshField((BaseFormField) field.getKids().get(kc));
		}
	}

	/**
	 * Refresh all items in the XFA form XML representation.
	 */
	public void refreshXfa() throws PDFException {
		// Does nothing without XFA.
		if (xfaForm != null) {
			xfaForm.saveData();
		}
	}

	/**
	 * A positive value is written to SigFlags; zero or a negative value removes the key, so a form
	 * without signature bits carries no SigFlags entry.
	 */
	public void setSigFlags(int sigFlags) {
		this.sigFlags = sigFlags;
		if (acroFormDict != null) {
			if (sigFlags > 0) {
				acroFormDict.put("SigFlags", new PdfInteger(sigFlags)); //$NON-NLS-1$
			} else {
				acroFormDict.removeIgnoreCase("SigFlags");//$NON-NLS-1$
			}
		}

	}

	/**
	 * Verifies each signed signature field, keeps the validators that report no exception, then
	 * reads the token stream once in 1024-byte chunks and feeds each chunk to all of them before
	 * calling finish. Returns without reading when no validator qualifies. Each update gets the
	 * chunk, the byte total before it and the chunk length; reads of 1024 then 300 bytes give
	 * updates at offsets 0 and 1024.
	 */
	public void updateSignatures(PDFTokenizer tokens) throws IOException {
		Vector allFields = getFieldList();
		Vector validators = new Vector();
		int fc;

		for (fc = 0; fc < allFields.size(); fc++) {
			if (allFields.get(fc) instanceof SignatureFormField) {
				SignatureFormField sigField = (SignatureFormField) allFields.get(fc);
				if (sigField.hasBeenSigned()) {
					SignatureValidator validator = sigField.getValidator();
					validator.verify();
					if (validator.getValidity().getException() == null) {
						validators.add(validator);
					}
				}
			}
		}

		if (validators.size() == 0) {
			return;
		}

		byte[] buffer = new byte[1024];
		int bytesRead = tokens.read(buffer);
		int totalBytesRead = 0;

		// Reading stops when read returns a negative count.
		while (bytesRead >= 0) {
			for (fc = 0; fc < validators.size(); fc++) {
				SignatureValidator validator = (SignatureValidator) validators.get(fc);
				validator.update(buffer, totalBytesRead, bytesRead);
			}

			totalBytesRead += bytesRead;
			bytesRead = tokens.read(buffer);
		}

		for (fc = 0; fc < validators.size(); fc++) {
			SignatureValidator validator = (SignatureValidator) validators.get(fc);
			validator.finish();
		}
	}

	/**
	 * Streams the document through one field's validator. A signed field whose verification
	 * reports an exception ends the call early; an unsigned field skips verification and is
	 * streamed anyway.
	 */
	public void updateSignature(SignatureFormField sigField, PDFTokenizer tokens) throws IOException, PDFException {
		if (sigField.hasBeenSigned()) {
			SignatureValidator validator = sigField.getValidator();
			validator.verify();
			if (validator.getValidity().getException() != null) {
				return;
			}
		}

		byte[] buffer = new byte[1024];
		int bytesRead = tokens.read(buffer);
		int totalBytesRead = 0;

		while (bytesRead >= 0) {
			sigField.getValidator().update(buffer, totalBytesRead, bytesRead);

			totalBytesRead += bytesRead;
			bytesRead = tokens.read(buffer);
		}

		sigField.getValidator().finish();
	}

	/**
	 * Get the default appearance for the acroform
	 * 
	 * @return default appearance
	 */
	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	/**
	 * If there is an associated document, then this returns the name of this
	 * document
	 */
	public String getDocumentName() {
		// Null when there is no document.
		if (document != null) {
			File sourceFile = document.getPDFSource();
			return sourceFile.getName();
		}
		return null;
	}
	
	/**
	 * 
	 * @return the XfaForm instance
	 */
	public XfaData getXfaForm() {
		return xfaForm;
	}

	/**
	 * Each top-level field followed by whatever its collectInTabOrder adds, in a new vector on
	 * every call.
	 */
	public Vector<BaseFormField> getAllFields() {
		Vector allFields = new Vector();
		for (int itemCount = 0; itemCount < fields.size(); itemCount++) {
			BaseFormField ffield = (BaseFormField) fields.get(itemCount);
			allFields.add(ffield);
			ffield.collectInTabOrder(allFields);
		}
		return allFields;
	}

	/**
	 * Set the quadding (left/center/right justification) for the acroform
	 */
	public void setQuadding(int quadding) {
		this.quadding = quadding;
	}

	/**
	 * Set the document acroform resource dictionary.
	 */
	public void setResourceDict(PdfObject resFormDict) throws PDFException {
		// Ignored when there is no dictionary; null removes DR, and any other value is stored
		// through putReference.
		if (acroFormDict != null) {
			if (resFormDict != null) {
				acroFormDict.putReference("DR", resFormDict);
			} else {
				acroFormDict.removeIgnoreCase("DR");
			}
		}
	}

	/**
	 * Compares by identity against the top-level entries of the Fields array, so a kid's
	 * dictionary is never matched here.
	 */
	public boolean containsField(BaseFormField field) throws PDFException {
		if (acroFormDict == null)
			return false;

		PdfArray fieldArray = (PdfArray) acroFormDict.getResolvedIgnoreCase(FIELDS_KEY);
		if (fieldArray == null || fieldArray.size() <= 0)
			return false;
		for (int fcount = 0; fcount < fieldArray.size(); fcount++) {
			PdfDictionary fdict = (PdfDictionary) fieldArray.getObject(fcount);
			if (fdict == field.getDictionary())
				return true;
		}
		return false;
	}

	/**
	 * Set the default appearance for the acroform
	 */
	public void setDefaultAppearance(String defaultApp) {
		// Keeps the field and the DA entry in step; null removes the entry.
		defaultAppearance = defaultApp;
		if (acroFormDict != null) {
			if (defaultApp != null) {
				acroFormDict.put("DA", new PdfString(defaultApp));
			} else {
				acroFormDict.removeIgnoreCase("DA");
			}
		}
	}

	/**
	 * Remove the given field from the form field list.
	 */
	public void removeField(BaseFormField field) throws PDFException {
		// Drops the field from the vector, its full name from the table and the first Fields entry
		// holding the same dictionary object; the loop returns after that first match.
		if (fields.contains(field)) {
			fields.remove(field);
		}
		if (field.getFullFieldName() != null && fieldsByName.containsKey(field.getFullFieldName())) {
			fieldsByName.remove(field.getFullFieldName());
		}
		if (acroFormDict != null) {
			PdfArray fieldArray = (PdfArray) acroFormDict.getResolvedIgnoreCase(FIELDS_KEY);
			if (fieldArray != null) {
				for (int fc = 0; fc < fieldArray.size(); fc++) {
					if (field.getDictionary() == fieldArray.getObject(fc)) {
						fieldArray.remove(fc);
						return;
					}
				}
			}
		}
	}

	/**
	 * Opens the named file, writes the XML data and closes the file even on failure; its two flags
	 * are passed on in the same order.
	 */
	public void writeXmlDataToFile(String imports, boolean dataOnly, boolean local) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imports);
			writeXmlData(out, dataOnly, local);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * When fields exist, each writes its state under a Root node; otherwise the first child of the
	 * XFA data node becomes the root. When that root has exactly one child, only the child is
	 * written, so a single top-level field's output appears without the Root wrapper.
	 */
	public void writeXmlData(OutputStream out, boolean imports, boolean dataOnly) throws IOException {
		DebugNode rootValue = new DebugNode("Root");//$NON-NLS-1$
		if (fields != null && fields.size() > 0) {
			for (int fc = 0; fc < fields.size(); fc++) {
				((BaseFormField) fields.get(fc)).setState(rootValue, imports);
			}
		} else if (xfaForm != null) {
			DebugNode datasets = xfaForm.getDatasets();
			DebugNode dataNode = datasets.getChild("xfa:data");
			if (dataNode != null) {
				rootValue = dataNode.getChildList().get(0);
			}
		}
		if (rootValue.getChildList().size() == 1) {
			rootValue.getChildList().get(0).write(out);
		} else {
			rootValue.write(out);
		}
	}

	/**
	 * Set the setNeedAppearances flag for the acroform object
	 * 
	 * @param flag
	 *            Value to set
	 */
	public void setNeedAppearances(boolean flag) {
		needAppearances = flag;
		// Writes true or removes the key, mirroring the field.
		if (flag) {
			getAcroFormDict().put("NeedAppearances", new PdfBoolean(true));
		} else {
			getAcroFormDict().removeIgnoreCase("NeedAppearances");
		}
	}

	public PdfDictionary getAcroFormDict() {
		return acroFormDict;
	}

	/**
	 * @return the sigFlags
	 */
	public int getSigFlags() {
		return sigFlags;
	}

	/**
	 * Element and attribute names shared by XFDF import and export.
	 */
	public static final String VALUE_ELEMENT = "value"; //$NON-NLS-1$
	public static final String FIELDS_ELEMENT = "fields"; //$NON-NLS-1$
	public static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$
	public static final String FIELD_ELEMENT = "field"; //$NON-NLS-1$

	/**
	 * Return the Vector containing the calculation order of all form controls
	 * 
	 * @see com.solvalio.android.pdf.form.AcroForm#getCalculationOrder()
	 */
	@Override
	public Vector getCalculationOrder() {
		return calculationOrder;
	}

	/**
	 * Return the form field with the given name
	 * 
	 * @param name
	 *            Name of the field to look up
	 * @return Field, if found, else null.
	 * @see com.solvalio.android.pdf.form.AcroForm#getField(String)
	 */
	@Override
	public FormField getField(String name) {
		// Exact key lookup in the name table; a null name gives null.
		if (name == null || fieldsByName == null) {
			return null;
		}
	
		BaseFormField formField = (BaseFormField) fieldsByName.get(name);
		return formField;
	}

	/**
	 * 
	 * @return Vector containing all of the form field objects
	 * @see com.solvalio.android.pdf.form.AcroForm#getFieldList()
	 */
	@Override
	public Vector getFieldList() {
		// Flattens container fields depth-first and keeps only non-container fields, in tree
		// order.
		if (fields == null)
			return null;
	
		Vector leafFields = new Vector();
		for (int fc = 0; fc < fields.size(); fc++) {
			BaseFormField field = (BaseFormField) fields.get(fc);
			if (field instanceof ContainerFormField) {
				collectLeafFields((ContainerFormField) field, leafFields);
			} else {
				leafFields.add(field);
			}
		}
		return leafFields;
	}

	/**
	 * A container whose kids are null adds nothing.
	 */
	private void collectLeafFields(ContainerFormField containerField, Vector leafFields) {
		Vector kids = containerField.getKids();
		if (kids == null)
			return;
	
		for (int kc = 0; kc < kids.size(); kc++) {
			BaseFormField child = (BaseFormField) kids.get(kc);
			if (child instanceof ContainerFormField) {
				collectLeafFields((ContainerFormField) child, leafFields);
			} else {
				leafFields.add(child);
			}
		}
	
	}

	/**
	 * 
	 * @return Vector containing all of the signature form fields.
	 * @see com.solvalio.android.pdf.form.AcroForm#getSignatureFields()
	 */
	@Override
	public Vector getSignatureFields() {
		// Returns null rather than an empty vector when there are no signature fields.
		Vector allFields = getFieldList();
		Vector sigFields = new Vector();
		for (int itemCount = 0; itemCount < allFields.size(); itemCount++) {
			if (allFields.get(itemCount) instanceof SignatureFormField) {
				sigFields.add(allFields.get(itemCount));
			}
		}
		if (sigFields.size() > 0) {
			return sigFields;
		}
		return null;
	}

	/**
	 * 
	 * @return true iff there are some signed signature fields in the document.
	 *         This does not mean that the signatures are valid, simply that
	 *         there are signatures there.
	 */
	public boolean hasSignedSignature() {
		// Returns true at the first signed field; validity is not checked.
		Vector allFields = getFieldList();
		for (int ffCount = 0; ffCount < allFields.size(); ffCount++) {
			if (allFields.get(ffCount) instanceof SignatureFormField) {
				SignatureFormField sigField = (SignatureFormField) allFields.get(ffCount);
				if (sigField.hasBeenSigned()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * @return Return the setNeedAppearances flag for the acroform object
	 */
	public boolean getNeedAppearances() {
		return needAppearances;
	}

	/**
	 * 
	 * @return Get resources for annotations and other uses
	 */
	public PageResources getResources() throws PDFException {
		return createResources(acroFormDict);
	}

	/**
	 * A DR entry that is missing or not a dictionary yields null.
	 */
	private PageResources createResources(PdfDictionary acroFormDict2) throws PDFException {
		if (acroFormDict2 == null)
			return null;
		PdfObject resources = acroFormDict2.getResolvedIgnoreCase("DR");
		if (resources != null && resources instanceof PdfDictionary) {
			return new PageResources(null, (PdfDictionary) resources);
		}
		return null;
	}

	/**
	 * @return the current PDFDocument instance
	 */
	public PDFDocument getDocument() {
		return document;
	}

	/**
	 * Return the resource dictionary.
	 * 
	 * @return resource dictionary
	 */
	public PdfDictionary getResourceDict() throws PDFException {
		if (acroFormDict == null)
			return null;
		PdfObject resources = acroFormDict.getResolvedIgnoreCase("DR");
		if (resources != null && resources instanceof PdfDictionary) {
			return (PdfDictionary) resources;
		}
		return null;
	}

	public int getQuadding() {
		return quadding;
	}

	public Vector getFields() {
		return fields;
	}

	public void runCalculations() {
		// Only leaf fields with a field node, a config and a global binding reapply their config;
		// a failure is printed and the loop moves on.
		Vector flist = getFieldList();
	
		for (int fieldNo = 0; fieldNo < flist.size(); fieldNo++) {
			BaseFormField field = (BaseFormField) flist.get(fieldNo);
			if (field.fieldNode != null && field.config != null && field.isGlobalBind()) {
				try {
					field.applyConfig(field.fieldNode, field.config);
				} catch (PDFException e) {
					e.printStackTrace();
				}
			}
		}	
	}

	@Override
	public void resetFields() throws PDFException {
		// Calls reset on each top-level field only.
		for (int fc = 0; fc < fields.size(); fc++) {
			((BaseFormField) fields.get(fc)).reset();
		}
	}

	/**
	 * Add a field to this PDF document.
	 *
	 * @param fieldRef reference to the field object
	 * @return the newly created FormField, or null if it could not be created
	 */
	public BaseFormField addField(PdfReference fieldRef, ResourceContext partCtx, Destinations dests) throws PDFException {
		// Builds resources from the current DR on each call, then delegates to createField; a null
		// result is reported only when debugging is on.
		BaseFormField newField = createField(createResources(acroFormDict), fieldRef, partCtx, dests);
		if (newField == null && DebugFlags.isDebug()) {
			System.out.println("Couldn't Add Acroform Field.");
		}
		return newField;
	}

	public BaseFormField createField(PageResources pr, PdfReference fieldRef, ResourceContext partCtx, Destinations dests) throws PDFException {
		// A reference that resolves to nothing yields null, and any exception while building the
		// field is logged and also yields null, so callers check for null instead of catching. A
		// created field is appended to the top-level list and its name map is merged into
		// fieldsByName, overwriting earlier entries with equal names.
		PdfDictionary dict = (PdfDictionary) fieldRef.resolve();
		if (dict == null) {
			return null;
		}
		BaseFormField field = null;
		try
		{
			field = BaseFormField.createUnchecked(this, null, dict, pr, partCtx,
					fieldRef.getObjectNumber(), fieldRef.getGeneration(), dests);
		} catch (Exception ex)
		{
			Log.e("error creating field", Log.getStackTraceString(ex));
		}
		if (field != null) {
			this.fields.add(field);
			this.fieldsByName.putAll(field.getFieldMap());
		}
		return field;
	}
}
