/*
 * Defines the three-step contract for a validator. In the validators shown, every step hands back
 * one shared validity object.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.SignatureValidity;

import java.security.cert.Certificate;

/**
 * Checks one signature: verify() reads the signature and its certificates, then update() is
 * handed the bytes of the file in order, each chunk with its offset in the file, and finish()
 * compares the signed ones with the signature. Each step returns the validity found so far.
 */
public interface SignatureValidator {

	public SignatureValidity verify();

	/**
	 * The offset is the file position of buf[0], not an index into buf.
	 */
	public SignatureValidity update(byte[] buf, int offset, int len);

	public SignatureValidity finish();

	public SignatureValidity getValidity();

	/**
	 * The certificates of the signature, the signer's first.
	 */
	public Certificate[] getCertificates();
}
