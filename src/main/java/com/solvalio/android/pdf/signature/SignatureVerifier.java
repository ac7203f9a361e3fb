/*
 * Checks a PDF signature whose value is a DER octet string holding an RSA signature, with the
 * signer's certificates given as one or more DER strings. The constructor parses the signature
 * bytes, the certificates and the covered byte ranges. verify() builds SHA-1 and SHA-256 RSA
 * verifiers from the first certificate's key and checks the chain. The caller then streams the
 * file through update() and calls finish() once. Every outcome, including errors, is recorded in
 * one shared SignatureValidity that each method returns.
 */
package com.solvalio.android.pdf.signature;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class SignatureVerifier implements SignatureValidator{
	/**
	 * Verifies the signature provided
	 */
	private Signature sha1Verifier;
	/**
	 * Second verifier over the same key and data; finish() uses it when the SHA-1 check returns
	 * false or throws.
	 */
	private Signature sha256Verifier;
	/**
	 * Contains the certificates read from the certificate object, used to 
	 * validate the certificate chain.
	 */
	private Vector<Certificate> certificates = new Vector<Certificate>();
	/**
	 * The validity object to keep track of the signatures validity
	 */
	private SignatureValidity validity;
	/**
	 * The length of data protected by the signature.  This is used to check
	 * if content was appended after the signature was applied.
	 */
	private int signedLength = 0;
	/**
	 * The ByteRange vector depicts which portion of the document is covered by the signature.
	 */
	private Vector byteRanges;
	/**
	 * Byte Array containing the PKCS#1 signature read from the signature contents.
	 */
	private byte[] signatureBytes;

	public SignatureVerifier(PdfObject derObj, byte[] pkcsBytes, Vector PDFByteRange) throws PDFException{
		this.validity = new SignatureValidity();
		try {
			// pkcsBytes must start with a DER OCTET STRING; its content is the raw signature value
			// later passed to verify() in finish().
			signatureBytes = ((ASN1OctetString) new ASN1InputStream(pkcsBytes).readObject()).getOctets();
			byteRanges = PDFByteRange;
			for(int i = 0; i < byteRanges.size(); i++){
				ByteRange br = (ByteRange)byteRanges.get(i);
				// signedLength becomes the largest range end, so ranges ending at 100 and 300 give
				// 300.
				signedLength = Math.max(signedLength, br.getEnd() );
			}

			CertificateFactory cf  = CertificateFactory.getInstance("X.509");
			// With an array, index 0 must be the signer, because verify() takes the public key
			// from the first certificate.
			if(derObj instanceof PdfArray){
				PdfArray array = (PdfArray) derObj;
				for(int i = 0; i < array.size(); i++){
					PdfString derc = (PdfString)array.get(i);
					X509Certificate cert = (X509Certificate)cf.generateCertificate(
							new ByteArrayInputStream(derc.getBytes()));
					certificates.add(cert);
				}
			} else {
				PdfString derc = (PdfString)derObj;
				Certificate cert = cf.generateCertificate(
						new ByteArrayInputStream(derc.getBytes()));
				certificates.add(cert);
			}
		}catch (CertificateException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Invalid Certificates.");
		}catch (IOException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Invalid Signature Digest.");
		}
	}
	
	
	
	/**
	 * Returns the overlap of [offset, offset+length) with br2, or null when they are disjoint;
	 * touching edges give a zero-length range. For example, offset 50 and length 100 against a
	 * range from 100 to 300 give start 100, length 50.
	 */
	private ByteRange intersect(int offset, int length, ByteRange br2){
		int end = offset + length;
		if((offset > br2.getEnd()) || (end < br2.getOffset()))
			return null;
		
		int newStart = Math.max(offset, br2.getOffset());
		int newEnd = Math.min(end, br2.getEnd());
		
		return new ByteRange(newStart, newEnd - newStart);
	}
	
	@Override
	public SignatureValidity verify(){
		try {
			validity.setTested(true);
			// Returning here skips creating the verifiers.
			if(validity.getException() != null){
				return validity;
			}
			//Initialize Signature
			PublicKey pubKey = certificates.get(0).getPublicKey();
			sha1Verifier = Signature.getInstance("SHA1withRSA");
			sha256Verifier = Signature.getInstance("SHA256withRSA");
			sha1Verifier.initVerify(pubKey);
			sha256Verifier.initVerify(pubKey);
			
			try{
				// A chain failure only marks the chain invalid; the signature hash is still
				// checked afterwards.
				CertificateChainValidator.validate(certificates,  null, null, validity);
			}catch(Throwable t){
				DebugFlags.logException(t);
				validity.setValidCertificateChain(false);
				validity.setException(t, "Error Validating Certificate Chain.");
			}
		}catch (NoSuchAlgorithmException e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Unable to verify signature algorithm.");
		}catch(InvalidKeyException e){
			validity.setValidSignatureObject(false);
			validity.setException(e, "Invalid Certificate Key.");
		}catch(Throwable e){
			DebugFlags.logException(e);
			validity.setValidSignatureObject(false);
			validity.setException(e, "Error reading PKCS#1 Signature.");
		}
		
		return validity;
	}
	
	@Override
	public Certificate[] getCertificates() {
		return certificates != null ? certificates.toArray(new Certificate[certificates.size()]) : null;
	}

	@Override
	public SignatureValidity update(byte[] hashBuf, int offset, int len) {
		try {

			for(int i = 0; i < byteRanges.size(); i++){
				ByteRange br = (ByteRange)byteRanges.get(i);
				ByteRange interectedRegion = intersect(offset, len, br);
				if(interectedRegion != null){
					// Converts the absolute file position into an index within hashBuf: a buffer
					// starting at 50 with an overlap starting at 100 gives index 50. Buffers must
					// arrive in file order because the digests are cumulative.
					int off = interectedRegion.getOffset() - offset;
					sha1Verifier.update(hashBuf, off, interectedRegion.getLength());
					sha256Verifier.update(hashBuf, off, interectedRegion.getLength());
				}
			}
			// Any byte fed beyond the furthest signed end shows that data follows the signed
			// content.
			if(offset + len > signedLength){
				validity.setContentAppended(true);
			}
		} catch (Throwable e) {
			validity.setValidSignatureHash(false);
			validity.setException(e, "Error Calculating Signature Hash.");
		}
		return validity;
	}

	@Override
	public SignatureValidity getValidity() {
		return validity;
	}

	@Override
	public SignatureValidity finish(){
		try {
			// SHA-1 is tried first; SHA-256 is consulted only when this returns false or throws.
			boolean valid = sha1Verifier.verify(signatureBytes);
			if(!valid){
				try{
					valid = sha256Verifier.verify(signatureBytes);
				}catch (SignatureException f) {
					valid = false;
				}
			}
			validity.setValidSignatureHash(valid);
		}catch (SignatureException e) {
			//Signature algorithm is not supported or verification failed. 
			//Will attempt at next step
			try{
				boolean valid = sha256Verifier.verify(signatureBytes);
				validity.setValidSignatureHash(valid);
			}catch (SignatureException f) {
				//Signature algorithm is not supported or verification failed.
				//Record the error
				validity.setValidSignatureObject(false);
				validity.setException(f, "Unrecognized Signature.");
			}
		}catch(Throwable t){
			DebugFlags.logException(t);
			validity.setValidSignatureHash(false);
			validity.setException(t, "Error Calculating Signature Hash.");
		}finally{
			// Clearing the verifiers makes finish() one-shot; verify() must run again before any
			// more data can be hashed.
			sha1Verifier = null;
			sha256Verifier = null;
		}
		return validity;
	}
	
}
