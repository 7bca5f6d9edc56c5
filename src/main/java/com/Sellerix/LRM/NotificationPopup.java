/*
 * Both methods work on the same fixed notification id, so showing a notification replaces the
 * previous one and clearing it removes whichever one is shown.
 */
package com.Sellerix.LRM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * The event notification. A newer one replaces the older, and a tap opens the activity and removes
 * it.
 */
public class NotificationPopup {
	public static void showNotification_noThrow(Context context, String title, String text, int number, int smallIconId, int largeIconId) {
		try {
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created only when it is absent, so later calls reuse it with its
			// first settings.
			if (manager.getNotificationChannel(ServiceConstantsOEM.APP_NOTIFICATION_CHANNEL) == null) {
				manager.createNotificationChannel(new NotificationChannel(ServiceConstantsOEM.APP_NOTIFICATION_CHANNEL, "Event notification channel", NotificationManager.IMPORTANCE_DEFAULT));
			}
			Intent intent = new Intent(context, ServiceConstantsOEM.OEM_ACTIVITY);
			// Request code 0 with the same intent on every call, so each notification gets the
			// same PendingIntent to the activity.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder builder = new Notification.Builder(context, ServiceConstantsOEM.APP_NOTIFICATION_CHANNEL);
			builder.setSmallIcon(smallIconId);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
			builder.setContentTitle(title);
			builder.setContentText(text);
			// The number is the running count passed in by the caller, not a count kept here.
			builder.setNumber(number);
			builder.setContentIntent(pendingIntent);
			// Auto-cancel removes the notification when it is tapped.
			builder.setAutoCancel(true);
			// The fixed id is what makes a newer notification replace the older one and what the
			// cancel in clearExistingNotification_noThrow targets.
			manager.notify(ServiceConstantsOEM.EVENT_NOTIFICATION_ID, builder.build());
		} catch (Exception e) {
			Log.w("LRM Error", "NotificationPopup.showNotification_noThrow: " + e);
		}
	}
	public static void clearExistingNotification_noThrow(Context context) {
		try {
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(ServiceConstantsOEM.EVENT_NOTIFICATION_ID);
		} catch (Exception e) {
			Log.w("LRM Error", "NotificationPopup.clearExistingNotification_noThrow: " + e);
		}
	}
}
