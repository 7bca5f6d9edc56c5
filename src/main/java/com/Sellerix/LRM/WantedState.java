/*
 * Builds the state from two sources: the saved master switch and whether the disabled flag file
 * exists. serviceShouldBeStarted combines them, and setMasterSwitch with
 * saveToDefaultStateFileOf_noThrow persists only the switch.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Whether the foreground service should run: the master switch, kept in service_state.xml, and the
 * service_disabled.flag file, which keeps the service off while it exists.
 */
public class WantedState {
	private boolean m_masterSwitch = false;
	/**
	 * Never saved here; it is re-read from whether the file exists.
	 */
	private boolean m_disabledFlagPresent = false;

	/**
	 * A missing state file gives the default state, switch off. An unreadable one gives null.
	 */
	public static WantedState makeFromDefaultStateFilesOfContext_orDefault_orNull_noThrow(Context context) {
		try {
			WantedState wantedState = new WantedState();
			File stateFile = new File(context.getFilesDir(), "service_state.xml");
			if (stateFile.exists()) {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stateFile).getDocumentElement();
				// A missing attribute or any value other than "true" (case ignored) gives false.
				wantedState.m_masterSwitch = Boolean.parseBoolean(root.getAttribute("masterSwitch"));
			}
			// The flag file is checked even when there is no state file.
			wantedState.detectServiceFlagFilesOf_noThrow(context);
			return wantedState;
		} catch (Exception e) {
			Log.w("LRM Error", "WantedState.makeFromDefaultStateFilesOfContext_orDefault_orNull_noThrow: " + e);
			return null;
		}
	}
	public static void saveToDefaultStateFileOf_noThrow(Context context, WantedState wantedState) {
		// The stream replaces the file's whole content and is closed by the try block even when
		// the write fails.
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "service_state.xml"))) {
			// The boolean prints as true or false, which parseBoolean reads back on the next load.
			out.write(("<state masterSwitch=\"" + wantedState.m_masterSwitch + "\"/>").getBytes("UTF-8"));
		} catch (Exception e) {
			Log.w("LRM Error", "WantedState.saveToDefaultStateFileOf_noThrow: " + e);
		}
	}
	public void detectServiceFlagFilesOf_noThrow(Context context) {
		try {
			// On failure the previous value stays.
			m_disabledFlagPresent = new File(context.getFilesDir(), "service_disabled.flag").exists();
		} catch (Exception e) {
			Log.w("LRM Error", "WantedState.detectServiceFlagFilesOf_noThrow: " + e);
		}
	}
	public void setMasterSwitch(boolean on) {
		m_masterSwitch = on;
	}
	public boolean serviceShouldBeStarted() {
		// The switch on with the flag file present gives false; only switch on with no flag gives
		// true.
		return m_masterSwitch && !m_disabledFlagPresent;
	}
}
