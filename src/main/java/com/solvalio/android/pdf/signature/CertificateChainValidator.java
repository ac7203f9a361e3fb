/*
 * Validates signature certificates in two passes. The first pass walks from the first certificate
 * to issuers that verify it, checks each one's validity at the given date and records whether the
 * chain held. The second pass asks the default trust managers, set up with the given store,
 * whether the last certificate reached is, or is signed by, an accepted issuer. Results go into
 * the SignatureValidity instead of being returned, and trust is reported only for a valid chain.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.SignatureValidity;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the certificates of a signature. The chain runs from the signer's certificate, the
 * first one, through the issuers found among the others; it is valid when each of its
 * certificates is within its validity period and signed by the next one. It is trusted when it
 * ends at, or is signed by, a certificate authority of the trust store.
 */
class CertificateChainValidator {

	/**
	 * A null trust store stands for the platform's trusted authorities, a null date for now.
	 */
	static void validate(Vector<Certificate> certificates, KeyStore trustStore, Date date, SignatureValidity validity)
			throws GeneralSecurityException {
		Vector<X509Certificate> chain = new Vector<X509Certificate>();
		// The list must hold at least one certificate and the first must be an X509Certificate;
		// otherwise the method throws before recording any result.
		X509Certificate cert = (X509Certificate) certificates.get(0);
		boolean valid = true;
		// The contains check stops the walk at a self-signed root, whose issuer is itself, and at
		// any loop of certificates signing each other.
		while (cert != null && !chain.contains(cert)) {
			chain.add(cert);
			try {
				cert.checkValidity(date != null ? date : new Date());
			} catch (GeneralSecurityException e) {
				valid = false;
			}
			X509Certificate issuer = null;
			// When several certificates qualify as issuer, the last one in the list is kept.
			for (Certificate c : certificates) {
				if (c instanceof X509Certificate && isIssuer((X509Certificate) c, cert)) {
					issuer = (X509Certificate) c;
				}
			}
			// a certificate whose issuer is among them but doesn't verify breaks the chain
			if (issuer == null && issuerPresent(cert, certificates)) {
				valid = false;
			}
			cert = issuer;
		}
		validity.setValidCertificateChain(valid);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		X509Certificate top = chain.lastElement();
		boolean trusted = false;
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				for (X509Certificate anchor : ((X509TrustManager) tm).getAcceptedIssuers()) {
					// The top of the chain is trusted when it is an anchor itself or verifies
					// under one; a self-signed root that is missing from the store leaves this
					// false.
					trusted |= anchor.equals(top) || isIssuer(anchor, top);
				}
			}
		}
		validity.setTrustedChain(valid && trusted);
	}

	private static boolean isIssuer(X509Certificate issuer, X509Certificate cert) {
		if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
			return false;
		}
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Whether one of the certificates has the subject that cert names as its issuer.
	 */
	private static boolean issuerPresent(X509Certificate cert, Vector<Certificate> certificates) {
		for (Certificate c : certificates) {
			if (c instanceof X509Certificate
					&& ((X509Certificate) c).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				return true;
			}
		}
		return false;
	}
}
