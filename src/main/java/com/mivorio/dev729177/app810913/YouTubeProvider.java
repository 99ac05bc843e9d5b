/*
 * Backs the feed with two tables in youtube.db, which the nested helper creates on first open.
 * Every call routes its URI through the matcher to a table name, and an unknown URI throws. Writes
 * then notify observers of the URI, so cursors that query registered reload.
 */
package com.mivorio.dev729177.app810913;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the YouTube feed's channels and videos in SQLite. Inserting a channel whose link is known
 * updates that row, and inserting a video known for its channel updates it and stamps last_update.
 */
public class YouTubeProvider extends ContentProvider {
	private static final int CHANNELS = 1;
	private static final int CHANNEL = 2;
	private static final int VIDEOS = 3;
	/**
	 * NO_MATCH comes back for an unregistered URI, which table() turns into an
	 * IllegalArgumentException. "channels/#" matches only a numeric last segment, as in
	 * channels/7.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
		MATCHER.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL);
		MATCHER.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
	}

	private SQLiteOpenHelper helper;

	private static final class Database extends SQLiteOpenHelper {
		Database(Context context) {
			super(context, "youtube.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE constraints on link and on (channel_id, video_id) are the same keys that
			// insert looks rows up by.
			db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
					+ " link TEXT UNIQUE, last_update TEXT)");
			db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
					+ " video_id TEXT, title TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT,"
					+ " UNIQUE (channel_id, video_id))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new Database(getContext());
		return true;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
			case CHANNELS:
			case CHANNEL:
				return "channels";
			case VIDEOS:
				return "videos";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		// A single-channel URI replaces whatever selection the caller passed, so channels/7
		// queries _id = 7 only.
		if (MATCHER.match(uri) == CHANNEL) {
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		// Without an order, the newest videos come first.
		if (sortOrder == null && table.equals("videos")) {
			sortOrder = "pubdate DESC";
		}
		Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the URI lets a later notifyChange on it, from insert, update or delete,
		// reach this cursor's observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + YouTubeContract.AUTHORITY + "." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = table(uri);
		String selection;
		String[] selectionArgs;
		// The values must hold the lookup key: link for a channel, or channel_id and video_id for
		// a video. Each key is read as a string for binding.
		if (table.equals("channels")) {
			selection = "link = ?";
			selectionArgs = new String[] { values.getAsString("link") };
		} else {
			// The stamp goes into the values before the lookup, so an update of a known video
			// refreshes last_update as well as a new row does.
			values.put("last_update", DateUtils.getCurrentDateString());
			selection = "channel_id = ? AND video_id = ?";
			selectionArgs = new String[] { values.getAsString("channel_id"), values.getAsString("video_id") };
		}
		long id = -1;
		// Looks for a row with the same key first. If none is found, id stays -1 and a row is
		// inserted; otherwise that row's _id is updated with all the values.
		Cursor known = db.query(table, new String[] { "_id" }, selection, selectionArgs, null, null, null);
		if (known.moveToFirst()) {
			id = known.getLong(0);
		}
		known.close();
		if (id == -1) {
			id = db.insert(table, null, values);
		} else {
			db.update(table, values, "_id = ?", new String[] { Long.toString(id) });
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// The returned URI ends in the row id, new or existing, so inserting the same link twice
		// gives the same id both times.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
