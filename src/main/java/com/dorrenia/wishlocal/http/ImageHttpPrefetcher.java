package com.dorrenia.wishlocal.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.service.FileDownloadService;
import com.dorrenia.wishlocal.api.service.standalone.DownloadImageService;
import com.dorrenia.wishlocal.cache.RuntimeCache;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.DisplayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Downloads images into the cache directory (DownloadImageService) and decodes them into the
 * bitmap cache (RuntimeCache) ahead of the views that show them, a few at a time in the order
 * they were queued. The static part is the one image loader of the app:
 * NetworkImageView loads through it too, and one download serves every request for the same URL.
 * All methods are called on the main thread; callbacks arrive there.
 */
public class ImageHttpPrefetcher {
	private static final int MAX_CONCURRENT_PREFETCHES = 2;
	private static final String CACHE_KEY_PREFIX = "image:";

	private static final HashMap<String, PendingImage> sPendingImages = new HashMap<String, PendingImage>();
	private static Handler sMainHandler;

	private final LinkedList<String> mQueue = new LinkedList<String>();
	private final HashSet<String> mPrefetching = new HashSet<String>();
	private boolean mPaused;

	private final ImageCallback mPrefetchCallback = new ImageCallback() {
		@Override
		public void onImageLoaded(String url, Bitmap bitmap) {
			mPrefetching.remove(url);
			prefetchNext();
		}

		@Override
		public void onImageFailed(String url) {
			mPrefetching.remove(url);
			prefetchNext();
		}
	};

	/**
	 * Queues the image in the size a NetworkImageView without circle crop shows it; null and
	 * queued images are skipped.
	 */
	public void queueImage(WishImage image) {
		String url = NetworkImageView.getImageUrl(image, false);
		if (url == null || mQueue.contains(url) || mPrefetching.contains(url)) {
			return;
		}
		mQueue.add(url);
		prefetchNext();
	}

	/**
	 * Takes the URL out of the queue, for a view that loads it itself.
	 */
	public void dequeueImage(String url) {
		mQueue.remove(url);
	}

	/**
	 * Starts no more downloads until resumePrefetching; the running ones finish.
	 */
	public void pausePrefetching() {
		mPaused = true;
	}

	public void resumePrefetching() {
		mPaused = false;
		prefetchNext();
	}

	/**
	 * Empties the queue and stops the running downloads that no view waits for.
	 */
	public void cancelPrefetching() {
		mQueue.clear();
		for (String url : new ArrayList<String>(mPrefetching)) {
			cancelImageRequest(url, mPrefetchCallback);
		}
		mPrefetching.clear();
	}

	private void prefetchNext() {
		while (!mPaused && mPrefetching.size() < MAX_CONCURRENT_PREFETCHES && !mQueue.isEmpty()) {
			String url = mQueue.removeFirst();
			if (getCachedImage(url) == null) {
				mPrefetching.add(url);
				requestImage(url, mPrefetchCallback);
			}
		}
	}

	public static Bitmap getCachedImage(String url) {
		if (url == null) {
			return null;
		}
		return RuntimeCache.getInstance().getCachedObject(CACHE_KEY_PREFIX + url);
	}

	/**
	 * Gets the image at url from the cache, or downloads and decodes it off the main thread into
	 * the cache. The callback runs on the main thread: at once for a cached image, later
	 * otherwise, unless the request was cancelled.
	 */
	public static void requestImage(String url, ImageCallback callback) {
		Bitmap bitmap = getCachedImage(url);
		if (bitmap != null) {
			callback.onImageLoaded(url, bitmap);
			return;
		}
		PendingImage pendingImage = sPendingImages.get(url);
		if (pendingImage == null) {
			pendingImage = new PendingImage(url);
			sPendingImages.put(url, pendingImage);
			pendingImage.start();
		}
		pendingImage.mCallbacks.add(callback);
	}

	/**
	 * The callback will not be called for url; the download stops when nobody else waits for it.
	 */
	public static void cancelImageRequest(String url, ImageCallback callback) {
		PendingImage pendingImage = sPendingImages.get(url);
		if (pendingImage != null && pendingImage.mCallbacks.remove(callback) && pendingImage.mCallbacks.isEmpty()) {
			sPendingImages.remove(url);
			pendingImage.cancel();
		}
	}

	private static synchronized Handler getMainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}

	/**
	 * Scaled down by powers of two while the image stays larger than the screen's longest side.
	 */
	private static Bitmap decodeImage(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		int maxSize = Math.max(DisplayUtil.getDisplayWidth(), DisplayUtil.getDisplayHeight());
		int longestSide = Math.max(bounds.outWidth, bounds.outHeight);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (longestSide / (options.inSampleSize * 2) >= maxSize) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * One download with the callbacks waiting for it.
	 */
	private static class PendingImage {
		private final String mUrl;
		private final ArrayList<ImageCallback> mCallbacks = new ArrayList<ImageCallback>();
		private DownloadImageService mService;

		PendingImage(String url) {
			mUrl = url;
		}

		void start() {
			mService = new DownloadImageService(mUrl);
			try {
				mService.requestService(new FileDownloadService.DefaultSuccessCallback() {
					@Override
					public void onSuccess(File file) {
						Bitmap bitmap = null;
						try {
							bitmap = decodeImage(file.getPath());
						} catch (OutOfMemoryError e) {
							bitmap = null;
						}
						if (bitmap != null) {
							RuntimeCache.getInstance().setCachedObject(CACHE_KEY_PREFIX + mUrl, bitmap);
						}
						finish(bitmap);
					}
				}, new FileDownloadService.DefaultFailureCallback() {
					@Override
					public void onFailure(String message) {
						finish(null);
					}
				});
			} catch (IllegalArgumentException e) {
				finish(null);
			}
		}

		void cancel() {
			mService.cancelAllRequests();
		}

		/**
		 * Hands the result to the waiting callbacks on the main thread, unless the download was
		 * cancelled meanwhile.
		 */
		private void finish(final Bitmap bitmap) {
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					if (sPendingImages.get(mUrl) != PendingImage.this) {
						return;
					}
					sPendingImages.remove(mUrl);
					for (ImageCallback callback : new ArrayList<ImageCallback>(mCallbacks)) {
						if (bitmap != null) {
							callback.onImageLoaded(mUrl, bitmap);
						} else {
							callback.onImageFailed(mUrl);
						}
					}
				}
			});
		}
	}

	public interface ImageCallback {
		void onImageLoaded(String url, Bitmap bitmap);
		void onImageFailed(String url);
	}
}
