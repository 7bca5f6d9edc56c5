/*
 * Covers the foreground service's lifecycle as driven through Host: the boot broadcast, start,
 * stop, the disabled-flag file and the refresh actions. The tests check the foreground
 * notification's title, the masterSwitch saved in service_state.xml, and the alarms the service
 * schedules. Trigger times are compared with SystemClock.elapsedRealtime. Robolectric's clock
 * moves only when a test advances it, so an expected time is now plus the delay.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import com.misanix.echovmsmobile.BroadcastReceiverOEM;
import com.misanix.echovmsmobile.ForegroundServiceOEM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
	private final Host host = new Host();

	private String foregroundTitle() {
		// The foreground notification is read under id 1.
		return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void bootStartsTheServiceWithDefaultsWhenNoFilesExist() {
		// BOOT_COMPLETED sent to BroadcastReceiverOEM must start the service; with no files
		// written, the title is the default and the widget alarm uses the one-hour default of
		// 3600000 ms.
		host.app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED").setClass(host.app, BroadcastReceiverOEM.class));
		host.run();
		assertTrue(shadowOf(host.service.get()).getLastForegroundNotification() != null);
		assertEquals("Background service active", foregroundTitle());
		// Exact equality holds because the clock has not moved since the alarm was scheduled.
		assertEquals(SystemClock.elapsedRealtime() + 3600000, host.alarm(ServiceConstantsOEM.UPDATE_WIDGETS_BROAD).triggerAtTime);
	}

	@Test
	public void broadActionReachesTheServiceWithoutSuffixAndWithExtras() {
		// The _BROAD action goes to the receiver, and the service must get the plain RESET_WIDGET
		// action with the widget-number extra, here 3, copied across.
		Intent intent = new Intent(ServiceConstantsOEM.RESET_WIDGET_BROAD).setClass(host.app, BroadcastReceiverOEM.class);
		host.app.sendBroadcast(intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 3));
		// Idling the main looper delivers the broadcast; the service intent it starts is inspected
		// but never run.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(host.app).getNextStartedService();
		assertEquals(ServiceConstantsOEM.RESET_WIDGET, started.getAction());
		assertEquals(3, started.getIntExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 0));
	}

	@Test
	public void startSavesTheSwitchShowsTheStringAndSetsBothAlarms() throws Exception {
		// A German string in service_strings.xml replaces the default title, which shows the file
		// is read at start.
		host.write("service_strings.xml", "<strings backgroundServiceActive=\"Dienst aktiv\"/>");
		host.write("app_config.xml", "<config widgetIntervalMs=\"300000\" widgetMobileDataAllowed=\"true\" timeFormat=\"12\" eventNotifications=\"true\"/>");
		host.start();
		assertTrue(new String(Files.readAllBytes(new File(host.app.getFilesDir(), "service_state.xml").toPath())).contains("masterSwitch=\"true\""));
		assertEquals("Dienst aktiv", foregroundTitle());
		long now = SystemClock.elapsedRealtime();
		// The refresh-tasks alarm is one minute out, and the widget alarm uses the
		// widgetIntervalMs of 300000.
		assertEquals(now + 60000, host.alarm(ServiceConstantsOEM.REFRESH_TASKS_ALARM_BROAD).triggerAtTime);
		assertEquals(now + 300000, host.alarm(ServiceConstantsOEM.UPDATE_WIDGETS_BROAD).triggerAtTime);
	}

	@Test
	public void stopTearsEverythingDownAndStaysOffInANewInstance() {
		host.start();
		// A popup is posted before the stop so the test can see that stopping clears it as well.
		NotificationPopup.showNotification_noThrow(host.app, "New events", "Motion", 1, android.R.drawable.ic_dialog_info, android.R.drawable.ic_dialog_info);
		host.send(ServiceConstantsOEM.STOP_FOREGROUND_SERVICE);
		assertTrue(shadowOf(host.service.get()).isForegroundStopped());
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
		assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		assertTrue(shadowOf(host.app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().isEmpty());
		// A badge of 0 shows that the stop broadcasts a zero count.
		assertEquals(0, host.badge);

		// A fresh instance, as after the process is restarted, must follow the saved off switch:
		// an alarm action neither restores the foreground notification nor schedules alarms, and
		// the instance stops itself.
		ForegroundServiceOEM restarted = Robolectric.buildService(ForegroundServiceOEM.class).create().get();
		restarted.onStartCommand(new Intent(ServiceConstantsOEM.REFRESH_TASKS_ALARM), 0, 1);
		assertNull(shadowOf(restarted).getLastForegroundNotification());
		assertTrue(shadowOf(restarted).isStoppedBySelf());
		assertTrue(shadowOf(host.app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void disabledFlagFileTearsTheServiceDown() throws Exception {
		host.start();
		// An empty flag file is enough, and the refresh makes the running service notice it.
		host.write("service_disabled.flag", "");
		host.send(ServiceConstantsOEM.REFRESH_APP_CFG);
		assertTrue(shadowOf(host.service.get()).isForegroundStopped());
		assertNull(host.alarm(ServiceConstantsOEM.REFRESH_TASKS_ALARM_BROAD));
	}

	@Test
	public void refreshStringsReplacesTheNotificationTextInPlace() throws Exception {
		host.start();
		host.write("service_strings.xml", "<strings backgroundServiceActive=\"Service en marche\"/>");
		host.send(ServiceConstantsOEM.REFRESH_STRINGS);
		assertEquals("Service en marche", foregroundTitle());
		// A single notification afterwards means the title was replaced under the same id rather
		// than posted again.
		assertEquals(1, shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().size());
	}

	@Test
	public void refreshAppConfigGivesTheNextWidgetAlarmItsInterval() throws Exception {
		host.start();
		host.write("app_config.xml", "<config widgetIntervalMs=\"300000\" widgetMobileDataAllowed=\"true\" timeFormat=\"24\" eventNotifications=\"false\"/>");
		host.send(ServiceConstantsOEM.REFRESH_APP_CFG);
		// Advancing an hour fires the one-hour widget alarm set at start, and the alarm scheduled
		// next uses the refreshed interval of 300000 ms.
		host.advance(Duration.ofHours(1));
		assertEquals(SystemClock.elapsedRealtime() + 300000, host.alarm(ServiceConstantsOEM.UPDATE_WIDGETS_BROAD).triggerAtTime);
	}
}
