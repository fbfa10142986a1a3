package com.google.android.gms.gcm;

import android.content.Context;

import com.dorrenia.wishlocal.http.ServerConfig;
import com.dorrenia.wishlocal.http.WishHttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging. Registration asks the app's server
 * (https://<serverHost>/gcm/register, form fields sender and app) for a push token, which is the
 * reply body. Blocks, so it must not be called on the main thread.
 */
public final class GoogleCloudMessaging {
	private static GoogleCloudMessaging sInstance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return sInstance;
	}

	public String register(String senderId) throws IOException {
		Request request = new Request.Builder()
				.url("https://" + ServerConfig.getInstance().getServerHost() + "/gcm/register")
				.post(new FormEncodingBuilder()
						.add("sender", senderId)
						.add("app", mContext.getPackageName())
						.build())
				.build();
		Response response = WishHttpClient.getInstance().getClient().newCall(request).execute();
		String token = response.body().string().trim();
		if (!response.isSuccessful() || token.isEmpty()) {
			throw new IOException("push registration failed: HTTP " + response.code());
		}
		return token;
	}
}
