package com.Sellerix.LRM;

/**
 * One mapped preview widget and the camera its slot file names. An unconfigured slot has server
 * and camera -1 and an empty title.
 */
public class WidgetSlot {
	private int m_slotNumber;
	private int m_widgetId;
	private int m_serverId;
	private int m_cameraId;
	private String m_cameraTitle;

	WidgetSlot(int slotNumber, int widgetId, int serverId, int cameraId, String cameraTitle) {
		m_slotNumber = slotNumber;
		m_widgetId = widgetId;
		m_serverId = serverId;
		m_cameraId = cameraId;
		m_cameraTitle = cameraTitle;
	}
	public int slotNumber() {
		return m_slotNumber;
	}
	public int widgetId() {
		return m_widgetId;
	}
	public int serverId() {
		return m_serverId;
	}
	public int cameraId() {
		return m_cameraId;
	}
	public String cameraTitle() {
		return m_cameraTitle;
	}
}
