/*
 * Decodes a bitmap from a stream with BitmapFactory and always closes the stream afterwards, even
 * when decoding throws.
 */
package com.solvalio.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads bundled images, such as annotation icons, from a stream.
 */
public class ImageLoader {

	/**
	 * The decoded image, or null when the stream is null or holds no image. The stream is closed.
	 */
	public static Bitmap load(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to read
			}
		}
	}
}
