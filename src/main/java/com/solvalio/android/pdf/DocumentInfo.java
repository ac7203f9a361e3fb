/*
 * Declares read and write access to a document's information entries, with the storage left to a
 * subclass. Each standard entry gets a getter and a setter, and the setters throw PDFException
 * when the change fails. XMP metadata is offered both as raw bytes and as text in a named
 * encoding.
 */
package com.solvalio.android.pdf;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * The document information of a PDF: the entries of the trailer's Info dictionary, custom
 * properties among them, and the XMP metadata stream of the catalog.
 */
public abstract class DocumentInfo {

	public abstract String getTitle();

	public abstract void setTitle(String title) throws PDFException;

	public abstract String getAuthor();

	public abstract void setAuthor(String author) throws PDFException;

	public abstract String getSubject();

	public abstract void setSubject(String subject) throws PDFException;

	public abstract String getKeywords();

	public abstract void setKeywords(String keywords) throws PDFException;

	public abstract String getCreator();

	public abstract void setCreator(String creator) throws PDFException;

	public abstract String getProducer();

	public abstract void setProducer(String producer) throws PDFException;

	/**
	 * Returns a Date, so the implementation must turn the Info dictionary's date string into one.
	 */
	public abstract Date getCreationDate();

	public abstract void setCreationDate(Date date) throws PDFException;

	public abstract Date getModDate();

	public abstract void setModifiedDate(Date date) throws PDFException;

	/**
	 * The value of any entry of the Info dictionary, or null when it holds no string.
	 */
	public abstract String getCustomProperty(String name);

	/**
	 * Stores the value under the name; null removes the entry.
	 */
	public abstract void setCustomProperty(String name, String value) throws PDFException;

	public abstract String getProperty(String name);

	public abstract int getPageCount();

	public abstract byte[] getXMPMetadata();

	/**
	 * The encoding names the charset used to turn the stored bytes into text; an unknown name
	 * throws UnsupportedEncodingException.
	 */
	public abstract String getXMPMetadata(String encoding) throws UnsupportedEncodingException;

	public abstract void setXMPMetadata(byte[] metadata) throws PDFException;

	public abstract void setXMPMetadata(String metadata, String encoding) throws PDFException, UnsupportedEncodingException;
}
