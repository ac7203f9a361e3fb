/*
 * Writes a PDF with an AcroForm, opens it, and changes fields through the typed field classes. It
 * then checks saved values, rendered appearances, the required-field check, JavaScript actions and
 * XFDF export. Text appearances arrive through the main looper, so setUp runs AsyncTask work
 * inline and the tests idle that looper before rendering or saving. Rendering checks count dark
 * pixels in a 300 by 300 bitmap of the 300 by 300 point page, so one pixel is one point and a PDF
 * y maps to bitmap row 300 - y.
 */
package com.solvalio.android.pdf.form;

import static com.solvalio.android.pdf.PdfFiles.bytes;
import static com.solvalio.android.pdf.PdfFiles.obj;
import static com.solvalio.android.pdf.PdfFiles.page;
import static com.solvalio.android.pdf.PdfFiles.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.solvalio.android.pdf.PdfFiles;
import com.solvalio.android.pdf.PdfFiles.Obj;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.notes.javascript.scripting.JavaScriptEventBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The form of a PDF written by the test: filling, saving, checks, scripts and XFDF export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * tmp.newFile only provides a fresh name; PdfFiles.write then writes the classic PDF under
     * that name in the same folder.
     */
    private File file(List<Obj> pdf) throws Exception {
        return PdfFiles.write(tmp.getRoot(), tmp.newFile().getName(), PdfFiles.classic(pdf, 0));
    }

    @Before
    public void appearancesAreBuiltOnTheCallingThread() {
        // text widgets build their appearance in an AsyncTask; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs what the form posted to the main looper, until the condition holds (scripts store values on a thread). */
    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
    }

    /**
     * /F 4 is the print flag and /P 3 0 R the page; each widget appends its own type, name and
     * rectangle to this prefix.
     */
    private static final String WIDGET = "/Type /Annot /Subtype /Widget /P 3 0 R /F 4 /DA (/Helv 12 Tf 0 g) ";

    /** Text fields a, b, total (sums a and b), check box cb, radio group r, combo co, list li on a 300 x 300 page; appearances are to be built. */
    private File form() throws Exception {
        // The objects added here are numbered from 5 in the order added, which the references rely
        // on: AcroForm 5, a 6, b 7, total 8, cb 9, radio parent 10, its widgets 11 and 12, co 13,
        // li 14, and the on and off appearances 15 and 16. Annots lists widgets; Fields lists 10
        // in place of 11 and 12.
        List<Obj> pdf = page(300, 300, "/Annots [6 0 R 7 0 R 8 0 R 9 0 R 11 0 R 12 0 R 13 0 R 14 0 R]", "");
        pdf.set(0, obj("<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R >>"));
        pdf.add(obj("<< /Fields [6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 13 0 R 14 0 R] /CO [8 0 R] /NeedAppearances true /DA (/Helv 0 Tf 0 g)"
                + " /DR << /Font << /Helv << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >>"));
        pdf.add(obj("<< " + WIDGET + "/FT /Tx /T (a) /Rect [10 250 110 280] >>"));
        pdf.add(obj("<< " + WIDGET + "/FT /Tx /T (b) /Rect [10 210 110 240] >>"));
        // The calculate action sums a and b into total. Parentheses inside the PDF string are
        // escaped with backslashes.
        pdf.add(obj("<< " + WIDGET + "/FT /Tx /T (total) /Rect [10 170 110 200]"
                + " /AA << /C << /S /JavaScript /JS (AFSimple_Calculate\\(\"SUM\", new Array\\(\"a\", \"b\"\\)\\);) >> >> >>"));
        pdf.add(obj("<< " + WIDGET + "/FT /Btn /T (cb) /Rect [150 250 170 270] /AS /Off /AP << /N << /Yes 15 0 R /Off 16 0 R >> >> >>"));
        // Ff 49152 sets the Radio flag (32768) and NoToggleToOff (16384). The kids have no /T, so
        // they carry the parent's name r.
        pdf.add(obj("<< /FT /Btn /Ff 49152 /T (r) /Kids [11 0 R 12 0 R] >>"));
        pdf.add(obj("<< " + WIDGET + "/Parent 10 0 R /Rect [150 200 170 220] /AS /Off /AP << /N << /One 15 0 R /Off 16 0 R >> >> >>"));
        pdf.add(obj("<< " + WIDGET + "/Parent 10 0 R /Rect [180 200 200 220] /AS /Off /AP << /N << /Two 15 0 R /Off 16 0 R >> >> >>"));
        // Ff 131072 makes a combo box and /Q 1 centres its text. Each option pairs an export value
        // with the text shown.
        pdf.add(obj("<< " + WIDGET + "/FT /Ch /Ff 131072 /Q 1 /T (co) /Opt [[(ex1) (One)] [(ex2) (Two)]] /Rect [10 100 110 130] >>"));
        // Ff 2097152 allows several selections.
        pdf.add(obj("<< " + WIDGET + "/FT /Ch /Ff 2097152 /T (li) /Opt [(p) (q) (s)] /Rect [150 60 250 130] >>"));
        // The on appearance fills its 20 by 20 box with black and the off one draws nothing, so a
        // rendered button has 400 or 0 dark pixels.
        pdf.add(stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "0 g 0 0 20 20 re f".getBytes()));
        pdf.add(stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", new byte[0]));
        return file(pdf);
    }

    /**
     * Counts pixels whose red channel is below 128 in columns l to r - 1 and rows t to bottom - 1.
     */
    private static int dark(Bitmap b, int l, int t, int r, int bottom) {
        int n = 0;
        for (int x = l; x < r; x++)
            for (int y = t; y < bottom; y++)
                if (Color.red(b.getPixel(x, y)) < 128)
                    n++;
        return n;
    }

    @Test
    public void filledFieldsKeepValuesAndAppearancesAfterSave() throws Exception {
        PDFDocument doc = new PDFDocument(new FilePDFSource(form()), null);
        AcroForm form = doc.getAcroForm();
        ((TextField) form.getField("a")).setValue("Hello");
        CheckBoxField cb = (CheckBoxField) form.getField("cb");
        cb.setValue(cb.getOnValue());
        ((RadioButtonGroupField) form.getField("r")).setValue("Two");
        ((ChoiceField) form.getField("co")).setValue("ex2");
        ((ChoiceField) form.getField("li")).setValues(new Vector<String>(Arrays.asList("p", "q")));
        ((ChoiceField) form.getField("li")).setValues(new Vector<String>(Arrays.asList("p", "s")));
        // Applies the posted appearances before saving.
        shadowOf(Looper.getMainLooper()).idle();
        File saved = tmp.newFile();
        doc.saveDocument(saved.getPath());

        // Reopens the saved file, so the values below come from what saveDocument wrote.
        PDFDocument again = new PDFDocument(new FilePDFSource(saved), null);
        form = again.getAcroForm();
        assertEquals("Hello", ((TextField) form.getField("a")).getValue());
        assertEquals("Yes", ((CheckBoxField) form.getField("cb")).getValue());
        assertEquals("Two", ((RadioButtonGroupField) form.getField("r")).getValue());
        assertEquals("ex2", ((ChoiceField) form.getField("co")).getValue());
        assertEquals(Arrays.asList("p", "s"), ((ChoiceField) form.getField("li")).getValues());

        Bitmap b = again.getPage(0).getBitmap(300, 300, true);
        // Field a, at PDF y 250 to 280, lands in bitmap rows 20 to 50.
        assertTrue("text appearance", dark(b, 10, 20, 110, 50) > 20);
        // The combo at y 100 to 130 covers rows 170 to 200. Centred, its shown text Two stays near
        // the middle of x 10 to 110, leaving x 78 to 96 blank.
        assertTrue("combo appearance centred", dark(b, 40, 170, 76, 200) > 20 && dark(b, 78, 170, 96, 200) == 0);
        // The check box at y 250 to 270 covers rows 30 to 50, fully black when on: 20 * 20 = 400.
        assertEquals("check box on", 400, dark(b, 150, 30, 170, 50));
        // The radio widgets at y 200 to 220 cover rows 80 to 100; only the widget whose state is
        // Two shows the black appearance.
        assertEquals("radio One off", 0, dark(b, 150, 80, 170, 100));
        assertEquals("radio Two on", 400, dark(b, 180, 80, 200, 100));
    }

    @Test
    public void fieldWhoseDefaultAppearanceEndsInTdOpensAndShowsItsValue() throws Exception {
        List<Obj> pdf = page(300, 300, "/Annots [6 0 R]", "");
        pdf.set(0, obj("<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R >>"));
        // This AcroForm has no /DA, so the widget's own DA, ending in Td, is the only font
        // setting.
        pdf.add(obj("<< /Fields [6 0 R] /NeedAppearances true"
                + " /DR << /Font << /Helv << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >>"));
        pdf.add(obj("<< /Type /Annot /Subtype /Widget /P 3 0 R /F 4 /DA (/Helv 12 Tf 0 g 10 10 Td)"
                + " /FT /Tx /T (a) /V (Hello) /Rect [10 250 110 280] >>"));
        PDFDocument doc = new PDFDocument(new FilePDFSource(file(pdf)), null);
        TextField a = (TextField) doc.getAcroForm().getField("a");
        assertNotNull("field a", a);
        assertEquals("Hello", a.getValue());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("text appearance", dark(doc.getPage(0).getBitmap(300, 300, true), 10, 20, 110, 50) > 20);
    }

    @Test
    public void requiredEmptyFieldIsReported() throws Exception {
        PDFDocument doc = new PDFDocument(new FilePDFSource(form()), null);
        TextField b = (TextField) doc.getAcroForm().getField("b");
        // No field is required yet, so the empty b does not count.
        assertFalse(doc.hasEmptyMandatoryField());
        b.setRequired(true);
        assertTrue(doc.hasEmptyMandatoryField());
        b.setValue("7");
        assertFalse(doc.hasEmptyMandatoryField());
        ChoiceField li = (ChoiceField) doc.getAcroForm().getField("li");
        li.setRequired(true);
        // A list with nothing selected counts as empty, just like an empty text field.
        assertTrue("a list with nothing selected", doc.hasEmptyMandatoryField());
        li.setValue("q");
        assertFalse(doc.hasEmptyMandatoryField());
    }

    @Test
    public void scriptsCalculateFormatAndRejectKeystrokes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PDFDocument doc = new PDFDocument(new FilePDFSource(form()), null, activity);
        AcroForm form = doc.getAcroForm();
        TextField a = (TextField) form.getField("a");
        a.setValue("2");
        ((TextField) form.getField("b")).setValue("3.5");
        // each change is stored on a thread, which then has the document calculate its fields
        TextField total = (TextField) form.getField("total");
        // 2 + 3.5 = 5.5; the result arrives from another thread, so the test waits for it.
        settle(() -> "5.5".equals(total.getValue()));
        assertEquals("5.5", total.getValue());

        JavaScriptEventBridge jsh = doc.getJSHandler();
        // Two decimals with comma grouping: 1234.567 rounds to 1,234.57.
        assertEquals("1,234.57", jsh.fireFormat(new JSAction("AFNumber_Format(2,0,0,0,'',true);"),
                jsh.wrapFormField(a), 0, "a", false, "1234.567").jsGet_value());
        // rc tells whether a keystroke is accepted: letters are rejected here and digits are
        // accepted below.
        assertFalse(jsh.fireKeystroke(new JSAction("AFNumber_Keystroke(2,0,0,0,'',true);"), jsh.wrapFormField(a), 0,
                "", "", false, false, false, 0, 3, "a", "abc", true).jsGet_rc());
        assertTrue(jsh.fireKeystroke(new JSAction("AFNumber_Keystroke(2,0,0,0,'',true);"), jsh.wrapFormField(a), 0,
                "", "", false, false, false, 0, 3, "a", "123", true).jsGet_rc());
        assertEquals("(030) 123-4567", jsh.fireFormat(new JSAction("AFSpecial_Format(2);"),
                jsh.wrapFormField(a), 0, "a", false, "0301234567").jsGet_value());
        assertFalse(jsh.fireKeystroke(new JSAction("AFSpecial_Keystroke(0);"), jsh.wrapFormField(a), 0,
                "", "", false, false, false, 0, 4, "a", "1234", true).jsGet_rc());
        // printx: > and < set the case of what ? and * copy
        assertEquals("Hello world", jsh.fireFormat(new JSAction("event.value = util.printx('>?<*', event.value);"),
                jsh.wrapFormField(a), 0, "a", false, "hELLO WORLD").jsGet_value());
    }

    @Test
    public void xfdfExportHoldsTheValues() throws Exception {
        PDFDocument doc = new PDFDocument(new FilePDFSource(form()), null);
        AcroForm form = doc.getAcroForm();
        ((TextField) form.getField("a")).setValue("Hello");
        ((ChoiceField) form.getField("co")).setValue("ex1");
        File xfdf = tmp.newFile();
        form.exportAsXFDF(xfdf.getPath(), true);
        // Removing white space before each tag keeps the checks independent of the exporter's
        // indentation.
        String text = new String(Files.readAllBytes(xfdf.toPath()), "UTF-8").replaceAll("\\s+<", "<");
        assertTrue(text, text.contains("<field name=\"a\"><value>Hello</value></field>"));
        assertTrue(text, text.contains("<field name=\"co\"><value>ex1</value></field>"));
        // b was never set, so only its opening tag is checked; it is exported all the same.
        assertTrue(text, text.contains("<field name=\"b\">"));
    }
}
