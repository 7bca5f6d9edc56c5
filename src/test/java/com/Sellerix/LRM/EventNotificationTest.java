/*
 * Checks the event-notification path end to end. One or two local VmsServer instances record
 * events through their /trigger URL, and the foreground service asks them when its refresh alarm
 * fires. The tests then read the resulting notification and the launcher badge. Each test writes
 * app_config.xml and servers.xml first, starts the service through Host, moves the clock, and
 * waits for background threads with runUntil. The servers are created per test instance and are
 * stopped, together with the service, after each test.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.misanix.echovmsmobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URL;
import java.time.Duration;

import stubs.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class EventNotificationTest {
	private final Host host = new Host();
	private final VmsServer first;
	private final VmsServer second;

	public EventNotificationTest() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back.
		first = new VmsServer(0);
		second = new VmsServer(0);
	}

	@After
	public void stopServers() {
		// The service is stopped before the servers it points at are closed.
		host.send(ServiceConstantsOEM.STOP_FOREGROUND_SERVICE);
		first.stop();
		second.stop();
	}

	private void writeConfig(boolean eventNotifications, VmsServer... servers) throws Exception {
		host.write("app_config.xml", "<config widgetIntervalMs=\"300000\" widgetMobileDataAllowed=\"true\" timeFormat=\"24\" eventNotifications=\"" + eventNotifications + "\"/>");
		StringBuilder xml = new StringBuilder("<servers>");
		for (int i = 0; i < servers.length; ++i) {
			// Server ids are 1-based in argument order, so writeConfig(true, first, second) gives
			// first id 1 and second id 2.
			xml.append("<server id=\"" + (i + 1) + "\" host=\"127.0.0.1\" port=\"" + servers[i].port() + "\" https=\"false\"/>");
		}
		host.write("servers.xml", xml.append("</servers>").toString());
	}

	static void trigger(VmsServer vms, String title) throws Exception {
		// Opening and closing the stream sends the GET; the titles used here are single plain
		// words and go into the query unencoded.
		new URL("http://127.0.0.1:" + vms.port() + "/trigger?title=" + title).openStream().close();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(host.app.getSystemService(NotificationManager.class));
	}

	private Notification popup() {
		return notifications().getNotification(ServiceConstantsOEM.EVENT_NOTIFICATION_ID);
	}

	/** Fires the refresh alarm, then gives the worker time to ask the servers. */
	private void refreshAlarm() throws Exception {
		// 60 seconds matches the delay of the refresh-tasks alarm that ForegroundServiceTest
		// expects after a start.
		host.advance(Duration.ofSeconds(60));
		Thread.sleep(500);
		host.run();
	}

	@Test
	public void alarmNotifiesNewEventsOnceWithTheirCountAndBadge() throws Exception {
		writeConfig(true, first);
		host.start();
		// The first ask has finished before any event exists, so both events triggered next count
		// as new at the next alarm.
		Thread.sleep(500); // the first ask, at the start, finds nothing
		trigger(first, "Motion");
		trigger(first, "Door");
		host.advance(Duration.ofSeconds(60));
		// A badge of 2 shows that both events were counted; the text shows the latest event,
		// "Door", and number holds the count.
		host.runUntil(() -> host.badge == 2);
		assertEquals(ServiceConstantsOEM.APP_NOTIFICATION_CHANNEL, popup().getChannelId());
		assertEquals("New events", popup().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Door", popup().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, popup().number);
		assertEquals(R.drawable.notification_icon, popup().getSmallIcon().getResId());
		assertTrue(popup().extras.containsKey(Notification.EXTRA_LARGE_ICON) || popup().getLargeIcon() != null);

		// After the notifications are cleared by hand, an alarm that finds no new events must not
		// post again, and a later single event starts the count again at 1.
		host.app.getSystemService(NotificationManager.class).cancelAll();
		refreshAlarm();
		assertNull(popup());
		trigger(first, "Tamper");
		host.advance(Duration.ofSeconds(60));
		host.runUntil(() -> popup() != null);
		assertEquals("Tamper", popup().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, popup().number);
	}

	@Test
	public void nothingIsAskedWhileDisabledAndRefreshedConfigAndServersReachTheWorker() throws Exception {
		writeConfig(false, first);
		host.start();
		// The event is on second, which is not yet in servers.xml, and notifications are off, so
		// nothing may show.
		trigger(second, "Smoke");
		refreshAlarm();
		assertNull(popup());

		writeConfig(true, first, second);
		// The two refresh actions carry the new settings to the running service: notifications are
		// turned on and second is added, so its earlier Smoke event is reported.
		host.send(ServiceConstantsOEM.REFRESH_APP_CFG);
		host.send(ServiceConstantsOEM.REFRESH_SERVER_CFG);
		host.advance(Duration.ofSeconds(60));
		host.runUntil(() -> popup() != null);
		assertEquals("Smoke", popup().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void tappingTheNotificationOpensTheActivityAndRemovesIt() throws Exception {
		writeConfig(true, first);
		// The event is triggered before the start, so the ask made at start finds it without
		// waiting for any alarm.
		trigger(first, "Motion");
		host.start();
		host.runUntil(() -> popup() != null);
		// Sending the content intent starts LRMActivity, and launching that activity is what
		// removes the notification.
		popup().contentIntent.send();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		assertEquals(LRMActivity.class.getName(), opened.getComponent().getClassName());
		Robolectric.buildActivity(LRMActivity.class, opened).setup();
		assertNull(popup());
	}
}
