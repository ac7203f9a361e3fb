/*
 * Runs GalleryActivity against three real PNG files. Their paths are listed in the static pictures
 * list and served by a content provider registered under MediaStore.AUTHORITY. start() launches
 * the activity with a Params object in the "PARAMS" extra, tap() clicks grid cells by position,
 * and the picked paths come back in the "IMAGES" extra of the result intent. The assertions expect
 * grid position n to show pictures entry n, which is the order the provider returns them in.
 */
package de.melrobex.imagepicker.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import de.melrobex.imagepicker.R;
import de.melrobex.imagepicker.utils.Params;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static because Robolectric creates the provider instance, so this list is the only way the
     * provider sees the paths; setUp() clears it, since static state outlives each test.
     */
    static final List<String> pictures = new ArrayList<String>();

    /** The device's picture index: one DATA row per picture file. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and sort order: every query gets all paths in
         * list order, in a single DATA column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String picture : pictures)
                cursor.addRow(new Object[]{picture});
            return cursor;
        }
        /**
         * The provider is read-only; the other operations do nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Clearing first keeps paths from an earlier test's temporary folder, which is already
        // deleted, out of the results.
        pictures.clear();
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            File file = tmp.newFile(name);
            // Each file is a real 40x30 PNG, so a picture at every listed path exists on disk.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
            pictures.add(file.getPath());
        }
        // Registered after the list is filled, so the first query already sees all three paths.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * The same limit is set for capturing and picking; setup() takes the activity through create,
     * start and resume.
     */
    private GalleryActivity start(int limit) {
        Application app = RuntimeEnvironment.getApplication();
        Params params = new Params();
        params.setCaptureLimit(limit);
        params.setPickerLimit(limit);
        params.setToolbarColor(Color.BLUE);
        params.setActionButtonColor(Color.BLUE);
        params.setButtonTextColor(Color.BLUE);
        return Robolectric.buildActivity(GalleryActivity.class,
                new Intent(app, GalleryActivity.class).putExtra("PARAMS", params)).setup().get();
    }

    private static void tap(Activity activity, int position) {
        ((GridView) activity.findViewById(R.id.picker_grid)).performItemClick(null, position, position);
    }

    /** M11 (gallery, up to 10): the tapped pictures come back in the order they were tapped. */
    @Test
    public void returnsThePickedPictures() {
        // Taps position 2 and then position 0, so the result must be c.png before a.png, in tap
        // order rather than grid order.
        GalleryActivity gallery = start(10);
        tap(gallery, 2);
        tap(gallery, 0);
        gallery.findViewById(R.id.picker_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(Arrays.asList(pictures.get(2), pictures.get(0)),
                shadowOf(gallery).getResultIntent().getStringArrayListExtra("IMAGES"));
    }

    /** M10 (one picture): a second pick is refused with a message until the first is untapped. */
    @Test
    public void pickerLimitHoldsUntilAPictureIsDeselected() {
        // With a limit of 1 the second tap is refused with one toast. Tapping position 0 again
        // frees the slot, so position 1 is then accepted and becomes the only result.
        GalleryActivity gallery = start(1);
        tap(gallery, 0);
        tap(gallery, 1);
        assertEquals(1, ShadowToast.shownToastCount());
        tap(gallery, 0);
        tap(gallery, 1);
        gallery.findViewById(R.id.picker_done).performClick();

        assertEquals(Arrays.asList(pictures.get(1)),
                shadowOf(gallery).getResultIntent().getStringArrayListExtra("IMAGES"));
    }
}
