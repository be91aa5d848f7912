/*
 * Plays one playlist track at a time, building a fresh MediaPlayer for every track and preparing
 * it asynchronously. Commands arrive as start intents on the main thread, and the player's
 * prepared, completion and error callbacks move the state machine. Every state change goes out as
 * a STATE_CHANGED broadcast that carries the player type. A play request naming a playlist that is
 * not loaded parks the service in the static waitingService slot and fires the request's load
 * intent. handOver later posts the loaded playlist back to the main thread and plays the parked
 * index.
 */
package com.evretec.bigcat.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service that plays the items of a playlist with a MediaPlayer. Clients bind it, hand it a
 * playlist, and send the play, pause, stop, previous and next actions to getClass(). Changes are
 * told through local broadcasts (STATE_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * States of the player. The name is sent as the STATE extra of STATE_CHANGED.
	 */
	enum State { IDLE, PREPARING, PLAYING, PAUSED, STOPPED }

	/**
	 * The service waiting for a playlist by id (a download-and-play request that arrived with no
	 * playlist). Written on the main thread, read on the playlist manager's worker thread.
	 */
	private static volatile AudioService waitingService;

	/**
	 * Set by clients every time they hand over a playlist.
	 */
	public int playbackState;

	private Playlist playlist;

	/**
	 * When true, a playlist handed over through setPlaylist starts playing its current track.
	 * Clients turn it off, so handing over a playlist never starts sound by itself.
	 */
	private boolean autoStart;

	/**
	 * Null before the first play and after stop, fail and onDestroy; each track gets a new
	 * instance, and callbacks from an older one are ignored by comparing against this field.
	 */
	MediaPlayer mediaPlayer;

	private State state = State.IDLE;

	/**
	 * The item loaded in the player, and its index in the playlist when it was loaded.
	 */
	private AudioItem currentItem;
	/**
	 * -1 until the first play; lets play tell a resume of the paused track apart from a request
	 * for another one.
	 */
	private int playerIndex = -1;

	/**
	 * Position (ms) kept when pausing; 0 after a stop or a new track.
	 */
	private int savedPosition;

	/**
	 * Repeat mode used while there is no playlist; handed to every playlist set.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	/**
	 * PLAYER_TYPE extra of the last bind or play intent, sent back with STATE_CHANGED.
	 */
	private int playerType = 1;

	/**
	 * Playlist id and track index of a play request waiting for its playlist.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	private Handler handler;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound to the main looper so handOver applies playlist changes on the same thread as the
		// commands and the player callbacks.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A PLAYER_TYPE extra replaces the remembered type; without one, the previous value stays.
		if (intent != null) playerType = intent.getIntExtra("com.evretec.bigcat.sounds.extra.PLAYER_TYPE", playerType);
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// The action getters never return null, so comparing from their side also handles an
		// intent with no action.
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra("com.evretec.bigcat.sounds.extra.PLAYER_TYPE", playerType);
			int index = intent.getIntExtra("com.evretec.bigcat.sounds.extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra("com.evretec.bigcat.sounds.extra.PLAYLIST_ID");
			// Example: with playlist "a" loaded, a request for "b" waits for loading, while a
			// request for "a", or one with no PLAYLIST_ID, plays the index straight away.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist is not here yet: ask the playlist manager to load it, and play once
				// onPlaylistLoaded or onPlaylistExpanded hands it over.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				// Only one request can wait: a later one overwrites the id, the index and the
				// waiting service.
				waitingService = this;
				PendingIntent loadIntent = intent.getParcelableExtra("com.evretec.bigcat.sounds.extra.PLAYLIST_LOAD_INTENT");
				// Without a load intent, the request stays pending until a load of that id reports
				// through onPlaylistLoaded or onPlaylistExpanded.
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						broadcastError(e.getMessage());
					}
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				// The index before the move lets changeTrack do nothing when the move left the
				// current index where it was.
				int index = playlist.getCurrentIndex();
				playlist.moveToPrevious();
				changeTrack(index);
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				changeTrack(index);
			}
		}
		// Not sticky: the system does not restart the service after its process is killed; a null
		// intent is still handled above.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared only if it still points here, so a handOver posted earlier finds the slot
		// changed and does nothing.
		if (waitingService == this) waitingService = null;
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Told by the playlist manager (on its worker thread) that a playlist was loaded.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Told by the playlist manager (on its worker thread) that a playlist was expanded.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Gives the playlist to the service waiting for its id, and plays the waiting track on the
	 * main thread.
	 */
	private static void handOver(final Playlist newPlaylist) {
		// Read once into a local, because the field can change on the main thread between the
		// check and the post.
		final AudioService service = waitingService;
		// A playlist without an id cannot match a pending request, so it is ignored.
		if (service == null || newPlaylist == null || newPlaylist.id == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again on the main thread, because the request may have been replaced or
				// the service destroyed after the post; a playlist with another id leaves the
				// request waiting.
				if (waitingService != service || !newPlaylist.id.equals(service.pendingPlaylistId)) return;
				waitingService = null;
				service.pendingPlaylistId = null;
				// With auto-start on, setPlaylist already plays the current index; the play below
				// then asks for pendingTrackIndex, where -1 means the playlist's current track.
				service.setPlaylist(newPlaylist);
				service.play(service.pendingTrackIndex);
			}
		});
	}

	//============================== Actions ==============================

	public String getPlayAction() {
		return "com.evretec.bigcat.sounds.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.evretec.bigcat.sounds.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.evretec.bigcat.sounds.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.evretec.bigcat.sounds.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.evretec.bigcat.sounds.audio.action.NEXT";
	}

	//============================== Playlist ==============================

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands a playlist to the service. What is playing goes on playing; with auto-start on, the
	 * playlist's current track is started.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// The running player and currentItem are left alone, so a new playlist can be set while a
		// track from the old one keeps playing.
		playlist = newPlaylist;
		if (playlist != null && autoStart) play(playlist.getCurrentIndex());
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// While a playlist is set, its own repeat mode is reported rather than the field.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	//============================== State ==============================

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/**
	 * Title of the loaded item, or the "no track" text when nothing is loaded.
	 */
	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public int getSavedPosition() {
		return savedPosition;
	}

	/**
	 * Position (ms) in the loaded track, or -1 when nothing is playing or paused.
	 */
	public int getProgress() {
		// The player is read only in PLAYING or PAUSED, the states in which it exists and has been
		// prepared.
		return state == State.PLAYING || state == State.PAUSED ? mediaPlayer.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == State.PLAYING;
	}

	public boolean isPaused() {
		return state == State.PAUSED;
	}

	/**
	 * True while the service has not started playing anything yet: no track loaded, or the player
	 * preparing one.
	 */
	public boolean isPreparing() {
		return state == State.IDLE || state == State.PREPARING;
	}

	/**
	 * True while the loaded item comes from the network (a URL or a live stream).
	 */
	public boolean isStreaming() {
		return currentItem != null && currentItem.hasSourceLabel();
	}

	/**
	 * Rewinds the loaded item to its start.
	 */
	public void resetPlayback() {
		savedPosition = 0;
		if (playlist != null) playlist.savedPosition = 0;
		if (state == State.PLAYING || state == State.PAUSED) mediaPlayer.seekTo(0);
	}

	//============================== Playback ==============================

	/**
	 * Plays the playlist item at index (-1: the current one). A paused item asked for again is
	 * resumed; any other request starts the item from its beginning.
	 */
	void play(int index) {
		if (playlist == null) return;
		// -1 stands for the playlist's current index.
		if (index == -1) index = playlist.getCurrentIndex();
		// An index the playlist rejects is ignored, with no broadcast.
		if (!playlist.isPlayable(index)) return;
		AudioItem item = playlist.getItem(index);
		// Resuming needs a paused player, the same index and the same uri. Example: pause track 2,
		// then play(2) resumes where it stopped, while play(3), or a different item now at index
		// 2, starts from the beginning.
		if (state == State.PAUSED && index == playerIndex && AudioItem.isSame(item, currentItem)) {
			mediaPlayer.start();
			setState(State.PLAYING);
			return;
		}

		// The old player is released before the new one is built, so at most one MediaPlayer
		// exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		playerIndex = index;
		currentItem = item;
		savedPosition = 0;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		// TRACK_CHANGED goes out before preparing, so listeners see the new item even if loading
		// it then fails.
		broadcast("com.evretec.bigcat.sounds.broadcast.TRACK_CHANGED");
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "sounds" and uri "cat.mp3" open the asset "sounds/cat.mp3"; an
				// empty or null folder opens "cat.mp3".
				String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// Closed in finally, so the descriptor is not leaked when setDataSource
					// throws.
					fd.close();
				}
			} else {
				// A file path, or the URL of a remote file or stream. A URL item downloaded into
				// the shared audio cache plays from its cached file.
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				// path stays "" unless the item is a URL that the shared "audio_cache.dat" map
				// reports as cached.
				String path = item.isCacheable() && cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
				// A cached path whose file is gone falls back to the item's own uri, so the track
				// is fetched from its source instead.
				mediaPlayer.setDataSource(path.length() > 0 && new File(path).exists() ? path : item.uri);
			}
			// Preparation runs in the background; onPrepared starts the sound and sets PLAYING.
			mediaPlayer.prepareAsync();
			setState(State.PREPARING);
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void pause() {
		// Only a playing track can pause; a pause during preparation is ignored.
		if (state != State.PLAYING) return;
		mediaPlayer.pause();
		// Read after pausing, so the saved position is where the sound stopped; it is copied to
		// the playlist too.
		savedPosition = mediaPlayer.getCurrentPosition();
		if (playlist != null) playlist.savedPosition = savedPosition;
		setState(State.PAUSED);
	}

	private void stop() {
		// With nothing loaded there is nothing to stop and no STOPPED broadcast; currentItem is
		// kept, so the title can still be shown after a stop.
		if (mediaPlayer == null) return;
		releasePlayer();
		savedPosition = 0;
		if (playlist != null) playlist.savedPosition = 0;
		setState(State.STOPPED);
	}

	/**
	 * After previous or next has moved the playlist from oldIndex: a player that was running
	 * plays the new current track; otherwise only the list's current row has moved.
	 */
	private void changeTrack(int oldIndex) {
		int index = playlist.getCurrentIndex();
		if (index == oldIndex) return;
		// A playing or preparing player follows the move; a paused or stopped one stays where it
		// is.
		if (state == State.PLAYING || state == State.PREPARING) {
			play(index);
		} else {
			broadcast("com.evretec.bigcat.sounds.broadcast.TRACK_CHANGED");
			// Sends the unchanged state again so listeners refresh their display for the moved
			// row.
			setState(state);
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * The loaded item could not be played: the player is dropped and the error broadcast.
	 */
	private void fail() {
		releasePlayer();
		setState(State.STOPPED);
		broadcastError(getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Ignores callbacks from a player that a later play has replaced.
		if (player != mediaPlayer) return;
		player.start();
		setState(State.PLAYING);
	}

	/**
	 * End of a track: the playlist's repeat mode decides what comes next (the same track, the
	 * next one, wrapping round, or a stop after the last).
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		if (player != mediaPlayer) return;
		// advance returns false when the repeat mode allows no next track, so playback stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (player == mediaPlayer) fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	//============================== Broadcasts ==============================

	private void setState(State newState) {
		state = newState;
		Intent intent = new Intent("com.evretec.bigcat.sounds.broadcast.STATE_CHANGED");
		intent.putExtra("com.evretec.bigcat.sounds.extra.STATE", state.name());
		intent.putExtra("com.evretec.bigcat.sounds.extra.PLAYER_TYPE", playerType);
		send(intent);
	}

	private void broadcast(String action) {
		send(new Intent(action));
	}

	private void broadcastError(String message) {
		Intent intent = new Intent("com.evretec.bigcat.sounds.broadcast.ERROR");
		intent.putExtra("com.evretec.bigcat.sounds.extra.ERROR_MESSAGE", message);
		send(intent);
	}

	private void send(Intent intent) {
		// LocalBroadcastManager matches each category of the intent against the receiver's filter,
		// so every receiver's filter must list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
