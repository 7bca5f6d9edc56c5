/*
 * Drives LRMActivity, whose content is a single TextView read by shown(), through its launch
 * paths. These are a plain launch, a launch from a panic-widget tap, and a launch from a
 * preview-widget tap that carries server and camera extras. The panic test pairs a local VmsServer
 * with a closed port to get one success and one failure. It then waits for the panic to come back
 * as an event notification after the refresh alarm.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.misanix.echovmsmobile.PanicWidgetProviderOEM;
import com.misanix.echovmsmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.net.ServerSocket;
import java.time.Duration;

import stubs.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class LRMActivityTest {
	private final Host host = new Host();


	private static String shown(LRMActivity activity) {
		// The first child of the activity's content must be a TextView, or the cast fails.
		return ((TextView)((android.view.ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void launchingStartsTheServiceClearsThePopupAndShowsTheServiceString() throws Exception {
		host.write("service_strings.xml", "<strings backgroundServiceActive=\"Dienst aktiv\"/>");
		// A popup is posted before the launch so the test can see that launching cancels it and
		// broadcasts a zero badge.
		NotificationPopup.showNotification_noThrow(host.app, "New events", "Motion", 1, R.drawable.notification_icon, R.mipmap.ic_launcher);
		LRMActivity activity = Robolectric.buildActivity(LRMActivity.class).setup().get();
		assertEquals("Dienst aktiv", shown(activity));
		assertEquals(ServiceConstantsOEM.START_FOREGROUND_SERVICE, shadowOf(host.app).getNextStartedService().getAction());
		assertEquals(0, shadowOf(host.app.getSystemService(NotificationManager.class)).size());
		// The badge receiver runs on the main looper, so the broadcast is seen only after idling.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, host.badge);
	}

	@Test
	public void panicWidgetTapSendsThePanicToEveryServerAndItIsReportedAsAnEvent() throws Exception {
		VmsServer vms = new VmsServer(0);
		int unreachablePort;
		// Binding to port 0 and then closing the socket leaves a port with nothing listening, so
		// server 2 is unreachable.
		try (ServerSocket socket = new ServerSocket(0)) {
			unreachablePort = socket.getLocalPort();
		}
		host.write("service_strings.xml", "<strings panic=\"Alarm!\"/>");
		host.write("app_config.xml", "<config widgetIntervalMs=\"300000\" widgetMobileDataAllowed=\"true\" timeFormat=\"24\" eventNotifications=\"true\"/>");
		host.write("servers.xml", "<servers><server id=\"1\" host=\"127.0.0.1\" port=\"" + vms.port() + "\" https=\"false\"/><server id=\"2\" host=\"127.0.0.1\" port=\"" + unreachablePort + "\" https=\"false\"/></servers>");
		host.start();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
		int widgetId = widgets.createWidget(PanicWidgetProviderOEM.class, R.layout.lrmpanicwidget_layout);
		assertEquals("Alarm!", ((TextView)widgets.getViewFor(widgetId).findViewById(R.id.panicText)).getText().toString());

		// The tap opens the activity, which sends the panic; its text contains "sending" until
		// every server has answered.
		widgets.getViewFor(widgetId).findViewById(R.id.panicWidget).performClick();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		LRMActivity activity = Robolectric.buildActivity(LRMActivity.class, opened).setup().get();
		host.runUntil(() -> !shown(activity).contains("sending"));
		// One line per server, in servers.xml order: the reachable server answers 200 OK and the
		// closed port fails.
		assertEquals("Server 1: 200 OK\nServer 2: failed", shown(activity));

		// The reachable server records the panic as an event, which the next refresh alarm reports
		// with the text "Panic".
		host.advance(Duration.ofSeconds(60));
		NotificationManager manager = host.app.getSystemService(NotificationManager.class);
		host.runUntil(() -> shadowOf(manager).getNotification(ServiceConstantsOEM.EVENT_NOTIFICATION_ID) != null);
		assertEquals("Panic", shadowOf(manager).getNotification(ServiceConstantsOEM.EVENT_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));
		vms.stop();
	}

	@Test
	public void openedFromAPreviewWidgetItShowsTheServerAndCameraOfTheTap() {
		// WidgetClick marks a launch from a preview widget, and the ServerId and CameraId extras
		// are shown as given.
		Intent intent = new Intent(host.app, LRMActivity.class).putExtra("WidgetClick", true).putExtra("ServerId", 1).putExtra("CameraId", 5);
		assertEquals("Server 1, camera 5", shown(Robolectric.buildActivity(LRMActivity.class, intent).setup().get()));
	}
}
