package com.dorrenia.wishlocal.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.application.WishLocalApplication;

/**
 * Posts and clears the app's system notifications.
 */
public class NotificationUtil {
	private static final String CHANNEL_ID = "WishLocalNotifications";

	private static NotificationManager getNotificationManager() {
		return (NotificationManager) WishLocalApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Removes every notification this app has posted, for when the user opens the screens that
	 * show the same content.
	 */
	public static void clearAllPushNotifications() {
		NotificationManager notificationManager = getNotificationManager();
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	/**
	 * Posts a notification that opens the given intent when tapped and then goes away. A new
	 * notification with the same id replaces the earlier one.
	 */
	public static void showNotification(int notificationId, String title, String message, Intent intent) {
		Context context = WishLocalApplication.getInstance();
		NotificationManager notificationManager = getNotificationManager();
		if (notificationManager == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}

		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, flags);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		notificationManager.notify(notificationId, builder.build());
	}
}
