/*
 * Stateless static helpers: dp to pixel conversion and shared layout sizes, null-aware string
 * checks, error dialogs, log entries and toasts, and the matrix that maps page space onto a page
 * view's pixels, which toViewRect and its two aliases apply to rectangles.
 */
package com.solvalio.viewer.cache;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.solvalio.android.pdf.output.NumberParser;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;

import java.io.File;

/**
 * Static helpers shared by the viewer and its dialogs: dp to pixel conversion, layout sizes, string
 * checks, and showing or logging errors and messages.
 */
public class ErrorDialogHelper {

	/**
	 * Tag for every log entry written here.
	 */
	private static final String TAG = "PDFViewer";

	/** Layout sizes in dp. */
	public static final int COLOR_BUTTON_WIDTH = 40;
	public static final int COLOR_BUTTON_HEIGHT = 30;
	public static final int BUTTON_WIDTH = 90;
	/**
	 * Not final, so any caller can change these row and margin sizes for all later layouts.
	 */
	public static int rowHeight = 40;
	public static int rowSpace = 5;
	public static int sideMargin = 10;

	/**
	 * Held while an int array is drawn onto a canvas on platforms where that is not thread safe.
	 */
	public static final Object DRAW_LOCK = new Object();

	/**
	 * True only below API level 11 (HONEYCOMB), the versions where DRAW_LOCK has to be held.
	 */
	public static boolean needsDrawLock() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	public static int dpToPx(int dp, Context context) {
		// applyDimension multiplies by the screen density and the cast drops the fraction: 30 dp
		// at density 1.75 is 52.5, giving 52 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Unlike isEmpty, a string of only spaces counts as blank: "  " is blank but not empty.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String toText(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Shows the message of an exception, or a text, in a dialog owned by the given context.
	 */
	public static void showError(Context context, Object error) {
		String message;
		if (error instanceof Throwable) {
			Throwable t = (Throwable) error;
			Log.e(TAG, Log.getStackTraceString(t));
			// The message is preferred; an exception without one shows its toString, which names
			// its class.
			message = t.getMessage() != null ? t.getMessage() : t.toString();
		} else {
			message = String.valueOf(error);
		}
		// Throwables are logged before this check, so with no context an error is still logged,
		// though nothing is shown.
		if (context == null)
			return;
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Records an error where no context is at hand to show it.
	 */
	public static void showError(Throwable t) {
		Log.e(TAG, Log.getStackTraceString(t));
	}

	/**
	 * Shows the message as a toast; asked from another thread, on the UI thread.
	 */
	public static void showMessage(final Context context, final String message) {
		// A Toast must be made on the UI thread, so a call from another thread posts itself to the
		// main looper and runs there again.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					showMessage(context, message);
				}
			});
			return;
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static File defaultDir() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * The drawable of the given name from the app's resources, or null when there is none.
	 */
	public static Bitmap loadIcon(String name, Context context, Class<?> owner) {
		// getIdentifier returns 0 when the app has no drawable of that name.
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
	}

	/**
	 * Resolves an image path against a folder. Returns the absolute path and the file name, or two
	 * nulls when no such file exists.
	 */
	public static String[] resolveImagePath(String path, File dir) {
		File file = new File(path);
		// A relative path is joined to dir, so "a.png" with dir /x becomes /x/a.png; an absolute
		// path, or a null dir, is used as given.
		if (!file.isAbsolute() && dir != null)
			file = new File(dir, path);
		// isFile turns away folders as well as missing paths.
		if (file.isFile())
			return new String[] { file.getAbsolutePath(), file.getName() };
		return new String[2];
	}

	/**
	 * Dims what lies behind the window by the given amount.
	 */
	public static void sizeToWindow(ListView list, Window window, float dimAmount) {
		// The attributes are changed and set back so the window applies them; FLAG_DIM_BEHIND is
		// what makes dimAmount take effect.
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = dimAmount;
		window.setAttributes(params);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	public static boolean isLargeScreen(Activity activity) {
		// Masks out the size bits of screenLayout; both large and xlarge screens count.
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Maps the page space that annotations and text positions use onto the pixels of the page's
	 * view at the given scale: the page rotation about the crop box, then the scale.
	 */
	public static Matrix pageToView(PDFPage page, float scale) {
		// The rotation matrix for the crop box size is copied into a new Matrix, so the steps
		// below leave the source matrix unchanged.
		Matrix m = new Matrix(NumberParser.getPageTransform(page.getPageRotation(),
				page.getCropBox().width(), page.getCropBox().height()).matrix);
		// preTranslate applies first, moving the page's display origin to 0, then the rotation,
		// then postScale last; at scale 2 a point 10 units right of the display origin ends near
		// 20 pixels from the rotated origin.
		m.preTranslate(-page.getDisplayX(), -page.getDisplayY());
		m.postScale(scale, scale);
		return m;
	}

	/**
	 * Converts a rectangle in page space, in place, to the pixels of its page view at the viewer's
	 * scale, grown by buffer pixels on each side.
	 */
	public static void toViewRect(RectF rect, PDFPage page, QPDFViewerView viewer, int buffer) {
		pageToView(page, viewer.getCurrentScale()).mapRect(rect);
		// A negative inset grows the rect: buffer 3 turns 10 by 10 pixels into 16 by 16.
		rect.inset(-buffer, -buffer);
	}

	public static void convertToViewRect(RectF rect, PDFPage page, QPDFViewerView viewer, int buffer) {
		toViewRect(rect, page, viewer, buffer);
	}

	public static void computePageBounds(RectF rect, PDFPage page, QPDFViewerView viewer) {
		toViewRect(rect, page, viewer, 0);
	}
}
