/*
 * Describes one playlist track and its track type, and how the playback code classifies it. The
 * uri decides whether the track is a bundled asset, a remote URL or a local path. The type decides
 * whether it is a live stream or a feed to expand. Items cross process and activity boundaries as
 * Parcels, and the parcel constructor reads the fields back in the exact order writeToParcel
 * writes them. Two items count as the same track only when they have the same non-empty uri.
 */
package com.almevio.mamamookpop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Fields are never null ("" when missing); the type is never null.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track-type spellings used in the X_track_types string arrays: "file", "live_stream",
	 * "feed" (an RSS feed that expands into one item per entry).
	 */
	public enum TrackType {
		FILE,
		LIVE_STREAM,
		FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public boolean isExpandable() {
			return this == FEED;
		}

		/**
		 * Case-insensitive; null, empty or unknown values give FILE.
		 */
		public static TrackType parse(String value) {
			if (value != null) {
				// Surrounding whitespace is dropped before comparing, so " Live_Stream " parses to
				// LIVE_STREAM.
				String name = value.trim();
				for (TrackType type : values()) {
					if (type.name().equalsIgnoreCase(name)) {
						return type;
					}
				}
			}
			return FILE;
		}
	}

	/**
	 * Its uri is "", so isSameAs returns false even when comparing it with itself.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type != null ? type : TrackType.FILE;
	}

	protected AudioItem(Parcel in) {
		// The read order must mirror writeToParcel: uri, title, description, type name, then
		// artist, album and year.
		this(in.readString(), in.readString(), in.readString(), TrackType.parse(in.readString()));
		this.artist = in.readString();
		this.album = in.readString();
		this.year = in.readString();
	}

	/**
	 * The shared "nothing" item: all fields "" and type FILE. It never matches another item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * A bundled asset: the uri has no scheme and is not an absolute path. It is read from
	 * the playlist's asset folder.
	 */
	public boolean isAsset() {
		return uri.length() > 0 && !uri.startsWith("/") && !uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
	}

	public boolean isRemote() {
		String lower = uri.toLowerCase(java.util.Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isDownloadable() {
		// Only remote plain files qualify; remote live streams and feeds are never downloaded.
		return isRemote() && type == TrackType.FILE;
	}

	public boolean isSameAs(AudioItem other) {
		// An empty uri never matches, so items without a uri are never treated as the current
		// track.
		return other != null && uri.length() > 0 && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// The enum name is written, and TrackType.parse reads it back case-insensitively.
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
