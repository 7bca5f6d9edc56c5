/*
 * onCreate shows a single TextView and picks its text from the launching intent's extras, while
 * onStart runs on every return to the activity. sendPanic starts one GET per server through
 * ServerHttpOperation and keeps a shared array of status lines, one per server. Each request's
 * callback comes back on the client's thread, moves to the UI thread, and rewrites only its own
 * line before the whole text is redrawn.
 */
package com.Sellerix.LRM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

/**
 * The launcher activity. Opening it starts the foreground service and clears the event popup and
 * badge. Its one text tells what opened it: a preview widget's camera, the servers' answers to a
 * panic, or else that the service is active.
 */
public class LRMActivity extends Activity {
	private TextView m_text = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_text = new TextView(this);
		setContentView(m_text);
		try {
			Intent intent = getIntent();
			// WidgetClick is tested first, so an intent that carries both extras shows the camera
			// text.
			if (intent.getBooleanExtra("WidgetClick", false)) {
				int serverId = intent.getIntExtra("ServerId", -1);
				int cameraId = intent.getIntExtra("CameraId", -1);
				// A missing extra reads as -1, and either one missing gives "No camera"; ServerId
				// 2 with CameraId 5 shows "Server 2, camera 5".
				m_text.setText(((serverId == -1) || (cameraId == -1)) ? "No camera" : "Server " + serverId + ", camera " + cameraId);
			} else if (intent.getBooleanExtra("PanicClick", false)) {
				sendPanic();
			} else {
				ServiceStrings strings = ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(this);
				m_text.setText(strings.backgroundServiceActive());
			}
		} catch (Exception e) {
			Log.w("LRM Error", "LRMActivity.onCreate: " + e);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every start, not just on creation, so each return re-sends the start
		// request and zeroes the popup and badge.
		ForegroundService.sendSimpleIntent_noThrow(this, ServiceConstantsOEM.START_FOREGROUND_SERVICE);
		NotificationPopup.clearExistingNotification_noThrow(this);
		NumberBadge.setNumberBadgeValue_noThrow(0, this);
	}
	/**
	 * One line a server, in the order of servers.xml, each replaced by the server's answer.
	 */
	private void sendPanic() {
		Servers servers = Servers.makeFromDefaultServersFileOfContext_orNull_noThrow(this);
		// Index i of answers matches servers.get(i); with zero servers the text ends up empty.
		final String[] answers = new String[servers.serverCount()];
		for (int i = 0; i < answers.length; ++i) {
			final int index = i;
			final Server server = servers.get(i);
			answers[i] = "Server " + server.id() + ": sending";
			String protocol = server.https() ? "https" : "http";
			ServerHttpOperation op = ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(server, protocol + "://" + server.host() + ":" + server.port() + "/panic");
			boolean started = op.startWithByteBufferListCallback_noThrow(new AsyncHttpClient.DownloadCallback() {
				@Override
				public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList body) {
					// Any HTTP reply, error codes included, shows its code and message, as in
					// "Server 3: 200 OK"; only an exception or no response gives "failed".
					String answer = ((e == null) && (response != null)) ? response.code() + " " + response.message() : "failed";
					// The callback runs off the UI thread, so the TextView update is posted to it.
					runOnUiThread(() -> showAnswer(answers, index, "Server " + server.id() + ": " + answer));
				}
			}, 10000);
			// A request that did not start has its line set to failed here, without waiting for a
			// callback.
			if (!started) {
				answers[i] = "Server " + server.id() + ": failed";
			}
		}
		// Callbacks queue behind this still-running UI-thread work, so the sending and failed
		// lines appear before any answer.
		m_text.setText(TextUtils.join("\n", answers));
	}
	private void showAnswer(String[] answers, int index, String answer) {
		answers[index] = answer;
		m_text.setText(TextUtils.join("\n", answers));
	}
}
