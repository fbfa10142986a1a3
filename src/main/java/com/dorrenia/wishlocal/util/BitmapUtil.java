package com.dorrenia.wishlocal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.dorrenia.wishlocal.application.WishLocalApplication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding of chosen images and memory-safe image setting.
 */
public class BitmapUtil {
	/**
	 * Longest side, in pixels, of a decoded image.
	 */
	private static final int MAX_IMAGE_SIZE = 1280;

	/**
	 * Sets the drawable resource, leaving the view empty when there is not enough memory to load
	 * it.
	 */
	public static void safeSetImageResource(ImageView imageView, int resourceId) {
		try {
			imageView.setImageResource(resourceId);
		} catch (OutOfMemoryError e) {
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * Decodes the image at a content, file or resource URI, scaled down so its longest side is at
	 * most MAX_IMAGE_SIZE. Null when the URI cannot be read or is not an image. Reads the data on
	 * the calling thread.
	 */
	public static Bitmap openImageUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decodeUri(uri, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}

			// Power-of-two sampling while the image stays at least twice the target size.
			int longestSide = Math.max(bounds.outWidth, bounds.outHeight);
			int sampleSize = 1;
			while (longestSide / (sampleSize * 2) >= MAX_IMAGE_SIZE) {
				sampleSize *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = decodeUri(uri, options);
			if (bitmap == null) {
				return null;
			}
			return scaleToMaxSize(bitmap, MAX_IMAGE_SIZE);
		} catch (IOException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private static Bitmap decodeUri(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream inputStream = WishLocalApplication.getInstance().getContentResolver().openInputStream(uri);
		if (inputStream == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(inputStream, null, options);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Keeps the aspect ratio; returns the same bitmap when it already fits.
	 */
	private static Bitmap scaleToMaxSize(Bitmap bitmap, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longestSide = Math.max(width, height);
		if (longestSide <= maxSize) {
			return bitmap;
		}
		float scale = (float) maxSize / longestSide;
		int scaledWidth = Math.max(1, Math.round(width * scale));
		int scaledHeight = Math.max(1, Math.round(height * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
