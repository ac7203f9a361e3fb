/*
 * Parses a CMS signature once, in the constructor, keeping its first signer, that signer's
 * certificate and the other certificates it carries; a parse failure is recorded in the validity
 * rather than thrown. verify() then checks the certificate chain and creates the digest, update()
 * feeds the digest only the bytes inside the signed byte ranges, and finish() compares the result
 * with the signature. The calls must come in that order, because update() writes to the stream
 * that verify() opens and finish() closes that stream before reading the digest.
 */
package com.solvalio.android.pdf.signature;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.SignatureValidity;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Checks a PKCS#7 (CMS) signature: the signed bytes of the file are hashed as they are handed in.
 * A detached signature (adbe.pkcs7.detached) signs that hash itself; one of type adbe.pkcs7.sha1
 * carries the SHA-1 hash of the signed bytes as its content and signs that content.
 */
public class Pkcs7Validator implements SignatureValidator {
	/**
	 * The signature read from /Contents, without the padding after it.
	 */
	private ContentInfo signature;
	/**
	 * The content the signature carries, null for a detached signature.
	 */
	private byte[] signedContent;
	/**
	 * Only the first signer of the signature is kept and checked; this is null when parsing
	 * failed.
	 */
	private SignerInformation signer;
	/**
	 * The certificate matching the signer's identifier; it verifies the signature and is the first
	 * entry of certificates.
	 */
	private X509Certificate signerCertificate;
	/**
	 * The certificates carried in the signature, the signer's first.
	 */
	private Vector<Certificate> certificates = new Vector<Certificate>();
	/**
	 * ByteRange objects for the parts of the file the signature covers; update() hashes only the
	 * bytes inside them.
	 */
	private Vector byteRanges;
	/**
	 * The end of the last signed byte; bytes after it were added after signing.
	 */
	private int signedLength = 0;
	/**
	 * Created in verify(); finish() reads the hash from it after closing digestStream.
	 */
	private DigestCalculator digest;
	private OutputStream digestStream;
	private SignatureValidity validity;

	public Pkcs7Validator(byte[] contents, Vector byteRanges) {
		this.validity = new SignatureValidity();
		this.byteRanges = byteRanges;
		for (int i = 0; i < byteRanges.size(); i++) {
			// Example: ranges ending at 1200 and 5000 give 5000, so any chunk reaching past 5000
			// marks content as appended.
			signedLength = Math.max(signedLength, ((ByteRange) byteRanges.get(i)).getEnd());
		}
		try {
			// Malformed ASN.1 that raises a RuntimeException lands in the last catch below, which
			// marks the signature object invalid.
			signature = ContentInfo.getInstance(new ASN1InputStream(contents).readObject());
			CMSSignedData signedData = new CMSSignedData(signature);
			// next() throws NoSuchElementException when there is no signer; the same happens below
			// when no certificate matches the signer's identifier.
			signer = signedData.getSignerInfos().getSigners().iterator().next();
			if (signedData.getSignedContent() != null) {
				signedContent = (byte[]) signedData.getSignedContent().getContent();
			}
			JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
			signerCertificate = converter.getCertificate(
					(X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next());
			certificates.add(signerCertificate);
			// A null selector matches every certificate in the store; the signer's certificate is
			// skipped here so it appears only once, at the front.
			for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
				X509Certificate cert = converter.getCertificate(holder);
				if (!cert.equals(signerCertificate)) {
					certificates.add(cert);
				}
			}
		} catch (CertificateException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Invalid Certificates.");
		} catch (NoSuchElementException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Signer or Signer Certificate Missing.");
		} catch (IOException | CMSException | RuntimeException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Invalid PKCS#7 Signature.");
		}
	}

	/**
	 * The name of the hash algorithm the signer used, such as SHA256.
	 */
	public String getSignedData() {
		// Takes the name from the signer's digest algorithm identifier; returns null when the
		// constructor found no signer.
		return signer != null ? new DefaultAlgorithmNameFinder().getAlgorithmName(signer.getDigestAlgorithmID()) : null;
	}

	@Override
	public SignatureValidity verify() {
		validity.setTested(true);
		// A failure recorded by the constructor ends the check here, and digest and digestStream
		// stay null.
		if (validity.getException() != null) {
			return validity;
		}
		try {
			// A signature that carries content holds a SHA-1 hash of the signed bytes, so SHA-1 is
			// used; a detached signature uses the signer's own digest algorithm.
			digest = new JcaDigestCalculatorProviderBuilder().build().get(signedContent != null
					? new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1) : signer.getDigestAlgorithmID());
			digestStream = digest.getOutputStream();
		} catch (OperatorCreationException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Unable to verify signature algorithm.");
			return validity;
		}
		try {
			// Anything the chain check throws is logged and recorded as a chain failure, so
			// verify() still returns normally.
			CertificateChainValidator.validate(certificates, null, null, validity);
		} catch (Throwable t) {
			DebugFlags.logException(t);
			validity.setValidCertificateChain(false);
			validity.setException(t, "Error Validating Certificate Chain.");
		}
		return validity;
	}

	@Override
	public SignatureValidity update(byte[] buf, int offset, int len) {
		try {
			for (int i = 0; i < byteRanges.size(); i++) {
				ByteRange br = (ByteRange) byteRanges.get(i);
				// The chunk is clipped to the range. Example: a chunk at file offset 900 of length
				// 200 and a range from 0 to 1000 hash file bytes 900 to 1000, taken from buf
				// indexes 0 to 100.
				int start = Math.max(offset, br.getOffset());
				int end = Math.min(offset + len, br.getEnd());
				if (start < end) {
					digestStream.write(buf, start - offset, end - start);
				}
			}
			// Any byte past the end of the last signed range was written after signing.
			if (offset + len > signedLength) {
				validity.setContentAppended(true);
			}
		} catch (Throwable e) {
			validity.setValidSignatureHash(false);
			validity.setException(e, "Error Calculating Signature Hash.");
		}
		return validity;
	}

	@Override
	public SignatureValidity finish() {
		try {
			// Closing the stream completes the hash, so getDigest() is read only after it.
			digestStream.close();
			if (signedContent != null) {
				// With carried content, both conditions must hold: the hash of the signed bytes
				// equals that content, and the signature over the content verifies.
				validity.setValidSignatureHash(Arrays.equals(digest.getDigest(), signedContent)
						&& signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate)));
			} else {
				// The computed hash is supplied under the signer's digest algorithm OID, so the
				// rebuilt signer can compare it with the hash it signed.
				Map<ASN1ObjectIdentifier, byte[]> hashes = Collections.singletonMap(
						signer.getDigestAlgorithmID().getAlgorithm(), digest.getDigest());
				SignerInformation hashed = new CMSSignedData(hashes, signature).getSignerInfos().get(signer.getSID());
				validity.setValidSignatureHash(hashed.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate)));
			}
		} catch (CMSException e) {
			// also thrown when the hash of the signed bytes differs from the signed one
			validity.setValidSignatureHash(false);
			validity.setException(e, "The document does not match the signature.");
		} catch (Throwable t) {
			DebugFlags.logException(t);
			validity.setValidSignatureHash(false);
			validity.setException(t, "Error Calculating Signature Hash.");
		}
		return validity;
	}

	@Override
	public SignatureValidity getValidity() {
		return validity;
	}

	@Override
	public Certificate[] getCertificates() {
		// Returns a new array on each call; it is empty when parsing failed before any certificate
		// was read.
		return certificates.toArray(new Certificate[certificates.size()]);
	}
}
