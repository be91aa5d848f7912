/*
 * Describes one playlist track and carries it between components as a Parcelable. Source decides
 * how the track is located and whether it may be cached. isSame compares only the normalized uri,
 * while equals and hashCode compare every field, so two items can be the same track yet unequal.
 * writeToParcel writes the seven fields in a fixed order, and the Parcel constructor reads them
 * back in that same order.
 */
package com.evretec.bigcat.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET item's uri is a file name relative to the playlist's folder,
 * a FILE item's uri is an absolute path, and URL and STREAM items' uri is an http(s) URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from.
	 */
	public enum Source {
		/**
		 * Constants travel through parcels by name() and return through valueOf, so both sides
		 * must use the same constant names.
		 */
		ASSET, FILE, URL, STREAM;

		/**
		 * A stream has no end and no length, so it is never cached.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Maps a track type of the resource arrays ("asset", "file", "url", "stream") to its
		 * source. Anything else, empty or null, is an asset.
		 */
		public static Source fromTrackType(final String type) {
			// equalsIgnoreCase returns false for null, so a null type falls through to ASSET;
			// "URL" and "Url" both give URL.
			if ("file".equalsIgnoreCase(type)) {
				return FILE;
			} else if ("url".equalsIgnoreCase(type)) {
				return URL;
			} else if ("stream".equalsIgnoreCase(type)) {
				return STREAM;
			}
			return ASSET;
		}
	}

	/** The placeholder that empty() returns. */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String uri;
	public String title;
	public String description;
	/**
	 * album, artist and year stay null after the public constructor until a caller sets them.
	 */
	public String album;
	public String artist;
	public String year;
	public Source source;

	public AudioItem(final String uri, final String title, final String description, final Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	protected AudioItem(final Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		String sourceName = in.readString();
		// A null source was written as a null string and comes back null; a name that matches no
		// constant makes valueOf throw.
		source = sourceName != null ? Source.valueOf(sourceName) : null;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * The shared placeholder for "no item" (uri "").
	 */
	public static AudioItem empty() {
		// Every call returns the same instance, so changing its public fields changes it for every
		// caller.
		return EMPTY;
	}

	/**
	 * True when both are the same object, or both are non-null with the same uri (ignoring case
	 * and surrounding blanks).
	 */
	public static boolean isSame(final AudioItem a, final AudioItem b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		// Example: " Sounds/Cat.MP3 " and "sounds/cat.mp3" count as the same item.
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/**
	 * The uri without surrounding blanks; null gives "".
	 */
	public static String normalizeUri(final String uri) {
		return uri == null ? "" : uri.trim();
	}

	/**
	 * Only URL items are downloaded into the cache.
	 */
	public boolean isCacheable() {
		return source == Source.URL;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/**
	 * True for items from the network, whose address is worth naming (e.g. in shared text).
	 */
	public boolean hasSourceLabel() {
		return source == Source.URL || source == Source.STREAM;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Unlike isSame, uri is compared exactly here, so a difference in case or surrounding
		// blanks makes two items unequal.
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
				&& source == other.source;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal items always get equal
		// hashes.
		return java.util.Arrays.hashCode(new Object[] {uri, title, description, album, artist, year, source});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// Must stay in the order the Parcel constructor reads; the source is written as its name,
		// or null.
		dest.writeString(source != null ? source.name() : null);
	}
}
