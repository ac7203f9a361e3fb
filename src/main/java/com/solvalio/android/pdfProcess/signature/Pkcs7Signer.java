/*
 * Wraps a Bouncy Castle streaming CMS generator. The constructor loads the private key from the
 * signer's key store, builds a SHA-256 signer for the key's algorithm and opens the generator onto
 * an in-memory buffer. Writes pass straight to the generator's stream, which digests them. Only
 * closing that stream makes the generator write the signature into the buffer, so getSignature
 * closes first and then reparses and DER-encodes the result.
 */
package com.solvalio.android.pdfProcess.signature;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.solvalio.android.pdf.SigningInformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Arrays;

/**
 * Makes a PKCS#7 (CMS) signature with the signer's key and certificate chain: the bytes to sign
 * are written to this stream, and getSignature() closes it and returns the DER encoded signature.
 */
public class Pkcs7Signer extends OutputStream {
	private final ByteArrayOutputStream signature = new ByteArrayOutputStream();
	private final OutputStream content;
	private boolean closed;

	/**
	 * @param provider the security provider of the key, null for the platform's
	 * @param encapsulate whether the signature carries the signed bytes, false for a detached one
	 */
	public Pkcs7Signer(SigningInformation signingInfo, String provider, boolean encapsulate, String keyPassword)
			throws GeneralSecurityException, IOException {
		KeyStore keyStore = signingInfo.getKeyStore();
		// The password must not be null, and the alias must name a private key entry.
		PrivateKey key = (PrivateKey) keyStore.getKey(signingInfo.getAlias(), keyPassword.toCharArray());
		// For example, an RSA key gives SHA256withRSA and an EC key gives SHA256withECDSA.
		String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
		try {
			JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(algorithm);
			if (provider != null) {
				signerBuilder.setProvider(provider);
			}
			CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(signerBuilder.build(key), signingInfo.getSignerCertificate()));
			// The alias's whole chain goes into the signature, not only the signer's certificate.
			generator.addCertificates(new JcaCertStore(Arrays.asList(keyStore.getCertificateChain(signingInfo.getAlias()))));
			content = generator.open(signature, encapsulate);
		} catch (OperatorCreationException e) {
			// Builder failures are rethrown as the checked security exception, with the cause
			// kept.
			throw new GeneralSecurityException(e.getMessage(), e);
		} catch (CMSException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	@Override
	public void write(int b) throws IOException {
		content.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		content.write(b, off, len);
	}

	/**
	 * Signs what was written so far; nothing can be written after.
	 */
	public byte[] getSignature() throws IOException {
		// Closing twice does nothing more, so a second call reparses the same bytes and returns
		// the same encoding.
		close();
		try {
			return new CMSSignedData(signature.toByteArray()).getEncoded(ASN1Encoding.DER);
		} catch (CMSException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		// Guarded so that getSignature and a later close, in either order, close the generator's
		// stream only once.
		if (!closed) {
			closed = true;
			content.close();
		}
	}
}
