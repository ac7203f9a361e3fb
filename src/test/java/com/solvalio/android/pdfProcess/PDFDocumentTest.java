/*
 * Writes small PDFs, opens them, and checks page data, full and appended saves, a drawn JPEG
 * image, the version entry, and a cross-reference stream that crosses 65536. An appended save is
 * recognised by the original bytes staying a prefix of the output and by /Prev pointing to the
 * source's startxref. A full save is recognised by a single %%EOF and no /Prev. Every saved file
 * is reopened, so the assertions read what was written.
 */
package com.solvalio.android.pdfProcess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PdfFiles;
import com.solvalio.android.pdf.content.XRefParser;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.metadata.PdfDocumentInfo;
import com.solvalio.android.pdfProcess.writer.IncrementalDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Reading, changing and saving PDF files that the tests write. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFDocumentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File pdf() throws Exception {
		// Two pages: 612 by 792, and 595 by 842 with Rotate -90.
		return TestPdf.write(tmp.newFile(), "/MediaBox [0 0 612 792]", "/MediaBox [0 0 595 842] /Rotate -90");
	}

	private static PDFDocument open(File file) throws PDFException {
		return new PDFDocument(new FilePDFSource(file), null);
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static void assertStartsWith(byte[] prefix, byte[] data) {
		// The data must be strictly longer, so an appended save that added nothing fails.
		assertTrue(data.length > prefix.length);
		assertArrayEquals(prefix, Arrays.copyOf(data, prefix.length));
	}

	@Test
	public void opensPagesWithSizesAndRotation() throws Exception {
		PDFDocument d = open(pdf());
		assertEquals(2, d.getPageCount());
		assertEquals(612f, d.getPage(0).getPaperWidth(), 0.01f);
		assertEquals(792f, d.getPage(0).getPaperHeight(), 0.01f);
		assertEquals(0, d.getPage(0).getPageRotation());
		assertEquals(595f, d.getPage(1).getPaperWidth(), 0.01f);
		assertEquals(842f, d.getPage(1).getPaperHeight(), 0.01f);
		// a negative Rotate is turned into the same clockwise turn
		assertEquals(270, d.getPage(1).getPageRotation());
	}

	@Test
	public void missingFileFailsWithPDFException() {
		try {
			// A file that does not exist must raise PDFException.
			open(new File(tmp.getRoot(), "missing.pdf"));
			fail();
		} catch (PDFException expected) {
		}
	}

	@Test
	public void fullSaveRewritesTheFile() throws Exception {
		File src = pdf();
		IncrementalDocument doc = new IncrementalDocument(new FilePDFSource(src), null);
		new PdfDocumentInfo(0, doc).setCustomProperty("k", "v");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		doc.save(os, false, false);
		byte[] full = os.toByteArray();
		String text = new String(full, "ISO-8859-1");
		assertTrue(text.startsWith("%PDF-1.4\n"));
		// one section, with no link to an earlier one
		assertEquals(text.indexOf("%%EOF"), text.lastIndexOf("%%EOF"));
		assertEquals(-1, text.indexOf("/Prev"));
		File out = tmp.newFile();
		Files.write(out.toPath(), full);
		PDFDocument back = open(out);
		assertEquals(2, back.getPageCount());
		assertEquals("v", back.getDocumentInfo().getCustomProperty("k"));
	}

	/**
	 * Each copy is the original bytes with the change appended, its section linked to the
	 * source's last cross-reference section, also on the second copy.
	 */
	@Test
	public void customPropertyCopiesAppendToTheOriginal() throws Exception {
		File src = pdf();
		byte[] original = bytes(src);
		String startxref = TestPdf.last(original, "startxref\\s+(\\d+)");
		PDFDocument d = open(src);
		d.getDocumentInfo().setCustomProperty("k", "v");
		File a = new File(tmp.getRoot(), "a.pdf");
		File b = new File(tmp.getRoot(), "b.pdf");
		d.saveCopy(a.getPath());
		d.saveCopy(b.getPath());
		assertStartsWith(original, bytes(a));
		assertStartsWith(original, bytes(b));
		assertEquals(startxref, TestPdf.last(bytes(a), "/Prev\\s+(\\d+)"));
		assertEquals(startxref, TestPdf.last(bytes(b), "/Prev\\s+(\\d+)"));
		PDFDocument back = open(b);
		assertEquals("v", back.getDocumentInfo().getCustomProperty("k"));
		// The source's own Info entries survive next to the added property.
		assertEquals("TestPdf", back.getDocumentInfo().getProducer());
		assertEquals(2, back.getPageCount());
	}

	@Test
	public void appendedPageGetsTheImage() throws Exception {
		PDFDocument d = open(pdf());
		// Fractional sizes are checked back within 0.01 after saving.
		PDFPage p = d.appendNewPage(594.72f, 841.8888f);
		Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		ImageParam ip = new ImageParam();
		ip.setQuality(0.6f);
		// JPEG compression stores the image as DCTDecode, which is checked below.
		ip.setCompression(ImageParam.COMPRESSION_JPEG);
		Matrix m = new Matrix();
		m.setTranslate(100, 100);
		p.createCanvas().drawBitmap(bmp, m, ip);
		File out = new File(tmp.getRoot(), "img.pdf");
		d.saveDocument(out.getPath());

		PDFDocument back = open(out);
		assertEquals(3, back.getPageCount());
		PDFPage page = back.getPage(2);
		assertEquals(594.72f, page.getPaperWidth(), 0.01f);
		assertEquals(841.8888f, page.getPaperHeight(), 0.01f);
		PdfDictionary resources = (PdfDictionary) page.getPageDict().getResolvedIgnoreCase("Resources");
		PdfDictionary xobjects = (PdfDictionary) resources.getResolvedIgnoreCase("XObject");
		PDFStream image = null;
		// XObject entries may be references, so each is resolved; the last stream found is the one
		// checked.
		for (PdfContainer.Iterator2 i = xobjects.valueIterator(); i.hasNext();) {
			PdfObject o = i.next();
			if (o instanceof PdfReference)
				o = ((PdfReference) o).resolve();
			if (o instanceof PDFStream)
				image = (PDFStream) o;
		}
		assertEquals("Image", image.getResolvedIgnoreCase("Subtype").stringValue());
		assertEquals("DCTDecode", image.getResolvedIgnoreCase("Filter").stringValue());
		assertEquals(40, image.getResolvedIgnoreCase("Width").intValue());
	}

	/** The appended save keeps the 1.4 header; the catalog names the raised version. */
	@Test
	public void raisedVersionIsReadBack() throws Exception {
		PDFDocument d = open(pdf());
		assertEquals("1.4", d.getPDFFileVersion());
		d.setPDFFileVersion(1, 6);
		File out = new File(tmp.getRoot(), "v.pdf");
		d.saveDocument(out.getPath());
		assertTrue(new String(bytes(out), "ISO-8859-1").startsWith("%PDF-1.4"));
		assertEquals("1.6", open(out).getPDFFileVersion());
	}

	/**
	 * The original ends just below 65536, so the new Info object starts below it and the new
	 * cross-reference stream past it; the stream's own row still gives its offset.
	 */
	@Test
	public void appendedXrefStreamPast65536ListsItsOwnOffset() throws Exception {
		StringBuilder content = new StringBuilder();
		// Each line is 18 bytes, so 3607 lines make 64926 bytes of content; the assertion below
		// checks that the whole file stays under 65536.
		for (int i = 0; i < 3607; i++)
			content.append("0 0 m 200 100 l S\n");
		File src = PdfFiles.write(tmp.getRoot(), "x.pdf", PdfFiles.xrefStream(PdfFiles.page(612, 792, "", content.toString())));
		PDFDocument d = open(src);
		d.getDocumentInfo().setCustomProperty("Project", "Annual report 2024");
		File out = new File(tmp.getRoot(), "out.pdf");
		d.saveCopy(out.getPath());

		long startxref = Long.parseLong(TestPdf.last(bytes(out), "startxref\\s+(\\d+)"));
		assertTrue(src.length() < 65536 && startxref > 65536);
		// In a file with a cross-reference stream, the trailer is that stream.
		PDFStream xref = (PDFStream) new XRefParser(new FilePDFSource(out), null).getTrailer();
		// W[1] is the byte width of the offset field.
		int w = ((PdfArray) xref.getResolvedIgnoreCase("W")).getObject(1).intValue();
		byte[] rows = xref.getDecodedData();
		long own = 0;
		// Reads the w bytes that end one byte before the data ends, big-endian. Assuming the
		// stream's own row is last and its third field is one byte, this is the stream's own
		// offset. An offset above 65536 needs three bytes, so this matches only if W gives the
		// field that room.
		for (int i = rows.length - 1 - w; i < rows.length - 1; i++)
			own = own << 8 | rows[i] & 0xFF;
		assertEquals(startxref, own);
		assertEquals("Annual report 2024", open(out).getDocumentInfo().getCustomProperty("Project"));
	}
}
