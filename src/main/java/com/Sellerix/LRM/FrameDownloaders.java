/*
 * Builds one FrameDownloader for each configured widget slot, and each of them starts its own
 * snapshot request when it is created. For each unconfigured slot it broadcasts a cleared widget
 * with the not-configured message. Per-slot failures are logged and skipped, so one bad slot does
 * not stop the others. Only downloaders that were created successfully are kept, so stop_noThrow
 * cancels exactly those.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Vector;

public class FrameDownloaders {
	
	//--------------------------------------------------------------------------
	public static FrameDownloaders makeFor_orNull_noThrow(Context widgetContext, WidgetsAndSlots widgets, AppConfig appConfig, Servers servers, ServiceStrings serviceStrings, boolean[] resetNextFailedUpdate) {
		FrameDownloaders fd = null;
		try {
			fd = new FrameDownloaders(widgetContext, widgets, appConfig, servers, serviceStrings, resetNextFailedUpdate);
		}catch(Exception e) {
			Log.w("LRM Error", "FrameDownloaders.makeFor_orNull_noThrow: "+e);
		}
		return fd;
	}
	
	//--------------------------------------------------------------------------
	
	public void stop_noThrow() {
		// The vector holds only non-null downloaders, so no null check is needed here.
		for(FrameDownloader fd : m_frameDownloaders) {
			fd.stop_noThrow();
		}
	}
	
	//--------------------------------------------------------------------------
	
	private Vector<FrameDownloader> m_frameDownloaders = new Vector<FrameDownloader>();
	
	//--------------------------------------------------------------------------
	
	Context m_context = null;
	WidgetsAndSlots m_widgets = null;
	AppConfig m_appConfig = null;
	Servers m_servers = null;
	ServiceStrings m_strings = null;
	/**
	 * Indexed by slot number minus one; each downloader receives only its own element, read once
	 * when it is created.
	 */
	boolean[] m_resetOnNextFail = null;
	
	//--------------------------------------------------------------------------
	private FrameDownloaders(Context widgetContext, WidgetsAndSlots widgets, AppConfig appConfig, Servers servers, ServiceStrings serviceStrings, boolean[] resetNextFailedUpdate) {
		m_context = widgetContext;
		m_widgets = widgets;
		m_appConfig = appConfig;
		m_servers = servers;
		m_strings = serviceStrings;
		m_resetOnNextFail = resetNextFailedUpdate;
		// Configured slots are started first, then unconfigured slots are cleared.
		for(int i=0, limit=m_widgets.widgetSlotCount(); i<limit; i++) makeAndAddDownloaderFor_noThrow(i);
		for(int i=0, limit=m_widgets.unconfiguredSlotCount(); i<limit; i++) setUnconfiguredFor_noThrow(i);
	}
	
	//--------------------------------------------------------------------------
	
	private void makeAndAddDownloaderFor_noThrow(int index_in_widgets) {
		FrameDownloader fd = null;
		try {
			WidgetSlot w = m_widgets.get(index_in_widgets);
			// Slot numbers start at 1, so slot 1 reads element 0; a number outside the array
			// throws, and the catch logs it and skips that slot.
			int resetFlagIndex = w.slotNumber() - 1;
			Server server = m_servers.findServerById_orNull_noThrow(w.serverId());
			fd = FrameDownloader.makeFor_orNull_noThrow(m_context, w, m_appConfig, server, m_strings, m_resetOnNextFail[resetFlagIndex]);
			// A null from the factory means construction failed, and that slot is simply left out.
			if(fd != null) m_frameDownloaders.add(fd);
		}catch(Exception e) {
			Log.w("LRM Error", "FrameDownloaders.makeAndAddDownloaderFor_noThrow: "+e);
			// If a downloader was created before the exception, its request is cancelled so it
			// does not run untracked.
			if(fd != null) fd.stop_noThrow();
		}
	}
	
	//--------------------------------------------------------------------------
	
	private void setUnconfiguredFor_noThrow(int index_in_widgets) {
		try {
			WidgetSlot w = m_widgets.getUnconfigured(index_in_widgets);
			Intent intent = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);

			intent.setAction(ServiceConstantsOEM.DRAW_WIDGET_PROVIDER);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE, "");
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME, "");
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH, 0);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT, 0);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER, (byte[])null);
			// Clear is true with the not-configured message, so the widget is blanked rather than
			// shown as a failed download.
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR, true);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR, m_strings.slotNotConfigured());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET, w.widgetId());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, w.slotNumber());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_SERVER, w.serverId());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CAMERA, w.cameraId());
			m_context.sendBroadcast(intent);
		}catch(Exception e) {
			Log.w("LRM Error", "FrameDownloaders.setUnconfiguredFor_noThrow: "+e);
		}
	}
	
	//--------------------------------------------------------------------------
}
