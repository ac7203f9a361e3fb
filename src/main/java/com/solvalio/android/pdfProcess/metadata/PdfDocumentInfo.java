package com.solvalio.android.pdfProcess.metadata;

import com.solvalio.android.pdf.DocumentInfo;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdf.output.PdfConversions;
import com.solvalio.android.pdf.content.XRefParser;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Methods to access and modifiy the document information in the PDF.
 */
public class PdfDocumentInfo extends DocumentInfo {

	/**
	 * Reference to the parent document.
	 */
	private XRefParser pdfDocument;

	/**
	 * Gets a value in the document information dictionary.
	 */
	public String getInfoValue(String infoKey) {
		try {
			// A missing Info entry, a non-dictionary value or a PDFException all end in null, so
			// callers cannot tell an absent key from a failed read.
			PdfDictionary docInfo = (PdfDictionary) pdfDocument.getTrailer().getResolved("Info");
			if (docInfo != null) {
				PdfObject value = docInfo.getResolved(infoKey);
				// Only string values are returned; a key holding a name, number or other object
				// type reads as null.
				if (value != null && value instanceof PdfString)
					return ((PdfString)value).getText();
			}
		} catch (PDFException e) {  ; }
		return null;
	}

    /* (non-Javadoc)
     * @see com.solvalio.android.pdf.DocumentInfo#getXMPMetadata(java.lang.String)
     */
    @Override
    public String getXMPMetadata(String encoding) throws UnsupportedEncodingException {
        // getXMPMetadata() returns null when there is no Metadata stream, and this method then
        // returns null as well.
        byte metadata[] = getXMPMetadata();
        return (metadata == null) ? null : new String(metadata, encoding);
    }

    /* (non-Javadoc)
     * @see com.solvalio.android.pdf.DocumentInfo#setXMPMetadata(java.lang.String, java.lang.String)
     */
    @Override
    public void setXMPMetadata(String metadata, String encoding) throws PDFException, UnsupportedEncodingException {
        // The string is turned into bytes with the caller's encoding, and an unknown encoding name
        // throws before anything in the document changes.
        setXMPMetadata(metadata.getBytes(encoding));
    }

    /**
	 * Sets a value in the document information dictionary.
	 */
	private void setInfoValue(String infoKey, String infoVal) throws PDFException {
		PdfDictionary trailer = pdfDocument.getTrailer();
		PdfDictionary docInfo = (PdfDictionary) trailer.getResolved("Info");
		// Info is created on the first write, so setting any value on a document without one adds
		// an indirect Info dictionary to the trailer.
		if (docInfo == null) {
			docInfo = new PdfDictionary();
			trailer.put("Info", pdfDocument.importObject(docInfo));
		}
		// A null value removes the key, and the removal only runs when the key resolves to
		// something.
		if (infoVal == null) {
			if (docInfo.getResolved(infoKey) != null)
				docInfo.removeIgnoreCase(infoKey);
		} else {
			// Every value is stored as a PdfString and replaces any earlier value under the same
			// key.
			docInfo.put(infoKey, new PdfString(infoVal));
		}
	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.DocumentInfo#getXMPMetadata()
	 */
	@Override
	public byte[] getXMPMetadata() {
		try {
			PdfDictionary root = (PdfDictionary) pdfDocument.getTrailer().getResolved("Root");
			if (root != null) {
				PdfObject metadata = root.getResolved("Metadata");
				// Only a stream counts as metadata; any other object under Metadata reads as null,
				// like a missing entry.
				if (metadata != null && metadata instanceof PDFStream)
					return ((PDFStream)metadata).getBytes();
			}
		} catch (PDFException e) { ; }
		return null;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.DocumentInfo#setXMPMetadata(byte[])
	 */
	@Override
	public void setXMPMetadata(byte[] metadata) throws PDFException {
		// With no Root dictionary the call does nothing at all, even when metadata is given.
		PdfDictionary root = (PdfDictionary) pdfDocument.getTrailer().getResolved("Root");
		if (root != null) {
			if (metadata == null) {
				if (root.getResolved("Metadata")!=null)
					root.removeIgnoreCase("Metadata");
			} else {
				// A new stream is built on every call and replaces the old entry rather than
				// rewriting it.
				PDFStream metaEntry = new PDFStream();
				metaEntry.put("Subtype", new PdfName("XML"));
				metaEntry.put("Type", new PdfName("Metadata"));
				metaEntry.setData(metadata);
				// The stream is imported as an indirect object before it is put in Root, just as
				// Info is in setInfoValue.
				root.put("Metadata", pdfDocument.importObject(metaEntry));
			}
		}
	}

	/**
	 * Sets a date in the document information dictionary.
	 */
	private void setInfoDate(String infoKey, Date infoVal) throws PDFException {
		// Dates are stored as formatted PDF date text, and a null date removes the key through
		// setInfoValue.
		setInfoValue(infoKey, (infoVal == null) ? null : PdfConversions.toDateString(infoVal).getText());
	}

	/**
	 * Constructs the document information for the given document.
	 * The style argument is not used.
	 */
	public PdfDocumentInfo(int style, XRefParser document) {
		pdfDocument = document;
	}

	/**
	 * Returns the value of a property in the document information dictionary,
	 * interpreted as a PDF date.
	 */
	public Date getInfoDate(String infoKey) {
		String date = getInfoValue(infoKey);
		// Any string-valued entry goes to PdfConversions.parseDate, so a key that does not hold a
		// date string depends on what parseDate returns for it.
		return (date == null) ? null : PdfConversions.parseDate(date);
	}

	/**
	 * Returns the author of the document.
	 */
	@Override
	public String getAuthor() {
		return getInfoValue( "Author");
	}

	/**
	 * Returns the creation date of the document.
	 */
	@Override
	public Date getCreationDate() {
		return getInfoDate("CreationDate");
	}

	/**
	 * Returns the certain product name of the PDF creator.
	 */
	@Override
	public String getCreator() {
		return getInfoValue("Creator");
	}

	/**
	 * Returns a certain document-level property.
	 */
	@Override
	public String getCustomProperty(String name) {
		// Standard keys such as Title can be read here too, since this and getProperty use the
		// same lookup as the named getters.
		return getInfoValue(name);
	}

	/**
	 * Returns a string containing comma separated list of keywords associated
	 * with a certain PDF document.
	 */
	@Override
	public String getKeywords() {
		return getInfoValue("Keywords");
	}

	/**
	 * Returns the last modified date of the opened document.
	 */
	@Override
	public Date getModDate() {
		return getInfoDate("ModDate");
	}

	/**
	 * Returns the total number of pages within a certain PDF document.
	 */
	@Override
	public int getPageCount() {
		try {
			// The count comes from Count in the Pages dictionary, and no page objects are walked.
			PdfDictionary root = (PdfDictionary) pdfDocument.getTrailer().getResolved("Root");
			if (root != null) {
				PdfDictionary pages = (PdfDictionary) root.getResolved("Pages");
				if (pages != null)
					return NumberParser.parseInt(pages.getResolved("Count"));
			}
		} catch (PDFException e) { ; }
		// Zero means either an empty document or a missing Root, Pages or Count entry, or a failed
		// read.
		return 0;
	} // getPageCount

	/**
	 * Returns a certain PDF producer product name.
	 */
	@Override
	public String getProducer() {
		return getInfoValue("Producer");
	}

	/**
	 * Returns a certain property.
	 */
	@Override
	public String getProperty(String name) {
		return getInfoValue(name);
	}

	/**
	 * Returns the subject of the PDF document.
	 */
	@Override
	public String getSubject() {
		return getInfoValue("Subject");
	}

	/**
	 * Returns the title of the PDF document.
	 */
	@Override
	public String getTitle() {
		return getInfoValue("Title");
	}

	/**
	 * Sets the PDF author name.
	 */
	@Override
	public void setAuthor(String author) throws PDFException {
		setInfoValue("Author", author);
	}

	/**
	 * Sets the document creation date.
	 */
	@Override
	public void setCreationDate(Date date) throws PDFException {
		setInfoDate("CreationDate", date);
	}

	/**
	 * Sets the PDF creator product name.
	 */
	@Override
	public void setCreator(String creator) throws PDFException {
		setInfoValue("Creator", creator);
	}

	/**
	 * Allows the developer to add additional custom properties to the document.
	 */
	@Override
	public void setCustomProperty(String name, String value) throws PDFException {
		// A null value removes the property, so this call also deletes standard keys such as
		// Author.
		setInfoValue(name, value);
	}

	/**
	 * Sets a string containing comma separated list of keywords associated with
	 * a certain PDF document.
	 */
	@Override
	public void setKeywords(String keywords) throws PDFException {
		setInfoValue("Keywords", keywords);
	}

	/**
	 * Sets the PDF modified date.
	 */
	@Override
	public void setModifiedDate(Date date) throws PDFException {
		setInfoDate("ModDate", date);
	}

	/**
	 * Sets the PDF producer name.
	 */
	@Override
	public void setProducer(String producer) throws PDFException {
		setInfoValue("Producer", producer);
	}

	/**
	 * Sets the subject property of the PDF document.
	 */
	@Override
	public void setSubject(String subject) throws PDFException {
		setInfoValue("Subject", subject);
	}

	/**
	 * Sets the title property of the PDF document.
	 */
	@Override
	public void setTitle(String title) throws PDFException {
		setInfoValue("Title", title);
	} // setTitle
}
