/*
 * Opens one MediaMetadataRetriever on an asset's byte range on a background thread. Then, on the
 * UI thread, it hands the retriever to RemoteInfoTask.deliver with the listener, or null when the
 * source could not be set. Only files[0] is read, so execute needs at least one descriptor.
 */
package com.mivorio.dev729177.app810913;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of a track that ships in the app's assets, off the UI thread. */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadataRetriever>
		implements PendingTrackTask {
	private final RemoteInfoTask.OnEventListener listener;

	public AssetInfoTask(RemoteInfoTask.OnEventListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaMetadataRetriever doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return retriever;
		} catch (RuntimeException e) {
			// A retriever that failed to open is released here, because no caller ever receives
			// it.
			RemoteInfoTask.release(retriever);
			return null;
		} finally {
			try {
				files[0].close();
			} catch (IOException e) {
				// The retriever holds its own reference.
			}
		}
	}

	@Override
	protected void onPostExecute(MediaMetadataRetriever retriever) {
		RemoteInfoTask.deliver(listener, retriever);
	}
}
