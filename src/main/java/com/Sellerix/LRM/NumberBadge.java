/*
 * Sends the count as a broadcast that names this package and the activity class, so the launcher
 * knows which icon to badge.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The count on the launcher icon, set through the launchers' badge broadcast.
 */
public class NumberBadge {
	public static void setNumberBadgeValue_noThrow(int value, Context context) {
		try {
			// This is only a broadcast, so a launcher that does not listen for this action shows
			// no badge, and no error arises here.
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", value);
			intent.putExtra("badge_count_package_name", context.getPackageName());
			intent.putExtra("badge_count_class_name", ServiceConstantsOEM.OEM_ACTIVITY.getName());
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Log.w("LRM Error", "NumberBadge.setNumberBadgeValue_noThrow: " + e);
		}
	}
}
