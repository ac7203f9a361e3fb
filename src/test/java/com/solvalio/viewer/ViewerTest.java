/*
 * Drives a QPDFViewerView under Robolectric with native graphics, checking what a user would see
 * and reach. Every test calls open() first: it writes the two-page PDF from pdf() to the cache,
 * shows the viewer in a fresh activity and waits for loading. That sets the shared activity and v
 * fields that the other helpers read. Pixel checks draw the whole view into a bitmap with
 * render(), then use pixel() to map page points to bitmap points through the page view's window
 * offset and the current scale.
 */
package com.solvalio.viewer;

import static com.solvalio.android.pdf.PdfFiles.bytes;
import static com.solvalio.android.pdf.PdfFiles.obj;
import static com.solvalio.android.pdf.PdfFiles.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solvalio.android.localization.Localizer;
import com.solvalio.android.pdf.PdfFiles;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.dialogs.files.FileSaveDialog;
import com.solvalio.viewer.views.PDFPageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The viewer's jobs N1, N4, N5 and N10, driven through QPDFViewerView as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

	/** Page 1: a red box that links to page 2 and "Hello"; page 2: a blue box and "Hello". */
	public static byte[] pdf() {
		// Both pages share this text, "Hello World" at (100, 500), so a search for "Hello" has one
		// hit per page; the preceding "0 g" resets the fill to black so the text is not drawn in
		// the box colour.
		String text = " BT /F1 24 Tf 100 500 Td (Hello World) Tj ET";
		// The references assume each entry is numbered by its place in this list, counting from 1:
		// catalog 1, page tree 2, pages 3 and 4, their streams 5 and 6, font 7, link 8. The box
		// "100 600 200 100 re" covers x 100..300 and y 600..700, the same area as the link's Rect,
		// so the point (200, 650) used below hits both; the link's Dest names object 4, the second
		// page.
		return PdfFiles.classic(Arrays.asList(obj("<< /Type /Catalog /Pages 2 0 R >>"),
				obj("<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>"),
				obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 5 0 R /Resources << /Font << /F1 7 0 R >> >> /Annots [8 0 R] >>"),
				obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 6 0 R /Resources << /Font << /F1 7 0 R >> >> >>"),
				stream("", bytes("1 0 0 rg 100 600 200 100 re f 0 g" + text)),
				stream("", bytes("0 0 1 rg 100 600 200 100 re f 0 g" + text)),
				obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"),
				obj("<< /Type /Annot /Subtype /Link /Rect [100 600 300 700] /Border [0 0 0] /Dest [4 0 R /XYZ 0 792 0] >>")), 0);
	}

	/**
	 * Set by open() and read by every helper, so open() must run before any of them.
	 */
	Activity activity;
	QPDFViewerView v;

	/**
	 * Loading finishes after loadDocument returns, so the document is polled for instead of read
	 * at once.
	 */
	void open() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		File f = PdfFiles.write(activity.getCacheDir(), "doc.pdf", pdf());
		v = new QPDFViewerView(activity);
		activity.setContentView(v);
		v.loadDocument(f.getPath());
		// Up to 200 rounds of draining the looper and sleeping 20 ms, about 4 s of sleep, stopping
		// as soon as the document is available; the assertion below fails if it never arrives.
		for (int i = 0; i < 200 && v.getDocument() == null; i++) {
			idle();
			Thread.sleep(20);
		}
		// One more drain runs work posted after the document became available.
		idle();
		assertNotNull(v.getDocument());
	}

	/**
	 * Robolectric's main looper only runs queued work when drained, so posted UI updates happen
	 * only when this is called.
	 */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the viewer until its page tiles, rendered in the background, have come in. */
	Bitmap render() throws Exception {
		// The bitmap has the view's own size, so the view must already be laid out;
		// Bitmap.createBitmap throws on a zero width or height.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// 40 rounds of about 50 ms each; erasing first means the returned bitmap holds only the
		// last draw, made before the final sleep and drain.
		for (int i = 0; i < 40; i++) {
			bm.eraseColor(Color.TRANSPARENT);
			v.draw(new Canvas(bm));
			Thread.sleep(50);
			idle();
		}
		return bm;
	}

	/** The drawn pixel at page point (x, y), y counted from the page's top. */
	int pixel(Bitmap bm, int page, float x, float y) {
		// a and b are window positions, so b - a is the page's offset within the drawn bitmap. PDF
		// y counts from the bottom, so callers pass 792 - 650 = 142 to reach y 650, which lies
		// inside the 600..700 box.
		int[] a = new int[2], b = new int[2];
		v.getLocationInWindow(a);
		v.getPageView(page).getLocationInWindow(b);
		float s = v.getCurrentScale();
		return bm.getPixel(Math.round(b[0] - a[0] + x * s), Math.round(b[1] - a[1] + y * s));
	}

	@Test
	public void opensScrollsZoomsAndGoesToPage() throws Exception {
		open();
		assertEquals(2, v.getDocument().getPageCount());
		Bitmap bm = render();
		assertEquals(Color.RED, pixel(bm, 0, 200, 792 - 650));
		// x 50 is left of the box, which starts at x 100, so the page background shows.
		assertEquals(Color.WHITE, pixel(bm, 0, 50, 792 - 650));
		assertEquals("1 of 2", v.getToolbar().getTvPages().getText().toString());

		View sv = v.getScrollView();
		// A drag from y 300 up to y 100 in 10 px steps; move times grow from t + 1010 to t + 1200.
		// Moving the finger up scrolls the content down, so scrollY ends above 100.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 300, 0));
		for (int y = 290; y >= 100; y -= 10)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + 300 - y, MotionEvent.ACTION_MOVE, 150, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 150, 100, 0));
		idle();
		assertTrue(sv.getScrollY() > 100);

		v.viewer.getPagesView().goToPage(2);
		idle();
		assertEquals("2 of 2", v.getToolbar().getTvPages().getText().toString());

		// One zoom-in step multiplies the scale by 1.5, and the page view's width follows as 612
		// points times the new scale; at scale 1.0 that is 918 px.
		float s = v.getCurrentScale();
		v.getToolbar().getIbZoomIn().performClick();
		idle();
		assertEquals(s * 1.5f, v.getCurrentScale(), 0.001);
		assertEquals(Math.round(612 * s * 1.5f), v.getPageView(0).getWidth());
		v.showHideToolbar();
		// Page index 1 is the second page, whose box is blue.
		assertEquals(Color.BLUE, pixel(render(), 1, 200, 792 - 650));
	}

	/** Whether some pixel of the page's first search hit shows the selected hit's fill. */
	boolean filled(Bitmap bm, int page) {
		// The hit's bounds are in page points, which is what pixel() expects.
		RectF r = new RectF();
		v.getPageView(page).getTextSearchResults().get(0).getPath().computeBounds(r, true);
		// Starts 1 unit in from each edge and samples every second point, so an exact colour match
		// is looked for only inside the hit.
		for (float x = r.left + 1; x < r.right; x += 2)
			for (float y = r.top + 1; y < r.bottom; y += 2)
				if (pixel(bm, page, x, y) == Color.rgb(153, 204, 255))
					return true;
		return false;
	}

	@Test
	public void searchHighlightsAndStepsThroughHits() throws Exception {
		open();
		render();
		// The search bar's children are used by position: child 0 is the text field and child 2
		// the next button.
		v.showHideSearch();
		((EditText) v.getSearchToolbar().getChildAt(0)).setText("Hello");
		View next = v.getSearchToolbar().getChildAt(2);
		next.performClick();
		// About 1 s of draining and sleeping, enough for the search to run on both pages.
		for (int i = 0; i < 50; i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(1, v.getPageView(0).getTextSearchResults().size());
		assertEquals(1, v.getPageView(1).getTextSearchResults().size());
		assertTrue(filled(render(), 0));

		// The second press moves from the hit on page 1 to the hit on page 2, and the viewer's
		// page number follows.
		next.performClick();
		idle();
		assertEquals(2, v.viewer.getPageNumber());
		assertTrue(filled(render(), 1));

		// Hiding the search bar clears the results from the pages.
		v.showHideSearch();
		assertEquals(0, v.getPageView(0).getTextSearchResults().size());

		// A word in neither page must end in the localized "nomatchesfound" toast.
		v.showHideSearch();
		((EditText) v.getSearchToolbar().getChildAt(0)).setText("Goodbye");
		next.performClick();
		for (int i = 0; i < 50; i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(Localizer.getString("nomatchesfound"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOnLinkGoesToItsPage() throws Exception {
		open();
		render();
		PDFPageView pv = v.getPageView(0);
		float s = v.getCurrentScale();
		// The page view's own coordinates, so only scaling is needed: page point (200, 650) lies
		// inside the link's Rect.
		float x = 200 * s, y = (792 - 650) * s;
		long t = SystemClock.uptimeMillis();
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A down and an up 50 ms apart form a tap; advancing the looper's clock by 500 ms also
		// runs tasks posted with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, v.viewer.getPageNumber());
	}

	@Test
	public void saveAsAsksBeforeOverwriting() throws Exception {
		open();
		// copy.pdf is written first with one byte, so saving hits an existing file, and a length
		// of 1 shows it was left alone.
		File dir = new File(activity.getCacheDir(), "out");
		dir.mkdirs();
		File out = new File(dir, "copy.pdf");
		try (FileOutputStream o = new FileOutputStream(out)) {
			o.write('x');
		}
		FileSaveDialog d = new FileSaveDialog(v.viewer, dir, "copy.pdf");
		d.show();
		// Takes the first ImageButton in the dialog's view tree as its save button.
		ImageButton save = findButton(d.getWindow().getDecorView());
		save.performClick();
		AlertDialog q = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Localizer.getString("areyousureoverwrite") + " copy.pdf?", shadowOf(q).getMessage().toString());
		// Declining leaves the file as it was and keeps the save dialog open.
		q.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, out.length());
		assertTrue(d.isShowing());

		save.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, new PDFDocument(new FilePDFSource(out), null).getPageCount());
	}

	/**
	 * Depth-first search in child order; returns the first ImageButton found, or null if the tree
	 * has none.
	 */
	ImageButton findButton(View root) {
		if (root instanceof ImageButton)
			return (ImageButton) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ImageButton b = findButton(((ViewGroup) root).getChildAt(i));
				if (b != null)
					return b;
			}
		return null;
	}
}
