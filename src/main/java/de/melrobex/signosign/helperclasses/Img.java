/*
 * Decodes image bytes and scales the bitmap uniformly so that its width equals the requested
 * maximum, then stores the scaled bitmap and its size. helpBitmap starts as the same object as
 * scaledBitmap and can be swapped through the setter.
 */
package de.melrobex.signosign.helperclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class Img {

    int width, height;
    Bitmap scaledBitmap;
    private Bitmap helpBitmap;

    public static Context appContext;

    public Img (Context ct, byte[] imagePreviewBytes, int receivedMaxWidthHeight) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imagePreviewBytes, 0, imagePreviewBytes.length);
        BitmapFactory.Options optionsGetSize = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        optionsGetSize.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imagePreviewBytes, 0, imagePreviewBytes.length, optionsGetSize);

        // The ratio depends only on the width. For example, a maximum of 400 and a 1600×1200 image
        // give 0.25, so the result is 400×300; an image narrower than the maximum is enlarged.
        float ratio = (float)receivedMaxWidthHeight/(float)optionsGetSize.outWidth;


        BitmapFactory.Options optionsGetBitmapFactory = new BitmapFactory.Options();
        optionsGetBitmapFactory.inJustDecodeBounds = false;
        optionsGetBitmapFactory.inDither = false;
        optionsGetBitmapFactory.inSampleSize = 1;
        optionsGetBitmapFactory.inScaled = false;
        optionsGetBitmapFactory.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeByteArray(imagePreviewBytes, 0, imagePreviewBytes.length, optionsGetBitmapFactory);

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);


        // The filter flag set to true smooths the scaled pixels; the matrix applies the same ratio
        // on both axes, so the aspect ratio is kept.
        scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        helpBitmap = scaledBitmap;
        this.width = scaledBitmap.getWidth();
        this.height = scaledBitmap.getHeight();
    }

    public Bitmap getHelpBitmap() {
        return helpBitmap;
    }

    public void setHelpBitmap(Bitmap bitmap) {
        this.helpBitmap = bitmap;
    }
}
