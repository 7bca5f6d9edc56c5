package com.Sellerix.LRM;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

/**
 * The preview widgets' worker thread. It owns the config, servers, widgets and strings that the
 * frame downloaders use. Messages: 1 reload the app config, 2 the servers, 3 the widgets and slots,
 * 4 the strings, 5 restart the downloaders, 6 reset the widget of the slot in arg1.
 */
public class PreviewWidgetService {
	private Context m_context = null;
	private HandlerThread m_thread = null;
	private Handler m_handler = null;
	private AppConfig m_appConfig = null;
	private Servers m_servers = null;
	private WidgetsAndSlots m_widgets = null;
	private ServiceStrings m_strings = null;
	private FrameDownloaders m_frameDownloaders = null;
	/**
	 * Index is the slot number less one. A set flag makes the slot's next failed update clear it.
	 */
	private boolean[] m_resetNextFailedUpdate = new boolean[ServiceConstantsOEM.MAX_WIDGET_SLOTS];

	public static PreviewWidgetService makeForContext_orNull_noThrow(Context context) {
		try {
			return new PreviewWidgetService(context);
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetService.makeForContext_orNull_noThrow: " + e);
			return null;
		}
	}
	private PreviewWidgetService(Context context) {
		m_context = context;
		m_thread = new HandlerThread("PreviewWidgetService");
		m_thread.start();
		m_handler = new Handler(m_thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleMessage_noThrow(msg);
			}
		};
		// Everything is loaded before the first task.
		for (int what = 1; what <= 4; ++what) {
			sendMessage_noThrow(what);
		}
	}
	public boolean sendMessage_noThrow(int what) {
		return sendMessage_noThrow(what, 0);
	}
	public boolean sendMessage_noThrow(int what, int arg) {
		try {
			return m_handler.sendMessage(m_handler.obtainMessage(what, arg, 0));
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetService.sendMessage_noThrow: " + e);
			return false;
		}
	}
	/**
	 * The messages already queued are handled first.
	 */
	public void stop() {
		m_handler.post(() -> stopFrameDownloaders_noThrow());
		m_thread.quitSafely();
	}
	private void handleMessage_noThrow(Message msg) {
		try {
			if (msg.what == 1) {
				m_appConfig = AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow(m_context);
				if (m_appConfig == null) {
					m_appConfig = AppConfig.makePessimistic_orNull_noThrow();
				}
			} else if (msg.what == 2) {
				m_servers = Servers.makeFromDefaultServersFileOfContext_orNull_noThrow(m_context);
			} else if (msg.what == 3) {
				m_widgets = WidgetsAndSlots.makeFromDefaultFilesOfContext_orNull_noThrow(m_context);
			} else if (msg.what == 4) {
				m_strings = ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(m_context);
			} else if (msg.what == 5) {
				stopFrameDownloaders_noThrow();
				// Each downloader takes its slot's flag when it is made, so the flags can be
				// cleared at once.
				m_frameDownloaders = FrameDownloaders.makeFor_orNull_noThrow(m_context, m_widgets, m_appConfig, m_servers, m_strings, m_resetNextFailedUpdate);
				Arrays.fill(m_resetNextFailedUpdate, false);
			} else if (msg.what == 6) {
				PreviewWidgetProvider.sendResetWidgetIntent_noThrow(m_context, msg.arg1);
				m_resetNextFailedUpdate[msg.arg1 - 1] = true;
			}
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetService.handleMessage_noThrow: " + e);
		}
	}
	private void stopFrameDownloaders_noThrow() {
		if (m_frameDownloaders != null) {
			m_frameDownloaders.stop_noThrow();
			m_frameDownloaders = null;
		}
	}
}
