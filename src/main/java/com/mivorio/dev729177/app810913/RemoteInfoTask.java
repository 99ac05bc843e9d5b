/*
 * Opens a remote URL in a MediaMetadataRetriever on a background thread. Then, on the main thread,
 * it hands the open retriever to the listener or reports a failure. The retriever is released once
 * the listener's turn is over.
 */
package com.mivorio.dev729177.app810913;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote track's tags through MediaMetadataRetriever off the UI thread. */
public class RemoteInfoTask extends AsyncTask<String, Void, MediaMetadataRetriever> implements PendingTrackTask {
	/** Gets the retriever holding the tags, or a failure; called on the main thread. */
	public interface OnEventListener {
		void onSuccess(MediaMetadataRetriever data);

		void onFailure();
	}

	private final OnEventListener listener;

	public RemoteInfoTask(OnEventListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaMetadataRetriever doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only urls[0] is read, with an empty header map. A bad or unreachable source throws a
			// RuntimeException, and the retriever is then released before null signals failure.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return retriever;
		} catch (RuntimeException e) {
			release(retriever);
			return null;
		}
	}

	@Override
	protected void onPostExecute(MediaMetadataRetriever retriever) {
		deliver(listener, retriever);
	}

	/** Hands the tags over and releases the retriever after what the listener posted has read them. */
	static void deliver(OnEventListener listener, final MediaMetadataRetriever retriever) {
		if (retriever == null) {
			listener.onFailure();
			return;
		}
		listener.onSuccess(retriever);
		// The main looper runs posts in order, so a runnable queued inside onSuccess runs before
		// this release; work handed to other threads gets no such ordering.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				release(retriever);
			}
		});
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}
}
