package com.dorrenia.wishlocal.util;

import java.util.UUID;

/**
 * How this client identifies itself to the server.
 */
public class DeviceUtil {
	private static final String PREFERENCE_DEVICE_ID = "DeviceId";

	private static final String CLIENT_ID = "androidapp";
	private static final String CLIENT_UPLOAD_SOURCE = "android";

	/**
	 * What this client can show, sent with every request so the server can leave out what it
	 * cannot: the conversation message kinds beyond plain text.
	 */
	private static final String[] CAPABILITIES = new String[] {
			"image_message",
			"location_message",
			"offer_message",
			"location_suggestion",
			"time_suggestion",
			"phone_number_message"
	};

	/**
	 * A random id made on first use and kept in preferences, so it stays the same until the app's
	 * data is cleared.
	 */
	public static synchronized String getDeviceId() {
		String deviceId = PreferenceUtil.getString(PREFERENCE_DEVICE_ID);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			PreferenceUtil.setString(PREFERENCE_DEVICE_ID, deviceId);
		}
		return deviceId;
	}

	public static String getClientId() {
		return CLIENT_ID;
	}

	public static String getClientUploadSource() {
		return CLIENT_UPLOAD_SOURCE;
	}

	public static String[] getCapabilities() {
		return CAPABILITIES.clone();
	}
}
