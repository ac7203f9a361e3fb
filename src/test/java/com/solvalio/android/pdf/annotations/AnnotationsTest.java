/*
 * Tests annotations on small generated PDFs. Each test writes a page list from PdfFiles to a temp
 * file and opens it with PDFDocument. Some tests add annotations, save them to a second temp file,
 * and read that back with a new PDFDocument, checking types, contents and rendered pixels. Others
 * read annotation dictionaries written into the file and check what their classes derive: link
 * targets, moved polygon vertices and a dimension line's rectangle.
 */
package com.solvalio.android.pdf.annotations;

import static com.solvalio.android.pdf.PdfFiles.bytes;
import static com.solvalio.android.pdf.PdfFiles.obj;
import static com.solvalio.android.pdf.PdfFiles.page;
import static com.solvalio.android.pdf.PdfFiles.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.appearance.InkAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.android.pdf.annotations.appearance.LinkAnnotation;
import com.solvalio.android.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.android.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.android.pdf.annotations.appearance.StampAnnotation;
import com.solvalio.android.pdf.annotations.appearance.TextAnnotation;
import com.solvalio.android.pdf.annotations.appearance.TextMarkup;
import com.solvalio.android.pdf.PdfFiles;
import com.solvalio.android.pdf.PdfFiles.Obj;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Annotations put on a page, saved, read again and rendered; a link's GoTo action. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(List<Obj> pdf) throws Exception {
        // newFile only supplies a fresh unique name in the folder; PdfFiles.write then fills the
        // file under that name.
        return PdfFiles.write(tmp.getRoot(), tmp.newFile().getName(), PdfFiles.classic(pdf, 0));
    }

    /** Pixels that are not near white in the rectangle (annotation coordinates, top-down). */
    private static int marked(Bitmap b, int l, int t, int r, int bottom) {
        int n = 0;
        for (int x = l; x < r; x++)
            for (int y = t; y < bottom; y++) {
                int c = b.getPixel(x, y);
                // A pixel counts when R+G+B is below 600 of a possible 765; grey 210,210,210 sums
                // to 630 and counts as background.
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 600)
                    n++;
            }
        return n;
    }

    @Test
    public void inkSquareNoteAndStampComeBackAfterSaveAndRenderWhereTheyWerePut() throws Exception {
        // The page is 400 by 400 and is rendered at 400 by 400, so one unit is one pixel in the
        // checks below.
        float ph = 400;
        PDFDocument doc = new PDFDocument(new FilePDFSource(file(page(400, ph, "", ""))), null);
        PDFPage page = doc.getPage(0);
        InkAnnotation ink = new InkAnnotation(ph);
        // One gesture from (100,100) to (200,150). The rectangle is revalidated after the vertices
        // are added and before the annotation joins the page.
        Vertices g = ink.addGesture();
        g.addVertex(100, 100);
        g.addVertex(200, 150);
        ink.revalidateRectangle();
        ink.addToPage(page, ph);
        SquareAnnotation square = new SquareAnnotation(ph);
        square.setRectangle(new RectF(50, 200, 150, 270));
        square.setColor(Color.RED);
        square.addToPage(page, ph);
        TextAnnotation note = new TextAnnotation(ph);
        note.setPosition(300, 80);
        note.setContents("Note");
        note.addToPage(page, ph);
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        StampAnnotation stamp = new StampAnnotation(image);
        stamp.setRectangle(new RectF(250, 300, 350, 360));
        stamp.addToPage(page, ph);
        Vector<PointF[]> quads = new Vector<PointF[]>();
        // The first pair of points lies at y 180, and the checks below expect the underline in
        // that band.
        quads.add(new PointF[] { new PointF(200, 180), new PointF(300, 180), new PointF(200, 150), new PointF(300, 150) });
        TextMarkup underline = new TextMarkup(null, quads, "Underline", null);
        underline.setColor(Color.BLUE);
        underline.addToPage(page, ph);
        File saved = tmp.newFile();
        doc.saveDocument(saved.getPath());

        PDFPage again = new PDFDocument(new FilePDFSource(saved), null).getPage(0);
        Vector<Annotation> annotations = again.getAnnotations();
        // The saved page keeps the annotations in the order they were added.
        assertEquals(5, annotations.size());
        assertTrue(annotations.get(0) instanceof InkAnnotation);
        assertTrue(annotations.get(1) instanceof SquareAnnotation);
        assertTrue(annotations.get(2) instanceof TextAnnotation);
        assertTrue(annotations.get(3) instanceof StampAnnotation);
        assertEquals("Note", ((TextAnnotation) annotations.get(2)).getContents());

        // Rendered at the page size, so annotation coordinates are bitmap pixels.
        Bitmap b = again.getBitmap(400, 400, true);
        // The ink line runs from (100,100) to (200,150); at x 150 it passes y 125, inside this
        // box.
        assertTrue("ink stroke", marked(b, 145, 115, 155, 135) > 0);
        // Between x 100 and 120 the line is at y 100 to 110, so y 130 to 150 must stay clear.
        assertEquals("ink only on its line", 0, marked(b, 100, 130, 120, 150));
        // x 50 is the square's left edge, and y 235 is halfway between its top 200 and bottom 270.
        int border = b.getPixel(50, 235);
        assertTrue("red square border " + Integer.toHexString(border),
                Color.red(border) > 150 && Color.green(border) < 100 && Color.blue(border) < 100);
        assertEquals("square inside stays empty", 0, marked(b, 60, 210, 140, 260));
        // The note icon must mark more than 20 of the 400 pixels in the box to the right of and
        // below its position.
        assertTrue("note icon", marked(b, 300, 80, 320, 100) > 20);
        // (300,330) is the centre of the stamp rectangle, 250 to 350 by 300 to 360.
        int centre = b.getPixel(300, 330);
        assertTrue("stamp image " + Integer.toHexString(centre),
                Color.blue(centre) > 200 && Color.red(centre) < 60 && Color.green(centre) < 60);
        assertTrue("underline at the foot of its quad", marked(b, 210, 172, 290, 182) > 0);
        assertEquals("and nowhere above it", 0, marked(b, 210, 145, 290, 168));
        // Two areas away from every annotation must stay white.
        assertEquals("background", 0, marked(b, 0, 0, 40, 40) + marked(b, 360, 200, 400, 280));
    }

    @Test
    public void linkGoToActionNamesItsPage() throws Exception {
        // /Annots points at objects 5, 6 and 8. Object 7, added below, is a second page, which the
        // page tree is changed to list.
        List<Obj> pdf = page(200, 200, "/Annots [5 0 R 6 0 R 8 0 R]", "");
        pdf.set(1, obj("<< /Type /Pages /Kids [3 0 R 7 0 R] /Count 2 >>"));
        // Three ways to reach object 7: a GoTo action with XYZ, a plain /Dest with Fit, and a GoTo
        // with FitV 40.
        pdf.add(obj("<< /Type /Annot /Subtype /Link /Rect [10 10 50 30] /A << /S /GoTo /D [7 0 R /XYZ 0 200 0] >> >>"));
        pdf.add(obj("<< /Type /Annot /Subtype /Link /Rect [60 10 90 30] /Dest [7 0 R /Fit] >>"));
        pdf.add(obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>"));
        pdf.add(obj("<< /Type /Annot /Subtype /Link /Rect [100 10 130 30] /A << /S /GoTo /D [7 0 R /FitV 40] >> >>"));
        PDFDocument doc = new PDFDocument(new FilePDFSource(file(pdf)), null);
        Vector<Annotation> links = doc.getPage(0).getAnnotations();
        GotoPageAction action = null;
        // Each link must resolve to page index 1, the second kid of the page tree. The action of
        // the last, the FitV link, is kept for the check below.
        for (int i = 0; i < 3; i++) {
            List<Action> actions = ((LinkAnnotation) links.get(i)).getActions(doc.getPage(0));
            assertEquals(1, actions.size());
            action = (GotoPageAction) actions.get(0);
            assertEquals(1, action.getPage().getPageIndex());
        }
        // FitV keeps its left edge
        assertEquals(40, action.getX(), 0.01);
    }

    @Test
    public void movedPolygonIsSavedWithItsVerticesMoved() throws Exception {
        List<Obj> pdf = page(200, 200, "/Annots [5 0 R]", "");
        // The polygon lies at 20 to 100 in PDF space, where y grows upward on the 200-high page.
        pdf.add(obj("<< /Type /Annot /Subtype /Polygon /Rect [20 20 101 101] /Vertices [20 20 100 20 100 100] /C [1 0 0] >>"));
        PDFDocument doc = new PDFDocument(new FilePDFSource(file(pdf)), null);
        PolygonAnnotation polygon = (PolygonAnnotation) doc.getPage(0).getAnnotations().get(0);
        // The shift is followed by an appearance rebuild before saving.
        polygon.shiftRectangle(30, 10);
        polygon.fireAppearanceEvent(doc, false);
        File saved = tmp.newFile();
        doc.saveDocument(saved.getPath());

        PDFPage again = new PDFDocument(new FilePDFSource(saved), null).getPage(0);
        Vertices vertices = ((PolygonAnnotation) again.getAnnotations().get(0)).getVertices();
        assertEquals(3, vertices.getVertexCount());
        // Vertices come back top-down: PDF (20,20) is (20,180), and the shift by (30,10) gives
        // (50,190). Likewise (100,100) becomes (130,110).
        assertEquals(new PointF(50, 190), vertices.getVertex(0));
        assertEquals(new PointF(130, 110), vertices.getVertex(2));
    }

    @Test
    public void dimensionLineKeepsItsLeaderExtensionWhenSaved() throws Exception {
        List<Obj> pdf = page(200, 200, "/Annots [5 0 R]", "");
        // A line at y 30 from x 20 to 180, with leader length 15 and extension 20.
        pdf.add(obj("<< /Type /Annot /Subtype /Line /IT /LineDimension /Rect [10 20 190 80] /L [20 30 180 30] /LL 15 /LLE 20 /C [0 0 1] >>"));
        PDFDocument doc = new PDFDocument(new FilePDFSource(file(pdf)), null);
        ((LineAnnotation) doc.getPage(0).getAnnotations().get(0)).fireAppearanceEvent(doc, false);
        File saved = tmp.newFile();
        doc.saveDocument(saved.getPath());

        LineAnnotation again = (LineAnnotation) new PDFDocument(new FilePDFSource(saved), null).getPage(0).getAnnotations().get(0);
        PdfDictionary dict = again.getDictionary();
        // the leader lines run from the line at y 30 past its 15 offset by the 20 extension
        float top = ((PdfArray) dict.getResolvedIgnoreCase("Rect")).getObject(3).floatValue();
        // 30 + 15 + 20 gives 65, the least value the rectangle's top may have.
        assertTrue("rectangle top " + top, top >= 65);
        assertEquals(20, dict.getResolvedIgnoreCase("LLE").intValue());
        assertEquals(20, again.getArrowWidth(), 0.01);
    }
}
