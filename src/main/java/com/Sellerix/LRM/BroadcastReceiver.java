/*
 * Relays broadcasts to the foreground service. The two static helpers send an explicit broadcast
 * to the OEM receiver class. onReceive turns each incoming broadcast into a start of
 * ForegroundService: with START_FOREGROUND_SERVICE, or, for actions ending in "_BROAD", with that
 * suffix removed and the extras carried over.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class BroadcastReceiver extends android.content.BroadcastReceiver {
	public static void sendSimpleIntent_noThrow(Context context, String action) {
		try {
			Intent intent = new Intent(context, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
			intent.setAction(action);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Log.w("LRM Error", "BroadcastReceiver.sendSimpleIntent_noThrow: " + e);
		}
	}
	public static void sendIntentWithIntegerExtra_noThrow(Context context, String action, String extraName, int extraValue) {
		try {
			Intent intent = new Intent(context, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
			intent.setAction(action);
			intent.putExtra(extraName, extraValue);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Log.w("LRM Error", "BroadcastReceiver.sendIntentWithIntegerExtra_noThrow: " + e);
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A null intent is handled like boot or any unknown action: the service is simply
			// asked to start.
			if (intent == null) {
				ForegroundService.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.START_FOREGROUND_SERVICE);
			} else {
				String action = intent.getAction();
				// The six characters of "_BROAD" are cut off, so "ABC_BROAD" reaches the service
				// as "ABC" together with the original extras.
				if ((action != null) && action.endsWith("_BROAD")) {
					// Forward delayed broadcast to the service with the "_BROAD" suffix stripped
					ForegroundService.sendSimpleIntent_noThrow(context, action.substring(0, action.length() - 6), intent.getExtras());
				} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
					ForegroundService.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.START_FOREGROUND_SERVICE);
				} else {
					ForegroundService.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.START_FOREGROUND_SERVICE);
				}
			}
		} catch (Exception e) {
			Log.w("LRM Error", "BroadcastReceiver.onReceive: " + e);
		}
	}
}
