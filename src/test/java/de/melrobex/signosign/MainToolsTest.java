/*
 * Robolectric tests for Main's toolbar buttons other than signing and plain archiving. Each test
 * opens a generated PDF from a temporary folder and clicks a button. It then either hands back a
 * fake activity result (gallery pictures, the custom archive app) or inspects the intent started,
 * bar visibility, the result code, or the rendered page, counting pixels of a colour.
 * galleryAllowed runs before every test and grants the permissions the picture button needs.
 * images() builds the gallery's answer from solid-colour PNG files.
 */
package de.melrobex.signosign;

import static de.melrobex.signosign.MainDriver.doc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdfProcess.PDFDocument;

import de.melrobex.signosign.einstellungen.Einstellungen;
import de.melrobex.signosign.helperclasses.Crypt;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Main's other buttons: pictures, annotation mode, search, mail, custom archiving, settings, help, close. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainToolsTest {
    /**
     * Files made here are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void galleryAllowed() {
        // Both permissions are granted so that no permission request stands between the picture
        // button and the gallery request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // The capture setting the picture tests rely on to get a gallery request (3001 or 3002)
        // from the picture button.
        MainDriver.prefs().edit().putString("capture_picture", "2").apply();
    }

    /** M11: gallery pictures (3001) become a new page holding two of them. */
    @Test
    public void picturesAsNewPages() throws Exception {
        // With this insert setting, gallery pictures become a new page (3001); without it, as in
        // the next test, a frame is placed first (3002).
        MainDriver.prefs().edit().putString("insert_picture", "2").apply();
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Akte.pdf"), false, "Akte"));
        MainDriver.click(main, R.id.button_picture);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3001, gallery.requestCode);
        PDFDocument before = doc(main);
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, images(Color.BLUE, Color.GREEN));
        // Main swaps in a new PDFDocument after inserting, and is briefly without one, so the test
        // waits for a non-null document other than the old one.
        MainDriver.await(() -> doc(main) != before && doc(main) != null);
        // The one-page file plus one new page holding both pictures gives 2 pages.
        assertEquals(2, doc(main).getPageCount());
        // 298 x 421 is about half of an A4 page of 595 x 842 points, which is enough to count
        // colours.
        Bitmap page = doc(main).getPage(1).getBitmap(298, 421, true);
        // Over 100 clearly blue and over 100 clearly green pixels show that both pictures landed
        // on the new page.
        assertTrue(MainSignTest.count(page, MainToolsTest::blue) > 100 && MainSignTest.count(page, p -> Color.green(p) > 200 && Color.red(p) < 80 && Color.blue(p) < 80) > 100);
    }

    /** M10: the frame is placed by double tap, and the gallery picture (3002) is drawn into the page there. */
    @Test
    public void pictureIntoFrame() throws Exception {
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Foto.pdf"), false, "Foto"));
        MainDriver.click(main, R.id.button_picture);
        // The picture frame is the view tagged with the application tag.
        View frame = MainDriver.viewer(main).findViewWithTag(main.getString(R.string.ApplicationTag));
        // Double-tapping the frame fixes its place and starts the gallery request.
        MainDriver.doubleTap(frame);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3002, gallery.requestCode);
        PDFDocument before = doc(main);
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, images(Color.BLUE));
        MainDriver.await(() -> doc(main) != before && doc(main) != null);
        assertTrue(MainSignTest.count(doc(main).getPage(0).getBitmap(298, 421, true), MainToolsTest::blue) > 100);
    }

    /** M13: the annotation bar replaces the toolbar; Back returns. M14: the search bar finds a word, or says there is none. */
    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void annotationModeAndSearch() throws Exception {
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Text.pdf"), false, "", "", "", "", "", "", "", "Vertrag"));
        MainDriver.click(main, R.id.button_annotations);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_annotations).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.doodleCanvas).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.hsv_menu).getVisibility());
        // In annotation mode, Back leaves the mode and shows the toolbar again instead of closing
        // Main.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.hsv_menu).getVisibility());

        MainDriver.click(main, R.id.button_search);
        assertTrue(MainDriver.viewer(main).isSearchVisible());
        // The search text field is the first child of the search toolbar.
        EditText term = (EditText) MainDriver.viewer(main).getSearchToolbar().getChildAt(0);
        term.setText("Fehlt");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The no-match toast comes asynchronously, so the test waits for it.
        MainDriver.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Localizer.getString("nomatchesfound"), ShadowToast.getTextOfLatestToast());
        term.setText("Vertrag");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Bitmap screen = MainDriver.screen(main, null);
        // More than 20 pixels in the highlight colour (full blue, green above 150, red below 200)
        // show that the found word was highlighted.
        assertTrue(MainSignTest.count(screen, p -> Color.blue(p) == 255 && Color.red(p) < 200 && Color.green(p) > 150) > 20);
    }

    /** M13: leaving the annotation mode stamps the strokes onto the page where they were drawn. */
    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void annotationStampedOnPage() throws Exception {
        // The stored annotation colour, blue by the checks below, is the one the stroke is drawn
        // in.
        MainDriver.prefs().edit().putInt("lastAnnoteColor", 1).apply();
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Notiz.pdf"), false, "Notiz"));
        MainDriver.click(main, R.id.button_annotations);
        // Rendering lays out the views, so the window locations read next are valid.
        MainDriver.screen(main, null);
        View root = main.getWindow().getDecorView();
        // at is the canvas origin and pv is the first page's origin, both in window coordinates.
        int[] at = new int[2], pv = new int[2];
        main.findViewById(R.id.doodleCanvas).getLocationInWindow(at);
        MainDriver.viewer(main).getPageView(0).getLocationInWindow(pv);
        long t = SystemClock.uptimeMillis();
        // The stroke starts 100 px right of and 100 px below the canvas origin.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 100, 0));
        MotionEvent move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, at[0] + 100, at[1] + 100, 0);
        // 20 batched samples, each 5 px further right, draw a horizontal line from +100 to +200 at
        // height +100.
        for (int i = 1; i <= 20; i++) move.addBatch(t + i, at[0] + 100 + i * 5, at[1] + 100, 1, 1, 0);
        root.dispatchTouchEvent(move);
        MainDriver.screen(main, null);
        // red chosen afterwards leaves the blue stroke blue
        ((Spinner) main.findViewById(R.id.spin_Color)).setSelection(5);
        MainDriver.screen(main, null);
        PDFDocument before = doc(main);
        main.onBackPressed();
        MainDriver.await(() -> doc(main) != before && doc(main) != null);
        float zoom = MainDriver.viewer(main).getCurrentScale();
        Bitmap page = doc(main).getPage(0).getBitmap(595, 842, true);
        // x = 150 px in, halfway along the stroke, turned into page pixels by subtracting the page
        // view's origin and dividing by the zoom. The 595x842 bitmap is one pixel per A4 point.
        int x = (int) ((at[0] + 150 - pv[0]) / zoom);
        assertTrue(blue(page.getPixel(x, (int) ((at[1] + 100 - pv[1]) / zoom))));
        // beside the stroke, inside the stamped box, the page shows through
        assertEquals(Color.WHITE, page.getPixel(x, (int) ((at[1] + 108 - pv[1]) / zoom)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.hsv_menu).getVisibility());
    }

    /** M15: a copy goes to Documents and the chooser gets ACTION_SEND with it attached. */
    @Test
    public void mailThroughChooser() throws Exception {
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Post.pdf"), false, "Post"));
        MainDriver.click(main, R.id.button_mail);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // Without SMTP settings, the mail button opens a chooser with request code 1344.
        assertEquals(1344, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is shared through the app's FileProvider authority, and its last path
        // segment names the copy in Documents.
        assertEquals("de.melrobex.signosign.fileProvider", attachment.getAuthority());
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        assertTrue(new File(docs, attachment.getLastPathSegment()).exists());
    }

    /** M23: the signed document goes to the configured app; its return ends Main with 2021 and the file. */
    @Test
    public void customArchivingToConfiguredApp() throws Exception {
        MainDriver.prefs().edit().putBoolean("showArchivCustomiceButton", true).putString("customArchivPackageName", "de.example.akte")
                .putString("customArchivClassName", "de.example.akte.Eingang").apply();
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Akte.pdf"), false, MainOpenTest.CONTRACT));
        // The outgoing folder is set after Main has opened, and is read when the custom archive
        // runs.
        File outgoing = new File(MainDriver.storage(), "Archiv");
        MainDriver.prefs().edit().putString("outgoingfolder", outgoing.getPath()).apply();
        // mkdir returns true only if the folder did not exist yet, so the file found later was
        // written by this run.
        assertTrue(outgoing.mkdir());
        // The document is signed before the custom archive is started.
        MainDriver.click(main, R.id.button_sign);
        MainSignTest.handBackSignature(main, shadowOf(main).getNextStartedActivityForResult().intent);
        MainSignTest.awaitSigned(main, "sig_kunde");
        MainDriver.click(main, R.id.button_archivCustomize);
        ShadowActivity.IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
        // 1340 is the request code used to start the configured app.
        assertEquals(1340, share.requestCode);
        assertEquals("de.example.akte.Eingang", share.intent.getComponent().getClassName());
        // The path the result must report: the outgoing folder plus the name of the file handed to
        // the app.
        String path = new File(outgoing, ((Uri) share.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment()).getPath();
        // A RESULT_OK answer without data is enough for Main to finish.
        shadowOf(main).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        assertEquals(2021, shadowOf(main).getResultCode());
        assertEquals(path, shadowOf(main).getResultIntent().getStringExtra("FILEDESTINATION"));
        assertTrue(new File(path).exists());
    }

    /** M23: a save that fails, here into an outgoing folder that is a plain file, keeps the document and says so. */
    @Test
    public void customArchivingThatCannotSaveKeepsTheDocument() throws Exception {
        // The outgoing folder is a plain file made by tmp, so saving into it fails.
        MainDriver.prefs().edit().putBoolean("showArchivCustomiceButton", true).putString("customArchivPackageName", "de.example.akte")
                .putString("customArchivClassName", "de.example.akte.Eingang").putString("outgoingfolder", tmp.newFile("Archiv").getPath()).apply();
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Akte.pdf"), false, "Akte"));
        File source = doc(main).getPDFSource();
        MainDriver.click(main, R.id.button_archivCustomize);
        // The working copy is not deleted when the save fails.
        assertTrue(source.exists());
        assertTrue(ScreenTestUtil.toast().startsWith(main.getString(R.string.tx_archiv_error_title)));
    }

    /** M25 (with the settings password), M26, M27. */
    @Test
    public void settingsHelpAndClose() throws Exception {
        MainDriver.prefs().edit().putBoolean("ProtectByPassword", true).apply();
        Main main = MainDriver.open(TestPdf.write(tmp.newFile("Menu.pdf"), false, "Menu"));
        // no password stored, and the built-in one is off (UseSettingPassword): nothing to ask for
        MainDriver.click(main, R.id.button_settings);
        assertEquals(Einstellungen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Stores the hash of "geheim", so the next click asks for the password.
        MainDriver.prefs().edit().putString("ProtectByPasswordString", Crypt.generateHashedPass("geheim")).apply();
        MainDriver.click(main, R.id.button_settings);
        ScreenTestUtil.enter(main, "password");
        // A wrong entry gives a toast and starts nothing.
        assertEquals(main.getString(R.string.wrongSettingsPassword), ScreenTestUtil.toast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        MainDriver.click(main, R.id.button_settings);
        ScreenTestUtil.enter(main, "geheim");
        assertEquals(Einstellungen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MainDriver.click(main, R.id.button_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        // The help screen gets licence -1.
        assertEquals(-1, help.getIntExtra("licence", 0));

        MainDriver.click(main, R.id.button_close);
        assertTrue(main.isFinishing());
        // The close button finishes Main with 1003.
        assertEquals(1003, shadowOf(main).getResultCode());
    }

    /**
     * Treats a pixel as blue when blue is above 200 and red and green are each below 80; this
     * tolerates the shading that rendering introduces.
     */
    private static boolean blue(int p) {
        return Color.blue(p) > 200 && Color.red(p) < 80 && Color.green(p) < 80;
    }

    /**
     * Writes one 80x60 PNG per colour and returns the paths under "IMAGES", the shape of intent
     * Main reads as the gallery result.
     */
    private Intent images(int... colors) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int color : colors) {
            Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            File f = tmp.newFile();
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(f.getPath());
        }
        return new Intent().putStringArrayListExtra("IMAGES", paths);
    }
}
