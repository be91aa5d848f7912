/*
 * Loads a playlist file, extends the current playlist with tracks taken from resource string
 * arrays, and saves playlists, each on the IntentService worker thread one intent at a time. Every
 * step records a LoadStatus both in the volatile status field and in SharedPreferences named by
 * KEY_PREFIX, so the static helpers such as readStatus and isExpanding can report progress to
 * other components. Results leave as local broadcasts. A successful load or expansion replaces the
 * static currentPlaylist and notifies AudioService. Cancel intents are caught in onStartCommand on
 * the main thread, which flags the running loader or expander; onHandleIntent checks those flags
 * once the work returns.
 */
package com.evretec.bigcat.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.evretec.bigcat.sounds.Playlist.Expander.ExpanderState;
import com.evretec.bigcat.sounds.Playlist.Loader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio366373_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance. It is replaced after a successful load or
	 * expansion, and is the input for both expanding and saving.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them and cancel them from the main thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;

	/**
	 * Set only by a cancel intent. It is checked after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	// intent extras use a prefix without the "Audio366373" part
	private static final String PREFIX = "com.evretec.bigcat.sounds.", 
			                          BASE_PREFIX = PREFIX + "Audio366373.",
		                                KEY_PREFIX = BASE_PREFIX +"PlaylistManager"               ,
			                    		 ACTION_LOAD = KEY_PREFIX + ".action.LOAD",
			                    	       ACTION_SAVE = KEY_PREFIX + ".action.SAVE",
			                    	     ACTION_CANCEL = KEY_PREFIX + ".action.CANCEL",
			                          ACTION_EXPAND = KEY_PREFIX + ".action.EXPAND",
			                     BROADCAST_PREFIX = KEY_PREFIX + ".broadcast.",
		                          BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"             ,
			                        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			                        BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			                         BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			                          BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			                            STATUS = "STATUS",
			                        EXTRA_PREFIX                   = PREFIX + "PlaylistManager.extra.",
			                        EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS",
			                             FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID",
			                           TITLES_RES_ID               = EXTRA_PREFIX + "TITLES_RES_ID",
			                             DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			                             TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			                        FILENAME                       = EXTRA_PREFIX + "FILENAME",
			                        PLAYLIST_ID                    = EXTRA_PREFIX + "PLAYLIST_ID",
			                        SAVE_AFTER_EXPANDING           = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
			                        MAX_AGE_MILLISECS              = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public Audio366373_PlaylistManager() {
		super("Audio366373_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeMillis > 0. An intent with no max age extra gets the one-day default instead.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio366373_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	// private
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.Loader();
		
		if (loader != null) {
			try {
				// The start time is taken before loading, so age is measured from when the request
				// began. For example, if the file timestamp is 2000 ms before start and
				// maxAgeMillis is 1000, age is 2000 > 1000 and the result is STALE. A negative
				// age, from a timestamp after the start, is also treated as stale.
				long whenStarted = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader leaves playlist null and sets no status here. The caller then
				// reports CANCELLED_LOADING.
				if (!loader.isCancelled() && loader.state != LoaderState.FAILED) {
					long age = (whenStarted - loader.timestamp);
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = new Playlist(loader, this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.state == LoaderState.FAILED) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by saveStatus, which may have been written by another instance.
	 * Returns UNKNOWN when no status was ever stored.
	 */
	static LoadStatus readStatus(final ContextWrapper cw) {
		LoadStatus loadStatus = LoadStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				loadStatus = LoadStatus.valueOf(prefs.getString(STATUS, LoadStatus.UNKNOWN.name()));
			}
		} 
		return loadStatus;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio366373_PlaylistManager.currentPlaylist = playlist;
	}
	// private
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts true, so every path that does not finish loader.save ends in ERROR_SAVING with an
		// error broadcast. Those paths are a null playlist, a null or empty filename, and an
		// IOException.
		boolean wasErrorSaving = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				wasErrorSaving = false;
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (wasErrorSaving) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	// private
	private void setStatus(final LoadStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	// private
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// private
	private void saveStatus(final String key, final LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the following
				// broadcast goes out.
				ed.commit();
			}
		}
		return;
	}

	// private
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These three checks use the persisted status, not the state of any running instance.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return (readStatus(cw) == LoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		LoadStatus loadStatus = readStatus(cw);
		return (loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		LoadStatus loadStatus = readStatus(cw);
		return (loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent reaches onHandleIntent, because every result path
		// broadcasts through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save in progress is not flagged as
		// cancelled. A pending or running load or expansion is cancelled.
		if (this.status != LoadStatus.SAVING && loader != null 
			&& (loader.state == LoaderState.PENDING || loader.state == LoaderState.RUNNING)) {
			loader.state = LoaderState.CANCELLED;
		} 
		if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// If the extra is absent, the max age defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				if (filename != null) {
					if (!"".equals(filename)) {
						playlist = loadPlaylist(filename, maxAgeMillis);

						// Any cancel flag takes precedence over a playlist that was actually
						// built, and that playlist is then dropped.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(LoadStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so a receiver
								// calling getCurrentPlaylist gets the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(FILENAME, filename);
								broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							} 
						} else {
							// Reached when the load gave no playlist and was not cancelled.
							// loadPlaylist has already stored STALE, NOT_FOUND or ERROR_LOADING,
							// and that status travels in EXTRA_STATUS.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(LoadStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename,  null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0)
							, titlesResId = intent.getIntExtra(TITLES_RES_ID, 0)
							, descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0)
							, trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// Saving after expansion needs both the flag and a filename that is not empty.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false))
							;
					Playlist result         = null;
					// Starts true, so a null result without a cancellation, for example when
					// Resources is null, is reported as ERROR_EXPANDING.
					boolean       wasError  = true;

					if (cancelled) {
						wasError = false;
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander takes the current playlist's id, name and metadata.
							// It then appends tracks from four arrays read position by position,
							// and build returns a new Playlist.
							expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] filePaths     = res.getStringArray(filesResId)
										, titles       = res.getStringArray(titlesResId)
										, descriptions = res.getStringArray(descriptionsResId)
										, trackTypes   = res.getStringArray(trackTypesResId)
										;
								expander.description = playlistToExpand.description;
								expander.source = playlistToExpand.source;
								expander.category = playlistToExpand.category;
								expander.version = playlistToExpand.version;
								result = expander.addTracks(filePaths, titles, descriptions, trackTypes)
									.build();
							} 
						} 
					} 

					// A cancellation seen after build wins over a non-null result, so a cancelled
					// expansion never replaces currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						wasError = false;
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						wasError = false;
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, matching the
							// load path.
							currentPlaylist = result;
							broadcastIntent.putExtra(PLAYLIST_ID, result.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save that follows overwrites EXPANDED with SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} 
					if (wasError) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to send, so the error broadcast
					// carries neither extra.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, but only when the playlist and filename
				// are usable. It sets ERROR_SAVING otherwise.
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// This runs on the main thread when the intent arrives, not after earlier queued intents.
		// That lets it flag a load or expansion already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId); 
	}
}
