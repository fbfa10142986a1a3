package com.dorrenia.wishlocal.api.service.standalone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.LocalApiService;
import com.dorrenia.wishlocal.util.BitmapUtil;

/**
 * Reads the image picked through the image chooser into a bitmap ready for upload, off the main
 * thread. The image is the result's data URI (a picked file or content item); a camera that
 * returns no URI has written to the EXTRA_OUTPUT of the chooser's camera intent, or returned a
 * small bitmap in the "data" extra.
 */
public class ParseImageChooserIntentService extends LocalApiService<Bitmap> {
	public interface SuccessCallback {
		public void onSuccess(Bitmap image);
	}

	public void requestService(final Intent chooserIntent, final Intent resultData, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		startService(new LocalApiCallback<Bitmap>() {
			@Override
			public Bitmap processRequest() {
				Uri imageUri = resultData != null ? resultData.getData() : null;
				if (imageUri == null) {
					imageUri = getCameraOutputUri(chooserIntent);
				}
				Bitmap image = BitmapUtil.openImageUri(imageUri);
				if (image == null && resultData != null && resultData.getExtras() != null) {
					Object thumbnail = resultData.getExtras().get("data");
					if (thumbnail instanceof Bitmap) {
						image = (Bitmap) thumbnail;
					}
				}
				return image;
			}

			@Override
			public void processResult(Bitmap result) {
				if (result != null) {
					if (successCallback != null) {
						successCallback.onSuccess(result);
					}
				} else {
					if (failureCallback != null) {
						failureCallback.onFailure(null);
					}
				}
			}
		});
	}

	/**
	 * The EXTRA_OUTPUT of the chooser itself or of one of its initial intents, or null.
	 */
	private static Uri getCameraOutputUri(Intent chooserIntent) {
		if (chooserIntent == null) {
			return null;
		}
		Uri outputUri = chooserIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Parcelable[] initialIntents = chooserIntent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		if (outputUri == null && initialIntents != null) {
			for (Parcelable initialIntent : initialIntents) {
				if (outputUri == null && initialIntent instanceof Intent) {
					outputUri = ((Intent) initialIntent).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				}
			}
		}
		return outputUri;
	}
}
