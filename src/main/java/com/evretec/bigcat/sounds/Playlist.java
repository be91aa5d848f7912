/*
 * Holds an ordered list of AudioItems plus a current index, which advance and moveToPrevious move
 * according to the repeat mode. A playlist is made in one of two ways: Expander.build turns
 * resource-array rows into items with the first one current, or Loader.load parses a JSON file
 * written by Loader.save, after which the public constructor copies the loaded result. Both
 * builders run on the caller's thread and check a volatile flag between items, so another thread
 * can stop them part way. The getters treat any index outside 0..size-1, including -1, as no item.
 */
package com.evretec.bigcat.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with a current index and repeat and shuffle modes. Expander builds one from
 * the resource arrays; Loader saves one to a JSON file in the app's files folder and reads it back.
 */
public class Playlist {

	/** Folder of the bundled assets; an ASSET item's uri is relative to it. */
	public static final String DEFAULT_FOLDER = "sounds";

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum Origin { MANUAL }

	/**
	 * MANUAL is the "next" control; AUTOMATIC is the end of a track.
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * Identity used by matches; the other metadata fields are carried through save, load and copy
	 * without being read here.
	 */
	public String id;
	public String name;
	public Origin origin;
	public String folder;
	public String owner;
	public String description;
	public String source;
	public String category;
	public String version;
	public String state;
	public String reference;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Final, so copy and the builders append to it rather than replacing it.
	 */
	public final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Playback position in the current track, in ms. */
	public int savedPosition;

	/**
	 * setCurrentIndex does not check the range; readers go through getItem, which returns null for
	 * any index out of range.
	 */
	private int currentIndex = -1;

	/**
	 * Only Loader and Expander create empty instances, which they then fill.
	 */
	private Playlist() {
	}

	/**
	 * Rebuilds the playlist that the loader has finished loading.
	 */
	public Playlist(final Loader loader, final Context context) {
		// The loader's items are appended to this new list, so the same AudioItem objects are
		// shared while later changes to either list do not show in the other.
		copy(loader.playlist, this);
	}

	/**
	 * Whether the activity keeps its playlist saved through its own playlist manager: true when the
	 * manifest declares the service "&lt;activity class&gt;_PlaylistManager" in the activity's
	 * package. Without one the activity builds its list from the resource arrays each time.
	 */
	public static boolean hasSavedPlaylist(final Context context) {
		try {
			// getServiceInfo throws NameNotFoundException when the manifest has no such service;
			// for an activity class x.Main the lookup is for x.Main_PlaylistManager in the
			// context's package.
			context.getPackageManager().getServiceInfo(
					new ComponentName(context, context.getClass().getName() + "_PlaylistManager"), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void checkState() {
		// Nothing to check: the callers imply no state to verify.
	}

	/**
	 * Items are appended, so the target must start empty to end up as an exact copy; savedPosition
	 * is not copied.
	 */
	private static void copy(final Playlist from, final Playlist to) {
		to.id = from.id;
		to.name = from.name;
		to.origin = from.origin;
		to.folder = from.folder;
		to.owner = from.owner;
		to.description = from.description;
		to.source = from.source;
		to.category = from.category;
		to.version = from.version;
		to.state = from.state;
		to.reference = from.reference;
		to.repeatMode = from.repeatMode;
		to.shuffleMode = from.shuffleMode;
		to.items.addAll(from.items);
		to.currentIndex = from.currentIndex;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Other is non-null and has the same id.
	 */
	public boolean matches(final Playlist other) {
		// Two playlists that both have a null id count as matching.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(final int index) {
		// Both -1 and size() fail this check, so on an empty list every index is invalid.
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an invalid index.
	 */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The index is valid and its item has a uri.
	 */
	public boolean isPlayable(final int index) {
		AudioItem item = getItem(index);
		// An empty uri counts as not playable, the same as a null one.
		return item != null && item.uri != null && !item.uri.isEmpty();
	}

	public String getItemUri(final int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves the current index on and says whether there is a track to play there. At the end of
	 * a track (AUTOMATIC), ONE_TRACK stays on the same track. After the last track, ALL_TRACKS
	 * wraps to the first; otherwise the index stays where it is and false is returned.
	 */
	public boolean advance(final AdvanceMode mode) {
		// ONE_TRACK applies only at the end of a track; a manual next moves on as it does with
		// OFF, and with no current track this returns false.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return isValidIndex(currentIndex);
		}
		// This also covers currentIndex -1: with at least one item, the first call moves to 0 and
		// returns true.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		// With 3 tracks at index 2, ALL_TRACKS gives 0 and true; any other mode keeps 2 and
		// returns false. An empty list always returns false and leaves the index unchanged.
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track; at the first, wraps to the last with ALL_TRACKS, else stays.
	 */
	public void moveToPrevious() {
		// From 0, or from -1, OFF and ONE_TRACK stay put; with ALL_TRACKS and 3 items, either one
		// moves to 2.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		}
	}

	/**
	 * Saves a playlist to a JSON file, with the time of saving, and loads it back. It runs on the
	 * caller's thread; a load can be cancelled from another thread by setting state to CANCELLED,
	 * which is checked between items.
	 */
	public static class Loader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		/**
		 * Volatile because another thread writes CANCELLED; save never checks it, only load does.
		 */
		public volatile LoaderState state = LoaderState.PENDING;

		/** When the loaded file was saved (epoch ms). */
		public long timestamp;

		/**
		 * Set by the saving constructor, or by load only after the whole file has been read; the
		 * Playlist(Loader, Context) constructor reads it from here.
		 */
		private Playlist playlist;

		/**
		 * A loader to load with.
		 */
		public Loader() {
		}

		/**
		 * A loader to save the given playlist with.
		 */
		public Loader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Writes the playlist to the named file in the app's files folder.
		 */
		public void save(final Context context, final String filename) throws IOException {
			// The state ends as FINISHED or FAILED; every failure is rethrown after the state has
			// been set.
			state = LoaderState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				// load reads savedAt with getLong, so a file without it is treated as damaged.
				json.put("savedAt", System.currentTimeMillis());
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the file, and optString with a null fallback gives them back as null on load.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				// Enums are stored by name and read back with valueOf, so renaming a constant
				// makes older files load as damaged.
				json.put("origin", playlist.origin != null ? playlist.origin.name() : null);
				json.put("folder", playlist.folder);
				json.put("owner", playlist.owner);
				json.put("description", playlist.description);
				json.put("source", playlist.source);
				json.put("category", playlist.category);
				json.put("version", playlist.version);
				json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("uri", item.uri);
					jsonItem.put("title", item.title);
					jsonItem.put("description", item.description);
					jsonItem.put("album", item.album);
					jsonItem.put("artist", item.artist);
					jsonItem.put("year", item.year);
					jsonItem.put("source", item.source != null ? item.source.name() : null);
					items.put(jsonItem);
				}
				json.put("items", items);

				// MODE_PRIVATE replaces any existing file of that name, and the whole JSON text is
				// written in a single call.
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// Wrapped so that callers only have to handle IOException.
				throw new IOException("Cannot write playlist " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * Reads the named file back. A missing file raises FileNotFoundException, a damaged one
		 * IOException; both leave the state FAILED. A cancelled load returns with no playlist.
		 */
		public void load(final Context context, final String filename) throws IOException {
			// A loader cancelled before it starts does nothing; its state stays CANCELLED and its
			// playlist unchanged.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				FileInputStream in = context.openFileInput(filename);
				try {
					// The whole file is read into memory first, because JSONObject parses a
					// complete String.
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}

				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// Fields are filled into a separate object, which is published only at the end, so
				// a cancelled or failed load leaves the previous playlist and timestamp in place.
				Playlist loaded = new Playlist();
				long savedAt = json.getLong("savedAt");
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				String origin = json.optString("origin", null);
				// valueOf throws IllegalArgumentException on an unknown name, which the catch
				// below reports as a damaged file.
				loaded.origin = origin != null ? Origin.valueOf(origin) : null;
				loaded.folder = json.optString("folder", null);
				loaded.owner = json.optString("owner", null);
				loaded.description = json.optString("description", null);
				loaded.source = json.optString("source", null);
				loaded.category = json.optString("category", null);
				loaded.version = json.optString("version", null);
				String repeatMode = json.optString("repeatMode", null);
				loaded.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
				String shuffleMode = json.optString("shuffleMode", null);
				loaded.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
				// items is required; getJSONArray throws JSONException when it is missing or is
				// not an array.
				JSONArray items = json.getJSONArray("items");
				for (int n = 0; n < items.length(); n++) {
					// The return leaves the state as the cancelling thread set it, and leaves
					// playlist untouched.
					if (isCancelled()) {
						return;
					}
					JSONObject jsonItem = items.getJSONObject(n);
					String source = jsonItem.optString("source", null);
					AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
							jsonItem.optString("description", null), source != null ? AudioItem.Source.valueOf(source) : null);
					item.album = jsonItem.optString("album", null);
					item.artist = jsonItem.optString("artist", null);
					item.year = jsonItem.optString("year", null);
					loaded.items.add(item);
				}
				// currentIndex is required, but it is not checked against the number of items
				// read.
				loaded.currentIndex = json.getInt("currentIndex");
				// A final check, so that a cancel arriving during the last item still prevents
				// publishing.
				if (isCancelled()) {
					return;
				}
				playlist = loaded;
				timestamp = savedAt;
				state = LoaderState.FINISHED;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Damaged playlist " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}
	}

	/**
	 * Builds a playlist from the four resource arrays (files, titles, descriptions, track types),
	 * with the identity and modes its caller sets. build() runs on the caller's thread and can be
	 * cancelled from another thread with cancel(), which is checked between items.
	 */
	public static class Expander {

		/**
		 * FROM_RESOURCES marks an expansion that the activity does itself, straight from the
		 * resource arrays.
		 */
		public enum ExpanderState { PENDING, RUNNING, FROM_RESOURCES, FINISHED, CANCELLED }

		public String id;
		public String name;
		public Origin origin;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String owner;
		public String description;
		public String source;
		public String category;
		public String version;
		/**
		 * Volatile so that a cancel, or a read of the state from another thread, sees the latest
		 * value.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;

		/**
		 * build checks this flag rather than state, so a state written by other code never stops a
		 * build; only cancel does.
		 */
		private volatile boolean cancelled;

		/** Tracks to build, each {file, title, description, track type}. */
		private final List<String[]> tracks = new ArrayList<String[]>();

		/**
		 * An expander for the given context's playlist, owned by the context's class.
		 */
		public Expander(final Context context) {
			// This constructor leaves id and name null; the (id, name) constructor leaves owner
			// null instead.
			owner = context.getClass().getName();
		}

		public Expander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Replaces the tracks with those of the four arrays.
		 */
		public Expander setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			// Clears first, so calling this twice does not double the list.
			tracks.clear();
			return addTracks(files, titles, descriptions, trackTypes);
		}

		/**
		 * Appends one track per file; a title, description or type missing from its array is
		 * empty.
		 */
		public Expander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			// The files array alone sets the count; entries in the other arrays beyond its length
			// are ignored.
			for (int n = 0; n < files.length; n++) {
				tracks.add(new String[] {files[n], at(titles, n), at(descriptions, n), at(trackTypes, n)});
			}
			return this;
		}

		private static String at(final String[] array, final int n) {
			// For example, with titles of length 2 and n = 3, the title is "" rather than an
			// exception; a null array or a null entry also gives "".
			return array != null && n < array.length && array[n] != null ? array[n] : "";
		}

		/**
		 * Stops a build in progress (or one not yet begun).
		 */
		public void cancel() {
			// The flag is what build checks; the state is set too, so observers see the cancel
			// right away.
			cancelled = true;
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * The playlist of the tracks, in the default folder with the first track current; null
		 * when cancelled.
		 */
		public Playlist build() {
			// The early return leaves the state as cancel set it, which is CANCELLED.
			if (cancelled) {
				return null;
			}
			state = ExpanderState.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.origin = origin;
			// The folder is always the asset folder, whatever the caller set.
			playlist.folder = DEFAULT_FOLDER;
			playlist.owner = owner;
			playlist.description = description;
			playlist.source = source;
			playlist.category = category;
			playlist.version = version;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			for (String[] track : tracks) {
				// Checked before each item, so a cancel stops the build within one item.
				if (cancelled) {
					state = ExpanderState.CANCELLED;
					return null;
				}
				// track[3] may be "" when trackTypes was short or null.
				playlist.items.add(new AudioItem(track[0], track[1], track[2], AudioItem.Source.fromTrackType(track[3])));
			}
			// The first track is current, or -1 for an empty list, so advance on an empty result
			// returns false.
			playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
			// A final check, so that a cancel arriving after the last item still returns null
			// instead of a finished playlist.
			if (cancelled) {
				state = ExpanderState.CANCELLED;
				return null;
			}
			state = ExpanderState.FINISHED;
			return playlist;
		}
	}
}
