/*
 * Collects the outcome of a signature check in boolean fields that the validator sets one by one,
 * then derives three verdicts from them: all valid, not valid, or unknown when neither holds. A
 * new object has tested false and so reads as unknown. getValidityText turns the fields into a
 * message for the user.
 */
package com.solvalio.android.pdf;

/**
 * The result of checking one signature, filled in step by step by its validator: whether the
 * signature object could be read, whether the signed bytes match it, whether its certificates
 * chain up and are trusted, and whether the file goes on past the signed bytes.
 */
public class SignatureValidity {
	private boolean tested;
	/**
	 * Starts true, so only a failed read clears it.
	 */
	private boolean validSignatureObject = true;
	/**
	 * The hash is only known once all signed bytes were compared with the signature.
	 */
	private boolean hashChecked;
	private boolean validSignatureHash;
	private boolean validCertificateChain;
	private boolean trustedChain;
	private boolean contentAppended;
	private Throwable exception;
	private String exceptionMessage;

	public void setTested(boolean tested) {
		this.tested = tested;
	}

	public void setValidSignatureObject(boolean valid) {
		validSignatureObject = valid;
	}

	public void setValidSignatureHash(boolean valid) {
		// Setting the hash, even to false, marks it as checked; without this call isAllValid stays
		// false and a bad hash is not reported.
		hashChecked = true;
		validSignatureHash = valid;
	}

	public void setValidCertificateChain(boolean valid) {
		validCertificateChain = valid;
	}

	public void setTrustedChain(boolean trusted) {
		trustedChain = trusted;
	}

	/**
	 * Set when the file holds bytes after the last signed one, as after a later change or a
	 * later signature.
	 */
	public void setContentAppended(boolean appended) {
		contentAppended = appended;
	}

	public void setException(Throwable e, String message) {
		exception = e;
		exceptionMessage = message;
	}

	public Throwable getException() {
		return exception;
	}

	public boolean isTrustedChain() {
		return trustedChain;
	}

	/**
	 * The signature could be read, the signed bytes match it and its certificates chain up. Trust
	 * and bytes added after the signed ones don't count here.
	 */
	public boolean isAllValid() {
		// Example: a tested signature whose hash was checked and matches but whose chain is
		// invalid gives false here and false in isNotValid, so the text reads unknown.
		return tested && validSignatureObject && hashChecked && validSignatureHash && validCertificateChain;
	}

	/**
	 * The signature is broken or the signed bytes no longer match it. A signature that is
	 * neither all valid nor not valid has an unknown validity.
	 */
	public boolean isNotValid() {
		return tested && (!validSignatureObject || (hashChecked && !validSignatureHash));
	}

	public String getValidityText() {
		StringBuffer text = new StringBuffer();
		if (isAllValid()) {
			text.append("The signature is valid.");
		} else if (isNotValid()) {
			text.append("The signature is not valid.");
		} else {
			text.append("The validity of the signature is unknown.");
		}
		// The chain and trust lines appear only after the hash was checked, and a broken chain
		// takes the place of the trust line.
		if (hashChecked && !validCertificateChain) {
			text.append("\nThe certificate chain of the signer is not valid.");
		} else if (hashChecked && !trustedChain) {
			text.append("\nThe certificate of the signer is not trusted.");
		}
		if (contentAppended) {
			text.append("\nThe document has been changed since it was signed.");
		}
		// The message set with setException comes last, on its own line; a null message adds
		// nothing.
		if (exceptionMessage != null) {
			text.append("\n" + exceptionMessage);
		}
		return text.toString();
	}
}
