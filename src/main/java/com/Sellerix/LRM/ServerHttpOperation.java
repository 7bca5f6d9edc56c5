package com.Sellerix.LRM;

import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

/**
 * One GET of a server URL through AndroidAsync's shared client. The callback runs on the client's
 * own thread.
 */
public class ServerHttpOperation {
	private String m_url = null;
	private Future<ByteBufferList> m_future = null;

	public static ServerHttpOperation makeForServerAndUrl_orNull_noThrow(Server server, String url) {
		ServerHttpOperation op = new ServerHttpOperation();
		op.m_url = url;
		return op;
	}
	/**
	 * True when the request was started; the callback then gets its result or its error.
	 */
	public boolean startWithByteBufferListCallback_noThrow(AsyncHttpClient.DownloadCallback callback, int timeoutMs) {
		try {
			AsyncHttpGet request = new AsyncHttpGet(m_url);
			request.setHeader("User-Agent", ServiceConstantsOEM.WIDGET_USER_AGENT_STRING);
			request.setTimeout(timeoutMs);
			m_future = AsyncHttpClient.getDefaultInstance().executeByteBufferList(request, callback);
			return true;
		} catch (Exception e) {
			Log.w("LRM Error", "ServerHttpOperation.startWithByteBufferListCallback_noThrow: " + e);
			return false;
		}
	}
	public void cancel_noThrow() {
		try {
			if (m_future != null) {
				m_future.cancel();
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ServerHttpOperation.cancel_noThrow: " + e);
		}
	}
}
