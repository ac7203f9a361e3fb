/*
 * Lets the user pick pictures from the device's image store in a grid. onCreate reads every image
 * path once into images, whose index is the grid position, and sets the title and button colours
 * from Params. Taps add or remove paths in selected, keeping the tap order and the picker limit;
 * each tap redraws the grid and the count. onDoneClick returns selected and finishes.
 */
package de.melrobex.imagepicker.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import de.melrobex.imagepicker.R;
import de.melrobex.imagepicker.utils.Params;
import de.melrobex.imagepicker.views.AutoImageView;
import de.melrobex.imagepicker.views.MyToast;

import java.util.ArrayList;

/**
 * Shows the device's pictures (MediaStore, newest first) in a grid. A tap selects or deselects a
 * picture, up to the picker limit of the Params under "PARAMS"; "done" returns the file paths of
 * the selected pictures, in the order they were tapped, under "IMAGES".
 */
public class GalleryActivity extends Activity {
    private Params params;
    /**
     * Filled once in onCreate; pictures added to the store later are not seen.
     */
    private final ArrayList<String> images = new ArrayList<String>();
    private final ArrayList<String> selected = new ArrayList<String>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepicker_gallery);
        // The Params must be in the intent; the colours, the limit and the count all read it.
        params = (Params) getIntent().getSerializableExtra("PARAMS");

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With no cursor the grid stays empty.
        if (cursor != null) {
            while (cursor.moveToNext())
                images.add(cursor.getString(0));
            cursor.close();
        }

        findViewById(R.id.picker_title).setBackgroundColor(params.getToolbarColor());
        ((Button) findViewById(R.id.picker_done)).setTextColor(params.getButtonTextColor());
        adapter = new ImageAdapter();
        GridView grid = (GridView) findViewById(R.id.picker_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String image = images.get(position);
                // Deselecting is always allowed; a new pick at the limit only shows a toast, so
                // with a limit of 5 the sixth tap is refused.
                if (selected.contains(image))
                    selected.remove(image);
                else if (selected.size() < params.getPickerLimit())
                    selected.add(image);
                else
                    MyToast.showToast(getString(R.string.picker_limit, params.getPickerLimit()), GalleryActivity.this);
                // Redraws every cell so that the frames follow the selection.
                adapter.notifyDataSetChanged();
                showCount();
            }
        });
        showCount();
    }

    private void showCount() {
        ((TextView) findViewById(R.id.picker_title)).setText(
                getString(R.string.picker_count, selected.size(), params.getPickerLimit()));
    }

    public void onDoneClick(View v) {
        // The list goes back even when it is empty, but the result is then RESULT_CANCELED.
        setResult(selected.isEmpty() ? RESULT_CANCELED : RESULT_OK,
                new Intent().putStringArrayListExtra("IMAGES", selected));
        finish();
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is and only refilled below.
            AutoImageView view = convertView != null ? (AutoImageView) convertView : new AutoImageView(GalleryActivity.this);
            view.setAdjustViewBounds(true);
            view.setPadding(8, 8, 8, 8);
            // Thumbnails are decoded at about 200 pixels; a selected picture gets a frame in the
            // action button colour.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first decode reads only the size; no bitmap is made.
            BitmapFactory.decodeFile(images.get(position), options);
            // The sample size brings the longer side down to about 200: a 4000 by 3000 photo gives
            // 20, and anything under 400 gives 1.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 200);
            options.inJustDecodeBounds = false;
            view.setImageBitmap(BitmapFactory.decodeFile(images.get(position), options));
            // The frame is the background showing through the 8-pixel padding.
            view.setBackgroundColor(selected.contains(images.get(position)) ? params.getActionButtonColor() : Color.TRANSPARENT);
            return view;
        }
    }
}
