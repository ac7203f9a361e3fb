/*
 * Renders one-page PDFs built with PdfFiles into 200 by 200 bitmaps under Robolectric's native
 * graphics and checks colours at chosen pixels; it also checks text extraction and occurrence
 * search. The page is 200 units square, so the assertions place PDF point (x, y) at pixel (x, 200
 * - y). assertColor compares per channel with a tolerance, so anti-aliasing and colour conversion
 * leave room, and dark counts inked pixels in a box.
 */
package com.solvalio.android.pdfViewer;

import static com.solvalio.android.pdf.PdfFiles.bytes;
import static com.solvalio.android.pdf.PdfFiles.obj;
import static com.solvalio.android.pdf.PdfFiles.page;
import static com.solvalio.android.pdf.PdfFiles.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.PdfFiles;
import com.solvalio.android.pdf.PdfFiles.Obj;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The page renderer and text extraction on PDFs written by the test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(List<Obj> pdf) throws Exception {
        // tmp.newFile() only reserves a unique name, which PdfFiles.write then fills in the same
        // root, so every document in one test gets its own file.
        return PdfFiles.write(tmp.getRoot(), tmp.newFile().getName(), PdfFiles.classic(pdf, 0));
    }

    private PDFDocument open(List<Obj> pdf) throws Exception {
        return new PDFDocument(new FilePDFSource(file(pdf)), null);
    }

    private Bitmap render(List<Obj> pdf) throws Exception {
        return open(pdf).getPage(0).getBitmap(200, 200, false);
    }

    private static void assertColor(String what, int expected, int actual) {
        // Each channel must differ by less than 40. Expecting ff0000 and getting ee1111 passes
        // with differences of 17, while getting d00000 fails because red is 47 off.
        int tolerance = 40;
        assertTrue(what + ": expected " + Integer.toHexString(expected) + " got " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < tolerance
                        && Math.abs(Color.green(expected) - Color.green(actual)) < tolerance
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < tolerance);
    }

    /** Number of pixels darker than mid grey inside the rectangle. */
    private static int dark(Bitmap b, int l, int t, int r, int bottom) {
        int n = 0;
        for (int x = l; x < r; x++)
            for (int y = t; y < bottom; y++)
                if (Color.red(b.getPixel(x, y)) + Color.green(b.getPixel(x, y)) + Color.blue(b.getPixel(x, y)) < 384)
                    n++;
        return n;
    }

    /**
     * A red rectangle filled from (20, 20) to (80, 60), and a blue 6-unit-wide line at y 150 from
     * x 100 to 180.
     */
    private static final String RECT_AND_PATH = "1 0 0 rg 20 20 60 40 re f 0 0 1 RG 6 w 100 150 m 180 150 l S";

    @Test
    public void filledRectangleAndStrokedPathLandWhereThePagePutsThem() throws Exception {
        Bitmap b = render(page(200, 200, "", RECT_AND_PATH));
        // Pixel (50, 160) is PDF point (50, 40), inside the rectangle; (140, 50) is (140, 150), on
        // the line.
        assertColor("rectangle", Color.RED, b.getPixel(50, 160));
        assertColor("path", Color.BLUE, b.getPixel(140, 50));
        assertColor("background", Color.WHITE, b.getPixel(140, 160));
        // Pixel (50, 120) is PDF y 80, above the rectangle's top at 60.
        assertColor("outside the rectangle", Color.WHITE, b.getPixel(50, 120));

        // the viewer draws a page turned by 90 degrees from its picture: PDF (x, y) shows at (y, x)
        List<Obj> turned = page(200, 200, "/Rotate 90", RECT_AND_PATH);
        PDFPage page = open(turned).getPage(0);
        Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        shown.eraseColor(Color.WHITE);
        // The rotated page is drawn through its picture onto a white canvas rather than through
        // getBitmap, so the picture's own rotation is tested.
        page.getIPicture().draw(new Canvas(shown));
        // PDF (50, 40) inside the rectangle shows at (40, 50), and PDF (140, 150) on the line
        // shows at (150, 140).
        assertColor("turned rectangle", Color.RED, shown.getPixel(40, 50));
        assertColor("turned path", Color.BLUE, shown.getPixel(150, 140));
        assertColor("turned background", Color.WHITE, shown.getPixel(160, 50));
    }

    @Test
    public void standardAndEmbeddedTrueTypeTextLeaveDarkPixelsInTheirGlyphBoxes() throws Exception {
        // the embedded program is a bold mono font; a font left unread would get the regular standard Courier
        byte[] ttf = Files.readAllBytes(new File("src/main/assets/fonts/Courier-Bold.ttf").toPath());
        StringBuilder widths = new StringBuilder();
        // Ninety-five widths of 600, one for each code from FirstChar 32 to LastChar 126.
        for (int c = 32; c <= 126; c++)
            widths.append(" 600");
        List<Obj> pdf = page(200, 200,
                "/Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Courier >> /F2 6 0 R >> >>",
                "BT /F1 30 Tf 10 150 Td (HIH) Tj ET BT /F2 30 Tf 10 50 Td (HIH) Tj ET");
        // Length1 is set to the font program's byte count as written.
        pdf.add(stream("/Length1 " + ttf.length, ttf));
        // The size just after adding is the stream's object number, counting from 1, and the fixed
        // 6 0 R and 7 0 R name the font and the descriptor that come next.
        int file = pdf.size();
        pdf.add(obj("<< /Type /Font /Subtype /TrueType /BaseFont /EmbeddedMono /FirstChar 32 /LastChar 126 /Widths ["
                + widths + "] /FontDescriptor 7 0 R >>"));
        pdf.add(obj("<< /Type /FontDescriptor /FontName /EmbeddedMono /Flags 33 /FontBBox [0 -200 600 800] /ItalicAngle 0"
                + " /Ascent 800 /Descent -200 /CapHeight 600 /StemV 80 /FontFile2 " + file + " 0 R >>"));
        Bitmap b = render(pdf);
        // The standard font's baseline at PDF y 150 falls on pixel row 50 and the embedded one's
        // at PDF y 50 on row 150. Each box spans the 22 rows above its baseline and x 10 to 70,
        // which covers three 18-unit glyphs, 600/1000 of 30, from 10 to 64.
        int standard = dark(b, 10, 28, 70, 50), embedded = dark(b, 10, 128, 70, 150);
        assertTrue("standard font " + standard, standard > 40);
        // The bold program must leave at least an eighth more ink; with 200 dark pixels for the
        // standard font, the embedded one needs more than 225.
        assertTrue("embedded bold font " + embedded + " vs " + standard, embedded > standard + standard / 8);
        // Rows 60 to 110 are PDF y 90 to 140, between the two lines, and must stay free of ink.
        assertEquals("between the lines", 0, dark(b, 0, 60, 200, 110));
    }

    @Test
    public void imagesShadingAndStencilMaskRenderTheirColours() throws Exception {
        Bitmap jpegSource = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        jpegSource.eraseColor(Color.rgb(0, 200, 0));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A plain green 16-pixel JPEG at quality 95; the tolerance absorbs the compression error
        // in the colour checked later.
        jpegSource.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);

        // six 100 x 50 cells: gray, indexed, cmyk / jpeg, shading, stencil
        List<Obj> pdf = page(200, 200, "/Resources << /XObject << /G 5 0 R /I 6 0 R /C 7 0 R /J 8 0 R /M 9 0 R >>"
                        + " /Shading << /S 10 0 R >> >>",
                "q 100 0 0 50 0 0 cm /G Do Q q 100 0 0 50 100 0 cm /I Do Q q 100 0 0 50 0 50 cm /C Do Q"
                        + " q 100 0 0 50 100 50 cm /J Do Q q 0 100 100 50 re W n /S sh Q"
                        + " 1 0 1 rg q 100 0 0 50 100 100 cm /M Do Q");
        // Each cm maps an image's unit square to a 100 by 50 cell with its lower left at the
        // translation. This two-sample gray image goes to (0, 0) and is shown in pixel rows 150 to
        // 200.
        pdf.add(stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8",
                new byte[] { 0, (byte) 255 }));
        // Samples 0 and 1 select the two lookup entries, which the assertions expect as red and
        // blue.
        pdf.add(stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace [/Indexed /DeviceRGB 1 <FF00000000FF>]"
                + " /BitsPerComponent 8", new byte[] { 0, 1 }));
        // One CMYK sample with full magenta and yellow; its check is looser than assertColor
        // because conversion to RGB need not give pure red.
        pdf.add(stream("/Type /XObject /Subtype /Image /Width 1 /Height 1 /ColorSpace /DeviceCMYK /BitsPerComponent 8",
                new byte[] { 0, (byte) 255, (byte) 255, 0 }));
        pdf.add(stream("/Type /XObject /Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceRGB /BitsPerComponent 8"
                + " /Filter /DCTDecode", jpeg.toByteArray()));
        // Eight 1-bit samples. Pixel 120 falls on sample 1 (20/100 of 8 is 1.6), which is 0 and is
        // painted in the magenta set by 1 0 1 rg. Pixel 180 falls on sample 6, which is 1 and
        // leaves white.
        pdf.add(stream("/Type /XObject /Subtype /Image /Width 8 /Height 1 /ImageMask true /BitsPerComponent 1",
                new byte[] { 0x0F }));
        // An axial blend from red at x 0 to blue at x 100 with exponent 1. It is clipped to PDF y
        // 100 to 150, which is pixel rows 50 to 100.
        pdf.add(obj("<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 100 0]"
                + " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >>"));
        Bitmap b = render(pdf);
        assertColor("gray 0", Color.BLACK, b.getPixel(25, 175));
        assertColor("gray 1", Color.WHITE, b.getPixel(75, 175));
        assertColor("index 0", Color.RED, b.getPixel(125, 175));
        assertColor("index 1", Color.BLUE, b.getPixel(175, 175));
        // Pixel (50, 125) is PDF (50, 75), the CMYK cell; (150, 125) is the JPEG cell next to it.
        int cmyk = b.getPixel(50, 125);
        assertTrue("cmyk magenta + yellow is red: " + Integer.toHexString(cmyk),
                Color.red(cmyk) > 180 && Color.green(cmyk) < 90 && Color.blue(cmyk) < 90);
        assertColor("jpeg", Color.rgb(0, 200, 0), b.getPixel(150, 125));
        assertColor("shading start", Color.RED, b.getPixel(2, 75));
        assertColor("shading end", Color.BLUE, b.getPixel(97, 75));
        // Halfway along the axis t is 0.5, giving about 128 red and 128 blue.
        assertColor("shading middle", Color.rgb(128, 0, 128), b.getPixel(50, 75));
        assertColor("stencil paints its 0 samples", Color.MAGENTA, b.getPixel(120, 75));
        assertColor("stencil leaves its 1 samples", Color.WHITE, b.getPixel(180, 75));
    }

    @Test
    public void radialShadingsSampledFunctionAndCmykArrayRenderTheirColours() throws Exception {
        // left: circles round (50,100) from r 10 red to r 40 blue; right: from a point at (120,100) to r 60
        // round (170,100), through a Flate-compressed sampled function; bottom left: an [/DeviceCMYK] fill
        List<Obj> pdf = page(200, 200, "/Resources << /Shading << /A 5 0 R /B 6 0 R >> /ColorSpace << /K [/DeviceCMYK] >> >>",
                "q 0 0 100 200 re W n /A sh Q q 100 0 100 200 re W n /B sh Q /K cs 0 1 1 0 sc 0 0 20 20 re f");
        // Shading A grows from radius 10 to radius 40 around (50, 100). Pixel (62, 100) lies 12
        // from the centre, so s = (12 - 10) / (40 - 10) = 1/15, and the colour is 255 * 14/15 =
        // 238 red and 255/15 = 17 blue.
        pdf.add(obj("<< /ShadingType 3 /ColorSpace /DeviceRGB /Coords [50 100 10 50 100 40]"
                + " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >>"));
        // Shading B has centre 120 + 50s and radius 60s. At x 170 the equation 170 - (120 + 50s) =
        // 60s gives s = 5/11, so the colour is 255 * 6/11 ≈ 139 red and 255 * 5/11 ≈ 116 blue.
        pdf.add(obj("<< /ShadingType 3 /ColorSpace /DeviceRGB /Coords [120 100 0 170 100 60] /Function 7 0 R >>"));
        // Size [2] with three 8-bit outputs means two three-byte samples, red then blue, and the
        // reader must inflate them before interpolating.
        pdf.add(stream("/FunctionType 0 /Domain [0 1] /Range [0 1 0 1 0 1] /Size [2] /BitsPerSample 8 /Filter /FlateDecode",
                PdfFiles.deflate(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 })));
        Bitmap b = render(pdf);
        assertColor("2 past the inner circle: s = 1/15", Color.rgb(238, 0, 17), b.getPixel(62, 100));
        assertColor("on the circle of s = 5/11", Color.rgb(139, 0, 116), b.getPixel(170, 100));
        // Pixel (10, 190) is PDF (10, 10), inside the 20-unit square filled through the array
        // colour space K.
        int cmyk = b.getPixel(10, 190);
        assertTrue("cmyk magenta + yellow is red: " + Integer.toHexString(cmyk),
                Color.red(cmyk) > 180 && Color.green(cmyk) < 90 && Color.blue(cmyk) < 90);
    }

    @Test
    public void ccittG4ImageIsBlackWhereItsPictureIsBlack() throws Exception {
        // a 16 x 16 picture, black in its top left quarter, G4 (K -1) encoded by PDFBox
        BufferedImage picture = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_BINARY);
        // Column is i % 16 and row is i / 16, so the pixels with both below 8 are black; that is
        // the top left quarter, since image rows run downward.
        for (int i = 0; i < 256; i++)
            picture.setRGB(i % 16, i / 16, i % 16 < 8 && i / 16 < 8 ? 0 : 0xFFFFFF);
        // The stream is taken raw so that it keeps PDFBox's G4 encoding instead of decoded pixels.
        byte[] g4 = IOUtils.toByteArray(CCITTFactory.createFromImage(new PDDocument(), picture).getCOSObject()
                .createRawInputStream());
        // The cm stretches the unit image over the whole 200-unit page, so the black quarter
        // covers pixels 0 to 100 in both directions.
        List<Obj> pdf = page(200, 200, "/Resources << /XObject << /F 5 0 R >> >>", "200 0 0 200 0 0 cm /F Do");
        pdf.add(stream("/Type /XObject /Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceGray /BitsPerComponent 1"
                + " /Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 16 /Rows 16 >>", g4));
        Bitmap b = render(pdf);
        assertColor("black quarter", Color.BLACK, b.getPixel(50, 50));
        assertColor("right of it", Color.WHITE, b.getPixel(150, 50));
        assertColor("below it", Color.WHITE, b.getPixel(50, 150));
    }

    @Test
    public void textOfTwoColumnsComesInReadingOrderAndOccurrencesAreFound() throws Exception {
        String font = "/Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >>";
        // The right column is drawn first in content order at x 320 and the left column second at
        // x 20, so reading order must come from position and not from stream order.
        PDFDocument doc = open(page(400, 200, font,
                "BT /F1 12 Tf 320 150 Td (right one) Tj 0 -20 Td (right two apple) Tj ET"
                        + " BT /F1 12 Tf 20 150 Td (left one apple) Tj 0 -20 Td (left two) Tj ET"));
        String text = doc.getText(0);
        int l1 = text.indexOf("left one"), l2 = text.indexOf("left two"), r1 = text.indexOf("right one"),
                r2 = text.indexOf("right two");
        assertTrue(text, l1 >= 0 && l1 < l2 && l2 < r1 && r1 < r2);

        // "apple" occurs once in each column. The result is expected in reading order, so index 0
        // is the left column's.
        Vector<TextPosition> found = doc.getPage(0).findTextOccurrences("apple");
        assertEquals(2, found.size());
        PointF[] left = found.get(0).getQuadrilateral(), right = found.get(1).getQuadrilateral();
        // quads are top-down from the crop box's upper left: "left one apple" has its baseline 50 below the top
        float lx = Math.min(left[0].x, left[2].x), rx = Math.min(right[0].x, right[2].x);
        assertTrue("left apple x " + lx, lx > 60 && lx < 110);
        assertTrue("right apple x " + rx, rx > 360 && rx < 400);
        // The left line's baseline is at PDF y 150, 50 below the top of a 200-unit page, and the
        // glyph box lies above it, hence 35 to 55; the right line at y 130 gives 55 to 75.
        for (PointF p : left)
            assertTrue("left apple y " + p.y, p.y > 35 && p.y < 55);
        for (PointF p : right)
            assertTrue("right apple y " + p.y, p.y > 55 && p.y < 75);

        // text drawn twice for a bold look counts once, and what follows on its line stays
        text = open(page(400, 200, font, "BT /F1 12 Tf 20 150 Td (Bold) Tj ET BT /F1 12 Tf 20.4 150 Td (Bold) Tj ET"
                + " BT /F1 12 Tf 60 150 Td (after) Tj ET BT /F1 12 Tf 100 150 Td (more) Tj ET")).getText(0);
        // The second "Bold" is offset only 0.4 units, so it must count as the same text. "after"
        // and "more" on the same line must still come through.
        assertTrue(text, text.indexOf("Bold") == text.lastIndexOf("Bold") && text.contains("after") && text.contains("more"));
    }

    @Test
    public void emptyTextArrayLeavesTheTextAroundIt() throws Exception {
        // The empty TJ array between the two strings must neither break the line nor drop either
        // part.
        PDFDocument doc = open(page(400, 200, "/Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >>",
                "BT /F1 12 Tf 20 150 Td (before) Tj [] TJ ( apple) Tj ET"));
        String text = doc.getText(0);
        assertTrue(text, text.contains("before apple"));
        assertEquals(1, doc.getPage(0).findTextOccurrences("apple").size());
    }

    @Test
    public void brokenContentStreamRendersWhatComesBeforeTheFault() throws Exception {
        // "5 cm" has one operand where cm takes six. Only the red fill before it, PDF y 100 to 200
        // and pixel rows 0 to 100, is asserted.
        Bitmap b = render(page(200, 200, "",
                "1 0 0 rg 0 100 200 100 re f 5 cm 0 0 1 rg 0 0 200 100 re f"));
        assertColor("before the fault", Color.RED, b.getPixel(100, 50));
    }
}
