/*
 * Runs each request on the IntentService's worker thread. onHandleIntent reads the track, asset
 * folder and sound type from the extras. save opens the source, has the media store register the
 * copy and fills it through copy, and the resulting URI then becomes the system default for that
 * type. Any IOException or RuntimeException along the way becomes an error broadcast with the
 * exception's message, and both outcomes carry the type back. toast hops to the main looper
 * because this worker thread has none.
 */
package com.mivorio.dev729177.app810913;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, or a remote file) into the shared folder for that kind of sound, registered
 * with the media store, and makes it the default. Tells the user with a toast, and the screens with
 * the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev729177.app810913.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Any type other than notification or alarm is named and filed as a ringtone, but the type
		// value itself is passed on unchanged.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
		Intent result;
		try {
			Uri uri = save(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET", uri);
			toast(getString(R.string.sound_set, typeName, item.title));
		} catch (IOException | RuntimeException e) {
			result = new Intent(PREFIX + "ERROR");
			result.putExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE", e.getMessage());
			toast(getString(R.string.unable_to_set_sound, typeName));
		}
		// Added after the branch so that both the success and the error broadcast say which kind
		// of sound was requested.
		result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track into the shared folder for its kind of sound, registered with the media store. */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.url).getLastPathSegment();
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// For the three known types exactly one flag is true; TYPE_ALARM, for example, sets only
		// IS_ALARM. Any other type value sets none.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// Asset paths are relative to the folder when one is given: folder "sounds" and url
		// "a.mp3" open "sounds/a.mp3". Other tracks are read from their URL. The stream is opened
		// before the try, so a failed open leaves nothing to close.
		InputStream in = item.isAssetFile()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
				: new URL(item.url).openStream();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Shared storage belongs to the media store: it makes the file, which the app then fills.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
				return uri;
			}
			File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
			if (!directoryFile.isDirectory() && !directoryFile.mkdirs()) {
				throw new IOException("Cannot make " + directoryFile);
			}
			File file = new File(directoryFile, name);
			copy(in, new FileOutputStream(file));
			// Before Android 10 the row points at the finished file by its path, and
			// getContentUriForPath picks the store table that matches that path.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			in.close();
		}
	}

	private Uri insert(Uri table, ContentValues values) throws IOException {
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + values);
		}
		return uri;
	}

	/**
	 * Closes the output even when a read or write fails; the input is closed by the caller's
	 * finally.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// Stops at the first read that returns 0 or less; read returns -1 at the end of the
			// stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	private void toast(final String text) {
		// A toast needs a thread with a Looper, which onHandleIntent's worker lacks, so it is
		// posted to the main one.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
