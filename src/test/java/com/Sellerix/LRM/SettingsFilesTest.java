/*
 * Tests the file-backed settings classes directly against the app's files directory, and through a
 * service start where app_config.xml and service_state.xml are concerned. It covers the limits of
 * the slot mapping and parse failures that give null. It also covers strings that keep their
 * defaults when a file leaves them out, and the fallbacks used when a value cannot be read.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFilesTest {
	private final Host host = new Host();

	@Test
	public void slotMappingTakesTheLowestFreeSlotRefusesAFullOneAndDropsZombies() {
		WidgetIdToSlotNumberMapping mapping = WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(host.app);
		// Ten ids fill slots 1 to 10; an eleventh new id and a duplicate id are then both refused.
		for (int widgetId = 101; widgetId <= 110; ++widgetId) {
			assertTrue(mapping.addWidgetIdIfDoesNotExist_noThrow(widgetId));
		}
		assertFalse(mapping.addWidgetIdIfDoesNotExist_noThrow(111));
		assertFalse(mapping.addWidgetIdIfDoesNotExist_noThrow(105));
		assertTrue(mapping.removeWidgetIdIfExists_noThrow(103));
		// Once 103 has left slot 3, the next new id gets that slot, the lowest free one.
		assertTrue(mapping.addWidgetIdIfDoesNotExist_noThrow(111));
		assertEquals(3, mapping.getSlotNumOfWidgetId_noThrow(111));
		assertEquals(-1, mapping.getSlotNumOfWidgetId_noThrow(103));
		// Slot 11 lies beyond the ten slots and maps to no widget.
		assertEquals(-1, mapping.getWidgetIdOfSlotNum_noThrow(11));
		assertFalse(mapping.replaceWidgetIdIfExists_noThrow(103, 120));

		// No widget is bound to the provider in this test, so every mapped id counts as a zombie
		// and is dropped, which leaves slot 1 empty.
		assertTrue(mapping.removeZombies_noThrow(host.app, "com.misanix.echovmsmobile.PreviewWidgetProviderOEM"));
		assertEquals(-1, mapping.getWidgetIdOfSlotNum_noThrow(1));
	}

	@Test
	public void unreadableFilesGiveNullAndMissingStringsKeepTheirDefaults() throws Exception {
		// Truncated XML makes the mapping factory return null instead of an empty mapping.
		host.write("widget_ids.xml", "<widgets><widget id=");
		assertNull(WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(host.app));
		// A non-numeric server id makes the whole servers file unreadable.
		host.write("servers.xml", "<servers><server id=\"x\"/></servers>");
		assertNull(Servers.makeFromDefaultServersFileOfContext_orNull_noThrow(host.app));
		host.write("service_strings.xml", "<strings panic=\"Alarm\"/>");
		ServiceStrings strings = ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(host.app);
		assertEquals("Alarm", strings.panic());
		assertEquals("New events", strings.newEvents());
	}

	@Test
	public void unreadableConfigFallsBackToTheOneHourWidgetAlarm() throws Exception {
		host.write("app_config.xml", "<config widgetIntervalMs=\"soon\"/>");
		host.start();
		// widgetIntervalMs "soon" cannot be read, so the widget alarm falls back to one hour.
		assertEquals(SystemClock.elapsedRealtime() + 3600000, host.alarm(ServiceConstantsOEM.UPDATE_WIDGETS_BROAD).triggerAtTime);
	}

	@Test
	public void unreadableStateFileKeepsTheServiceOff() throws Exception {
		host.write("service_state.xml", "<state");
		host.start();
		// A broken state file gives no saved switch, and the start schedules no refresh-tasks
		// alarm.
		assertNull(host.alarm(ServiceConstantsOEM.REFRESH_TASKS_ALARM_BROAD));
	}
}
