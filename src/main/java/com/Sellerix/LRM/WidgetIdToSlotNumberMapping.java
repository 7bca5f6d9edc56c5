package com.Sellerix.LRM;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Which placed preview widget shows which slot, kept in widget_ids.xml. Slots run from 1 to
 * MAX_WIDGET_SLOTS, and a new widget takes the lowest free one.
 */
public class WidgetIdToSlotNumberMapping {
	/**
	 * Slot number to widget id.
	 */
	private TreeMap<Integer, Integer> m_widgetIdOfSlot = new TreeMap<Integer, Integer>();

	/**
	 * A missing file gives the pessimistic, empty mapping. An unreadable one gives null.
	 */
	public static WidgetIdToSlotNumberMapping makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(Context context) {
		try {
			WidgetIdToSlotNumberMapping mapping = new WidgetIdToSlotNumberMapping();
			File idsFile = new File(context.getFilesDir(), "widget_ids.xml");
			if (idsFile.exists()) {
				NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(idsFile).getElementsByTagName("widget");
				for (int i = 0; i < list.getLength(); ++i) {
					Element e = (Element)list.item(i);
					mapping.m_widgetIdOfSlot.put(Integer.parseInt(e.getAttribute("slot")), Integer.parseInt(e.getAttribute("id")));
				}
			}
			return mapping;
		} catch (Exception e) {
			Log.w("LRM Error", "WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow: " + e);
			return null;
		}
	}
	public static void saveToDefaultWidgetIdsFileOf_noThrow(Context context, WidgetIdToSlotNumberMapping mapping) {
		StringBuilder xml = new StringBuilder("<widgets>");
		for (Map.Entry<Integer, Integer> entry : mapping.m_widgetIdOfSlot.entrySet()) {
			xml.append("<widget id=\"").append(entry.getValue()).append("\" slot=\"").append(entry.getKey()).append("\"/>");
		}
		xml.append("</widgets>");
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "widget_ids.xml"))) {
			out.write(xml.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			Log.w("LRM Error", "WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow: " + e);
		}
	}
	/**
	 * True when the id was added. With every slot taken it is not added.
	 */
	public boolean addWidgetIdIfDoesNotExist_noThrow(int widgetId) {
		if (m_widgetIdOfSlot.containsValue(widgetId)) {
			return false;
		}
		for (int slotNumber = 1; slotNumber <= ServiceConstantsOEM.MAX_WIDGET_SLOTS; ++slotNumber) {
			if (!m_widgetIdOfSlot.containsKey(slotNumber)) {
				m_widgetIdOfSlot.put(slotNumber, widgetId);
				return true;
			}
		}
		return false;
	}
	public boolean removeWidgetIdIfExists_noThrow(int widgetId) {
		return m_widgetIdOfSlot.values().remove(widgetId);
	}
	/**
	 * The new id takes over the old id's slot.
	 */
	public boolean replaceWidgetIdIfExists_noThrow(int oldWidgetId, int newWidgetId) {
		int slotNumber = getSlotNumOfWidgetId_noThrow(oldWidgetId);
		if (slotNumber == -1) {
			return false;
		}
		m_widgetIdOfSlot.put(slotNumber, newWidgetId);
		return true;
	}
	/**
	 * Drops the ids that AppWidgetManager no longer lists for the given provider class. True when
	 * any was dropped.
	 */
	public boolean removeZombies_noThrow(Context context, String providerClassName) {
		boolean removed = false;
		try {
			int[] liveIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context.getPackageName(), providerClassName));
			for (Iterator<Integer> it = m_widgetIdOfSlot.values().iterator(); it.hasNext(); ) {
				int widgetId = it.next();
				boolean live = false;
				for (int liveId : liveIds) {
					live = live || (liveId == widgetId);
				}
				if (!live) {
					it.remove();
					removed = true;
				}
			}
		} catch (Exception e) {
			Log.w("LRM Error", "WidgetIdToSlotNumberMapping.removeZombies_noThrow: " + e);
		}
		return removed;
	}
	public int getSlotNumOfWidgetId_noThrow(int widgetId) {
		for (Map.Entry<Integer, Integer> entry : m_widgetIdOfSlot.entrySet()) {
			if (entry.getValue() == widgetId) {
				return entry.getKey();
			}
		}
		return -1;
	}
	public int getWidgetIdOfSlotNum_noThrow(int slotNumber) {
		Integer widgetId = m_widgetIdOfSlot.get(slotNumber);
		return (widgetId == null) ? -1 : widgetId;
	}
}
