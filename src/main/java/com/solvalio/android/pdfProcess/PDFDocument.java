/*
 * Opens a PDF from a source into an incremental object store and exposes its pages, form, metadata
 * and saving. open() runs from the constructor and again after signing or saving to a new path; it
 * replaces the store and clears the lazily built helpers, so they are rebuilt against the new
 * source on next use. The form, destinations, layer manager and document info are all created on
 * first request and then cached. getAcroForm() also checks the signatures and attaches widgets to
 * the pages that loadPages() read.
 */
package com.solvalio.android.pdfProcess;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.DocumentInfo;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.content.ObjectPosition;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.acroform.AcroFormImpl;
import com.solvalio.android.pdf.form.acroform.BaseFormField;
import com.solvalio.android.pdf.form.acroform.SignatureFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdf.security.PDFDecryptor;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.metadata.PdfDocumentInfo;
import com.solvalio.android.pdfProcess.signature.SignatureDictionary;
import com.solvalio.android.pdfProcess.writer.IncrementalDocument;
import com.solvalio.android.pdfViewer.model.OptionalContentManager;
import com.solvalio.android.pdfViewer.model.PageNode;
import com.solvalio.android.pdfViewer.model.ResourceContext;
import com.solvalio.notes.javascript.scripting.JavaScriptEventBridge;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A PDF document read from a file or a stream. Changes are kept in memory until the document is
 * saved; every save appends them after the document's original bytes, so existing signatures
 * stay valid.
 */
public class PDFDocument {

	/**
	 * Stands for the file of a document that was read from a stream: it has no name and no path.
	 */
	private static final File NO_FILE = new File("") {
		@Override
		public String getName() {
			return null;
		}

		@Override
		public String getPath() {
			return null;
		}
	};

	/**
	 * Wraps the caller's password so the answer is asked once and reused by every later open().
	 */
	private final IPassword password;
	/** The activity that shows the document; form scripts open their dialogs on it. */
	private final Context context;
	/**
	 * Holds the parsed objects and all pending changes; every save, signing and object import goes
	 * through it.
	 */
	private IncrementalDocument xref;
	/**
	 * Null when the source is not a file; getPDFSource() then returns NO_FILE, and isSource()
	 * matches nothing.
	 */
	private File file;
	private PdfDictionary catalog;
	/**
	 * Rebuilt by loadPages(); getPageCount() and getPage() read it.
	 */
	private Vector<PDFPage> pages;
	private PdfDocumentInfo info;
	private Destinations destinations;
	private OptionalContentManager layers;
	private AcroFormImpl acroForm;
	/** The catalog's form dictionary the form was read from; null for a document without one. */
	private PdfObject acroFormDict;
	private boolean containsJavaScript;
	private JavaScriptEventBridge jsHandler;
	private boolean calculate = true;

	/**
	 * Reads the document; the password opens an encrypted one and may be null.
	 */
	public PDFDocument(PDFSource source, IPassword password) throws PDFException {
		this(source, password, null);
	}

	/**
	 * Reads the document shown in the given activity, which runs the scripts of its forms.
	 */
	public PDFDocument(PDFSource source, final IPassword password, Context context) throws PDFException {
		// The answer that opened the document opens the files it is written to, without asking
		// again.
		this.password = password == null ? null : new IPassword() {
			// A null answer is not cached, so the wrapped password is asked again on the next
			// call.
			private String answer;

			public String getPassword() {
				if (answer == null)
					answer = password.getPassword();
				return answer;
			}
		};
		this.context = context;
		open(source);
	}

	/**
	 * Gives the password that opened the document, for a file it was written to.
	 */
	public IPassword getPasswordSource() {
		return password;
	}

	private void open(PDFSource source) throws PDFException {
		try {
			xref = new IncrementalDocument(source, password);
		} catch (IOException e) {
			throw new PDFException(e.getMessage(), e);
		}
		file = source instanceof FilePDFSource ? ((FilePDFSource) source).getFile() : null;
		// The catalog is the trailer's Root entry; without it nothing else can be read, so opening
		// fails.
		catalog = (PdfDictionary) xref.getTrailer().getResolvedIgnoreCase("Root");
		if (catalog == null)
			throw new PDFException("Missing document catalog.");
		// These belong to the previous source; they are cleared so each one is rebuilt from the
		// new store.
		pages = null;
		info = null;
		destinations = null;
		layers = null;
		acroForm = null;
		loadPages();
	}

	/**
	 * Lists the pages of the page tree in order; pages listed before keep their objects.
	 */
	private void loadPages() throws PDFException {
		final Vector<PDFPage> known = pages;
		final Vector<PDFPage> found = new Vector<PDFPage>();
		PageNode.walkPages((PdfDictionary) catalog.getResolvedIgnoreCase("Pages"), null, 0, new PageNode.PageVisitor() {
			public void visitPage(PageNode node, PdfDictionary pageDict, int pageIndex) throws PDFException {
				// A page is reused only when the same dictionary object sits at the same index.
				// Example: after appendNewPage the existing pages keep their PDFPage objects,
				// while after open() every page is new because pages was cleared.
				if (known != null && pageIndex < known.size() && known.get(pageIndex).getPageDict() == pageDict)
					found.add(known.get(pageIndex));
				else
					found.add(new PDFPage(PDFDocument.this, pageDict, node, pageIndex));
			}

			public PdfDictionary getPageDict() {
				return null;
			}
		});
		pages = found;
	}

	PdfDictionary getCatalog() {
		return catalog;
	}

	public int getPageCount() {
		return pages.size();
	}

	public PDFPage getPage(int index) {
		return pages.get(index);
	}

	/**
	 * Adds an empty page of the given size in points after the last page.
	 */
	public PDFPage appendNewPage(float width, float height) throws PDFException {
		// The new page has a MediaBox from the origin to width by height and an empty resource
		// dictionary.
		PdfDictionary page = new PdfDictionary();
		page.put("Type", new PdfName("Page"));
		page.put("MediaBox", PdfConversions.toRectArray(new RectF(0, 0, width, height)));
		page.put("Resources", new PdfDictionary());
		PageNode.appendPage(xref, (PdfDictionary) catalog.getResolvedIgnoreCase("Pages"), page, 0);
		loadPages();
		// The pages are reread, and the last one is returned as the page just added.
		return pages.lastElement();
	}

	/**
	 * The interactive form of the document; a document without one gets an empty form. Its
	 * widgets are put on their pages.
	 */
	public AcroForm getAcroForm() {
		// Built once; later calls return the cached form, even an empty one made after a failure.
		if (acroForm == null) {
			try {
				PdfObject dict = catalog.getResolvedIgnoreCase("AcroForm");
				// A missing or non-dictionary AcroForm entry gives an empty form bound to this
				// document.
				if (dict instanceof PdfDictionary)
					acroForm = new AcroFormImpl(this, xref, (PdfDictionary) dict, new ResourceContext(getLayerManager()),
							getDestinations());
				else
					acroForm = new AcroFormImpl(this);
				// Remembered so that addSignatureField() can tell whether the catalog's form
				// dictionary has since changed.
				acroFormDict = dict;
				// the signatures are checked against the bytes of the file
				acroForm.updateSignatures(new ObjectPosition(xref.getSource().getContent()));
			} catch (IOException e) {
				// An IOException keeps the form already built, without updated signatures.
				DebugFlags.handleException(e);
			} catch (PDFException e) {
				DebugFlags.handleException(e);
				// A PDFException replaces whatever was built with an empty form.
				acroForm = new AcroFormImpl(this);
				acroFormDict = null;
			}
			try {
				// Widgets are attached only after the form exists. A page that fails is logged,
				// and the pages after it are skipped.
				for (int i = 0; i < pages.size(); i++)
					pages.get(i).attachWidgets();
			} catch (PDFException e) {
				DebugFlags.handleException(e);
			}
		}
		return acroForm;
	}

	/**
	 * Makes a field just listed in the catalog's form a field of the form, and marks the form as
	 * holding signatures.
	 */
	void addSignatureField(PdfReference fieldRef) throws PDFException {
		// A form read before the catalog had one is empty and stands apart: it is read again.
		if (acroForm != null && acroFormDict != catalog.getResolvedIgnoreCase("AcroForm"))
			acroForm = null;
		// An existing form adds the field itself; a form read fresh by getAcroForm() below already
		// finds it in the catalog.
		if (acroForm != null)
			acroForm.addField(fieldRef, new ResourceContext(getLayerManager()), getDestinations());
		AcroFormImpl form = (AcroFormImpl) getAcroForm();
		// OR keeps the form's other flags.
		form.setSigFlags(form.getSigFlags() | AcroFormImpl.SIGNATURES_EXIST);
	}

	/**
	 * True when a required field of the form has no value.
	 */
	public boolean hasEmptyMandatoryField() {
		Vector fields = getAcroForm().getFieldList();
		// A null field list counts as no fields.
		for (int i = 0; fields != null && i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			if (field.isRequired() && field.isEmpty())
				return true;
		}
		return false;
	}

	/**
	 * Set when a form field or widget of the document carries a JavaScript action.
	 */
	public void setContainsJavaScript(boolean containsJavaScript) {
		this.containsJavaScript = containsJavaScript;
	}

	/**
	 * Runs the scripts of the form; null for a document without JavaScript, or one that is not
	 * shown in an activity.
	 */
	public JavaScriptEventBridge getJSHandler() {
		// Created once, and only when both the flag and an Activity context are present.
		if (jsHandler == null && containsJavaScript && context instanceof Activity)
			jsHandler = new JavaScriptEventBridge(this, (Activity) context);
		return jsHandler;
	}

	/**
	 * Whether field values are calculated again when a field changes.
	 */
	public boolean isCalculate() {
		return calculate;
	}

	public void setCalculate(boolean calculate) {
		this.calculate = calculate;
	}

	/**
	 * Runs the calculate scripts of the form's fields in their calculation order; source is the
	 * field whose change started it, or null for a call that asks for it, which runs even while
	 * calculation is off.
	 */
	public void calculateNow(FormField source) {
		// A run triggered by a field change stops when calculation is off, and nothing runs
		// without a script handler.
		if ((source != null && !calculate) || getJSHandler() == null)
			return;
		Vector order = getAcroForm().getCalculationOrder();
		for (int i = 0; order != null && i < order.size(); i++) {
			try {
				((BaseFormField) order.get(i)).runCalculateScripts(source);
			} catch (PDFException e) {
				DebugFlags.handleException(e);
			}
		}
	}

	/**
	 * Tells of a change in the document. No part of the program listens for these events, so
	 * nobody is told.
	 */
	public void fireDocumentEvent(DocumentEvent event) {
	}

	/**
	 * The text of the page, in reading order.
	 */
	public String getText(int pageIndex) throws PDFException {
		return getPage(pageIndex).getTextSelection().toPlainText();
	}

	public DocumentInfo getDocumentInfo() {
		// Built on first request from the store and then cached.
		if (info == null)
			info = new PdfDocumentInfo(0, xref);
		return info;
	}

	/**
	 * The file the document was read from, or, for a document read from a stream, a file without
	 * name and path.
	 */
	public File getPDFSource() {
		return file != null ? file : NO_FILE;
	}

	/**
	 * The PDF version, such as "1.6": the header's or, when later, the one the catalog names.
	 */
	public String getPDFFileVersion() {
		String version = xref.getMajorVersion() + "." + xref.getMinorVersion();
		try {
			PdfObject catalogVersion = catalog.getResolvedIgnoreCase("Version");
			// Example: header 1.4 and catalog /1.7 give "1.7"; catalog /1.3 keeps "1.4". A
			// non-numeric name keeps the header's version.
			if (catalogVersion instanceof PdfName
					&& Double.parseDouble(catalogVersion.stringValue()) > Double.parseDouble(version))
				return catalogVersion.stringValue();
		} catch (PDFException e) {
			// the header's version stands
		} catch (NumberFormatException e) {
			// the header's version stands
		}
		return version;
	}

	/**
	 * Sets the version written by the next save. From PDF 1.4 on the catalog names it too, so that
	 * a save appended to the original bytes, which keep their header, raises the version as well.
	 */
	public void setPDFFileVersion(int major, int minor) {
		xref.setMajorVersion(major);
		xref.setMinorVersion(minor);
		// Example: (1, 3) leaves the catalog alone, while (1, 7) or (2, 0) writes /1.7 or /2.0.
		if (major > 1 || minor >= 4)
			catalog.put("Version", new PdfName(major + "." + minor));
	}

	/**
	 * Owners of an unencrypted document may do everything.
	 */
	public PDFPermissions getPermissions() {
		PDFDecryptor decryptor = xref.getDecryptor();
		// -1 sets every permission bit.
		return decryptor != null ? decryptor.getPermissions() : new PDFPermissions(-1, true);
	}

	/**
	 * The first part of the file identifier, as hex digits; null when the document has none.
	 */
	public String getFileOriginalID() {
		return getFileID(0);
	}

	/**
	 * The part of the file identifier that changes with each version, as hex digits; null when the
	 * document has none.
	 */
	public String getFileModifiedID() {
		return getFileID(1);
	}

	/**
	 * The index is 0 or 1. A missing ID, an array that is too short, or a non-string entry gives
	 * null.
	 */
	private String getFileID(int index) {
		try {
			PdfObject ids = xref.getTrailer().getResolvedIgnoreCase("ID");
			if (ids instanceof PdfArray && ((PdfArray) ids).size() > index) {
				PdfObject id = ((PdfArray) ids).getObject(index);
				if (id instanceof PdfString)
					return ((PdfString) id).toHexString(false);
			}
		} catch (PDFException e) {
			// no identifier
		}
		return null;
	}

	public Destinations getDestinations() {
		if (destinations == null)
			destinations = new Destinations(this);
		return destinations;
	}

	/**
	 * The optional content groups of the document.
	 */
	public OptionalContentManager getLayerManager() throws PDFException {
		// Assigned only after loadLayers succeeds, so a failed load leaves layers null and the
		// next call tries again.
		if (layers == null) {
			OptionalContentManager manager = new OptionalContentManager();
			manager.loadLayers(catalog);
			layers = manager;
		}
		return layers;
	}

	/**
	 * Signs the field: writes the document with the signature as an incremental update to the
	 * file and goes on with that file as the document's source.
	 */
	public void signDocument(SignatureField field, SigningInformation signingInfo, String path)
			throws IOException, PDFException {
		// The field must be a SignatureFormField; any other kind fails on this cast.
		SignatureFormField sigField = (SignatureFormField) field;
		SignatureDictionary sig = new SignatureDictionary(signingInfo, signingInfo.getPassword());
		PdfDictionary appearance = sig.createAppearance(this, sigField, signingInfo.getSignatureAppearance(), null);
		// The signature dictionary becomes an indirect object of the store; the appearance is
		// imported only when one was created.
		sigField.setSignatureValue(xref.createRef(sig), appearance != null ? xref.importObject(appearance) : null);
		AcroFormImpl form = sigField.getForm();
		// The flags mark the form as signed and as one to be changed only by appending.
		form.setSigFlags(form.getSigFlags() | AcroFormImpl.SIGNATURES_EXIST | AcroFormImpl.APPEND_ONLY);
		xref.saveWithSignature(path, sig);
		// Reopening from the signed file makes later saves append after the signature.
		open(new FilePDFSource(new File(path)));
	}

	/**
	 * Appends the changes to the file or stream the document was read from.
	 */
	public void saveDocument() throws IOException, PDFException {
		xref.saveIncremental();
	}

	/**
	 * Writes the document with its changes to the file and goes on with that file as the
	 * document's source.
	 */
	public void saveDocument(String path) throws IOException, PDFException {
		File target = new File(path);
		// Paths are compared in absolute form; saving to the source itself becomes an incremental
		// save.
		if (isSource(target)) {
			saveDocument();
			return;
		}
		write(target);
		// The document goes on from the newly written file, so later saves go there.
		open(new FilePDFSource(target));
	}

	/**
	 * Writes the document with its changes to the file; the document stays with its source.
	 */
	public void saveCopy(String path) throws IOException, PDFException {
		File target = new File(path);
		// Same choice as saveDocument(path), but without reopening, so the current source stays.
		if (isSource(target))
			saveDocument();
		else
			write(target);
	}

	private boolean isSource(File target) {
		return file != null && target.getAbsoluteFile().equals(file.getAbsoluteFile());
	}

	private void write(File target) throws IOException, PDFException {
		// The stream is closed in finally, whether or not save succeeds.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
		try {
			xref.save(out, false, true);
		} finally {
			out.close();
		}
	}
}
