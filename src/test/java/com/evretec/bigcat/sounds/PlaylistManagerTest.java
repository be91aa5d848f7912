/*
 * Calls the playlist manager's onHandleIntent directly and records two traces: the short names of
 * the broadcasts it sends, and each status string it writes to its shared preferences. handle
 * clears the broadcast list, runs one intent and idles the main looper so that queued local
 * broadcasts are delivered before the list is copied. The manager's current playlist and the
 * broadcast manager are static, so listen resets both before each test.
 */
package com.evretec.bigcat.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of the manager's actions and broadcasts. Without its trailing dot it also names the
	 * preferences file that holds the load status.
	 */
	private static final String P = "com.evretec.bigcat.sounds.Audio366373.PlaylistManager.";
	private static final String X = "com.evretec.bigcat.sounds.PlaylistManager.extra.";
	private static final String FILE = "Audio366373_playlist.json";
	/**
	 * One day in milliseconds, used as the load's maximum age.
	 */
	private static final long DAY = 86400000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * The status values in the order they were written, captured by the preference listener below.
	 */
	private final List<String> statuses = new ArrayList<>();
	/** Held here: preferences keep their listeners weakly. */
	private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
			(prefs, key) -> statuses.add(prefs.getString(key, null));

	/** A manager whose file reads are interrupted by a CANCEL, as from the main thread mid-load. */
	public static class CancelledWhileReading extends Audio366373_PlaylistManager {
		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			// Every file the manager opens first delivers a CANCEL with start id 2 on the same
			// thread, so the job in progress sees a cancel as soon as it opens a file.
			onStartCommand(new Intent(P + "action.CANCEL"), 0, 2);
			return super.openFileInput(name);
		}
	}

	@Before
	public void listen() throws Exception {
		// Statics outlive a test: receivers of activities started by earlier tests would still hear
		// the manager (and change its playlist), so each test gets a fresh local broadcast manager.
		Launcher.forgetBroadcastReceivers();
		Audio366373_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(X + "STATUS");
				// Strips the prefix plus "broadcast." (10 characters) and appends any STATUS
				// extra, giving entries such as "PLAYLIST_NOT_LOADED STALE".
				broadcasts.add(intent.getAction().substring(P.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
		app.getSharedPreferences(P.substring(0, P.length() - 1), 0).registerOnSharedPreferenceChangeListener(statusListener);
	}

	private Audio366373_PlaylistManager manager(Class<? extends Audio366373_PlaylistManager> managerClass) {
		// create() runs onCreate without delivering any start, so intents are fed in by hand
		// through handle.
		return Robolectric.buildService(managerClass).create().get();
	}

	private List<String> handle(Audio366373_PlaylistManager manager, Intent intent) {
		broadcasts.clear();
		manager.onHandleIntent(intent);
		// Local broadcasts are delivered on the main looper, so idling it fills broadcasts before
		// the copy is taken.
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(broadcasts);
	}

	private static Intent load(long maxAge) {
		// A LOAD of the test file that rejects a saved copy older than maxAge. As the test below
		// shows, 0 removes the age limit.
		return new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	private static Intent expand(String filename) {
		// An EXPAND built from the app's four track resource arrays, saved afterwards under the
		// given filename.
		return new Intent(P + "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio366373_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio366373_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio366373_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio366373_track_types)
				.putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private static Playlist current(String name) {
		// Installs an empty list with the id the manager expands into, so fields set on it, such
		// as version, can be checked after a save and a load.
		Playlist playlist = new Playlist.Expander("Audio366373/playlist_0", name).build();
		Audio366373_PlaylistManager.setCurrentPlaylist(playlist);
		return playlist;
	}

	private void write(String json) throws Exception {
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	@Test
	public void expandSavesTheResourceListAndAFreshLoadRebuildsIt() throws Exception {
		Audio366373_PlaylistManager manager = manager(Audio366373_PlaylistManager.class);
		// The version is set before expanding and must still read "7" after the later load.
		current("Big cats").version = "7";
		AudioService player = Robolectric.buildService(SoundboardService.class).create().get();
		// A PLAY request for row 3 of a list the player does not have yet. It must wait until the
		// expand supplies the list.
		player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.evretec.bigcat.sounds.extra.TRACK_INDEX", 3)
				.putExtra("com.evretec.bigcat.sounds.extra.PLAYLIST_ID", "Audio366373/playlist_0"), 0, 1);

		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expand(FILE)));
		assertEquals("a play waiting for the list gets the expanded one", "Cheetah purr", player.getTrackTitle());
		assertEquals(LoadStatus.SAVED, Audio366373_PlaylistManager.readStatus(app));
		Playlist expanded = Audio366373_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("Lion roar", "Tiger growl", "Leopard snarl", "Cheetah purr"),
				Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getItem(2).title, expanded.getItem(3).title));

		// Leaving the screen saves the list as it stands.
		expanded.setCurrentIndex(2);
		expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// SAVE writes the list with row 2 current and repeat-all, and the load must bring both
		// back.
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(manager, new Intent(P + "action.SAVE").putExtra(X + "FILENAME", FILE)));

		// Clearing the current list makes the load read the file instead of reusing the list in
		// memory.
		Audio366373_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(manager, load(DAY)));
		assertEquals(LoadStatus.FRESH, Audio366373_PlaylistManager.readStatus(app));
		Playlist loaded = Audio366373_PlaylistManager.getCurrentPlaylist();
		assertEquals(expanded.items, loaded.items);
		assertEquals(Arrays.asList("Audio366373/playlist_0", "Big cats", "7", "sounds", 2, Playlist.RepeatMode.ALL_TRACKS),
				Arrays.asList(loaded.id, loaded.name, loaded.version, loaded.folder, loaded.getCurrentIndex(), loaded.repeatMode));
	}

	@Test
	public void loadReportsWhyAFileIsNotLoaded() throws Exception {
		Audio366373_PlaylistManager manager = manager(Audio366373_PlaylistManager.class);
		// With no file yet the result is NOT_FOUND, both in the broadcast and in the stored
		// status.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(manager, load(DAY)));
		assertEquals(LoadStatus.NOT_FOUND, Audio366373_PlaylistManager.readStatus(app));

		new Playlist.Loader(current("Old")).save(app, FILE);
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
		// Backdates savedAt by two days, beyond the one-day limit.
		write(json.put("savedAt", System.currentTimeMillis() - 2 * DAY).toString());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(manager, load(DAY)));
		assertEquals(LoadStatus.STALE, Audio366373_PlaylistManager.readStatus(app));
		// A max age of 0 loads it however old it is.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(manager, load(0)));

		// Cutting the JSON at 40 characters leaves text that no longer parses.
		write(json.toString().substring(0, 40));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, load(DAY)));
		assertEquals(LoadStatus.ERROR_LOADING, Audio366373_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsALoadMidwayAndLaterExpandsSavingNothing() throws Exception {
		new Playlist.Loader(current("Saved")).save(app, FILE);
		Audio366373_PlaylistManager manager = manager(CancelledWhileReading.class);
		statuses.clear();

		// The cancel is reported as an ERROR broadcast rather than a not-loaded one.
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(manager, load(DAY)));
		// The loader stopped: the load never counted as fresh.
		assertEquals(Arrays.asList("LOADING", "CANCELLED_LOADING"), statuses);

		// An expand on the same manager is cancelled as well, and the file it would have saved is
		// never created.
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(manager, expand("other.json")));
		assertFalse(app.getFileStreamPath("other.json").exists());
	}
}
