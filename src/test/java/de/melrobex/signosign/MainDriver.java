/*
 * Helpers shared by the Main tests: start Main from a VIEW intent with the EULA accepted, reach
 * the viewer and its PDFDocument, wait for background work, and deliver clicks, taps and double
 * taps through the views as the window would. Most helpers rest on await, which runs the pending
 * main-looper tasks on every pass and then checks its condition, so results that background
 * threads post to the main thread are delivered. screen draws the decor view into a bitmap, and
 * into a PNG when a file is given.
 */
package de.melrobex.signosign;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.pdfProcess.PDFDocument;

import de.melrobex.signosign.helperclasses.MyNotesView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Starts Main as another app does (ACTION_VIEW) with the EULA accepted, and waits for what the viewer loads in the background. */
public final class MainDriver {
    private MainDriver() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static android.content.SharedPreferences prefs() {
        Context c = context();
        // The name "<package>_preferences" is the one getDefaultSharedPreferences uses, so values
        // written here are the app's default settings.
        return c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The external storage, which holds the public folders as on a device. */
    public static File storage() {
        // A null type gives the external storage root. Registering it with ShadowEnvironment makes
        // getExternalStorageDirectory return the same folder.
        File dir = Environment.getExternalStoragePublicDirectory(null);
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        return dir;
    }

    public static Main start(Uri data) {
        storage();
        // apply() updates the in-memory preferences at once, which is enough for the activity
        // created on the next line.
        prefs().edit().putBoolean("eulaAccepted", true).apply();
        Intent intent = new Intent(Intent.ACTION_VIEW, data);
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    /** Opens the PDF and waits until Main has prepared it (process id set). */
    public static Main open(File pdf) {
        Main main = start(Uri.fromFile(pdf));
        awaitPrepared(main);
        return main;
    }

    public static MyNotesView viewer(Main main) {
        // The viewer is the first child of fl_document; the cast fails if anything else sits
        // there.
        return (MyNotesView) ((ViewGroup) main.findViewById(R.id.fl_document)).getChildAt(0);
    }

    public static PDFDocument doc(Main main) {
        return viewer(main).getDocument();
    }

    public static void awaitPrepared(Main main) {
        await(() -> {
            PDFDocument d = doc(main);
            // Prepared means: a document is loaded, its custom property sgnprozessid is set, and
            // its PDF version is at least 1.6. For example, a 1.4 input counts only once Main has
            // rewritten it, and "1.7" parses to 1.7, which passes.
            return d != null && d.getDocumentInfo().getCustomProperty("sgnprozessid") != null
                && Double.parseDouble(d.getPDFFileVersion()) >= 1.6;
        });
    }

    public static void await(BooleanSupplier done) {
        // The 20 s deadline is wall-clock time. The condition is checked right after idling, so a
        // condition already true returns without sleeping, and each 20 ms sleep gives background
        // threads time to post their results.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure.
                throw new AssertionError(e);
            }
        }
    }

    public static void click(Main main, int id) {
        main.findViewById(id).performClick();
        // Idling after performClick runs the tasks the click posted before the caller asserts
        // anything.
        ScreenTestUtil.idle();
    }

    /** Two quick taps on a placed signature or picture frame, routed through its overlay as the window does. */
    public static void doubleTap(View image) {
        // The frame sits inside an overlay, so the tap point is the frame's centre in overlay
        // coordinates. For example, a 100x40 frame at window position (200,300) in an overlay at
        // (0,100) is tapped at (250,220).
        View overlay = (View) image.getParent();
        int[] at = new int[2], base = new int[2];
        image.getLocationInWindow(at);
        overlay.getLocationInWindow(base);
        float x = at[0] - base[0] + image.getWidth() / 2f, y = at[1] - base[1] + image.getHeight() / 2f;
        // Two down/up pairs, each 50 ms long, sent back to back so they count as a double tap.
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        ScreenTestUtil.idle();
    }

    /** A tap on page 1 at (x, y) in page points from its top left, through the page view as the window delivers it. */
    public static void tap(Main main, float x, float y) {
        // Page points are multiplied by the current scale to get view pixels; for example,
        // (100,200) at scale 0.8 becomes (80,160).
        View page = viewer(main).getPageView(0);
        float s = viewer(main).getCurrentScale();
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * s, y * s, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x * s, y * s, 0));
        // Advances the looper clock by 500 ms, so that tasks the tap posted with a delay also run
        // before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** Names of the visible, enabled buttons of the toolbar. */
    public static String enabledButtons(Main main) {
        StringBuilder names = new StringBuilder();
        // hsv_menu holds a single child, the row of buttons.
        ViewGroup bar = (ViewGroup) ((ViewGroup) main.findViewById(R.id.hsv_menu)).getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View b = bar.getChildAt(i);
            if (b.getVisibility() == View.VISIBLE && b.isEnabled())
                names.append(names.length() > 0 ? "," : "").append(main.getResources().getResourceEntryName(b.getId()));
        }
        return names.toString();
    }

    /** Draws the activity's window (needs NATIVE graphics) into a PNG. */
    public static Bitmap screen(Main main, File png) throws IOException {
        View root = main.getWindow().getDecorView();
        ScreenTestUtil.idle();
        // The decor view must already be laid out; a width or height of 0 makes createBitmap
        // throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // the first draw asks for the page tiles, which are rendered in the background
        long end = System.currentTimeMillis() + 2000;
        // await serves as a timed wait: its condition turns true only after 2 s, while the looper
        // keeps delivering the rendered tiles.
        await(() -> System.currentTimeMillis() > end);
        root.draw(new Canvas(bmp));
        if (png != null) try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bmp;
    }
}
