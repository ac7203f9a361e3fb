/*
 * Runs MultiCameraActivity, which asks for an image capture as soon as it starts. camera() plays
 * the camera app: it takes the activity's pending ACTION_IMAGE_CAPTURE request and writes the jpeg
 * bytes to the URI in EXTRA_OUTPUT when shooting. It then answers with RESULT_OK, or with
 * RESULT_CANCELED and no file. launch() returns the controller so a test can recreate the
 * activity; start() returns just the activity.
 */
package de.melrobex.imagepicker.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import de.melrobex.imagepicker.R;
import de.melrobex.imagepicker.utils.Params;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MultiCameraActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Begins and ends with the JPEG start and end markers; the returned files are compared byte
     * for byte against this array.
     */
    private final byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private MultiCameraActivity start(int limit) {
        return launch(limit).get();
    }

    private ActivityController<MultiCameraActivity> launch(int limit) {
        Params params = new Params();
        // Only the capture limit is set; the picker limit keeps Params' default.
        params.setCaptureLimit(limit);
        params.setToolbarColor(Color.BLUE);
        params.setActionButtonColor(Color.BLUE);
        params.setButtonTextColor(Color.BLUE);
        return Robolectric.buildActivity(MultiCameraActivity.class,
                new Intent(app, MultiCameraActivity.class).putExtra("PARAMS", params)).setup();
    }

    /** The host's camera app: writes a photo to EXTRA_OUTPUT when shot, nothing when cancelled. */
    private void camera(Activity activity, boolean shoot) throws Exception {
        // Takes the activity's next started-for-result intent, so each call answers the next
        // capture request in turn.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        if (shoot) {
            // Writes through the app's content resolver to the URI the activity supplied, as a
            // camera app would.
            try (OutputStream out = app.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(jpeg);
            }
        }
        // The result carries no data intent; any photo exists only at the EXTRA_OUTPUT location.
        shadowOf(activity).receiveResult(capture, shoot ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** M11 (camera): the camera opens at once; at the capture limit the photos' paths come back. */
    @Test
    public void returnsThePhotosAtTheCaptureLimit() throws Exception {
        // With a limit of 2, one photo leaves the activity open; the capture button asks for the
        // second, and the second result finishes it with RESULT_OK.
        MultiCameraActivity activity = start(2);
        camera(activity, true);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.picker_capture).performClick();
        camera(activity, true);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<String> photos = shadowOf(activity).getResultIntent().getStringArrayListExtra("IMAGES");
        assertEquals(2, photos.size());
        // Each returned path must hold exactly the bytes written through the output URI.
        for (String photo : photos)
            assertArrayEquals(jpeg, Files.readAllBytes(new File(photo).toPath()));
    }

    @Test
    public void photosSurviveTheActivityBeingRecreatedDuringCapture() throws Exception {
        // The activity is recreated after the second capture request but before its result, so the
        // result goes to the new instance. Getting both paths back shows that the first photo and
        // the pending capture outlive recreation.
        ActivityController<MultiCameraActivity> controller = launch(2);
        camera(controller.get(), true);
        controller.get().findViewById(R.id.picker_capture).performClick();
        MultiCameraActivity activity = controller.recreate().get();
        camera(activity, true);

        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultIntent().getStringArrayListExtra("IMAGES").size());
    }

    @Test
    public void cancelledShotIsNotReturned() throws Exception {
        // A cancelled first shot leaves no photo, so pressing done returns RESULT_CANCELED instead
        // of an empty list.
        MultiCameraActivity activity = start(1);
        camera(activity, false);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.picker_done).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
