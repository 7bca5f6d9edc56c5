/*
 * Returns true only when the active network is of the mobile type; the widgets check this against
 * their mobile data setting.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * The kind of the active network, for the widgets' mobile data setting.
 */
public class Network {
	public static boolean isCurrentNetworkMobileData_noThrow(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			// No active network gives null info and counts as not mobile; any exception also gives
			// false.
			return (info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE);
		} catch (Exception e) {
			Log.w("LRM Error", "Network.isCurrentNetworkMobileData_noThrow: " + e);
			return false;
		}
	}
}
