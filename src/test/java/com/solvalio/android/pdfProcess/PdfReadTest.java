/*
 * Checks that the PDF reader opens files built in several layouts: a classic cross-reference
 * table, a cross-reference stream with an object stream, a table whose offsets are passed as 7
 * instead of 0, an incremental update, and RC4 and AES encrypted copies. Every test builds bytes,
 * writes them to a temporary file and hands them to read, which checks the same file twice. First
 * it goes through a bare XRefParser, then through PDFDocument. The encryption tests take their
 * input from the program's own IncrementalDocument writer, from PdfFiles.aes or from PDFBox, and
 * then check which password level the permissions report.
 */
package com.solvalio.android.pdfProcess;

import static com.solvalio.android.pdf.PdfFiles.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PdfFiles;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.writer.IncrementalDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PDF core reads files that the tests write: each kind of cross-reference, updates, encryption. */
@RunWith(RobolectricTestRunner.class)
public class PdfReadTest {

	/**
	 * Gives each test a fresh directory that is removed afterwards, so fixed names such as a.pdf
	 * never meet a file from another test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * A null password turns the callback into a tripwire: the test fails if the reader asks at
	 * all, which proves that the empty user password opened the document on its own. Otherwise the
	 * callback returns the given password on every request.
	 */
	private static IPassword answer(final String password) {
		return new IPassword() {
			public String getPassword() {
				if (password == null)
					fail("password asked although the empty one opens the document");
				return password;
			}
		};
	}

	/** Reads the trailer, the catalog, the page count and the first page of a file of PdfFiles.onePage. */
	private static PDFDocument read(File file, IPassword password, int pages) throws Exception {
		// The trailer is read through XRefParser alone before PDFDocument is built, so a failure
		// here points at the cross-reference layer rather than at the page model.
		PdfDictionary trailer = new XRefParser(new FilePDFSource(file), password).getTrailer();
		PdfDictionary catalog = (PdfDictionary) trailer.getResolvedIgnoreCase("Root");
		assertTrue(catalog.getResolvedIgnoreCase("Type").matches("Catalog"));
		PdfDictionary tree = (PdfDictionary) catalog.getResolvedIgnoreCase("Pages");
		// pages is 1 for a freshly built file and 2 after an update has appended a page, and both
		// the page tree's Count and PDFDocument must agree on it.
		assertEquals(pages, tree.getResolvedIgnoreCase("Count").intValue());

		PDFDocument doc = new PDFDocument(new FilePDFSource(file), password);
		assertEquals(pages, doc.getPageCount());
		PdfDictionary page = doc.getPage(0).getPageDict();
		assertTrue(page.getResolvedIgnoreCase("Type").matches("Page"));
		// MediaBox index 2 is the upper-right x, so 200 is the width that onePage gives its page.
		assertEquals(200, ((PdfArray) page.getResolvedIgnoreCase("MediaBox")).getObject(2).intValue());
		// For encrypted input this also proves decryption, because the encryption tests assert
		// that these operators do not occur in the file's raw bytes.
		assertArrayEquals(bytes("0 0 m 200 100 l S"), ((PDFStream) page.getResolvedIgnoreCase("Contents")).getDecodedData());
		return doc;
	}

	@Test
	public void classicXref() throws Exception {
		read(PdfFiles.write(dir.getRoot(), "a.pdf", PdfFiles.classic(PdfFiles.onePage(), 0)), null, 1);
	}

	@Test
	public void escapedParenthesesLeaveTheStringOpen() throws Exception {
		List<PdfFiles.Obj> objects = PdfFiles.onePage();
		// Index 2 of the list is the page object. In the Java literal, "\\)" puts one backslash
		// before the parenthesis in the file. That parenthesis must not close anything, so the
		// string runs as ( f ( x \) y ) z ) and keeps its inner "(x)y)" text.
		objects.set(2, PdfFiles.obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /JS (f(x\\)y) z) >>"));
		PdfDictionary page = read(PdfFiles.write(dir.getRoot(), "a.pdf", PdfFiles.classic(objects, 0)), null, 1).getPage(0).getPageDict();
		assertEquals("f(x)y) z", page.getResolvedIgnoreCase("JS").getText());
	}

	@Test
	public void xrefStreamWithObjectStream() throws Exception {
		read(PdfFiles.write(dir.getRoot(), "a.pdf", PdfFiles.xrefStream(PdfFiles.onePage())), null, 1);
	}

	@Test
	public void wrongXrefOffsetsAreRebuiltByScanning() throws Exception {
		// Same document as classicXref with 7 instead of 0 as classic's second argument; read
		// still demands the catalog, the page count and the page content.
		read(PdfFiles.write(dir.getRoot(), "a.pdf", PdfFiles.classic(PdfFiles.onePage(), 7)), null, 1);
	}

	@Test
	public void incrementalUpdateAppendsToTheOriginal() throws Exception {
		byte[] original = PdfFiles.classic(PdfFiles.onePage(), 0);
		File file = PdfFiles.write(dir.getRoot(), "a.pdf", original);
		PDFDocument doc = new PDFDocument(new FilePDFSource(file), null);
		// appendNewPage(300, 400) followed by saveDocument writes back into the same file that was
		// opened.
		doc.appendNewPage(300, 400);
		doc.saveDocument();

		byte[] updated = Files.readAllBytes(file.toPath());
		// The first original.length bytes must be byte-for-byte the old file, so the update may
		// only append.
		assertArrayEquals(original, Arrays.copyOf(updated, original.length));
		PDFDocument reread = read(file, null, 2);
		PdfDictionary added = reread.getPage(1).getPageDict();
		// Index 3 of MediaBox is the upper-right y, the 400 given to appendNewPage.
		assertEquals(400, ((PdfArray) added.getResolvedIgnoreCase("MediaBox")).getObject(3).intValue());
		String text = new String(original, "ISO-8859-1");
		// The offset 10 skips the nine letters of "startxref" and one line break, and the number
		// ends where "\n%%EOF" begins, so this parses only a file with single-byte line breaks
		// there.
		int startxref = Integer.parseInt(text.substring(text.indexOf("startxref") + 10, text.indexOf("\n%%EOF")));
		PdfDictionary trailer = new XRefParser(new FilePDFSource(file), null).getTrailer();
		// The new trailer's Prev must name the original section's offset, which chains the
		// appended cross-reference section to the old one.
		assertEquals(startxref, trailer.getResolvedIgnoreCase("Prev").intValue());
	}

	/** Encrypts the one-page document with the program's own writer (RC4). */
	private File rc4(String user, String owner, int bits) throws Exception {
		File plain = PdfFiles.write(dir.getRoot(), "plain.pdf", PdfFiles.classic(PdfFiles.onePage(), 0));
		// The plain file is opened without a password and re-encrypted in memory with the given
		// passwords, the fixed PdfFiles.ID and the key length in bits.
		IncrementalDocument doc = new IncrementalDocument(new FilePDFSource(plain), null);
		doc.encrypt(user, owner, null, PdfFiles.ID, bits);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out, false, false);
		byte[] pdf = out.toByteArray();
		// The content operators must not appear in the saved bytes, which shows that the stream
		// was encrypted and not copied as plain text.
		assertFalse(new String(pdf, "ISO-8859-1").contains("200 100 l S"));
		return PdfFiles.write(dir.getRoot(), "rc4.pdf", pdf);
	}

	/**
	 * Opening with "guess" must throw PDFException with exactly this message; if the constructor
	 * returns, fail ends the test.
	 */
	private static void assertRefused(File file) throws Exception {
		try {
			new PDFDocument(new FilePDFSource(file), answer("guess"));
			fail("wrong password accepted");
		} catch (PDFException e) {
			assertEquals("Incorrect password", e.getMessage());
		}
	}

	@Test
	public void rc4With40BitsAndAnEmptyUserPasswordOpensWithoutAsking() throws Exception {
		// answer(null) fails if it is asked, so the document must open with the empty user
		// password and report that the owner password was not entered.
		assertFalse(read(rc4("", "owner", 40), answer(null), 1).getPermissions().ownerPasswordEntered());
	}

	@Test
	public void rc4With128BitsOpensWithTheOwnerPasswordAndRefusesAWrongOne() throws Exception {
		File file = rc4("user", "owner", 128);
		// The owner password must grant owner rights, and the wrong password must still be refused
		// afterwards.
		assertTrue(read(file, answer("owner"), 1).getPermissions().ownerPasswordEntered());
		assertRefused(file);
	}

	@Test
	public void aes256OpensWithTheOwnerOrUserPasswordAndRefusesAWrongOne() throws Exception {
		// encrypted by PDFBox with AES-256 (revision 6)
		org.apache.pdfbox.pdmodel.PDDocument pd = org.apache.pdfbox.pdmodel.PDDocument.load(PdfFiles.classic(PdfFiles.onePage(), 0));
		// PDFBox's StandardProtectionPolicy takes the owner password first and the user password
		// second, so "chef" is the owner's and "anna" the user's.
		org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy policy = new org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy(
				"chef", "anna", new org.apache.pdfbox.pdmodel.encryption.AccessPermission());
		// A 256-bit key length makes PDFBox use AES-256.
		policy.setEncryptionKeyLength(256);
		pd.protect(policy);
		File file = dir.newFile("aes256.pdf");
		pd.save(file);
		pd.close();
		assertTrue(read(file, answer("chef"), 1).getPermissions().ownerPasswordEntered());
		// The user password opens the same file but must not count as the owner's.
		assertFalse(read(file, answer("anna"), 1).getPermissions().ownerPasswordEntered());
		assertRefused(file);
	}

	@Test
	public void aesOpensWithTheUserPassword() throws Exception {
		byte[] pdf = PdfFiles.aes(PdfFiles.onePage(), "user", "owner");
		assertFalse(new String(pdf, "ISO-8859-1").contains("200 100 l S"));
		PDFDocument doc = read(PdfFiles.write(dir.getRoot(), "aes.pdf", pdf), answer("user"), 1);
		// Opening with the user password must not count as the owner password.
		assertFalse(doc.getPermissions().ownerPasswordEntered());
	}
}
