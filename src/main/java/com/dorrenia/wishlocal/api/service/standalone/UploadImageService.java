package com.dorrenia.wishlocal.api.service.standalone;

import android.graphics.Bitmap;

import com.dorrenia.wishlocal.api.ApiRequest;
import com.dorrenia.wishlocal.api.ApiResponse;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.SingleApiService;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import okio.Buffer;

import org.json.JSONException;

/**
 * Uploads an image as JPEG bytes in a multipart request; the server stores it and replies with
 * the URL it is served from and its stored name.
 */
public class UploadImageService extends SingleApiService {
	private static final String PARAM_IMAGE = "image";
	private static final int JPEG_QUALITY = 90;

	public interface SuccessCallback {
		public void onSuccess(String imageUrl, String imageName);
	}

	/**
	 * bucket names where the server files the image, e.g. "ticket-image-uploads" for images sent
	 * in messages; null leaves it to the server.
	 */
	public void requestService(Bitmap image, String bucket, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		ApiRequest request = new ApiRequest("local/image/upload");
		request.addParameter("bucket", bucket);

		startService(buildImageUploadRequest(request, image), new ApiService.ApiCallback() {
			@Override
			public String getCallIdentifier() {
				return null;
			}

			@Override
			public void handleSuccess(ApiResponse response) throws JSONException {
				final String imageUrl = response.getData().getString("image_url");
				final String imageName = response.getData().getString("image_name");

				if (successCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							successCallback.onSuccess(imageUrl, imageName);
						}
					});
				}
			}

			@Override
			public void handleFailure(ApiResponse response, final String message) {
				if (failureCallback != null) {
					postRunnable(new Runnable() {
						public void run() {
							failureCallback.onFailure(message);
						}
					});
				}
			}
		});
	}

	/**
	 * Turns the API request into a multipart one: its form fields, the global ones included, become
	 * form-data parts, and the image goes in the "image" part as image.jpg.
	 */
	static Request buildImageUploadRequest(ApiRequest apiRequest, Bitmap image) {
		Request formRequest = apiRequest.buildRequest();
		MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
		try {
			Buffer formBody = new Buffer();
			formRequest.body().writeTo(formBody);
			for (String field : formBody.readUtf8().split("&")) {
				int separator = field.indexOf('=');
				if (separator > 0) {
					// A '+' is literal in this encoding, so it must not turn into a space.
					multipartBuilder.addFormDataPart(
							URLDecoder.decode(field.substring(0, separator).replace("+", "%2B"), "UTF-8"),
							URLDecoder.decode(field.substring(separator + 1).replace("+", "%2B"), "UTF-8"));
				}
			}
		} catch (IOException e) {
			// writing to a memory buffer does not fail
		}

		ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, imageBytes);
		multipartBuilder.addFormDataPart(PARAM_IMAGE, "image.jpg",
				RequestBody.create(MediaType.parse("image/jpeg"), imageBytes.toByteArray()));

		return formRequest.newBuilder().post(multipartBuilder.build()).build();
	}
}
