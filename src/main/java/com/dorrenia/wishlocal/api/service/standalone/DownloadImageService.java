package com.dorrenia.wishlocal.api.service.standalone;

import android.net.Uri;

import com.dorrenia.wishlocal.api.service.FileDownloadService;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.squareup.okhttp.Request;

import java.io.File;

/**
 * Downloads an image into the image cache directory, in a file named after its URL. Unlike the
 * other services it calls back on the download's worker thread, so that the file can be decoded
 * off the main thread.
 */
public class DownloadImageService extends FileDownloadService {
	private static final String CACHE_DIRECTORY = "images";

	private String mUrl;

	/**
	 * Where the downloaded images are kept; it is emptied on sign-out.
	 */
	public static File getCacheDirectory() {
		return new File(WishLocalApplication.getInstance().getCacheDir(), CACHE_DIRECTORY);
	}

	public DownloadImageService(String url) {
		super(getCacheDirectory().getPath(), Uri.encode(url));
		mUrl = url;
	}

	/**
	 * Throws IllegalArgumentException for a URL that is no http or https URL.
	 */
	public void requestService(final FileDownloadService.DefaultSuccessCallback successCallback, final FileDownloadService.DefaultFailureCallback failureCallback) {
		startService(new Request.Builder().url(mUrl).build(), new FileDownloadService.FileDownloadCallback() {
			@Override
			public void handleSuccess(File file) {
				if (successCallback != null) {
					successCallback.onSuccess(file);
				}
			}

			@Override
			public void handleFailure(String message) {
				if (failureCallback != null) {
					failureCallback.onFailure(message);
				}
			}
		});
	}
}
