/*
 * Starts an asynchronous snapshot request for one camera widget slot and turns the reply into a
 * broadcast that redraws the widget. The private constructor asks the server for the substream
 * snapshot first. The inner callback decodes and shrinks the image, and if that gives no bitmap it
 * starts a main-stream request. If the main stream also gives no bitmap, it broadcasts either a
 * failed state or a reset state. m_httpOp always holds the request currently running, so
 * stop_noThrow cancels whichever stream is live.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FrameDownloader {
	
	//--------------------------------------------------------------------------
	public static FrameDownloader makeFor_orNull_noThrow(Context widgetContext, WidgetSlot widgetSlot, AppConfig appConfig, Server server, ServiceStrings serviceStrings, boolean resetNextFailedUpdate) {
		// The constructor already starts the request, so any exception from it, including a failed
		// start, is logged and turns into a null result. When mobile data is forbidden, no request
		// is made but a non-null downloader is still returned.
		FrameDownloader fd = null;
		try {
			fd = new FrameDownloader(widgetContext, widgetSlot, appConfig, server, serviceStrings, resetNextFailedUpdate);
		}catch(Exception e) {
			Log.w("LRM Error", "FrameDownloader.makeFor_orNull_noThrow: "+e);
		}
		return fd;
	}
	
	//--------------------------------------------------------------------------
	
	public void stop_noThrow() {
		try {
			// The field is read into a local and cleared before cancelling, so a second call finds
			// null and does nothing.
			ServerHttpOperation op = m_httpOp;
			m_httpOp = null;
			if(op != null) op.cancel_noThrow();
		}catch(Exception e) {
			Log.w("LRM Error", "FrameDownloader.stop_noThrow: "+e);
		}
	}
	
	//--------------------------------------------------------------------------
	
	private Context m_context = null;
	private WidgetSlot m_widgetSlot = null;
	private AppConfig m_appConfig = null;
	private Server m_server = null;
	private ServiceStrings m_strings = null;
	private boolean m_resetOnFail = false;
	/**
	 * The callback replaces this when it falls back to the main stream, so it always names the
	 * newest request.
	 */
	private ServerHttpOperation m_httpOp = null;
	
	//--------------------------------------------------------------------------
	
	private FrameDownloader(Context widgetContext, WidgetSlot widgetSlot, AppConfig appConfig, Server server, ServiceStrings serviceStrings, boolean resetNextFailedUpdate) throws Exception {
		m_context = widgetContext;
		m_widgetSlot = widgetSlot;
		m_appConfig = appConfig;
		m_server = server;
		m_strings = serviceStrings;
		m_resetOnFail = resetNextFailedUpdate;
		// Construction begins with the substream; the main stream is tried only from the callback.
		tryToDownloadSubStreamFrame();
	}
	
	//--------------------------------------------------------------------------
	
	private void tryToDownloadSubStreamFrame() throws Exception {
		// Returning here leaves m_httpOp null, so no broadcast is sent and stop_noThrow has
		// nothing to cancel.
		if(areWidgetNetworkOperationsForbiddenAtThisTime()) return;
		String protocol = "http";
		if(m_server.https()) protocol = "https";
		String url = protocol+"://"+m_server.host()+":"+m_server.port();
		// The path is /live/<cameraId>/snapshot, and the stream query selects the substream.
		url += "/live/"+m_widgetSlot.cameraId()+"/snapshot?stream=substream";
		m_httpOp = ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(m_server, url);
		// Passing true marks this as the substream attempt, which makes a failed decode retry with
		// the main stream. The throw on a failed start reaches the factory, which then returns
		// null.
		if(!m_httpOp.startWithByteBufferListCallback_noThrow(new OpCallback(m_context, this, m_widgetSlot, m_appConfig, m_server, m_strings, m_resetOnFail, true), 10000)) {
			throw new Exception("ERROR: FrameDownloader failed to startWithByteBufferListCallback_noThrow");
		}
	}
	
	//--------------------------------------------------------------------------
	
	private void tryToDownloadMainStreamFrame() throws Exception {
		if(areWidgetNetworkOperationsForbiddenAtThisTime()) return;
		String protocol = "http";
		if(m_server.https()) protocol = "https";
		String url = protocol+"://"+m_server.host()+":"+m_server.port();
		// Same URL as the substream request except for the query value mainStream.
		url += "/live/"+m_widgetSlot.cameraId()+"/snapshot?stream=mainStream";
		m_httpOp = ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(m_server, url);
		// Passing false makes this the last attempt: a failure here broadcasts a failed or reset
		// state instead of retrying.
		if(!m_httpOp.startWithByteBufferListCallback_noThrow(new OpCallback(m_context, this, m_widgetSlot, m_appConfig, m_server, m_strings, m_resetOnFail, false), 10000)) {
			throw new Exception("ERROR: FrameDownloader failed to startWithByteBufferListCallback_noThrow");
		}
	}
	
	//--------------------------------------------------------------------------
	
	private boolean areWidgetNetworkOperationsForbiddenAtThisTime() {
		// Network use is blocked only when the config disallows mobile data and the current
		// network is mobile data.
		if(m_appConfig.widgetMobileDataAllowed()) return false;
		return Network.isCurrentNetworkMobileData_noThrow(m_context);
	}
	
	//--------------------------------------------------------------------------
	
	private class OpCallback extends AsyncHttpClient.DownloadCallback {
		private Context m_context = null;
		private FrameDownloader m_downloader = null;
		private WidgetSlot m_widgetSlot = null;
		private AppConfig m_appConfig = null;
		private Server m_server = null;
		private ServiceStrings m_strings = null;
		private boolean m_resetOnFail = false;
		/**
		 * True for the first (substream) request; it selects the fallback branch in onCompleted.
		 */
		private boolean m_substream = false;
		
		OpCallback(Context widgetContext, FrameDownloader frameDownloader, WidgetSlot widgetSlot, AppConfig appConfig, Server server, ServiceStrings serviceStrings, boolean resetNextFailedUpdate, boolean readingSubstream) {
			m_context = widgetContext;
			m_downloader = frameDownloader;
			m_widgetSlot = widgetSlot;
			m_appConfig = appConfig;
			m_server = server;
			m_strings = serviceStrings;
			m_resetOnFail = resetNextFailedUpdate;
			m_substream = readingSubstream;
		}
		
		//----------------------------------------------------------------------
		
		@Override
		public void onCompleted(Exception e, AsyncHttpResponse asyncResponse, ByteBufferList byteBuffer) {
			Bitmap bmp = null;
			// A bitmap is decoded only when there is no error, a response exists and its code is
			// 200; every other outcome leaves bmp null and falls into the fallback chain below.
			if((e == null) && (asyncResponse != null)) { try {
				if(asyncResponse.code() == 200) {
					bmp = parseBitmap_noThrow(byteBuffer);
				}
			}catch(Exception sube) {
				Log.w("LRM Error", "FrameDownloader.OpCallback.onCompleted: "+sube);
			}}
			try {
				// A decoded image wins. Otherwise the substream falls back to the main stream, and
				// a main-stream failure sends the failed state, or the reset state when
				// m_resetOnFail is set.
				if(bmp != null) {
					sendUpdateWidgetIntentWithImageData(bmp);
				}
				else if(m_substream) {
					// This starts a new request and overwrites m_httpOp. If it throws, the catch
					// below only logs it, so no failure broadcast is sent for that case.
					m_downloader.tryToDownloadMainStreamFrame();
				}
				else if(m_resetOnFail == false) sendUpdateWidgetIntentWithFailedState();
				else sendUpdateWidgetIntentWithResetState();
			}catch(Exception sube) {
				Log.w("LRM Error", "FrameDownloader.OpCallback.onCompleted: failed to process results: "+sube);
			}
		}
		
		//----------------------------------------------------------------------
		
		private void sendUpdateWidgetIntentWithImageData(Bitmap bmp) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			// Four bytes per pixel match the ARGB_8888 format requested at decode; a 256x144
			// bitmap gives 147456 bytes.
			ByteBuffer bb = ByteBuffer.allocate(w*h*4);
			bmp.copyPixelsToBuffer(bb);
			byte[] ba = bb.array();

			Intent intent = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);
			int tf = m_appConfig.timeFormat();
			
			intent.setAction(ServiceConstantsOEM.DRAW_WIDGET_PROVIDER);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE, m_widgetSlot.cameraTitle());
			// -999999 selects the phone's local time, so the stamp shows when the frame arrived.
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME, formattedTime(tf, -999999));
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH, w);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT, h);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER, ba);
			// No clear flag and an empty error string mark this as a successful frame.
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR, false);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR, "");
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET, m_widgetSlot.widgetId());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, m_widgetSlot.slotNumber());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_SERVER, m_widgetSlot.serverId());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CAMERA, m_widgetSlot.cameraId());
			m_context.sendBroadcast(intent);
		}
		
		//----------------------------------------------------------------------
		
		private void sendUpdateWidgetIntentWithFailedState() {
			Intent intent = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);
			intent.setAction(ServiceConstantsOEM.DRAW_WIDGET_PROVIDER);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE, m_widgetSlot.cameraTitle());
			// The failed state sends a null time, no pixels and the failed-to-get-frame message,
			// with clear left false.
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME, (String)null);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH, 0);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT, 0);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER, (byte[])null);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR, false);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR, m_strings.failedToGetFrame());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET, m_widgetSlot.widgetId());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, m_widgetSlot.slotNumber());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_SERVER, m_widgetSlot.serverId());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CAMERA, m_widgetSlot.cameraId());
			m_context.sendBroadcast(intent);
		}
		
		//----------------------------------------------------------------------
		
		private void sendUpdateWidgetIntentWithResetState() {
			Intent intent = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);
			intent.setAction(ServiceConstantsOEM.DRAW_WIDGET_PROVIDER);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE, m_widgetSlot.cameraTitle());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME, "");
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH, 0);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT, 0);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER, (byte[])null);
			// Unlike the failed state, the time is an empty string and clear is true, along with
			// the same error message.
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR, true);
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR, m_strings.failedToGetFrame());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET, m_widgetSlot.widgetId());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, m_widgetSlot.slotNumber());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_SERVER, m_widgetSlot.serverId());
			intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CAMERA, m_widgetSlot.cameraId());
			m_context.sendBroadcast(intent);
		}
		
		//----------------------------------------------------------------------
		
		private Bitmap parseBitmap_noThrow(ByteBufferList bbl) {
			Bitmap orig = null;
			Bitmap scaled = null;
			try {
				byte[] frame_bytes = bbl.getAllByteArray();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This pass only reads the dimensions into options, so the size can be chosen
				// before any pixels are allocated.
				BitmapFactory.decodeByteArray(frame_bytes, 0, frame_bytes.length, options);
				int szOrig = Math.max(options.outWidth, options.outHeight);
				int szLimit = 512;
				int prescale = 1;
				while((szOrig / prescale) >= szLimit) prescale *= 2;
				options = new BitmapFactory.Options();
				options.inSampleSize = prescale;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				orig = BitmapFactory.decodeByteArray(frame_bytes, 0, frame_bytes.length, options);
				if(orig == null) return null;
				int w = orig.getWidth();
				int h = orig.getHeight();
				szOrig = Math.max(w, h);
				szLimit = 256;
				// Scales so the longer side becomes exactly 256, with integer division truncating
				// the other side. For example, 480x270 becomes 256x144, and a 200x100 image is
				// enlarged to 256x128.
				w = (w * szLimit) / szOrig;
				h = (h * szLimit) / szOrig;
				// With filter set to false, scaling samples the nearest pixel. At the same size
				// the original itself is returned, and it must not be recycled then.
				scaled = Bitmap.createScaledBitmap(orig, w, h, false);
				if(scaled != orig) orig.recycle();
			}catch(Exception e) {
				Log.w("LRM Error", "FrameDownloader.OpCallback.parseBitmap_noThrow: "+e);
				return null;
			}
			return scaled;
		}
		
		//----------------------------------------------------------------------
		
		/*-  offsetSeconds shifts the time, which is then shown as UTC; -999999 means the phone's local time -*/
		private String formattedTime(int format, int offsetSeconds) {
			// Format 12 gives a 12-hour clock with an AM/PM marker; any other value falls through
			// to the 24-hour pattern below.
			if(format == 12) {
				SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss a");
				Date dt = new Date();
				// With an offset, the current time is shifted by that many seconds and printed in
				// UTC rather than the phone's zone. offsetSeconds*1000 is int arithmetic, so offsets
				// beyond about 2147483 seconds overflow.
				if(offsetSeconds > -999999) {
					long time_millis = System.currentTimeMillis();
					dt = new Date(time_millis+offsetSeconds*1000);
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				String time_str = df.format(dt);
				/*-  Fix some language dependent localized stuff -*/
				time_str = time_str.replace("a.m.", "AM");
				time_str = time_str.replace("p.m.", "PM");
				time_str = time_str.replace("am.", "AM");
				time_str = time_str.replace("pm.", "PM");
				time_str = time_str.replace("am", "AM");
				time_str = time_str.replace("pm", "PM");
				return time_str;
			}
			// 24-hour pattern, with the same offset and UTC handling as the 12-hour branch.
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			Date dt = new Date();
			if(offsetSeconds > -999999) {
				long time_millis = System.currentTimeMillis();
				dt = new Date(time_millis+offsetSeconds*1000);
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			return df.format(dt);
		}
		
		//----------------------------------------------------------------------
	}
	
	//--------------------------------------------------------------------------
}
