/*
 * Starts from English defaults in the fields and overwrites each one that service_strings.xml's
 * root element names as an attribute. Callers get the texts through plain getters. A new text
 * needs a field, a valueOrDefault line and a getter.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The texts the service and the widgets show, as the settings screens wrote them to
 * service_strings.xml in the user's language. A missing file or attribute keeps the English
 * default.
 */
public class ServiceStrings {
	private String m_backgroundServiceActive = "Background service active";
	private String m_failedToGetFrame = "Failed to get frame";
	private String m_slotNotConfigured = "Slot not configured";
	private String m_newEvents = "New events";
	private String m_panic = "Panic";

	/**
	 * A missing file gives the defaults. An unreadable one gives null.
	 */
	public static ServiceStrings makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(Context context) {
		try {
			ServiceStrings strings = new ServiceStrings();
			File stringsFile = new File(context.getFilesDir(), "service_strings.xml");
			// With no file the defaults are returned unchanged.
			if (stringsFile.exists()) {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stringsFile).getDocumentElement();
				// Each attribute is checked on its own, so a file that names only some of the
				// texts keeps the defaults for the rest.
				strings.m_backgroundServiceActive = valueOrDefault(root, "backgroundServiceActive", strings.m_backgroundServiceActive);
				strings.m_failedToGetFrame = valueOrDefault(root, "failedToGetFrame", strings.m_failedToGetFrame);
				strings.m_slotNotConfigured = valueOrDefault(root, "slotNotConfigured", strings.m_slotNotConfigured);
				strings.m_newEvents = valueOrDefault(root, "newEvents", strings.m_newEvents);
				strings.m_panic = valueOrDefault(root, "panic", strings.m_panic);
			}
			return strings;
		} catch (Exception e) {
			Log.w("LRM Error", "ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow: " + e);
			// An unreadable file gives null rather than the defaults, unlike a missing file.
			return null;
		}
	}
	private static String valueOrDefault(Element element, String name, String defaultValue) {
		// A present attribute is used as written, even when it is empty; only an absent one keeps
		// the default.
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}
	public String backgroundServiceActive() {
		return m_backgroundServiceActive;
	}
	public String failedToGetFrame() {
		return m_failedToGetFrame;
	}
	public String slotNotConfigured() {
		return m_slotNotConfigured;
	}
	public String newEvents() {
		return m_newEvents;
	}
	public String panic() {
		return m_panic;
	}
}
