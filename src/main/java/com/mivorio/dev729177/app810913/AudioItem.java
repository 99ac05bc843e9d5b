/*
 * A value type for a playlist track, identified by its source and url; the remaining fields are
 * display tags. writeToParcel and CREATOR must keep the same field order, and source must not be
 * null when the item is written.
 */
package com.mivorio.dev729177.app810913;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from (url, an asset path under the playlist's folder for
 * an asset) and its tags. Parcelable, as intents carry it.
 */
public class AudioItem implements Parcelable {

	/** Where a track plays from; the name in lower case is its type in a screen's track types array. */
	public enum Source {
		ASSET, URL, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		static Source fromType(String type) {
			// Trimming and upper-casing make " live " and "Url" valid types; any other text throws
			// IllegalArgumentException.
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String description;
	public String album;
	public String artist;
	public String albumArtist;
	public String url;
	public Source source;

	public AudioItem(String title, String description, String url, Source source) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.source = source;
	}

	public static AudioItem emptyItem() {
		return new AudioItem("", "", "", Source.URL);
	}

	/** Both null, or both the same track. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	/** The same track: the same source and url. */
	public boolean matches(AudioItem other) {
		// A null url never matches, not even on the same object, so an item without a url is never
		// treated as the one already playing.
		return other != null && source == other.source && url != null && url.equals(other.url);
	}

	public boolean hasUrl() {
		return url != null && url.length() > 0;
	}

	/** A track on a web server (a live stream too, though it never ends). */
	public boolean isDownloadable() {
		return hasUrl() && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isAssetFile() {
		return source == Source.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(albumArtist);
		out.writeString(url);
		// Only the enum name is written, so createFromParcel can restore it with valueOf.
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String description = in.readString();
			String album = in.readString();
			String artist = in.readString();
			String albumArtist = in.readString();
			// Arguments evaluate left to right, so the sixth string read is the url and the
			// seventh is the source name, matching writeToParcel.
			AudioItem item = new AudioItem(title, description, in.readString(), Source.valueOf(in.readString()));
			item.album = album;
			item.artist = artist;
			item.albumArtist = albumArtist;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
