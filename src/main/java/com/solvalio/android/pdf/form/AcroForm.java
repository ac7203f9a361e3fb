/*
 * Contract for a document's form as a whole: lookups return fields by full name or as lists,
 * resetFields applies each field's default, and the import and export pairs move values between
 * the form and FDF, XFDF or XDP, each offered in a file-name and a stream form.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.xml.DebugNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The interactive form of a document: its fields, and the import and export of their values as
 * FDF, XFDF and XDP.
 */
public interface AcroForm {

	/**
	 * @return the field with the given full name, or null
	 */
	public FormField getField(String name);

	/**
	 * @return the terminal fields of the form
	 */
	public Vector getFieldList();

	/**
	 * @return the signature fields, or null when there is none
	 */
	public Vector getSignatureFields();

	/**
	 * @return the fields in the order their values are calculated, or null
	 */
	public Vector getCalculationOrder();

	/**
	 * Sets every field back to its default value.
	 */
	public void resetFields() throws PDFException;

	/**
	 * Reads an FDF file by name and applies its field values to the form.
	 */
	public void importFDF(String fileName) throws PDFException;

	public void importFDF(InputStream inStream) throws PDFException;

	public void importXFDF(String fileName) throws PDFException;

	public void importXFDF(InputStream inStream) throws PDFException;

	/**
	 * Takes an XFDF document that is already parsed into a DebugNode tree, for callers that hold
	 * the XML rather than its bytes.
	 */
	public void importXFDF(DebugNode xfdfNode) throws PDFException;

	/**
	 * XDP import can also fail with IOException, unlike the FDF and XFDF imports, which declare
	 * only PDFException.
	 */
	public void importXDP(String fileName) throws PDFException, IOException;

	public void importXDP(InputStream in) throws PDFException, IOException;

	/**
	 * Writes the field values as FDF.
	 * 
	 * @param dataFileName the document the FDF refers to, or null
	 * @param includeEmpty true to write fields without a value too
	 */
	public void exportAsFDF(OutputStream outStream, String dataFileName, boolean includeEmpty) throws PDFException, IOException;

	/**
	 * The file-name variant takes no dataFileName, unlike the stream variant.
	 */
	public void exportAsFDF(String fileName, boolean includeEmpty) throws PDFException, IOException;

	/**
	 * Writes the field values as XFDF.
	 * 
	 * @param dataFileName the document the XFDF refers to, or null
	 * @param includeEmpty true to write fields without a value too
	 */
	public void exportAsXFDF(OutputStream outStream, String dataFileName, boolean includeEmpty) throws PDFException;

	/**
	 * Unlike the FDF exports, the XFDF exports declare only PDFException, so an implementation
	 * cannot let a checked IOException escape from them.
	 */
	public void exportAsXFDF(String fileName, boolean includeEmpty) throws PDFException;

	/**
	 * Same meaning of dataFileName and includeEmpty as the FDF and XFDF exports, with the values
	 * written as XDP.
	 */
	public void exportAsXDP(OutputStream out, String dataFileName, boolean includeEmpty) throws PDFException, IOException;

	public void exportAsXDP(String fileName, boolean includeEmpty) throws PDFException, IOException;
}
