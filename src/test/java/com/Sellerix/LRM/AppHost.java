package com.Sellerix.LRM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.misanix.echovmsmobile.PanicWidgetProviderOEM;
import com.misanix.echovmsmobile.PreviewWidgetProviderOEM;
import com.misanix.echovmsmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

/**
 * The start: plays the phone that hosts the app, against the VMS server stand-in already running
 * on the port given as -Dvms.port. Left out of the test run; the README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void run() throws Exception {
		Host host = new Host();
		String port = System.getProperty("vms.port", "8080");
		host.write("servers.xml", "<servers><server id=\"1\" host=\"127.0.0.1\" port=\"" + port + "\" https=\"false\"/></servers>");
		host.write("app_config.xml", "<config widgetIntervalMs=\"300000\" widgetMobileDataAllowed=\"true\" timeFormat=\"12\" eventNotifications=\"true\"/>");
		// Slot 1 is configured in advance, so the first preview widget placed, which takes the
		// lowest free slot, gets this camera.
		host.write("widget_slot_1.xml", "<slot serverId=\"1\" cameraId=\"1\" cameraTitle=\"Gate\"/>");

		// Launching the activity queues the service's start intent, and host.run then delivers it.
		Robolectric.buildActivity(LRMActivity.class).setup();
		host.run();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
		int preview = widgets.createWidget(PreviewWidgetProviderOEM.class, R.layout.lrmpreviewwidget_layout);
		int panic = widgets.createWidget(PanicWidgetProviderOEM.class, R.layout.lrmpanicwidget_layout);
		// Each step moves the main-looper clock one minute, which fires the alarms that fall due,
		// then sleeps a real second so background fetches can finish before run delivers what they
		// queued; six minutes pass the 300000 ms widget interval set above.
		for (int minute = 1; minute <= 6; ++minute) {
			host.advance(Duration.ofMinutes(1));
			Thread.sleep(1000);
			host.run();
		}

		View view = widgets.getViewFor(preview);
		Drawable image = ((android.widget.ImageView)view.findViewById(R.id.previewImage)).getDrawable();
		System.out.println("Preview widget " + preview + ": slot " + text(view, R.id.previewId) + ", title \"" + text(view, R.id.previewTitle)
				+ "\", time \"" + text(view, R.id.previewTime) + "\", error \"" + text(view, R.id.previewError) + "\", image "
				+ ((image instanceof BitmapDrawable) ? ((BitmapDrawable)image).getBitmap().getWidth() + "x" + ((BitmapDrawable)image).getBitmap().getHeight() : "not ready icon"));
		System.out.println("Panic widget " + panic + ": \"" + text(widgets.getViewFor(panic), R.id.panicText) + "\"");
		for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			System.out.println("Notification on " + n.getChannelId() + ": \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\", \""
					+ n.extras.getString(Notification.EXTRA_TEXT) + "\", number " + n.number);
		}
		System.out.println("Badge: " + host.badge);
	}

	/**
	 * Reads the text of one TextView inside a widget's rendered view; the cast fails if the id
	 * names another kind of view.
	 */
	private static String text(View widget, int id) {
		return ((TextView)widget.findViewById(id)).getText().toString();
	}
}
