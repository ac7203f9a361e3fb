/*
 * Gives the screen tests one place to drain the Robolectric main looper and read back UI state:
 * the dialog fragment currently shown, the latest toast's text, and clicks on dialog buttons and
 * preferences. Every action helper idles the looper afterwards, so posted work such as fragment
 * commits, toasts and click listeners has already run when a test asserts.
 */
package de.melrobex.signosign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

/** What the screen tests share: the dialogs the app shows as "myDialog", its toasts, preference clicks. */
public final class ScreenTestUtil {
    private ScreenTestUtil() {
    }

    public static void idle() {
        // Runs every task queued on the main looper; fragment transactions and posted runnables
        // take effect only after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog fragment the activity shows (all of the app's dialogs use the tag "myDialog"). */
    public static View dialog(Activity activity) {
        idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("myDialog");
        // Returns null both when no fragment has the tag and when the fragment found is no longer
        // added, so a test can assert that a dialog has closed.
        return fragment == null || !fragment.isAdded() ? null : fragment.getView();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into the dialog's input field and presses its yes button. */
    public static void enter(Activity activity, String input) {
        View dialog = dialog(activity);
        ((EditText) dialog.findViewById(R.id.etInput)).setText(input);
        // The yes button's listener decides whether the dialog closes; a refused input leaves it
        // open for the next call.
        dialog.findViewById(R.id.yes).performClick();
        idle();
    }

    /** Text of the latest toast of MyToast (a custom view). */
    public static String toast() {
        idle();
        // The toast is read through the txtMessage view of its custom layout, not through a plain
        // toast text.
        return text(ShadowToast.getLatestToast().getView(), R.id.txtMessage);
    }

    @SuppressWarnings("deprecation")
    public static void clickPreference(PreferenceActivity activity, String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        idle();
    }
}
