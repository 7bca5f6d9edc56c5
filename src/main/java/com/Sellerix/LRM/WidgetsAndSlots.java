/*
 * Builds two lists of WidgetSlot from the widget-id mapping and the per-slot XML files in the
 * app's files directory. One list holds the slots whose widget_slot_N.xml exists, with the server,
 * camera and title read from the file's root attributes. The other holds mapped slots that have no
 * such file. Only the static factory fills the lists, and callers read them by index through the
 * two count/get pairs. Any failure while reading or parsing gives null rather than a partial
 * result.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The mapped preview widgets of widget_ids.xml, split into the slots that have a widget_slot_N.xml
 * file and the unconfigured ones that have none.
 */
public class WidgetsAndSlots {
	private Vector<WidgetSlot> m_configured = new Vector<WidgetSlot>();
	private Vector<WidgetSlot> m_unconfigured = new Vector<WidgetSlot>();

	public static WidgetsAndSlots makeFromDefaultFilesOfContext_orNull_noThrow(Context context) {
		try {
			// If the mapping factory returns null, the call below throws NullPointerException,
			// which the catch turns into a null result.
			WidgetIdToSlotNumberMapping mapping = WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(context);
			WidgetsAndSlots widgets = new WidgetsAndSlots();
			// Slots are scanned from 1 up to MAX_WIDGET_SLOTS, so both lists come out sorted by
			// slot number.
			for (int slotNumber = 1; slotNumber <= ServiceConstantsOEM.MAX_WIDGET_SLOTS; ++slotNumber) {
				int widgetId = mapping.getWidgetIdOfSlotNum_noThrow(slotNumber);
				// -1 means no widget is mapped to this slot, and such a slot appears in neither
				// list.
				if (widgetId == -1) {
					continue;
				}
				File slotFile = new File(context.getFilesDir(), "widget_slot_" + slotNumber + ".xml");
				if (slotFile.exists()) {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(slotFile).getDocumentElement();
					// A missing attribute reads as an empty string, which Integer.parseInt
					// rejects, so one bad slot file makes the whole factory return null.
					widgets.m_configured.add(new WidgetSlot(slotNumber, widgetId, Integer.parseInt(root.getAttribute("serverId")), Integer.parseInt(root.getAttribute("cameraId")), root.getAttribute("cameraTitle")));
				} else {
					widgets.m_unconfigured.add(new WidgetSlot(slotNumber, widgetId, -1, -1, ""));
				}
			}
			return widgets;
		} catch (Exception e) {
			Log.w("LRM Error", "WidgetsAndSlots.makeFromDefaultFilesOfContext_orNull_noThrow: " + e);
			return null;
		}
	}
	/**
	 * Counts only configured slots; unconfiguredSlotCount counts the others.
	 */
	public int widgetSlotCount() {
		return m_configured.size();
	}
	public WidgetSlot get(int index) {
		return m_configured.get(index);
	}
	public int unconfiguredSlotCount() {
		return m_unconfigured.size();
	}
	public WidgetSlot getUnconfigured(int index) {
		return m_unconfigured.get(index);
	}
}
