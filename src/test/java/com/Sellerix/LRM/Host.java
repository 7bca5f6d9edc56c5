package com.Sellerix.LRM;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.misanix.echovmsmobile.ForegroundServiceOEM;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves out: a started service gets its start commands,
 * in one instance, as the system would give them.
 */
public class Host {
	public ServiceController<ForegroundServiceOEM> service = null;
	private int m_startId = 0;
	public final Application app = RuntimeEnvironment.getApplication();
	/** The last launcher badge count broadcast, or -1. */
	public volatile int badge = -1;

	public Host() {
		ShadowAlarmManager.setAutoSchedule(true);
		// Recorded on the main thread: Robolectric's list of sent broadcasts is not safe to read
		// while the workers send.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				badge = intent.getIntExtra("badge_count", -1);
			}
		}, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
	}

	/** Runs the main looper and hands the services their start intents until nothing is left. */
	public void run() {
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				if (service == null) {
					service = Robolectric.buildService(ForegroundServiceOEM.class).create();
				}
				service.get().onStartCommand(intent, 0, ++m_startId);
			}
		} while (intent != null);
	}
	/** Lets the clock run, firing the alarms that fall due. */
	public void advance(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		run();
	}
	/** Runs until the background threads have done what the condition waits for. */
	public void runUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		run();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			run();
		}
	}
	/** Writes a file in the app's files directory as the settings screens would. */
	public void write(String name, String content) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name))) {
			out.write(content.getBytes("UTF-8"));
		}
	}
	/** The scheduled alarm that sends the given action, or null. */
	public ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}
	public void send(String action) {
		ForegroundService.sendSimpleIntent_noThrow(app, action);
		run();
	}
	public void start() {
		ForegroundService.sendSimpleIntent_noThrow(app, ServiceConstantsOEM.START_FOREGROUND_SERVICE);
		run();
	}
}
