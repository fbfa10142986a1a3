/*
 * Posts the server's local notification and clears all of the app's notifications, both through
 * the system NotificationManager reached from the application context. Posting makes the
 * notification channel on first use on Android O and later. It then builds a tap intent to the
 * deep-link activity and posts under one fixed id, so there is at most one local notification at a
 * time.
 */
package com.dorrenia.wishlocal.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.link.DeepLinkActivity;
import com.dorrenia.wishlocal.api.model.WishLocalNotification;
import com.dorrenia.wishlocal.application.WishLocalApplication;

/**
 * Posts and clears the app's system notifications.
 */
public class NotificationUtil {
	private static final String CHANNEL_ID = "WishLocalNotifications";
	/**
	 * Serves as both the notification id and the PendingIntent request code, so each new local
	 * notification replaces the previous one.
	 */
	private static final int LOCAL_NOTIFICATION_ID = 1;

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
	 * Posts the server-configured local notification. Tapping it opens its target deep link
	 * (the feed when it has none) and removes it; a later one replaces it.
	 */
	public static void showLocalNotification(WishLocalNotification localNotification) {
		Context context = WishLocalApplication.getInstance();
		NotificationManager notificationManager = getNotificationManager();
		if (notificationManager == null) {
			return;
		}
		// On Android O and later a notification posted to a channel that does not exist is not
		// shown. The channel is therefore created on the first call, and later calls find it and
		// skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}

		Intent intent = new Intent(context, DeepLinkActivity.class);
		if (localNotification.getTarget() != null) {
			intent.setData(Uri.parse(localNotification.getTarget()));
		}
		// FLAG_IMMUTABLE exists only from Android M, so it is added only there. It keeps whoever
		// fires the intent from changing it.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, LOCAL_NOTIFICATION_ID, intent, flags);

		// Without a title the notification falls back to the app name. The message is used both as
		// the collapsed text and as the expanded big text.
		String title = localNotification.getTitle() != null ? localNotification.getTitle() : context.getString(R.string.app_name);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(localNotification.getMessage())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(localNotification.getMessage()))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		notificationManager.notify(LOCAL_NOTIFICATION_ID, builder.build());
	}
}
