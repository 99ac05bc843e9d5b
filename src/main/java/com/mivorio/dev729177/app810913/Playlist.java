/*
 * A list holds its tracks in items and the current track as an index into them, and moveNext and
 * movePrevious walk a play order that getOrder derives from shuffleMode, with repeatMode deciding
 * what happens at either end. PlaylistBuilder gathers tracks from the string arrays, fetching and
 * expanding remote playlists on the calling thread, then copies its settings and tracks into a new
 * Playlist. PlaylistLoader saves a list as one JSON object with its save time and reads it back in
 * two steps: open parses the file, then readPlaylist rebuilds the list through a PlaylistBuilder.
 */
package com.mivorio.dev729177.app810913;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks, its current track and the order in which the player moves through them.
 * A screen builds it from its four string arrays (files, titles, descriptions, types; the types
 * are "asset", "url", "live" and "m3u"). An "m3u" entry is a playlist on a web server: building
 * fetches it and expands it into its tracks, so a screen with one has the playlist manager expand
 * its list and keep it in a file for a day. The id is the storage key "folder/name"; asset tracks
 * are files under that folder of the app's assets.
 */
public class Playlist {
	private static final String TAG = "Playlist";
	private static final String EXPANDABLE_TYPE = "m3u";
	/**
	 * Counts lists built in this process; only logDebugInfo reads it.
	 */
	private static int builtCount;

	public enum PlaylistType { AUTOMATIC, MANUAL }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the current track moves on: the user, or the end of the track, which ONE_TRACK replays. */
	public enum MoveReason { MANUAL, COMPLETED }

	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String author;
	public String link;
	public String folder;
	public String ownerClassName;
	public PlaylistType playlistType = PlaylistType.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * The play order when shuffling: a permutation of item indexes, drawn again whenever its size
	 * no longer matches items.
	 */
	public ArrayList<Integer> shuffleOrder;
	public List<AudioItem> items = new ArrayList<>();
	public AudioService.PlayState playState = AudioService.PlayState.Stopped;
	/**
	 * -1 means no current track; setCurrentIndex takes any value, and getCurrentItem gives null
	 * for one out of range.
	 */
	private int currentIndex = -1;

	/** True when the arrays name a track of a type that building fetches from the network. */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		String[] types = context.getResources().getStringArray(typesId);
		String[] files = context.getResources().getStringArray(filesId);
		// Only indexes present in both arrays are looked at; a type matches after trimming, in any
		// case.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (EXPANDABLE_TYPE.equalsIgnoreCase(types[i].trim())) {
				return true;
			}
		}
		return false;
	}

	public static void logDebugInfo() {
		Log.d(TAG, "playlists built: " + builtCount);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isItemPlayable(int index) {
		AudioItem item = getItem(index);
		return item != null && item.hasUrl();
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// matches decides what counts as the same track, and the first match wins.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			// A track with a null url never matches, not even a null argument.
			if (items.get(i).url != null && items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list: the same id, whatever its tracks. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same instance: a refreshed list with the same tracks is another one. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** Draws a new random order of all tracks, which SHUFFLE plays them in. */
	public void shuffle() {
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		// Each call draws a fresh random order, so shuffling twice usually gives two different
		// orders.
		Collections.shuffle(shuffleOrder);
	}

	private List<Integer> getOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Tracks added or removed since the last shuffle force a new order, so every index
			// appears exactly once.
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// SEQUENTIAL builds the order 0 to n-1 anew on every call.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order (the first one when there is no current track). At the
	 * end only ALL_TRACKS starts over; at the end of a track ONE_TRACK stays on it. False when there
	 * is nowhere to go.
	 */
	public boolean moveNext(MoveReason reason) {
		// Replaying needs a valid current track; with none, ONE_TRACK falls through and moves as
		// OFF does.
		if (reason == MoveReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = getOrder();
		// With no current track indexOf gives -1, so the position is 0 and the first track in
		// order is chosen; with order [2, 0, 1] and current track 0 the position is 2, so track 1
		// comes next.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			// An empty list returns false even under ALL_TRACKS, since there is no track to wrap
			// to.
			if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
				return false;
			}
			position = 0;
		}
		// With order [2, 0, 1], current track 1 and ALL_TRACKS, the position 3 wrapped to 0, so
		// track 2 is chosen.
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order; at the start only ALL_TRACKS goes to the last. */
	public boolean movePrevious() {
		List<Integer> order = getOrder();
		// With no current track indexOf gives -1 and the position -2, so only ALL_TRACKS moves, to
		// the last track in order.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Builds a list from a screen's arrays; cancel() stops the fetching of "m3u" entries. */
	public static class PlaylistBuilder {
		public String storageKey;
		public PlaylistType playlistType = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String description;
		public String imageUrl;
		public String author;
		public String link;
		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because another thread may poll these flags or cancel while addTracks runs.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		/**
		 * Set by a failed fetch; build then returns null however many tracks were gathered.
		 */
		private boolean failed;

		public PlaylistBuilder(Context context) {
			// Gives a builder with no id and no title.
			this(null, null);
		}

		public PlaylistBuilder(String id, String title) {
			this.storageKey = id;
			this.title = title;
		}

		public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/** The four arrays are of the same length, one entry a track. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			// A cancel stops before the next entry and the tracks added so far stay; the other
			// three arrays must be at least as long as files, or an ArrayIndexOutOfBoundsException
			// is thrown.
			for (int i = 0; i < files.length && !cancelled; i++) {
				if (EXPANDABLE_TYPE.equalsIgnoreCase(types[i].trim())) {
					addRemoteTracks(files[i], descriptions[i]);
				} else {
					items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.fromType(types[i])));
				}
			}
			running = false;
			return this;
		}

		/** Adds the tracks of an M3U playlist, titled by its #EXTINF lines; a failed fetch fails the build. */
		private void addRemoteTracks(String url, String description) {
			try {
				// A blocking network read on the calling thread, which on Android must not be the
				// main thread.
				InputStream in = new URL(url).openStream();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String trackTitle = null;
					for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							// An #EXTINF line reads "#EXTINF:duration,title", so
							// "#EXTINF:120,Intro" gives "Intro"; with no comma, indexOf gives -1
							// and the whole line becomes the title.
							trackTitle = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							// A relative entry resolves against the playlist's url, so a bare file
							// name lands in the playlist's folder on the same server.
							String trackUrl = new URL(new URL(url), line).toString();
							items.add(new AudioItem(trackTitle != null ? trackTitle : line, description, trackUrl,
									AudioItem.Source.URL));
							// Cleared so a title never passes to a later url line that has no
							// #EXTINF of its own.
							trackTitle = null;
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "Unable to expand " + url, e);
				// Tracks read before the failure stay in items, but build will return null.
				failed = true;
			}
		}

		/** The list, or null when fetching an entry failed. */
		public Playlist build() {
			// Marks the builder started even when addTracks never ran, so isPending turns false.
			started = true;
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = storageKey;
			playlist.title = title;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.ownerClassName = ownerClassName;
			playlist.playlistType = playlistType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The tracks are copied, so adding to the builder afterwards doesn't change this list.
			playlist.items.addAll(items);
			// The folder is the key up to its last slash: "music/jazz" gives "music", and a key
			// without a slash or a null key gives "".
			playlist.folder = storageKey != null && storageKey.contains("/")
					? storageKey.substring(0, storageKey.lastIndexOf('/')) : "";
			builtCount++;
			return playlist;
		}

		public boolean isPending() {
			// Pending until addTracks or build runs, unless it was cancelled first.
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Saves a list to a JSON file in app storage with the time it was saved, and reads it back:
	 * open() reads the file and its time, readPlaylist() makes the list.
	 */
	public static class PlaylistLoader {
		public enum CancelReason { CANCELLED }

		/**
		 * Volatile because open writes it on one thread while others may read it; it stays 0 until
		 * a file has been opened.
		 */
		public volatile long savedTimeMillis;
		public volatile CancelReason cancelReason;
		private final Playlist playlist;
		private volatile JSONObject json;
		private volatile boolean running;
		private volatile boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			// Pending means nothing has been tried: not running, no JSON read, not failed and not
			// cancelled.
			return !running && json == null && !failed && cancelReason == null;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelReason != null;
		}

		public boolean hasFailed() {
			return failed;
		}

		/** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
		public void open(Context context, String filename) throws IOException {
			running = true;
			try {
				InputStream in = context.openFileInput(filename);
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					// Setting cancelReason from another thread stops reading at the next line and
					// leaves json unset, without marking the loader failed.
					for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
						text.append(line).append('\n');
					}
				} finally {
					in.close();
				}
				if (!isCancelled()) {
					JSONObject object = new JSONObject(text.toString());
					// A file without a numeric savedTime fails here with a JSONException, which
					// the catch below wraps.
					savedTimeMillis = object.getLong("savedTime");
					json = object;
				}
			} catch (IOException | JSONException e) {
				failed = true;
				// Every error reaches the caller as an IOException, with a JSON error as its
				// cause, and leaves failed set.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			} finally {
				running = false;
			}
		}

		/**
		 * Must follow a successful open, which is what sets json.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
				builder.description = json.optString("description", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.author = json.optString("author", null);
				builder.link = json.optString("link", null);
				builder.ownerClassName = json.optString("ownerClassName", null);
				// A missing or unknown enum name throws JSONException or IllegalArgumentException,
				// and the catch below turns both into IOException.
				builder.playlistType = PlaylistType.valueOf(json.getString("playlistType"));
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// A builder without addTracks never fails, so build gives a list here, and its
				// tracks then come from the file.
				Playlist loaded = builder.build();
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// A track must have url and source; title, description, album, artist and
					// albumArtist may be absent and then stay null.
					AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
							track.getString("url"), AudioItem.Source.valueOf(track.getString("source")));
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.albumArtist = track.optString("albumArtist", null);
					loaded.items.add(item);
				}
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				failed = true;
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			running = true;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// JSONObject.put with a null value removes the key, so null fields are left
					// out of the file and optString reads them back as null.
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("album", item.album).put("artist", item.artist).put("albumArtist", item.albumArtist)
							.put("url", item.url).put("source", item.source.name()));
				}
				// savedTime records the moment of saving; open reads it back into savedTimeMillis.
				JSONObject object = new JSONObject().put("savedTime", System.currentTimeMillis()).put("id", playlist.id)
						.put("title", playlist.title).put("description", playlist.description)
						.put("imageUrl", playlist.imageUrl).put("author", playlist.author).put("link", playlist.link)
						.put("ownerClassName", playlist.ownerClassName).put("playlistType", playlist.playlistType.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("items", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name in the app's private
				// storage.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(object.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				// Only JSON errors set failed; write errors propagate as they are.
				failed = true;
				throw new IOException(e);
			} finally {
				running = false;
			}
		}
	}
}
