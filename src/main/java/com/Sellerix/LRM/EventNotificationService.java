package com.Sellerix.LRM;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The event notifications' worker thread. It owns the config and the servers. Messages: 1 reload
 * the app config, 2 the servers, 4 ask every server for the events after the last one seen from
 * it, and notify the new ones.
 */
public class EventNotificationService {
	private ForegroundService m_service = null;
	private HandlerThread m_thread = null;
	private Handler m_handler = null;
	private AppConfig m_appConfig = null;
	private Servers m_servers = null;
	/**
	 * Server id to the id of the last event seen from that server.
	 */
	private HashMap<Integer, Integer> m_lastEventIds = new HashMap<Integer, Integer>();
	/**
	 * New events found since the last message 4, on all servers.
	 */
	private int m_newEventCount = 0;

	public static EventNotificationService makeForContext_orNull_noThrow(ForegroundService service) {
		try {
			return new EventNotificationService(service);
		} catch (Exception e) {
			Log.w("LRM Error", "EventNotificationService.makeForContext_orNull_noThrow: " + e);
			return null;
		}
	}
	private EventNotificationService(ForegroundService service) {
		m_service = service;
		m_thread = new HandlerThread("EventNotificationService");
		m_thread.start();
		m_handler = new Handler(m_thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleMessage_noThrow(msg);
			}
		};
		// Both are loaded before the first task.
		sendMessage_noThrow(1);
		sendMessage_noThrow(2);
	}
	public boolean sendMessage_noThrow(int what) {
		try {
			return m_handler.sendEmptyMessage(what);
		} catch (Exception e) {
			Log.w("LRM Error", "EventNotificationService.sendMessage_noThrow: " + e);
			return false;
		}
	}
	public void stop() {
		m_thread.quitSafely();
	}
	private void handleMessage_noThrow(Message msg) {
		try {
			if (msg.what == 1) {
				m_appConfig = AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow(m_service);
				if (m_appConfig == null) {
					m_appConfig = AppConfig.makePessimistic_orNull_noThrow();
				}
			} else if (msg.what == 2) {
				m_servers = Servers.makeFromDefaultServersFileOfContext_orNull_noThrow(m_service);
			} else if ((msg.what == 4) && m_appConfig.eventNotificationsEnabled()) {
				m_newEventCount = 0;
				for (int i = 0; i < m_servers.serverCount(); ++i) {
					askForNewEvents(m_servers.get(i));
				}
			}
		} catch (Exception e) {
			Log.w("LRM Error", "EventNotificationService.handleMessage_noThrow: " + e);
		}
	}
	private void askForNewEvents(final Server server) {
		Integer lastEventId = m_lastEventIds.get(server.id());
		String protocol = server.https() ? "https" : "http";
		String url = protocol + "://" + server.host() + ":" + server.port() + "/events?after=" + ((lastEventId == null) ? 0 : lastEventId);
		ServerHttpOperation op = ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(server, url);
		op.startWithByteBufferListCallback_noThrow(new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList body) {
				if ((e == null) && (response != null) && (response.code() == 200)) {
					final String events = body.readString();
					// Back to the worker thread, which alone touches the state.
					m_handler.post(() -> notifyNewEvents_noThrow(server.id(), events));
				}
			}
		}, 10000);
	}
	/**
	 * The events come oldest first, as JSON: [{"id":3,"title":"Motion"}].
	 */
	private void notifyNewEvents_noThrow(int serverId, String events) {
		try {
			JSONArray array = new JSONArray(events);
			Integer lastEventId = m_lastEventIds.get(serverId);
			int lastId = (lastEventId == null) ? 0 : lastEventId;
			int newCount = 0;
			String newestTitle = null;
			for (int i = 0; i < array.length(); ++i) {
				JSONObject event = array.getJSONObject(i);
				// An answer to an older request can repeat events already seen.
				if (event.getInt("id") > lastId) {
					lastId = event.getInt("id");
					newestTitle = event.getString("title");
					++newCount;
				}
			}
			if (newCount > 0) {
				m_lastEventIds.put(serverId, lastId);
				m_newEventCount += newCount;
				ServiceStrings strings = ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(m_service);
				NotificationPopup.showNotification_noThrow(m_service, strings.newEvents(), newestTitle, m_newEventCount, m_service.notificationIconId(), m_service.largeIconId());
				NumberBadge.setNumberBadgeValue_noThrow(m_newEventCount, m_service);
			}
		} catch (Exception e) {
			Log.w("LRM Error", "EventNotificationService.notifyNewEvents_noThrow: " + e);
		}
	}
}
