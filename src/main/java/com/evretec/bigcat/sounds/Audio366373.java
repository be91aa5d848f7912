package com.evretec.bigcat.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio activity for "<i>366373</i>".
 */
public class Audio366373 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //---------- Services, receivers, and tasks ----------
    /** Bound audio service handling playback for this activity. */
    private AudioService         audioService;

    /** Broadcast receiver for broadcasts from audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Bound cache service for this activity. */
    private AudioCacheService    audioCacheService;

    /** Task used to sync the cache state in a background thread. **/
    private CacheSyncTask        cacheSyncTask;

    /** Broadcast receiver for broadcasts from saving/setting ringtones. */
    private SetRingtoneReceiver  setRingtoneReceiver;

    /** Broadcast receiver for broadcasts from the PlaylistManager. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** An instance of the LocalBroadcastManager, initialized in onCreate(). */
    private LocalBroadcastManager localBroadcastManager;
    //---------- End services and receivers ----------

    //---------- Track info state ----------
    /** Flag indicating whether we are showing track info. */
    boolean              showingTrackInfo;

    /** View shown in the track info dialog. */
    private View         trackInfoView;

    /** Track metadata: title. */
    String               trackInfoTitle;

    /** Track metadata: album. */
    String               trackInfoAlbum;

    /** Track metadata: artist. */
    String               trackInfoArtist;

    /** Track metadata: year. */
    String               trackInfoYear;

    /** Track metadata: Shoutcast info. */
    String               trackInfoShoutcast;

    /** Track metadata: description. */
    String               trackInfoDescription;

    /** Track Info scroll position. */
    int                  trackInfoScrollY;

    /** Item we are getting metadata for. */
    AudioItem            pendingTrackInfoItem;

    /** The task we are using to get metadata for pendingTrackInfoItem. */
    TrackInfoTask        trackInfoTask;

    /** Last error HTML, compared against when getting stream metadata. */
    volatile String      lastErrorHtml;
    //---------- End track info state ----------

    //---------- State ----------
    /** Activity index in the list. */
    int       activityIndex = -1;

    /** Needed to restore provider after configuration change. */
    private boolean   playlistExpandable;

    /** Flag indicating whether to start from first track. */
    private boolean   startFromFirstTrack;

    /** Flag indicating that we are changing configuration. */
    private boolean   configurationChanging;

    /** The request code from a permission request to save an audio resource. */
    private int       pendingRequestCode = -1;

    /** The item index from a permission request to save an audio resource. */
    private int       pendingItemIndex = -1;

    /** Player type from the preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used for repeat mode messages. */
    private Toast     toast = null;

    private int       primaryTextColor = -536870913;

    private int       secondaryTextColor = -536870913;

    /** Dominant toolbar color. */
    private int       toolbarColor;
    //---------- End state ----------

    //---------- UI widgets ----------
    /** The shared RecyclerView used by the list adapter. */
    protected RecyclerView recyclerView;

    /** The layout manager for the RecyclerView. */
    protected LinearLayoutManager layoutManager;

    /** The menu item for the refresh icon in the overflow menu. */
    private MenuItem  refreshMenuItem;

    /** Used to save/restore progress state (i.e., show progress when we restart, if it was active). */
    private boolean   progressActive;

    /** Used to save/restore state (i.e., show/hide refresh icon in the action overflow menu). */
    private boolean   needRefreshAction;
    //---------- End UI widgets ----------

    //---------- Playlist ----------
    /** The Playlist object. */
    private Playlist  playlist;

    private AudioCacheApi playlistLoader;
    //---------- End playlist ----------

    //---------- Service connection ----------
    /** Playback service is bound if true. */
    private boolean serviceBound = false;

    /** Playback service has bind request outstanding if true. */
    private boolean bindRequested = false;
    //---------- End service connection ----------

    //---------- Transport/seek bar ----------
    /** Player transport seek bar. */
    private SeekBar   seekBar;

    /** Time indicator for current position in track. */
    private TextView  currentTimeView;

    /** Track info */
    private TextView  titleView;

    /**
     * Last text passed to setTrackTitle, such as an error message from the audio service; it is
     * saved under StatusText in onSaveInstanceState and pushed back to the title view in onCreate,
     * so it survives recreation.
     */
    private String statusText;
    //---------- End transport/seek bar ----------


    //---------- Ringtone settings ----------
    /** Whether setting the ringtone is enabled. */
    private boolean   ringtoneEnabled = true;

    /** Whether setting a notification sound is enabled. */
    private boolean   notificationEnabled = true;

    /** Whether setting an alarm sound is enabled. */
    private boolean   alarmEnabled = true;
    //---------- End ringtone settings ----------

    //---------- Social ----------
    /** Whether sharing from the context menu is enabled. */
    private boolean   shareEnabled = false;

    /** When true, the share action will be shown as an action (in addition to share option in context menu). */
    private boolean   showShareAction = false;
    //---------- End social ----------

    /** Flag used to pulse the current time if caching. */
    private boolean   timeVisible = false;

    /** Handler used to post UI work. */
    private final Handler handler = new Handler();

    /** Initial rotation. */
    private int       initialRotation = -1;

    /** Track to start playing when playlist is ready. */
    private int       autoPlayTrack = -1;

    /**
     * Shared by all instances of this activity; isParentReachable asks it about this activity with
     * the string material.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;

    //============================== Audio service binder ==============================
    /** Needed to respond when the audio service is bound. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on the main thread once binding completes. The binder must be a ServiceBinder whose
        // serviceReference yields the service, or the cast throws. A null service skips the
        // playlist handoff below but still marks the connection as bound.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Nothing is handed over while the playlist is still loading; in that case
            // PlaylistManagerReceiver later passes the loaded list to the service, and refreshList
            // starts any pending track.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist. If the service already holds a
                // matching playlist, the activity adopts that object instead, so its current index
                // and state match what is playing. If the service holds a different playlist, it
                // is left alone and nothing is adopted.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackState = 1;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(currentPlaylist)) {
                    // Use the service's playlist instead of the loaded one.
                    playlist = currentPlaylist;
                    audioService.playbackState = 1;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A track requested through the launch intent wins over startFromFirstTrack, and
                // both requests are cleared after use so a later reconnect does not restart
                // playback. For example, AutoPlayTrack 3 plays index 3 and then resets the field
                // to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    playTrackAt(0);
                    startFromFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so playTrackAt can
            // still send intents, and it rebinds because serviceBound is false.
            serviceBound = false;
        }
    };
    //============================== End Audio service binder ==============================

    //============================== Cache service binder ==============================
    private boolean cacheBound;

    /** Needed to respond when the cache service is bound. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Makes the default cache map current, merges this activity's own cache file into it, then
        // starts a CacheSyncTask against the freshly bound service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Switch the service to the default cache map, saving the one currently open.
            AudioCacheService cacheService = audioCacheService;
            // If no map is open, the default one is selected. If a map is open under an empty or
            // null name, the default is selected passing true. If a map is open under another
            // name, that map is saved and closed before the default is selected passing false. A
            // map already open under the default name is left as is.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentName)) {
                        if (cacheService.currentName == null || cacheService.currentName.length() <= 0) {
                            cacheService.selectCache("audio_cache.dat", true);
                        } else {
                            cacheService.saveCache(cacheService.currentName);
                            cacheService.closeCacheMap(cacheService.currentName);
                            cacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the default one.
            // This activity's own cache file is folded into the default one by AudioCacheLoader,
            // which is asked to delete it afterwards. The merge is skipped when it has already
            // been done, or when that file is the one currently open.
            if ("Audio366373_cache.dat".length() > 0 && !AudioCacheService.isNotFound(cacheService, "Audio366373_cache.dat")
                    && !"Audio366373_cache.dat".equals(cacheService.currentName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.evretec.bigcat.sounds.extra.FILENAME", "Audio366373_cache.dat");
                intent.putExtra("com.evretec.bigcat.sounds.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A new task is made on every connect. Its activity field has to be set before execute
            // because doInBackground reads the playlist and both services through it. onStop
            // cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio366373.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unlike the playback connection, only the bound flag and playlistLoader are reset.
            // audioCacheService keeps its reference, so the context menu still calls it directly
            // rather than falling back to start intents.
            cacheBound = false;
            playlistLoader = null;
        }
    };
    //============================== End Cache service binder ==============================

    //============================== Blinker and Progress Updater ==============================
    /** Pulses the current time if caching. */
    private Blinker   blinker = new Blinker(new Runnable() {
        // Each run flips the current-time label between visible and invisible. timeVisible holds
        // the visibility to apply on the next run, so two runs make one blink.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /** Update the play time every second. */
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time label, then reposts itself one
        // second later only while the service reports playing. It therefore stops on its own once
        // playback pauses or stops.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getProgress();

                    // A position of -1 is the service's reset signal. SeekBar clamps it to its
                    // minimum, and the label is forced to 0:00 rather than formatting a negative
                    // time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // The label is looked up lazily because this runnable can run before the
                        // view was first looked up.
                        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(position));
                    } else {
                        // Value indicates it needs to be reset to zero.
                        seekBar.setProgress(position);
                        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null) currentTimeView.setText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update once per second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    //============================== End Blinker and Progress Updater ==============================

    //============================== Save audio resource ==============================
    private void saveAudioWithPermission(int requestCode, final int itemIndex) {
        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm here, in
        // onRequestPermissionsResult and in onContextItemSelected. The code and item index are
        // stored first because the rationale dialog and the system permission prompt answer
        // asynchronously, and the later callbacks read them from these fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(Audio366373.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when the user denied the storage permission before. OK starts the system
                // prompt with pendingRequestCode as read at click time. Cancel, any other button,
                // or cancelling the dialog drops the pending request, so a later result cannot act
                // on a stale index.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system permission request.
                                        ActivityCompat.requestPermissions(Audio366373.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio366373.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With the permission already held, the work runs at once. A code other than 1, 2
                // or 3 does nothing, and the pending fields are cleared either way.
                case 1:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    //============================== End save audio resource ==============================

    //============================== Playlist methods ==============================
    /**
     * Loads the playlist.
     * @param maxAgeMillis
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager's answer arrives as a local broadcast: PLAYLIST_LOADED swaps the list in,
        // and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver rebuild it from resources.
        // maxAgeMillis is passed through as the age limit; onCreate passes 0 while restoring track
        // info and a day otherwise, and onRestart passes a day.
        Intent loadPlaylistIntent =
                new Intent("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.action.LOAD", null, this, Audio366373_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.evretec.bigcat.sounds.PlaylistManager.extra.FILENAME", "Audio366373_playlist.json");
        loadPlaylistIntent.putExtra("com.evretec.bigcat.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a new playlist exists. When the service
        // has a playlist, this first decides whether the activity's current playlist is that same
        // one, by identity or by equal origin, id, name, folder, modes, state, reference, items
        // and owner.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean same;
                if (current != servicePlaylist) {
                    // A null current playlist fails instanceof, so it counts as different from the
                    // service's playlist.
                    if (current instanceof Playlist) {
                        same = ObjectUtils.equal(servicePlaylist.origin, current.origin)
                                && ObjectUtils.equal(servicePlaylist.id, current.id)
                                && ObjectUtils.equal(servicePlaylist.name, current.name)
                                && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.state, current.state)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.reference, current.reference)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.owner, current.owner);
                    } else {
                        same = false;
                    }
                } else {
                    same = true;
                }

                // The new list is checked against the service's only when the activity's playlist
                // differs. If the service is playing some other playlist, the method returns
                // without handing anything over, so that playback is not replaced.
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item actually playing.
                    // Otherwise the playing item is searched in the new list, first by equals,
                    // then by uri ignoring case. For example, a service item with uri A.MP3
                    // matches a new item a.mp3 at index 4, and index 4 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look the service's current item up in the new playlist, first by item, then by uri.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        // With no playing item or no items in the new list, index stays -1, and
                        // the new list's current index changes only if isValidIndex accepts that
                        // value.
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (currentItem.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (uri != null) {
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's saved position is copied whenever the service had a playlist,
                // whether or not the lists matched.
                newPlaylist.savedPosition = audioService.getSavedPosition();
            }
            // A service with no playlist also gets the new one, with no index search.
            audioService.setPlaylist(newPlaylist);
            audioService.playbackState = 1;
        }
    }
    //============================== End playlist methods ==============================

    //============================== Track info methods ==============================
    /**
     * Presents metadata for the playlist item in a dialog.
     *
     * @param item
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Called from the metadata task callbacks, so the task and pending item are dropped at
        // once and all dialog work is posted to the handler. Clearing pendingTrackInfoItem also
        // keeps onSaveInstanceState from restoring a fetch that already ended.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // We are still in the context of the "getting metadata" dialog, so remove it from here.
                    removeDialog(3);
                    String shoutcast = "";

                    // The empty-metadata marker is compared by reference, so only the exact object
                    // from TrackMetadata.empty() is treated as no stream data.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty metadata name goes under the item title after a blank line.
                        // For example, title Radio and name Song give Radio, two line breaks, then
                        // Song.
                        trackInfoTitle = metadata.getName().length() > 0 ? item.title + nl + nl + metadata.getName() : item.title;

                        // Builds the stream status block, one entry per line: online or offline
                        // depending on whether online is non-zero, then current and unique
                        // listeners, peak, maximum and bitrate.
                        StringBuilder builder = new StringBuilder()
                                .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(nl)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // rows; only the title, status block and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialog 2 is created once by onCreateDialog and filled by onPrepareDialog
                    // from the fields set just above, so those fields must be assigned before this
                    // call.
                    showDialog(2);

                    Audio366373.this.hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    //============================== End track info methods ==============================

    //============================== Repeat and Shuffle ==============================
    /**
     * Set repeat mode and save in preferences.
     *
     * @param msg Toast message (optional; nothing displayed if empty).
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The mode goes to the service, the playlist and the REPEAT_MODE preference.
        // loadRepeatMode reads the preference first, so the saved value wins over the playlist's
        // on later reads. commit writes synchronously on the calling thread.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        // Save repeat mode to preferences file.
        SharedPreferences prefs = Audio366373.this.getSharedPreferences("com.evretec.bigcat.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // One Toast is reused for every repeat message, so quick taps replace the text
                // instead of queueing several toasts. A null or empty message shows nothing, which
                // is what the options menu entries pass.
                if (toast == null) toast = Toast.makeText(Audio366373.this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }
    //============================== End repeat and shuffle ==============================

    //============================== Telephony ==============================
    private boolean hasTelephony() {
        // Devices reporting PHONE_TYPE_NONE count as having no telephony. The ringtone entry is
        // then left out of the context menu, and setAudioAs refuses the ringtone type.
        boolean hasTelephony;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;  // assume, if there is no API...
        }

        return hasTelephony;
    }
    //============================== End telephony ==============================

    //============================== External storage ==============================

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        // Only a writable mount counts: MEDIA_MOUNTED_READ_ONLY returns false here, while
        // CacheSyncTask accepts read-only storage when checking that cached files exist.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    //============================== End external storage ==============================

    //============================== Reuseable dialogs ==============================

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // with back or a tap outside reaches only the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    //============================== End reuseable dialogs ==============================

    //============================== Error html compare ==============================
    private boolean hasNewErrorHtml(String uri) {
        // A null uri always counts as nothing new. Any non-null value other than lastErrorHtml
        // counts as new, which is what lets onPrepareDialog fetch stream metadata.
        return uri != null && !uri.equals(lastErrorHtml);
    }

    //============================== End error html compare ==============================

    //============================== Get permission to write settings ==============================
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        // Stores the pending request the same way saveAudioWithPermission does, then explains the
        // need. OK opens the system screen that lets this package modify system settings, with
        // request code 50, and onActivityResult resumes the chain. Other buttons and cancelling
        // drop the pending request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system settings permission request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.bigcat.sounds"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio366373.this);
        }
        return canWrite;
    }

    //============================== End get permission to write settings ==============================

    //============================== Playback service ==============================
    private void setTrackTitle(String text) {
        // The view is looked up lazily and looked up again after playTrackAt or onStop clear
        // titleView. If the layout has no track_title view, only statusText changes.
        this.statusText = text;

        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * The playlist's current index is set even when no item is found. The item comes from the
     * adapter, so recyclerView must already exist. Without a service reference nothing is played;
     * pending starts kept in autoPlayTrack or startFromFirstTrack are tried again in
     * onServiceConnected.
     */
    private void playTrackAt(int newPosition) {
        if (playlist != null) playlist.setCurrentIndex(newPosition);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newPosition) : null;

        if (item != null) {
            // Send a play intent to the service (which will set the current track and start playing).
            if (audioService != null) {

                // The service gets the whole playlist before the play intent, whose TRACK_INDEX
                // extra selects the track. playbackState 1 and setAutoStart(false) are set as
                // onServiceConnected sets them.
                audioService.setPlaylist(playlist);
                audioService.playbackState = 1;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.evretec.bigcat.sounds.extra.TRACK_INDEX", newPosition);
                startService(playIntent);

                titleView = null;

                // If the connection dropped earlier, the play intent doubles as the bind intent so
                // the activity reconnects, and bindRequested stops onStart from binding a second
                // time.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    //============================== End playback service ==============================

    //============================== Save audio resource to external storage ==============================
    private void setAudioAs(final int itemIndex, final int ringtoneType) {
        // Checks run in order: writable external storage, a playlist, a valid index, not a live
        // stream, and telephony for the ringtone type. Each failure shows a toast and stops.
        // Success hands the item, its playlist folder and the type to SetRingtoneService, whose
        // result broadcasts go to SetRingtoneReceiver.
        boolean canWrite = isExternalStorageMounted();

        if (!canWrite) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Audio366373.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(Audio366373.this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio366373.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Start the service.
                Intent intent = new Intent(Audio366373.this, SetRingtoneService.class);
                intent.putExtra("com.evretec.bigcat.sounds.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.evretec.bigcat.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.evretec.bigcat.sounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                Audio366373.this.startService(intent);
            } else {
                Toast.makeText(Audio366373.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio366373.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for the error toasts. Any other type
     * throws IllegalArgumentException; every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeId);
    }
    //============================== End save resource to external storage ==============================

    //============================== Analytics ==============================
    private static String getAnalyticsEventName()    {
        // Returns soundboard_event: the lowercased activity type followed by _event.
        String eventName = "Soundboard";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * @return The activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics()    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366373_activity_title);
    }

    //============================== End analytics ==============================

    //============================== Activity configuration ==============================
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // onCreate scans the same class-name array to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    //============================== End activity configuration ==============================

    //============================== Playlist methods ==============================
    private void expandPlaylist() {
        // Rebuilds the playlist from the track string arrays in the playlist manager service. A
        // descriptor with the same id, origin, modes and owner as the resource-built list in
        // onCreate is set as the manager's current playlist first. The EXPAND intent then carries
        // the four array resource ids and asks the manager to save the result. PLAYLIST_EXPANDED,
        // or an ERROR with status ERROR_EXPANDING, stops the refresh progress started here.
        Intent expandIntent = new Intent("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366373_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.id = "Audio366373/playlist_0";
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio366373_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.evretec.bigcat.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366373_track_files);
        expandIntent.putExtra("com.evretec.bigcat.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366373_track_titles);
        expandIntent.putExtra("com.evretec.bigcat.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366373_track_descriptions);
        expandIntent.putExtra("com.evretec.bigcat.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366373_track_types);
        expandIntent.putExtra("com.evretec.bigcat.sounds.PlaylistManager.extra.FILENAME", "Audio366373_playlist.json");
        expandIntent.putExtra("com.evretec.bigcat.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and starts any pending playback.
     */
    private void refreshList() {
        // Creates the adapter on the first call and otherwise points it at the current playlist,
        // then restores the saved scroll position. Once a service and playlist exist, a pending
        // start runs only if the service is preparing, or is paused while holding a different
        // playlist. For example, AutoPlayTrack 2 with the service paused on another list plays
        // index 2. The pending request is cleared whether or not it ran.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean ready = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !ready)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromFirstTrack) {
                boolean ready = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !ready)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            startFromFirstTrack = false;
        }
    }
    //============================== End playlist methods ==============================

    //============================== Repeat and Shuffle ==============================
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode already falls back to OFF when nothing is stored, so the playlist and
        // service values are used only when the preferences object is null.
        Playlist.RepeatMode mode = loadRepeatMode(); // From saved preference, if one exists
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        mode = mode != null ? mode : playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }


    /**
     * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes, defaulting to
     * OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.evretec.bigcat.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    //============================== End repeat and shuffle ==============================

    //============================== List position ==============================
    private void restoreListPosition() {
        // getPreferences is private to this activity class, so the listIndex key does not clash
        // with other screens; a missing value scrolls to the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, as with an empty list or no row fully
     * visible, is stored as 0. Nothing is saved before the layout manager exists.
     */
    private void saveListPosition() {
        int scrollPos = 0;  // default: top

        if (layoutManager != null) {
            scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            scrollPos = scrollPos == RecyclerView.NO_POSITION ? 0 : scrollPos;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    editor.commit();
                }
            }
        }
    }
    //============================== End list position ==============================


    //============================== Miscellaneous ==============================

    private boolean isPlayingPlaylist() {
        // True when the bound service holds a playlist matching this one. It decides whether prev
        // and next go to the service, and it filters the audio service broadcasts.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    //============================== End miscellaneous ==============================

    //============================== Lifecycle ==============================
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The user was brought to the Settings app so they could allow writing
            // settings; see whether they actually allowed it.
            if (canWriteSettings()) {
                // With the grant in place and a request still pending, the chain continues into
                // the storage permission step with the stored code and index.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveAudioWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Without the grant the pending request is dropped, so no later result can act on
                // it.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        // Play hands the full playlist to the service and starts its current track, or track 0
        // when there is no playlist, with PLAYER_TYPE 1 as onStart uses when binding.
        if (viewId == R.id.play) {
            // Play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playbackState = 1;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.evretec.bigcat.sounds.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.evretec.bigcat.sounds.extra.PLAYER_TYPE", 1);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            // Stop
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {
            // Previous
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio366373.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            // Next
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio366373.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist.ShuffleMode newMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            String toastMessage = newMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the mode and
            // showing a toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position and the group id the action, as set by menu.add in
        // onPlaylistItemContextMenu, which adds groups 1 to 4. The other groups handled here read
        // the position from the item id in the same way. An id of -1 goes to the base class.
        int index = item.getItemId();

        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 6:
                // View track info
                if (playlist != null) {
                    // getItem is called with an unchecked index, and a null result shows nothing.
                    // Dialog 3 is the progress dialog; its onPrepareDialog starts fetching
                    // metadata for pendingTrackInfoItem.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Set ringtone
                if (ringtoneEnabled) {
                    // Writing system settings comes first. With that grant, the storage permission
                    // step runs now; without it, the user is sent to the settings screen and
                    // onActivityResult resumes with request code 1.
                    if (canWriteSettings()) {
                        saveAudioWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    String shareText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            shareText = buildListeningText(audioItem);
                            // An empty text falls back to the listening_to string with this
                            // activity's title from ActivityTitles.
                            shareText = shareText.length() != 0 ? shareText : getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only cacheable items that are not live streams are downloaded; other
                        // items are ignored without a message.
                        if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // Cache item and play when ready.
                            int pendingIntentId = IdGenerator.next();

                            String title = audioItem.title;

                            // Set track to play when downloaded.
                            Intent playIntent = new Intent("com.evretec.bigcat.sounds.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.evretec.bigcat.sounds.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.evretec.bigcat.sounds.extra.PLAYER_TYPE", 1);

                            if (playlist != null) {
                                playIntent.putExtra("com.evretec.bigcat.sounds.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.evretec.bigcat.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio366373_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) playIntent.putExtra("com.evretec.bigcat.sounds.extra.TITLE", title);

                            Intent loadIntent = Audio366373_PlaylistManager.buildLoadIntent(this, "Audio366373_playlist.json");
                            PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.evretec.bigcat.sounds.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD start intent carries the uri, the
                                // autoplay flag and the same PendingIntent.
                                if (audioCacheService != null) {
                                    // Download and play...
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Start the service to download and play.
                                    Intent intent = new Intent("com.evretec.bigcat.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evretec.bigcat.sounds.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Same checks as download and play, but with no play intent: the bound
                        // service queues the uri, or a DOWNLOAD intent with AUTOPLAY false starts
                        // the service.
                        if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.evretec.bigcat.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.bigcat.sounds.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status state = cacheService.cacheMap.getStatus(uri);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.evretec.bigcat.sounds.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evretec.bigcat.sounds.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.evretec.bigcat.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.evretec.bigcat.sounds.extra.AUDIO_CACHE_FILENAME", cacheService.currentName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Play
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean ready = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (ready) {
                        audioService.playbackState = 1;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean ready = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (ready) {
                        audioService.playbackState = 1;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // Restart
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean ready = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (ready) {
                        audioService.playbackState = 1;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.evretec.bigcat.sounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.bigcat.sounds.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its guards skipped the work.
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366373_activity_title);

        // The recycler is dereferenced at once, so the audio_main layout must provide it by the
        // time super.onCreate returns.
        recyclerView = findViewById(R.id.recycler);
        // The list's size does not depend on adapter contents, so content changes do not make the
        // RecyclerView relayout itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index is found by class name. With package "com.evretec.bigcat.sounds", an entry
        // "Audio366373" matches this class. With no match it stays -1.
        if (activityIndex == -1) {
            String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = this.getClass().getName();
            String packagePrefix = this.getPackageName() + ".";
            int foundIndex = -1;
            for (int n = 0; n < parentNames.length; n++) {
                if (thisClassName.equals(packagePrefix + parentNames[n])) {
                    foundIndex = n;
                    break;
                }
            }
            activityIndex = foundIndex;
        }

        boolean restoringTrackInfo = false;

        // Restores track info and title state under the keys onSaveInstanceState writes. A pending
        // metadata fetch counts as restoring track info even if the dialog was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Retrieve track index, if present.
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names a track to start once the playlist and service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirstTrack = false;
        // When the manager is idle, a saved playlist is loaded asynchronously and the refresh
        // action is offered; with none saved, the list is built from resources on the spot and
        // shown. When the manager is busy, its broadcasts deliver the playlist later, and the
        // refresh progress is shown while it is expanding.
        if (!Audio366373_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // True while the track info dialog is shown or a metadata fetch is being restored.
                boolean cacheValid = showingTrackInfo || restoringTrackInfo;
                // The saved playlist counts as fresh for a day. While track info is being
                // restored, 0 (no age limit) is passed instead.
                long maxAgeMillis = cacheValid ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Builds the playlist directly from the four track string arrays, with the same
                // id, origin, modes and owner that expandPlaylist uses.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.id = "Audio366373/playlist_0";
                expander.state = Playlist.Expander.ExpanderState.FROM_RESOURCES;

                Resources resources = this.getResources();
                expander.setTracks(
                        resources.getStringArray(R.array.Audio366373_track_files)
                        , resources.getStringArray(R.array.Audio366373_track_titles)
                        , resources.getStringArray(R.array.Audio366373_track_descriptions)
                        , resources.getStringArray(R.array.Audio366373_track_types)
                );
                expander.origin = Playlist.Origin.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags are kept.
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }

            if (Audio366373_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // The rotation at creation is compared in onPause to tell a rotation apart from leaving
        // the screen.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, and dialog 3 shows progress while metadata loads. Managed
        // dialogs are created once per id, so their contents are set in onPrepareDialog. Closing
        // dialog 2 with OK or cancel clears showingTrackInfo so it is not restored after
        // recreation.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(
                                R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next
                // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio366373.this.removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is promoted to an always-visible action when enabled and removed
        // otherwise. The refresh entry stays only for playlists that can be refreshed, and
        // progress that started before the menu existed is applied now through
        // startRefreshProgress.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Make the share icon show as action
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stops playback unless a configuration change is under way; configurationChanging is set
        // by onRetainCustomNonConfigurationInstance, which keeps playback going for the new
        // instance.
        if (audioService != null) {
            boolean shouldStop = !configurationChanging && audioService.isPlaying();
            // Stop the service
            if (shouldStop) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        if (trackInfoTask != null)  {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped here rather than in onStop, so it stays usable between
        // stop and destroy.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh stores the scroll position first, because the list is rebuilt when the
                // expanded playlist arrives and refreshList scrolls back to the stored row.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // No lookup is made: this entry shows the no-current-track toast in every case.
                String errorMessage = getString(R.string.no_current_track);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries are handled only when a playlist is present, otherwise the base
                // class gets the item; no toast is shown from the menu.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;

                break;

            case R.id.share:
                // Share using the system picker...
                String shareText = "";

                // The share text prefers the service's track title, unless it is the no_track
                // placeholder, and adds the uri when the item has a source label. Without a track,
                // the playlist's current item is described, and the activity title is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasSourceLabel()) {
                        shareText += shareText.length() > 0 ? " " : "";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                shareText = shareText.length() != 0 ? shareText : getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        // Items not handled here, and repeat items without a playlist, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Leaving the screen stops playback, but a changed rotation means a configuration change,
        // which keeps it playing. configurationChanging is reset here because
        // onRetainCustomNonConfigurationInstance sets it later in the teardown of a configuration
        // change, after onPause, where onDestroy then reads it.
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            // Stop playback, unless the device has been rotated.
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();
                boolean sameRotation = initialRotation == rotation;

                if (sameRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveListPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each text row has a heading, a divider line and the text. All three are shown for a
        // non-empty value and hidden otherwise. A missing title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View     artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View     artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)  artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)     artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)  artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)     artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View     albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View     albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)  albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)     albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)  albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)     albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View     yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View     yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)  yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)     yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)  yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)     yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View     shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View     shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)  shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)     shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)  shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)     shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View     descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View     descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)  descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)     descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // trackInfoScrollY comes from onSaveInstanceState, or is 0 after
                        // showTrackInfo.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Set the scroll after it's in the visual hierarchy
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)  descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)     descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Get metadata.
            final AudioItem item = pendingTrackInfoItem;

            // Showing dialog 3 is what starts the fetch. The task's callback later calls
            // showTrackInfo, which removes this dialog and shows dialog 2.
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // For a live stream, metadata is fetched from its uri only when
                    // hasNewErrorHtml allows it; otherwise the dialog moves straight to empty
                    // metadata.
                    boolean getMetadata = hasNewErrorHtml(item.uri);
                    if (getMetadata) {
                        pendingTrackInfoItem = item;
                        final TrackInfoTask.Callback callback =
                            new TrackInfoTask.Callback() {
                                @Override
                                public void setTrackInfo(TrackMetadata metadata) {
                                    Audio366373.this.showTrackInfo(item, metadata);
                                }
                            };
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final TrackInfoTask.Callback callback =
                            new TrackInfoTask.Callback() {
                                @Override
                                public void setTrackInfo(TrackMetadata metadata) {
                                    Audio366373.this.showTrackInfo(item, metadata);
                                }
                            };

                    // Bundled assets are read through an AssetFileDescriptor; other items are read
                    // by uri through FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String fileName = item.uri;
                            // The asset path is built from the playlist folder (the default one
                            // while the playlist is still loading). For example, folder "sounds"
                            // and uri "a.mp3" give "sounds/a.mp3". With no folder, the uri is used
                            // as is.
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                            String absoluteFileName = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName
                                    : fileName;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch then clears the pending fetch and still shows
                            // the dialog, with empty metadata.
                            AssetFileDescriptor fd = this.getAssets().openFd(absoluteFileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio366373.this.showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item is pending; dismiss the progress dialog.
                if (handler != null) {
                    // The removal is posted so it runs after the current showDialog call finishes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio366373.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checking the item with the current repeat mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();

            if (repeatSubmenu != null) {
                // getRepeatMode reads the saved preference first, so the checked item follows the
                // last mode chosen; off is checked when no case matches.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = repeatSubmenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to the storage permission request.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 set the ringtone, notification or alarm sound for pendingItemIndex once
        // granted, and a denial or an empty result does nothing. Both pending fields are cleared
        // afterwards whatever the outcome, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, continue...
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, continue...
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, continue...
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only refreshable playlists are reloaded on return. An EXPANDED status expands from
        // resources again, SAVED reloads the file with a one-day age limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            LoadStatus status = Audio366373_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the configuration is changing, so playback is not stopped.
     *
     * @return The object that you can retrieve in the next instance with getLastNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change, after onStop and before onDestroy. The flag set
        // here keeps onDestroy and onUserLeaveHint from stopping playback.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The track info scroll offset is read from the live view only while the dialog shows;
        // otherwise no offset is saved and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY      = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Broadcast receivers are registered here.
    @Override
    public void onStart() {
        // The player type preference is reread on every start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent =
                    new Intent("com.evretec.bigcat.sounds.soundboard.action.START", null, this, SoundboardService.class);
            startServiceIntent.putExtra("com.evretec.bigcat.sounds.extra.PLAYER_TYPE", 1);
            this.bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each time the cache connection completes, it switches cache maps and starts a cache
        // sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and unregistered and nulled in
        // onStop, so the null checks prevent double registration with the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.bigcat.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.bigcat.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.bigcat.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.bigcat.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.bigcat.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.bigcat.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.bigcat.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    // Broadcast receivers are unregistered here.
    @Override
    public void onStop() {
        super.onStop();

        // A refreshable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio366373_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task if running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind...
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // This prevents leaking broadcast receivers...
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // titleView is dropped so setTrackTitle looks it up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int dominantSwatchColor, int mutedSwatchColor) {
        // A value of -1 is treated as no color and leaves the previous toolbarColor.
        if (dominantSwatchColor != -1) {
            toolbarColor = dominantSwatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves by choice, such as pressing Home; playback stops unless a
        // configuration change is under way.
        if (audioService != null) {
            // If configuration is changing don't stop!
            boolean shouldStop = !configurationChanging && audioService.isPlaying();
            // Stop the service
            if (shouldStop) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    // setContentView() is called by onCreate.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. Each entry uses its action as group id and the row position
        // as item id, which onContextItemSelected decodes. The ringtone entry needs telephony as
        // well as ringtoneEnabled.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Builds the share sentence. With a title, any album, artist and year are added in brackets in
     * that order: title Roar with artist Lion gives Roar (Lion), and adding album Wild gives Roar
     * (Wild, Lion). The uri is appended when the item has a source label. Without a title, the uri
     * alone is used. The result, even when empty, is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    listeningText = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        title += hasArtist ? (", " + artist) : "";
                        title += hasYear ? (", " + year) : "";
                    } else if (hasArtist) {
                        title += artist;
                        title += hasYear ? (", " + year) : "";
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                listeningText = title;

                if (audioItem.hasSourceLabel()) {
                    listeningText += listeningText.length() > 0 ? " " : "";
                    listeningText += audioItem.uri;
                }
            }
        }

        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    //============================== Private classes ==============================

    //------------------------------ BroadcastReceiver
    /**
     * Handle broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback does not change this list.
            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change only redraws the list.
            if ("com.evretec.bigcat.sounds.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.bigcat.sounds.extra.STATE");
                intent.getIntExtra("com.evretec.bigcat.sounds.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.evretec.bigcat.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evretec.bigcat.sounds.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.evretec.bigcat.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.evretec.bigcat.sounds.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.evretec.bigcat.sounds.broadcast.ERROR".equals(action)) {
                // Errors replace the track title and are kept in statusText for recreation.
                String error = intent.getStringExtra("com.evretec.bigcat.sounds.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    //------------------------------ End broadcast receiver


    //------------------------------ BroadcastReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handle broadcasts from the audio cache service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do.
        }
    }
    //------------------------------ End broadcast receiver


    //------------------------------ BroadcastReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receive RINGTONE_SET and ERROR broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.bigcat.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set; nothing to do.
            } else if ("com.evretec.bigcat.sounds.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed; nothing to do.
            }
        }
    }
    //------------------------------ End broadcast receiver


    //------------------------------ BroadcastReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handle broadcasts from the playlist manager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // notifyService is computed before the playlist field is replaced, because it compares
            // the service's playlist with the old local one. The loaded list takes the current
            // repeat and shuffle modes, is reconciled with the service, shown, and saved again.
            if ("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the current playlist with this one, and determine if we need to inform
                // the service that our playlist has changed.
                boolean notifyService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio366373_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();
                    savePlaylist();

                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackState = 1;
                    }
                }
            } else if ("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED rebuilds the playlist from the track resources.
                expandPlaylist();
            } else if ("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the current playlist with this one, and determine if we need to inform
                // the service that our playlist has changed.
                boolean notifyService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio366373_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackState = 1;
                    }
                }

                stopRefreshProgress();
            } else if ("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a LoadStatus constant, and an unknown name makes valueOf throw.
                // Only ERROR_EXPANDING stops the refresh progress.
                String status = intent.getStringExtra("com.evretec.bigcat.sounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    //-------------------------- End broadcast receiver



    //-------------------------- CacheSyncTask (AsyncTask)
    /**
     * Syncs the cache state of the playlist items in a background thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; the task reads the activity's playlist and services through it.
         */
        Audio366373 activity;

        /**
         * Runs off the main thread and returns whether any cache record changed. For each playlist
         * item with a cache record: a pinned item whose file is gone loses the flag; a downloaded
         * item gains the flag if the file exists or drops to NONE if not; a queued item is queued
         * again on Wi-Fi; and a PLAYING or STREAMING record that is not the current track becomes
         * STOPPED. The current track's record then follows the player: STREAMING, PLAYING or
         * PAUSED. Without a playback service, only the file checks run.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts here, since only the existence of files is
                // checked.
                boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

                boolean wifiConnected = ConnectivityUtil.isWifiConnected();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and isPlaying is false, so no item is treated as current.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        // Cancellation is checked once per item, so onStop can end a long pass
                        // early.
                        if (isCancelled())      break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Uris are normalized and compared ignoring case; any null uri means
                            // the item is not current.
                            boolean currentIsPlayerItem = (currentItem != null && item.uri != null && currentItem.uri != null)
                                    ? AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)) : false;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean exists = isExternalStorageAvailable && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(uri)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = isExternalStorageAvailable && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(uri)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status state = cacheItem.status;

                                if (wifiConnected && state == CacheItem.Status.QUEUED) {
                                    boolean cacheable = item.isCacheable() && !item.source.isLiveStream();
                                    if (cacheable) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }

                                } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    if (!isPlaying || !currentIsPlayerItem) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // This runs whether or not the item has a cache record.
                            if (isPlaying && currentIsPlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean exists = isExternalStorageAvailable && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(uri)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = isExternalStorageAvailable && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(uri)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * This runs on the UI thread.
         *
         * @param changed
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // A task cancelled by onStop does not touch the list.
            if (isCancelled()) return;

            if (changed) {
                // Update the list if anything did change...
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    //-------------------------- End CacheSyncTask

    //============================== End private classes ==============================




    //-------------------------- Progress bar methods
    private void startRefreshProgress() {
        // If the menu already exists, the refresh item's action view is expanded now and
        // progressActive stays false. Otherwise progressActive is set, so onCreateOptionsMenu
        // starts the progress when the menu is built and onSaveInstanceState carries the flag
        // across recreation.
        boolean canShow = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            canShow = false;
        }

        progressActive = canShow;
    }

    /**
     * Collapses the refresh action view if present and clears the pending flag.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }
    //-------------------------- End progress bar methods


    //-------------------------- Helper methods
    private void savePlaylist() {
        // The manager's current playlist is set to this one before the SAVE intent, since the
        // intent carries only the file name; the PLAYLIST_SAVED reply is ignored.
        Intent savePlaylistIntent =
                new Intent("com.evretec.bigcat.sounds.Audio366373.PlaylistManager.action.SAVE", null,
                        this, Audio366373_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.evretec.bigcat.sounds.PlaylistManager.extra.FILENAME", "Audio366373_playlist.json");

        Audio366373_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(savePlaylistIntent);
    }
    //-------------------------- End helper methods

}
