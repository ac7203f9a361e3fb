package com.solvalio.notes.utils.cert;

import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.signature.SignatureSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

public class CertificateUtils {

	/**
	 * Each constant is public so other classes can share it, except CERT_TYPE, which is only used
	 * by this class's CertificateFactory lookups.
	 */
	public final static String RANDOM_ALGORITHM = "SHA1PRNG";//$NON-NLS-1$
	public final static String CERT_ALIAS = "cert_alias";//$NON-NLS-1$
	public final static String KEY_ALIAS = "key_alias";//$NON-NLS-1$
	public final static int KEY_SIZE = 1024;
	private final static String CERT_TYPE = "X.509";//$NON-NLS-1$
	public final static String KEY_ALGORITHM = "RSA";//$NON-NLS-1$
	public final static String SIGNATURE_ALGORITHM = "SHA1withRSA";//$NON-NLS-1$

	/**
	 * Calculate the size in bits of the specified public key
	 */
	public static int getKeySize(PublicKey key) {
		BigInteger modulus = null;
		if (key instanceof RSAKey) {
			RSAKey candidate = (RSAKey) key;
			modulus = candidate.getModulus();
		} else if (key instanceof DSAKey) {
			DSAKey candidate = (DSAKey) key;
			modulus = candidate.getParams().getP();
		} else {
			return 0;
		}
		// Example: a 2048-bit RSA modulus returns 2048. For DSA the size is taken from the prime p
		// of the key's parameters. Any other key type returns 0 above.
		return (modulus.bitLength());
	}

	public static String getFirstCertificateString(SignatureSet sigSet, SignatureField signame) throws CertificateEncodingException {
		Vector<X509Certificate> certs = sigSet.getCertificates(signame);
		// Returns null, not an empty string, when the field has no certificates. Only the first
		// certificate is described.
		if (certs != null && certs.size() > 0)
			return certs.get(0).toString();

		return null;
	}

	public static String generateUniqueAlias(String prefix, KeyStore ks) throws KeyStoreException {
		// Numbering starts at 1 and counts up until a free alias is found. With prefix "key", if
		// "key1" and "key2" are taken, the result is "key3".
		String name = prefix + 1;
		int counter = 1;

		while (ks.containsAlias(name))
			name = prefix + ++counter;

		return name;
	}

	/**
	 * Compute a fingerprint of the encoded certificate with the given digest
	 * algorithm.
	 * 
	 * @return A readable representation of the fingerprint. If an error occurs,
	 *         returns null;
	 */
	public static String computeFingerprint(byte[] encodedCert, String algorithm) {
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		// The digest covers the whole encoded certificate. Which algorithm is used is entirely up
		// to the caller.
		byte[] sha1Bytes = sha1.digest(encodedCert);

		// Generate a colon-separated hex string from the bytes of the digest
		StringBuffer encoded = new StringBuffer(new BigInteger(1, sha1Bytes).toString(16).toUpperCase());

		// BigInteger drops leading zero nibbles. Example: digest bytes 0A BC give "ABC", which is
		// padded here to "0ABC" so it splits into whole bytes.
		while (encoded.length() < sha1Bytes.length * 2)
			encoded.insert(0, '0');

		if (encoded.length() > 2) {
			// Every insert shifts the text, so the step is 3: two hex digits plus one colon.
			// "0ABC" becomes "0A:BC".
			for (int i = 2; i < encoded.length(); i += 3)
				encoded.insert(i, ':');
		}

		return encoded.toString();
	}

	public static X509Certificate toX509Certificate(Certificate cert) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance(CERT_TYPE);

		// The encoded form is re-parsed so that any Certificate comes back as a concrete
		// X509Certificate.
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
	}

	public static X509Certificate[] loadCertificatesFromFile(File file) throws FileNotFoundException,
			CertificateException {
		FileInputStream fin = new FileInputStream(file);
		Collection<? extends Certificate> certs;
		try {
			CertificateFactory cf = CertificateFactory.getInstance(CERT_TYPE);
			// A single file may hold several certificates. All of them are returned, in file
			// order.
			certs = cf.generateCertificates(fin);
		} finally {
			try {
				fin.close();
			} catch (IOException ioe) {
				// Ignore
			}
		}

		return certs.toArray(new X509Certificate[certs.size()]);

	}
	
	public static X509Certificate[] toX509Certificates(Certificate[] certs) throws CertificateException, NoSuchProviderException {
		X509Certificate[] x509Certs = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++) {
			// First try to recreate the certificate with the default provider
			try {
				// Each certificate falls back on its own. The first failure does not switch the
				// rest to BC.
				CertificateFactory cf = CertificateFactory.getInstance(CERT_TYPE);
				x509Certs[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certs[i].getEncoded()));
			} catch (Exception e) {
				// The default provider didn't work then try the BC provider
				CertificateFactory cf = CertificateFactory.getInstance(CERT_TYPE, "BC");
				x509Certs[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certs[i].getEncoded()));
			}	
		}

		return x509Certs;
	}

	/**
	 * Sort the array of certificates into a valid certificate chain if possible.
	 */
	public static X509Certificate[] buildCertificateChain(X509Certificate[] certs) {
		X509Certificate[] sortedCerts = certs.clone();
		X509Certificate[] chain = new X509Certificate[certs.length];

		// Find the root certs and use them as the starting point for building
		// the chain
		int chainIDX = 0;
		X509Certificate topCert = null;
		for (int i = 0; i < sortedCerts.length; i++) {
			// A certificate counts as a root when its issuer and subject match. Every such
			// certificate is recorded, but the walk below starts from the last one found.
			if (sortedCerts[i].getIssuerDN().equals(sortedCerts[i].getSubjectDN())) {
				topCert = sortedCerts[i];
				chain[chainIDX++] = topCert;
			}
		}

		// If no roots found then just return the cert array unsorted if no root
		if (topCert == null) {
			// The caller's own array is returned here, not the clone.
			return certs;
		}

		boolean added;
		do {
			added = false;
			for (int i = 0; i < sortedCerts.length; i++) {
				// Skipping certificates already in the chain stops a self-issued top certificate,
				// or a duplicate of it, from matching again. The break adds at most one child per
				// pass, and the loop ends once the current top has no child.
				if (sortedCerts[i].getIssuerDN().equals(topCert.getSubjectDN())
						&& !Arrays.asList(chain).subList(0, chainIDX).contains(sortedCerts[i])) {
					added = true;
					topCert = sortedCerts[i];
					chain[chainIDX++] = topCert;
					break;
				}
			}
		} while (added);

		X509Certificate[] sortedChain = new X509Certificate[chainIDX];
		System.arraycopy(chain, 0, (Object) sortedChain, 0, chainIDX);

		X509Certificate[] revChain = new X509Certificate[sortedChain.length];

		// Walk the chain backwards to put it in the correct order
		for (int i = 0; i < revChain.length; i++) {
			revChain[i] = sortedChain[((sortedChain.length) - 1) - i];
		}

		return revChain;
	}

}
