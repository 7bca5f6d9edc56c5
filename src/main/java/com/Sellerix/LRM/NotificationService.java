package com.Sellerix.LRM;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The plain service base of NotificationServiceOEM.
 */
public abstract class NotificationService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
