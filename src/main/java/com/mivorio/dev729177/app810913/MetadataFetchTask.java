/*
 * doInBackground fetches the page on a worker thread and leaves in url and failure what
 * onPostExecute needs on the main thread, where exactly one callback method runs: found with the
 * status, or onDownloadFailed with the url and code. The cancel method PendingTrackTask asks for
 * is AsyncTask's own.
 */
package com.mivorio.dev729177.app810913;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's status from its server's /7.html page off the UI thread. */
public class MetadataFetchTask extends AsyncTask<String, Void, DownloadResult> implements PendingTrackTask {
	/** Failure codes: the page held no status line, the server was not reached, it answered an error. */
	static final int NO_STATUS = -1;
	static final int UNREACHABLE = -2;
	static final int HTTP_ERROR = -3;

	private final HtmlParser.MetadataCallback callback;
	private String url;
	private int failure;

	public MetadataFetchTask(HtmlParser.MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		url = urls[0];
		try {
			// Resolving "/7.html" against the stream url replaces its whole path, so a stream at
			// port 8000 path "/stream" is asked for "/7.html" on the same host and port.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// A Shoutcast server sends the stream itself, not its status, to agents other than a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Ten-second limits on connecting and on reading, so a dead server ends in UNREACHABLE
			// instead of leaving the task waiting.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					failure = HTTP_ERROR;
					return null;
				}
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					page.write(buffer, 0, n);
				}
				DownloadResult result = HtmlParser.parseStatus(page.toString("UTF-8"));
				// Set whatever the parse gives; onPostExecute reads it only when the result is
				// null.
				failure = NO_STATUS;
				return result;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Any I/O failure, from a malformed url to a timeout, is reported as unreachable.
			failure = UNREACHABLE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (result != null) {
			callback.found(result);
		} else {
			callback.onDownloadFailed(url, failure);
		}
	}
}
