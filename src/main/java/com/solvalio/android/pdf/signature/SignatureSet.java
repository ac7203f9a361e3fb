/*
 * Declares a single lookup from a signature field to a vector of X.509 certificates.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.form.SignatureField;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Signatures that can name the certificates of a signature field.
 */
public interface SignatureSet {

	public Vector<X509Certificate> getCertificates(SignatureField field);
}
