/*
 * Holds one track's title together with the integer figures a Shoutcast status page reports. The
 * name is fixed at construction. The counters are public mutable fields that the parser fills in
 * after constructing the object. A single shared instance with name "" stands for "nothing found".
 */
package com.evretec.bigcat.sounds;

/**
 * Metadata of a track, as found by a TrackInfoTask. For a live stream it holds the figures of the
 * server's status page; for an asset or a file only the name (the title tag) is filled.
 */
public class TrackMetadata {

	/** The shared "no usable metadata" instance; callers compare against it by identity. */
	private static final TrackMetadata EMPTY = new TrackMetadata("");

	/** Song or track title; never null. */
	private final String name;

	/** Stream status: 1 when the stream is online, 0 when it is not. */
	public int online;

	/** Listeners connected now. */
	public int currentListeners;

	/** Distinct listeners connected now. */
	public int uniqueListeners;

	/** Most listeners connected at one time. */
	public int peakListeners;

	/** Listener slots the server allows. */
	public int maxListeners;

	/** Bitrate of the stream in kbit/s. */
	public int bitrate;

	/**
	 * @param name
	 *            the track's name; null is kept as ""
	 */
	public TrackMetadata(String name) {
		this.name = name != null ? name : "";
	}

	/**
	 * @return the single instance that stands for "nothing found"
	 */
	public static TrackMetadata empty() {
		// Every call returns the same object. Its public counters are therefore shared by everyone
		// holding the empty result, and they keep their default of 0 only while nobody writes to
		// them.
		return EMPTY;
	}

	/**
	 * @return the song or track title, "" when there is none
	 */
	public String getName() {
		return name;
	}
}
