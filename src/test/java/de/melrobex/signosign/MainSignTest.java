/*
 * Signs PDFs from start to end in Main. Fields are filled through their widgets, and the signature
 * pad is answered with a made-up result. The signed document is checked through the PDFDocument
 * API, through rendered pixels, through the saved and archived files and through the result intent
 * the caller gets. The pad itself never runs: handBackSignature gives Main a result holding a PNG
 * stroke and serialized SignData points, and awaitSigned polls until the named field reports
 * signed. Pixel checks count colours in set ranges, so the class needs native graphics; each PDF
 * is written into a TemporaryFolder.
 */
package de.melrobex.signosign;

import static de.melrobex.signosign.MainDriver.doc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvalio.android.pdf.PdfFiles;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.WidgetCheckBox;
import com.solvalio.android.pdf.annotations.WidgetCombo;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;

import de.melrobex.signosign.helperclasses.SignInfo;
import de.melrobex.signosign.subclasses.SignData;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Filling fields, signing on the pad (field and free signature), saving and archiving with the result to the caller. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainSignTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** M7, M8 and the mandatory rule: an empty required field refuses signing; filled, the field is signed with bio data and the demo stamp. */
    @Test
    public void fillFieldsThenSign() throws Exception {
        // The contract has a required Name field, so signing before it is filled must only show a
        // toast and start no activity.
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Vertrag.pdf"), true, MainOpenTest.CONTRACT));
        MainDriver.click(main, R.id.button_sign);
        assertEquals("Please fill the field Name.", ScreenTestUtil.toast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // the photo-under-signature start refuses the same way, before it places its frame
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // Clears the earlier toast, so the next assertion reads only the toast from the long
        // press.
        ShadowToast.reset();
        main.findViewById(R.id.button_picture).performLongClick();
        assertEquals("Please fill the field Name.", ScreenTestUtil.toast());
        // No view tagged ApplicationTag means no frame was placed.
        assertNull(MainDriver.viewer(main).findViewWithTag(main.getString(R.string.ApplicationTag)));

        for (Annotation a : doc(main).getPage(0).getAnnotations()) {
            if (a instanceof WidgetText) {
                // Selecting the widget opens its editor, and enter types the text into it.
                MainDriver.viewer(main).selectAnnotation(a, 0);
                ScreenTestUtil.enter(main, "Erika Muster");
            } else if (a instanceof WidgetCombo) {
                MainDriver.viewer(main).selectAnnotation(a, 0);
                ListView list = ScreenTestUtil.dialog(main).findViewById(R.id.lv);
                // Picks the entry at position 1; the assertion below expects its value to be AT.
                list.performItemClick(list.getChildAt(1), 1, 1);
                ScreenTestUtil.idle();
            } else if (a instanceof WidgetCheckBox) {
                // A tap at (5,5) on the selected check box ticks it, giving the value Yes.
                MainDriver.viewer(main).selectAnnotation(a, 0).singleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            }
        }
        assertEquals("Erika Muster", ((TextField) doc(main).getAcroForm().getField("Name")).getValue());
        assertEquals("AT", ((ChoiceField) doc(main).getAcroForm().getField("Land")).getValue());
        assertEquals("Yes", ((CheckBoxField) doc(main).getAcroForm().getField("Agb")).getValue());

        MainDriver.click(main, R.id.button_sign);
        // With the fields filled, the same button now starts the Sign pad for a result.
        Intent pad = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Sign.class.getName(), pad.getComponent().getClassName());
        handBackSignature(main, pad);
        SignatureField field = awaitSigned(main, "sig_kunde");
        // The validity text serves as the failure message when the signature does not check out.
        assertTrue(field.getSignatureValidity().getValidityText(), field.getSignatureValidity().isAllValid());
        // The bio data from the pad's points is stored in the signature as a custom property
        // longer than 100 characters.
        assertTrue(field.getSignCustomProperty("bPRO_sigBioData").length() > 100);
        assertEquals("Erika Muster", ((TextField) doc(main).getAcroForm().getField("Name")).getValue());
        // signed, the fields are read-only: a tap opens no edit dialog and leaves the check box ticked
        for (Annotation a : doc(main).getPage(0).getAnnotations())
            if (a instanceof WidgetText || a instanceof WidgetCheckBox) MainDriver.tap(main, a.getRectangle().centerX(), a.getRectangle().centerY());
        assertNull(ScreenTestUtil.dialog(main));
        assertEquals("Yes", ((CheckBoxField) doc(main).getAcroForm().getField("Agb")).getValue());
        // 595x842 renders the page at one pixel per point. More than 20 pixels with red over 200
        // and green under 150 count as the demo stamp.
        Bitmap page = doc(main).getPage(0).getBitmap(595, 842, true);
        assertTrue("demo stamp", count(page, p -> Color.red(p) > 200 && Color.green(p) < 150) > 20);
    }

    /** M9: without a field the signature is placed freely and signed after a double tap. */
    @Test
    public void freeSignatureByDoubleTap() throws Exception {
        // The timestamp is set to pure blue, so it can be found later as pixels that are strongly
        // blue and low in red and green.
        MainDriver.prefs().edit().putBoolean("signaturewithtimestamp", true).putString("timestampcolor", "#0000FF").apply();
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Frei.pdf"), false, "Frei"));
        MainDriver.click(main, R.id.button_sign);
        // The freely placed frame is the view in the viewer tagged ApplicationTag.
        View image = MainDriver.viewer(main).findViewWithTag(main.getString(R.string.ApplicationTag));
        MainDriver.doubleTap(image);
        Intent pad = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Sign.class.getName(), pad.getComponent().getClassName());
        handBackSignature(main, pad);
        MainDriver.await(() -> doc(main) != null && doc(main).getAcroForm().getSignatureFields().size() == 1
                && ((SignatureField) doc(main).getAcroForm().getSignatureFields().get(0)).hasBeenSigned());
        // A freely placed signature gets a new field whose name starts with sigfield_.
        assertTrue(((SignatureField) doc(main).getAcroForm().getSignatureFields().get(0)).getFieldName().startsWith("sigfield_"));
        // the date and time of signing, in the timestamp colour
        assertTrue(count(doc(main).getPage(0).getBitmap(595, 842, true), p -> Color.blue(p) > 200 && Color.red(p) < 80 && Color.green(p) < 80) > 20);
    }

    /** M12: a long press on the picture button places the landscape frame; after its photo (3003) the pad signs there, over the photo. */
    @Test
    public void photoUnderTheSignature() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        MainDriver.prefs().edit().putString("capture_picture", "2").putBoolean("signatureopacity", false).apply();
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Foto.pdf"), false, MainOpenTest.CONTRACT));
        main.findViewById(R.id.button_picture).performLongClick();
        ScreenTestUtil.idle();
        MainDriver.doubleTap(MainDriver.viewer(main).findViewWithTag(main.getString(R.string.ApplicationTag)));
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // The picture is asked for with request code 3003.
        assertEquals(3003, gallery.requestCode);
        // green across the middle, blue at top and bottom: cut to the signature's wider shape, only the green shows
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        new Canvas(photo).drawRect(0, 12, 80, 48, green);
        File png = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> images = new ArrayList<>();
        images.add(png.getPath());
        // The gallery answers with a list of file paths under IMAGES.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("IMAGES", images));
        Intent pad = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Sign.class.getName(), pad.getComponent().getClassName());
        handBackSignature(main, pad);
        // a new field where the frame was, beside the document's unsigned one
        MainDriver.await(() -> doc(main) != null && doc(main).getAcroForm().getSignatureFields().size() == 2
                && ((SignatureField) doc(main).getAcroForm().getSignatureFields().get(1)).hasBeenSigned());
        Bitmap page = doc(main).getPage(0).getBitmap(595, 842, true);
        // More than 500 pure green pixels and not one pure blue pixel show that the photo was
        // cropped and not squeezed.
        assertTrue(count(page, p -> Color.green(p) > 200 && Color.red(p) < 80 && Color.blue(p) < 80) > 500);
        assertEquals(0, count(page, p -> Color.blue(p) > 200 && Color.red(p) < 80 && Color.green(p) < 80));
    }

    /** M9 on the second page of a document turned by 180 degrees: the new field lies on that page, where the signature was placed. */
    @Test
    public void freeSignatureOnATurnedSecondPage() throws Exception {
        // PdfFiles.page builds the objects of one page turned by 180°. Entry 1 is replaced by a
        // Pages tree with two kids, 3 and 5, and a second turned page, which uses the same
        // contents 4 0 R, is appended.
        List<PdfFiles.Obj> objs = PdfFiles.page(595, 842, "/Rotate 180", "0 0 m 595 842 l S");
        objs.set(1, PdfFiles.obj("<< /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 >>"));
        objs.add(PdfFiles.obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Rotate 180 /Contents 4 0 R >>"));
        Main main = MainDriver.open(PdfFiles.write(tmp.getRoot(), "Gedreht.pdf", PdfFiles.classic(objs, 0)));
        // A draw without a file lays out and renders the pages before the scroll.
        MainDriver.screen(main, null);
        // Scrolls 100 px into the second page, so the free frame is placed on it.
        MainDriver.viewer(main).getScrollView().scrollTo(0, MainDriver.viewer(main).getPageView(1).getTop() + 100);
        MainDriver.click(main, R.id.button_sign);
        MainDriver.screen(main, null);
        MainDriver.doubleTap(MainDriver.viewer(main).findViewWithTag(main.getString(R.string.ApplicationTag)));
        handBackSignature(main, shadowOf(main).getNextStartedActivityForResult().intent);
        MainDriver.await(() -> doc(main) != null && doc(main).getAcroForm().getSignatureFields() != null
                && ((SignatureField) doc(main).getAcroForm().getSignatureFields().get(0)).hasBeenSigned());
        Annotation widget = (Annotation) ((SignatureField) doc(main).getAcroForm().getSignatureFields().get(0)).getWidgets().get(0);
        assertEquals(1, doc(main).getPage(1).getAnnotations().size());
        RectF r = widget.getRectangle();
        // The rectangle must stay within the page's height of 842 in either order of top and
        // bottom, so the position was mapped back through the turned page and not placed off it.
        assertTrue(r.toString(), Math.min(r.top, r.bottom) >= 0 && Math.max(r.top, r.bottom) <= 842);
    }

    /** M18, M17, M24: save into incoming/save, archive into the outgoing folder; the caller gets 2020 with the file. */
    @Test
    public void saveAndArchiveSignedDocument() throws Exception {
        File incoming = new File(MainDriver.storage(), "in");
        File outgoing = new File(MainDriver.storage(), "out");
        // Both mkdirs calls must succeed, so both folders are new.
        assertTrue(incoming.mkdirs() && outgoing.mkdirs());
        MainDriver.prefs().edit().putString("incomingfolder", incoming.getPath()).putString("outgoingfolder", outgoing.getPath())
                .putBoolean("showSaveButton", true).putBoolean("archivwithtimestamp", false).apply();
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Kauf.pdf"), false, MainOpenTest.CONTRACT));
        // Archiving stays disabled until the document is signed.
        assertFalse(main.findViewById(R.id.button_archiv).isEnabled());
        MainDriver.click(main, R.id.button_sign);
        handBackSignature(main, shadowOf(main).getNextStartedActivityForResult().intent);
        awaitSigned(main, "sig_kunde");
        assertTrue(main.findViewById(R.id.button_archiv).isEnabled());

        MainDriver.click(main, R.id.button_save);
        // Saving is expected to write to the save folder inside the incoming folder, under the
        // same name.
        File saved = new File(incoming, "save/Kauf.pdf");
        MainDriver.await(saved::exists);
        assertEquals(main.getString(R.string.documentsaved), ScreenTestUtil.toast());

        MainDriver.click(main, R.id.button_archiv);
        File archived = new File(outgoing, "Kauf.pdf");
        MainDriver.await(main::isFinishing);
        assertTrue(archived.exists());
        assertEquals(2020, shadowOf(main).getResultCode());
        Intent result = shadowOf(main).getResultIntent();
        // The result intent carries the archived path under FILEDESTINATION and a content URI from
        // the app's FileProvider authority.
        assertEquals(archived.getPath(), result.getStringExtra("FILEDESTINATION"));
        assertEquals("de.melrobex.signosign.fileProvider", result.getData().getAuthority());
        // Opens the archived file on its own, with no password provider, to show that the
        // signature was written into it.
        assertTrue(((SignatureField) new PDFDocument(new FilePDFSource(archived), null).getAcroForm().getField("sig_kunde")).hasBeenSigned());
    }

    /** M29: tapping a signed field shows the details of its signature. */
    @Test
    public void signedFieldShowsSignInfo() throws Exception {
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Info.pdf"), false, MainOpenTest.CONTRACT));
        MainDriver.click(main, R.id.button_sign);
        handBackSignature(main, shadowOf(main).getNextStartedActivityForResult().intent);
        awaitSigned(main, "sig_kunde");
        shadowOf(main).clearNextStartedActivities();
        for (Annotation a : doc(main).getPage(0).getAnnotations())
            if (a instanceof WidgetSignature) MainDriver.tap(main, a.getRectangle().centerX(), a.getRectangle().centerY());
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(SignInfo.class.getName(), info.getComponent().getClassName());
        String[] infos = info.getStringExtra("SignInformation").split(";");
        assertEquals("sig_kunde", infos[0]);
        assertTrue(infos[11], infos[11].contains("CN="));
        byte[] png = info.getByteArrayExtra("SignImage");
        assertEquals(150, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    /** A PDF 1.4 with RC4 and a PDF 1.7 with AES-256, each with a user password: opened with it, raised, signed and archived, it opens with it again. */
    @Test
    public void encryptedDocumentIsSignedAndArchivedWithItsPassword() throws Exception {
        File outgoing = new File(MainDriver.storage(), "out");
        assertTrue(outgoing.mkdirs());
        MainDriver.prefs().edit().putString("outgoingfolder", outgoing.getPath()).putBoolean("archivwithtimestamp", false).apply();
        for (String version : new String[]{"1.4", "1.7"}) {
            File pdf = TestPdf.write(tmp.newFile("Geheim" + version + ".pdf"), version, false, MainOpenTest.CONTRACT);
            PDDocument pd = PDDocument.load(pdf);
            // Owner password chef, user password geheim. With 128 bits and AES not preferred, the
            // 1.4 file is RC4; PDFBox uses AES for 256-bit keys, which gives the 1.7 file AES-256.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("chef", "geheim", new AccessPermission());
            policy.setEncryptionKeyLength(version.equals("1.4") ? 128 : 256);
            policy.setPreferAES(false);
            pd.protect(policy);
            pd.save(pdf);
            pd.close();

            Main main = MainDriver.start(Uri.fromFile(pdf));
            // Main asks for the password in an AlertDialog whose custom view holds the EditText as
            // its first child.
            MainDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("geheim");
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainDriver.awaitPrepared(main);
            MainDriver.click(main, R.id.button_sign);
            handBackSignature(main, shadowOf(main).getNextStartedActivityForResult().intent);
            awaitSigned(main, "sig_kunde");
            MainDriver.click(main, R.id.button_archiv);
            MainDriver.await(main::isFinishing);
            File archived = new File(outgoing, pdf.getName());
            // The archive is checked twice with the user password: through PDFDocument for the
            // signature and through PDFBox, to show it is still encrypted.
            PDFDocument reopened = new PDFDocument(new FilePDFSource(archived), () -> "geheim");
            assertTrue(((SignatureField) reopened.getAcroForm().getField("sig_kunde")).hasBeenSigned());
            pd = PDDocument.load(archived, "geheim");
            assertTrue(pd.isEncrypted());
            pd.close();
        }
    }

    /**
     * Builds the pad's answer: a 300x100 PNG with one 6 px line, and 30 SignData points serialized
     * with Main as context, under the keys signoSign.signData and signoSign.signData.bio.
     */
    static void handBackSignature(Main main, Intent pad) {
        Bitmap sig = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        Paint ink = new Paint();
        ink.setStrokeWidth(6);
        new Canvas(sig).drawLine(10, 50, 290, 60, ink);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        sig.compress(Bitmap.CompressFormat.PNG, 100, png);
        ArrayList<SignData> points = new ArrayList<>();
        for (int i = 0; i < 30; i++) points.add(new SignData(10 + i * 9, 50 + i / 3, 400 + i, 1000 + i * 5L));
        shadowOf(main).receiveResult(pad, Activity.RESULT_OK, new Intent().putExtra("signoSign.signData", png.toByteArray())
                .putExtra("signoSign.signData.bio", SignData.serializeObject(points, main)));
    }

    /**
     * Until the signed document is in place the field can be missing or the cast can fail, so any
     * exception counts as not yet signed.
     */
    static SignatureField awaitSigned(Main main, String name) {
        MainDriver.await(() -> {
            try {
                return doc(main) != null && ((SignatureField) doc(main).getAcroForm().getField(name)).hasBeenSigned();
            } catch (Exception e) {
                return false;
            }
        });
        return (SignatureField) doc(main).getAcroForm().getField(name);
    }

    /**
     * Calls getPixel once for every pixel; a 595x842 page means about 501,000 calls for each
     * count.
     */
    static int count(Bitmap b, java.util.function.IntPredicate test) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (test.test(b.getPixel(x, y))) n++;
        return n;
    }
}
