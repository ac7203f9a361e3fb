/*
 * Signs a field of a freshly written one-page PDF with a self-signed RSA key kept in an in-memory
 * PKCS12 key store. Each test then reopens the output and reads the signature back through
 * SignatureFormField. One test also checks the CMS signature directly with BouncyCastle over the
 * byte ranges, independent of the library's validator. The others change a signed byte, sign a
 * second field over the first, or give a wrong key password. sign adds the field to page 0 and
 * then looks it up in the form to pass to signDocument.
 */
package com.solvalio.android.pdf.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureAppearance;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.acroform.SignatureFormField;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.TestPdf;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Signing fields of PDFs the tests write, with a key the test makes, and checking the result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignDocumentTest {

	/**
	 * Password of the key entry; the store itself is loaded without one.
	 */
	private static final String PW = "secret";
	private static KeyStore ks;
	private static X509Certificate cert;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs once for the class, so every test signs with the same key and certificate.
	 */
	@BeforeClass
	public static void makeKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer, O=Test, C=DE");
		long now = System.currentTimeMillis();
		// Self-signed: the subject and issuer are the same name, and the certificate is signed
		// with its own private key. The serial is the current time in milliseconds. The
		// certificate is valid from one day before now to a year after, so signing happens inside
		// that period.
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L * 365), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		ks = KeyStore.getInstance("PKCS12");
		// A KeyStore must be loaded before entries can be set; load(null, null) creates it empty.
		ks.load(null, null);
		ks.setKeyEntry("signer", pair.getPrivate(), PW.toCharArray(), new Certificate[] { cert });
	}

	private PDFDocument newDocument() throws Exception {
		return open(TestPdf.write(tmp.newFile(), "/MediaBox [0 0 612 792]"));
	}

	private static PDFDocument open(File file) throws PDFException {
		return new PDFDocument(new FilePDFSource(file), null);
	}

	/** Adds the field to page 0 and signs it into out. */
	private static void sign(PDFDocument doc, String field, RectF rect, String password, File out) throws Exception {
		doc.getPage(0).addSignatureField(field, rect);
		SigningInformation si = new SigningInformation(ks, "signer", password);
		SignatureAppearance sa = new SignatureAppearance();
		// A blue image forms the visible appearance; the name and the other text are turned off.
		Bitmap bmp = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		sa.setImage(bmp);
		sa.setVisibleName(false);
		sa.setVisibleMisc(false);
		si.setSignatureAppearance(sa);
		si.setLocation("Berlin");
		si.setCustomProperty("Order", "4711");
		doc.signDocument((SignatureField) doc.getAcroForm().getField(field), si, out.getPath());
	}

	private static SignatureFormField field(PDFDocument doc, String name) {
		return (SignatureFormField) doc.getAcroForm().getField(name);
	}

	@Test
	public void signedFieldOpensAndVerifies() throws Exception {
		File out = new File(tmp.getRoot(), "signed.pdf");
		// Truncated to whole seconds, so a signing time stored without milliseconds in the same
		// second does not count as earlier.
		long before = System.currentTimeMillis() / 1000 * 1000;
		sign(newDocument(), "Sig1", new RectF(50, 50, 250, 120), PW, out);

		SignatureFormField f = field(open(out), "Sig1");
		assertTrue(f.hasBeenSigned());
		assertTrue(f.getSignatureValidity().getValidityText(), f.getSignatureValidity().isAllValid());
		assertEquals("Test Signer", f.getSignName());
		assertEquals("Berlin", f.getSignLocation());
		assertEquals("4711", f.getSignCustomProperty("Order"));
		assertFalse(f.getSignDateTime().getTime() < before);
		assertEquals(cert, (X509Certificate) f.getValidator().getCertificates()[0]);

		// BouncyCastle checks the CMS signature against the bytes of the byte range
		byte[] pdf = Files.readAllBytes(out.toPath());
		// There are two ranges: the first starts at 0 and the second ends at the end of the file,
		// so only the gap between them is unsigned.
		Vector ranges = f.getByteRanges();
		ByteRange r0 = (ByteRange) ranges.get(0);
		ByteRange r1 = (ByteRange) ranges.get(1);
		assertEquals(0, r0.getOffset());
		assertEquals(pdf.length, r1.getEnd());
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		signed.write(pdf, r0.getOffset(), r0.getLength());
		signed.write(pdf, r1.getOffset(), r1.getLength());
		// The bytes between the ranges, less one at each end, are the hex digits of the signature
		// value.
		byte[] der = Hex.decode(new String(pdf, r0.getEnd() + 1, r1.getOffset() - 1 - (r0.getEnd() + 1), "ISO-8859-1"));
		// ASN1InputStream reads a single object, so anything after the DER inside the hex string
		// is ignored.
		ContentInfo ci = ContentInfo.getInstance(new ASN1InputStream(der).readObject());
		// The signature is detached: the signed content is passed in as the two ranges joined.
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed.toByteArray()), ci);
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		// The signer's certificate is found inside the CMS by the signer id, not taken from the
		// key store.
		X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
	}

	@Test
	public void changedByteInSignedRangeMakesItInvalid() throws Exception {
		File out = new File(tmp.getRoot(), "signed.pdf");
		sign(newDocument(), "Sig1", new RectF(50, 50, 250, 120), PW, out);
		byte[] pdf = Files.readAllBytes(out.toPath());
		// a byte of the header's binary comment, inside the first signed range
		pdf[10] = 'x';
		File changed = tmp.newFile();
		Files.write(changed.toPath(), pdf);

		SignatureFormField f = field(open(changed), "Sig1");
		// The file still parses and still holds a signature; only the check fails.
		assertTrue(f.hasBeenSigned());
		assertTrue(f.getSignatureValidity().isNotValid());
		assertFalse(f.getSignatureValidity().isAllValid());
		assertTrue(f.getSignatureValidity().getValidityText().startsWith("The signature is not valid."));
	}

	@Test
	public void secondSignatureKeepsTheFirstValid() throws Exception {
		PDFDocument doc = newDocument();
		File first = new File(tmp.getRoot(), "first.pdf");
		File second = new File(tmp.getRoot(), "second.pdf");
		sign(doc, "Sig1", new RectF(50, 50, 250, 120), PW, first);
		// The same document signs a second field, and the second output holds both signatures.
		sign(doc, "Sig2", new RectF(50, 200, 250, 270), PW, second);

		PDFDocument back = open(second);
		SignatureFormField s1 = field(back, "Sig1");
		SignatureFormField s2 = field(back, "Sig2");
		assertTrue(s1.hasBeenSigned());
		assertTrue(s2.hasBeenSigned());
		// Both signatures count as valid even though the first no longer covers the whole file.
		assertTrue(s1.getSignatureValidity().getValidityText(), s1.getSignatureValidity().isAllValid());
		assertTrue(s2.getSignatureValidity().getValidityText(), s2.getSignatureValidity().isAllValid());
		// the first signature covers only the bytes before the second one was appended
		assertTrue(s1.getSignatureValidity().getValidityText().contains("changed since it was signed"));
		assertFalse(s2.getSignatureValidity().getValidityText().contains("changed since it was signed"));
	}

	@Test
	public void wrongKeyPasswordFails() throws Exception {
		try {
			sign(newDocument(), "Sig1", new RectF(50, 50, 250, 120), "wrong", new File(tmp.getRoot(), "x.pdf"));
			fail();
		} catch (PDFException e) {
			// The key store error reaches the caller wrapped in a PDFException with this message
			// prefix.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error writing signature: Get Key failed: "));
		}
	}
}
