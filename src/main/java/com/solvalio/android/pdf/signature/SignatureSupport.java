/*
 * Registers the BouncyCastle provider at most once: the method is synchronized and checks by
 * provider name first, so repeated or concurrent init() calls add it no more than once.
 */
package com.solvalio.android.pdf.signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * Makes the "BC" security provider available where the platform has none (Android brings its
 * own). It is added last, so the platform's providers keep serving the usual algorithms.
 */
public class SignatureSupport {

	public static synchronized void init() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
