/*
 * Reports a fixed failure instead of checking anything: verify() marks the shared validity as
 * tested and records the reason as a GeneralSecurityException, while update() and finish() ignore
 * their bytes and return that same object.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.SignatureValidity;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

/**
 * Stands for a signature that can't be checked here: its validity stays unknown, and verify()
 * records why, so that the file is not read for it.
 */
public class FallbackValidator implements SignatureValidator {
	private final SignatureValidity validity = new SignatureValidity();
	private final String reason;

	/**
	 * Uses the generic reason; subclasses pass their own reason through the protected constructor.
	 */
	public FallbackValidator() {
		this("The signature cannot be checked on this device.");
	}

	protected FallbackValidator(String reason) {
		this.reason = reason;
	}

	@Override
	public SignatureValidity verify() {
		validity.setTested(true);
		validity.setException(new GeneralSecurityException(reason), reason);
		return validity;
	}

	@Override
	public SignatureValidity update(byte[] buf, int offset, int len) {
		return validity;
	}

	@Override
	public SignatureValidity finish() {
		return validity;
	}

	@Override
	public SignatureValidity getValidity() {
		return validity;
	}

	@Override
	public Certificate[] getCertificates() {
		return new Certificate[0];
	}
}
