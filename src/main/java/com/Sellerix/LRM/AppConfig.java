package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app settings that the service and the widgets use, read from app_config.xml.
 */
public class AppConfig {
	private int m_widgetIntervalMs;
	private boolean m_widgetMobileDataAllowed;
	private int m_timeFormat;
	private boolean m_eventNotifications;

	private AppConfig(int widgetIntervalMs, boolean widgetMobileDataAllowed, int timeFormat, boolean eventNotifications) {
		m_widgetIntervalMs = widgetIntervalMs;
		m_widgetMobileDataAllowed = widgetMobileDataAllowed;
		m_timeFormat = timeFormat;
		m_eventNotifications = eventNotifications;
	}
	/**
	 * A missing or unreadable file gives null; the caller then takes the pessimistic config.
	 */
	public static AppConfig makeFromDefaultConfigurationFileOfContext_orNull_noThrow(Context context) {
		try {
			File configFile = new File(context.getFilesDir(), "app_config.xml");
			if (!configFile.exists()) {
				return null;
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile).getDocumentElement();
			return new AppConfig(Integer.parseInt(root.getAttribute("widgetIntervalMs")),
					Boolean.parseBoolean(root.getAttribute("widgetMobileDataAllowed")),
					Integer.parseInt(root.getAttribute("timeFormat")),
					Boolean.parseBoolean(root.getAttribute("eventNotifications")));
		} catch (Exception e) {
			Log.w("LRM Error", "AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow: " + e);
			return null;
		}
	}
	/**
	 * Hourly widget updates, no mobile data, 24-hour time and no event notifications.
	 */
	public static AppConfig makePessimistic_orNull_noThrow() {
		return new AppConfig(3600000, false, 24, false);
	}
	public int widgetIntervalMs() {
		return m_widgetIntervalMs;
	}
	public boolean widgetMobileDataAllowed() {
		return m_widgetMobileDataAllowed;
	}
	public int timeFormat() {
		return m_timeFormat;
	}
	public boolean eventNotificationsEnabled() {
		return m_eventNotifications;
	}
}
