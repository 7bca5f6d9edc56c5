/*
 * Exercises the preview widget from placement to drawing. Placing a widget maps it to a slot in
 * widget_ids.xml, the service fetches a frame for that slot's camera from a local server, and the
 * widget's views are read back through ShadowAppWidgetManager. Before each test the server offers
 * cameras "5" and "7:main", the config forbids mobile data, Wi-Fi is the active network and the
 * service is started. After each test the service and the server are stopped. Drawing happens on
 * background threads, so most checks wait with runUntil instead of asserting at once.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.misanix.echovmsmobile.PreviewWidgetProviderOEM;
import com.misanix.echovmsmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubs.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class PreviewWidgetTest {
	private final Host host = new Host();
	private VmsServer vms;

	@Before
	public void startServerAndService() throws Exception {
		// These are the cameras the server knows; camera 7 is the one the main-only test uses.
		vms = new VmsServer(0, "5", "7:main");
		host.write("servers.xml", "<servers><server id=\"1\" host=\"127.0.0.1\" port=\"" + vms.port() + "\" https=\"false\"/></servers>");
		host.write("app_config.xml", "<config widgetIntervalMs=\"300000\" widgetMobileDataAllowed=\"false\" timeFormat=\"12\" eventNotifications=\"false\"/>");
		// With Wi-Fi active, fetching goes ahead even though mobile data is disallowed; only the
		// mobile-data test switches the network.
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		host.start();
	}

	@After
	public void stopServer() {
		host.send(ServiceConstantsOEM.STOP_FOREGROUND_SERVICE);
		vms.stop();
	}

	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(host.app));
	}

	/**
	 * The slot file is written before the widget is created, so it exists when the new widget is
	 * mapped to its slot; null leaves the slot unconfigured, and run delivers the service intents
	 * that placing the widget queues.
	 */
	private int place(String slotFileContent, int slotNumber) throws Exception {
		if (slotFileContent != null) {
			host.write("widget_slot_" + slotNumber + ".xml", slotFileContent);
		}
		int widgetId = widgets().createWidget(PreviewWidgetProviderOEM.class, R.layout.lrmpreviewwidget_layout);
		host.run();
		return widgetId;
	}

	private String text(int widgetId, int viewId) {
		return ((TextView)widgets().getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	private Drawable image(int widgetId) {
		return ((ImageView)widgets().getViewFor(widgetId).findViewById(R.id.previewImage)).getDrawable();
	}

	private int imageWidth(int widgetId) {
		return ((BitmapDrawable)image(widgetId)).getBitmap().getWidth();
	}

	private String widgetIdsFile() throws Exception {
		return new String(Files.readAllBytes(new File(host.app.getFilesDir(), "widget_ids.xml").toPath()));
	}

	@Test
	public void placedWidgetTakesTheLowestFreeSlotAndIsDrawn() throws Exception {
		int widgetId = place("<slot serverId=\"1\" cameraId=\"5\" cameraTitle=\"Gate\"/>", 1);
		// The first widget placed gets slot 1, and the mapping file holds exactly that one entry.
		assertEquals("<widgets><widget id=\"" + widgetId + "\" slot=\"1\"/></widgets>", widgetIdsFile());
		host.runUntil(() -> text(widgetId, R.id.previewTitle).equals("Gate"));
		assertEquals("1", text(widgetId, R.id.previewId));
		// timeFormat 12 gives a time with seconds and AM or PM.
		assertTrue(text(widgetId, R.id.previewTime).matches("\\d\\d:\\d\\d:\\d\\d (AM|PM)"));
		// Frames are drawn 256 wide, and the 144 height checked next keeps the 16:9 shape.
		assertEquals(256, imageWidth(widgetId));
		assertEquals(144, ((BitmapDrawable)image(widgetId)).getBitmap().getHeight());
	}

	@Test
	public void mainOnlyCameraUnknownCameraAndUnconfiguredSlotEachShowTheirState() throws Exception {
		// The three widgets take slots 1, 2 and 3: camera 7, camera 99, which the server does not
		// know, and a slot with no file.
		int mainOnly = place("<slot serverId=\"1\" cameraId=\"7\" cameraTitle=\"Yard\"/>", 1);
		int unknown = place("<slot serverId=\"1\" cameraId=\"99\" cameraTitle=\"Lost\"/>", 2);
		int unconfigured = place(null, 3);
		// Waits for all three outcomes together, since each is drawn in the background.
		host.runUntil(() -> !text(unknown, R.id.previewError).isEmpty() && !text(unconfigured, R.id.previewError).isEmpty() && (imageWidth(mainOnly) == 256));
		assertEquals("Failed to get frame", text(unknown, R.id.previewError));
		assertEquals("Slot not configured", text(unconfigured, R.id.previewError));
	}

	@Test
	public void nothingIsFetchedOnMobileDataWhenItIsDisallowed() throws Exception {
		// The active network is switched to mobile before the widget is placed, so with mobile
		// data disallowed the widget must stay blank.
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
		int widgetId = place("<slot serverId=\"1\" cameraId=\"5\" cameraTitle=\"Gate\"/>", 1);
		// A real second gives any background fetch time to run before the test checks that no
		// DRAW_WIDGET_PROVIDER broadcast was sent.
		Thread.sleep(1000);
		host.run();
		assertEquals("", text(widgetId, R.id.previewTitle));
		assertFalse(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> ServiceConstantsOEM.DRAW_WIDGET_PROVIDER.equals(i.getAction())));
	}

	@Test
	public void resetShowsTheNotReadyIconAtOnceAndAFailedUpdateThenClearsTheWidget() throws Exception {
		int widgetId = place("<slot serverId=\"1\" cameraId=\"5\" cameraTitle=\"Gate\"/>", 1);
		host.runUntil(() -> imageWidth(widgetId) == 256);
		// The reset goes through the OEM receiver with slot number 1, and the widget must first
		// lose its title and show the not-ready icon.
		host.app.sendBroadcast(new Intent(ServiceConstantsOEM.RESET_WIDGET_BROAD).setClass(host.app, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER).putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 1));
		host.runUntil(() -> text(widgetId, R.id.previewTitle).isEmpty());
		assertEquals(R.drawable.preview_widget_not_ready_icon, shadowOf(image(widgetId)).getCreatedFromResId());
		// With the server stopped, the next update fails: the error text appears and the not-ready
		// icon stays.
		vms.stop();
		host.send(ServiceConstantsOEM.UPDATE_WIDGETS);
		host.runUntil(() -> !text(widgetId, R.id.previewError).isEmpty());
		assertEquals("Failed to get frame", text(widgetId, R.id.previewError));
		assertEquals(R.drawable.preview_widget_not_ready_icon, shadowOf(image(widgetId)).getCreatedFromResId());
	}

	@Test
	public void removedWidgetLeavesItsSlotAndARestoredOneKeepsItsSlot() throws Exception {
		int first = place("<slot serverId=\"1\" cameraId=\"5\" cameraTitle=\"Gate\"/>", 1);
		int second = place(null, 2);
		// Deleting the first widget queues REFRESH_WIDGET_CFG for the service, and peeking leaves
		// that intent in the queue for run to deliver.
		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(host.app, PreviewWidgetProviderOEM.class);
		host.app.sendBroadcast(deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServiceConstantsOEM.REFRESH_WIDGET_CFG, shadowOf(host.app).peekNextStartedService().getAction());
		host.run();
		// Only the second widget remains, still in slot 2 rather than renumbered to 1, and the
		// file of slot 1 is deleted.
		assertEquals("<widgets><widget id=\"" + second + "\" slot=\"2\"/></widgets>", widgetIdsFile());
		assertFalse(new File(host.app.getFilesDir(), "widget_slot_1.xml").exists());

		// 4321 is an arbitrary new id, bound to the provider before the restore broadcast maps the
		// old id second onto it.
		int restored = 4321;
		widgets().bindAppWidgetId(restored, new ComponentName(host.app, PreviewWidgetProviderOEM.class));
		Intent restore = new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED).setClass(host.app, PreviewWidgetProviderOEM.class);
		restore.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[] {second}).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {restored});
		host.app.sendBroadcast(restore);
		host.run();
		// The restored id takes over slot 2 in place of the old id.
		assertEquals("<widgets><widget id=\"" + restored + "\" slot=\"2\"/></widgets>", widgetIdsFile());
	}

	@Test
	public void tappingADrawnWidgetOpensTheActivityWithItsServerAndCamera() throws Exception {
		int widgetId = place("<slot serverId=\"1\" cameraId=\"5\" cameraTitle=\"Gate\"/>", 1);
		host.runUntil(() -> text(widgetId, R.id.previewTitle).equals("Gate"));
		// Tapping the drawn widget starts LRMActivity with the slot's server 1 and camera 5 as
		// extras.
		widgets().getViewFor(widgetId).findViewById(R.id.previewWidget).performClick();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		assertEquals(LRMActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("ServerId", 0));
		assertEquals(5, opened.getIntExtra("CameraId", 0));
	}

	/** Native graphics, as on a phone: reading a recycled bitmap aborts the process. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSnapshotThatPrescalesToExactly256IsDrawn() throws Exception {
		// A 512x288 JPEG, exactly twice 256x144, is served for any path by a plain HttpServer, so
		// prescaling gives exactly 256 wide.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(512, 288, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, jpeg.size());
			exchange.getResponseBody().write(jpeg.toByteArray());
			exchange.close();
		});
		server.start();
		host.write("servers.xml", "<servers><server id=\"1\" host=\"127.0.0.1\" port=\"" + server.getAddress().getPort() + "\" https=\"false\"/></servers>");
		// REFRESH_SERVER_CFG points the running service at this server instead of the VmsServer
		// started in setup.
		host.send(ServiceConstantsOEM.REFRESH_SERVER_CFG);
		int widgetId = place("<slot serverId=\"1\" cameraId=\"5\" cameraTitle=\"Gate\"/>", 1);
		try {
			host.runUntil(() -> text(widgetId, R.id.previewTitle).equals("Gate"));
			assertEquals(256, imageWidth(widgetId));
		} finally {
			// The server is stopped even when the wait times out or the width check fails.
			server.stop(0);
		}
	}
}
