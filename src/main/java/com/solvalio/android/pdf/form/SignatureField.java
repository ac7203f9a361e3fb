/*
 * Signature field contract covering the signed state and its validity, removal of the signature,
 * and the standard and custom properties stored with the signature.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;

import java.util.Date;

/**
 * A signature field and the properties of the signature it holds.
 */
public interface SignatureField extends FormField {

	public boolean hasBeenSigned();

	/**
	 * The result of checking the signature, null while the field is not signed.
	 */
	public SignatureValidity getSignatureValidity();

	/**
	 * Removes the signature.
	 * 
	 * @return true if the field was signed
	 */
	public boolean clearSignature();

	/**
	 * The name, location and reason setters can fail with PDFException, while their getters
	 * cannot.
	 */
	public String getSignName();

	public void setSignName(String name) throws PDFException;

	public String getSignLocation();

	public void setSignLocation(String location) throws PDFException;

	public String getSignReason();

	public void setSignReason(String reason) throws PDFException;

	/**
	 * Uses java.util.Date, so the signing time is an instant with millisecond precision and no
	 * time zone of its own.
	 */
	public Date getSignDateTime();

	public void setSignDateTime(Date datetime) throws PDFException;

	public boolean isSignAuthor();

	public String getCustomProperty(String name) throws PDFException;

	public void setCustomProperty(String name, String data) throws PDFException;

	public String getSignCustomProperty(String name) throws PDFException;
}
