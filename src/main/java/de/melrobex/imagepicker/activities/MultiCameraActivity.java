/*
 * Collects photos from the camera app one at a time. onCaptureClick creates a new target file and
 * starts the capture, and onActivityResult keeps the path if the file was written. The activity
 * finishes once the capture limit is reached. images and the pending photo file are saved and
 * restored with the instance state, so a recreated activity still knows them.
 */
package de.melrobex.imagepicker.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import de.melrobex.imagepicker.R;
import de.melrobex.imagepicker.utils.Params;
import de.melrobex.imagepicker.views.MyToast;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes photos with the device's camera app, one ACTION_IMAGE_CAPTURE per photo, each written to a
 * new JPEG in the app's picture folder. Once the capture limit of the Params under "PARAMS" is
 * reached, or on "done", the file paths of the photos are returned under "IMAGES".
 */
public class MultiCameraActivity extends Activity {
    private static final int CAPTURE_REQUEST = 1;
    private Params params;
    private final ArrayList<String> images = new ArrayList<String>();
    /**
     * The file of the capture under way; each new capture replaces it.
     */
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepicker_camera);
        params = (Params) getIntent().getSerializableExtra("PARAMS");
        // Restores what onSaveInstanceState stored when the activity is recreated while the camera
        // app is in front.
        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList("images");
            if (saved != null)
                images.addAll(saved);
            String path = savedInstanceState.getString("photo");
            if (path != null)
                photo = new File(path);
        }
        findViewById(R.id.picker_title).setBackgroundColor(params.getToolbarColor());
        findViewById(R.id.picker_capture).setBackgroundColor(params.getActionButtonColor());
        ((Button) findViewById(R.id.picker_done)).setTextColor(params.getButtonTextColor());
        showCount();
        // The camera opens at once; the buttons serve for further photos or to finish early.
        if (savedInstanceState == null)
            onCaptureClick(null);
    }

    private void showCount() {
        ((TextView) findViewById(R.id.picker_title)).setText(
                getString(R.string.picker_count, images.size(), params.getCaptureLimit()));
    }

    public void onCaptureClick(View v) {
        File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        // The count keeps names apart even within one millisecond; the third photo's name ends in
        // _2.jpg.
        photo = new File(folder, "IMG_" + System.currentTimeMillis() + "_" + images.size() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority, the package name plus .fileProvider, must match a FileProvider this app
        // declares, and the folder must be among its paths.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", photo));
        // Lets the camera app write to the URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, CAPTURE_REQUEST);
        } catch (ActivityNotFoundException e) {
            // Without a camera app only a toast is shown, and nothing is counted.
            MyToast.showToast(getString(R.string.picker_nocamera), this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("images", images);
        // Only a capture that was started has a file to save.
        if (photo != null)
            outState.putString("photo", photo.getPath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves an empty or no file, which is not counted.
        if (requestCode == CAPTURE_REQUEST && resultCode == RESULT_OK && photo != null && photo.length() > 0) {
            images.add(photo.getPath());
            showCount();
            // With a limit of 3, the third kept photo ends the activity at once.
            if (images.size() >= params.getCaptureLimit())
                onDoneClick(null);
        }
    }

    public void onDoneClick(View v) {
        // The paths go back even when the list is empty, with RESULT_CANCELED.
        setResult(images.isEmpty() ? RESULT_CANCELED : RESULT_OK,
                new Intent().putStringArrayListExtra("IMAGES", images));
        finish();
    }
}
