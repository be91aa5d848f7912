/*
 * Drives the app only through Launcher.act gestures ("tap:n", "click:id", "menu:id",
 * "context:group:row", "relaunch"), and moves virtual time forward with advance. The result is
 * then read through PlaybackTest's speaker and marked helpers. Asset data sources are named by
 * their package offset before launch, so speaker can tell which of the four sounds is loaded, and
 * resetSources undoes that naming after each test.
 */
package com.evretec.bigcat.sounds;

import static com.evretec.bigcat.sounds.PlaybackTest.marked;
import static com.evretec.bigcat.sounds.PlaybackTest.speaker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The rules playback rests on: what follows the end of a track, next and previous at the ends of
 * the list, when leaving the screen stops the sound, and how requests and errors reach the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

	private Launcher app;

	@Before
	public void start() {
		// Must be in place before any sound is played, or speaker could not recognise the asset a
		// player was given.
		DataSource.setFileDescriptorTransform((fd, offset) -> "@" + offset);
		app = Launcher.start();
	}

	@After
	public void resetSources() {
		DataSource.reset();
	}

	private MediaPlayer player() {
		// The bound soundboard's current player, which is null when nothing is loaded. speaker
		// reports that case as "silent".
		return app.service(SoundboardService.class).mediaPlayer;
	}

	/**
	 * Each click moves to the next repeat mode, and the toast proves which mode is now active: the
	 * current sound, then all sounds, then off.
	 */
	private void repeatControl(String toast) {
		app.act("click:indicator_repeat");
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	// ---------- End of a track ----------

	@Test
	public void endOfATrackFollowsTheRepeatModeOfTheControl() {
		// Here advancing 1000 ms carries a track to its end, as the assertions show: row 2 ends,
		// row 3 starts, and then playback stops.
		app.act("tap:2");
		app.advance(1000);
		assertEquals("off: goes on", "purr.wav STARTED", speaker(app));
		app.advance(1000);
		assertEquals("off: stops after the last", "silent", speaker(app));
		// With repeat off, the last row stays marked after playback stops.
		assertEquals("[3]", marked(app));

		repeatControl("Repeating the current sound");
		app.act("tap:1");
		MediaPlayer first = player();
		app.advance(1000);
		assertEquals("growl.wav STARTED", speaker(app));
		// Repeating one track builds a new player for the same sound rather than rewinding the old
		// one.
		assertNotSame("one: the track again", first, player());

		repeatControl("Repeating all sounds");
		app.act("tap:3");
		app.advance(1000);
		// Under repeat-all, the end of row 3 wraps round to row 0.
		assertEquals("all: wraps round", "roar.wav STARTED", speaker(app));
		assertEquals("[0]", marked(app));

		repeatControl("Repeat is off");
		app.advance(1000);
		// Turning repeat off while row 0 plays: at its end the list simply moves on to row 1.
		assertEquals("growl.wav STARTED", speaker(app));
	}

	@Test
	public void repeatModeChosenInTheMenuIsCheckedAndKeptForTheNextStart() {
		app.act("menu:repeat_mode_single");
		// relaunch returns a new Launcher, so the field is replaced. The options menu is then
		// rebuilt so that its check state can be read.
		app = app.act("relaunch");
		app.activity.invalidateOptionsMenu();
		app.screen();
		assertTrue(shadowOf(app.activity).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());

		// The kept single-track mode makes roar start again after it ends instead of moving on.
		app.act("tap:0");
		app.advance(1000);
		assertEquals("roar.wav STARTED", speaker(app));
		assertEquals("[0]", marked(app));
	}

	// ---------- Next and previous ----------

	@Test
	public void nextAndPreviousStayAtTheEndsUnlessRepeatingAll() {
		app.act("tap:3");
		MediaPlayer last = player();
		app.act("click:next");
		// The same player object means no new track was loaded.
		assertSame("next on the last row goes nowhere", last, player());
		app.act("tap:0");
		// With repeat off, prev on row 0 restarts row 0.
		app.act("click:prev");
		assertEquals("roar.wav STARTED", speaker(app));
		assertEquals("[0]", marked(app));

		app.act("menu:repeat_mode_all");
		// With repeat-all, prev from row 0 wraps to row 3, and next from row 3 wraps back to row
		// 0.
		app.act("click:prev");
		assertEquals("purr.wav STARTED", speaker(app));
		app.act("click:next");
		assertEquals("roar.wav STARTED", speaker(app));

		app.act("click:stop");
		// Once playback is stopped, next only moves the mark, and play then starts the newly
		// marked row.
		app.act("click:next");
		assertEquals("stopped: only the row moves", "silent", speaker(app));
		assertEquals("[1]", marked(app));
		app.act("click:play");
		assertEquals("growl.wav STARTED", speaker(app));
	}

	// ---------- Leaving the screen ----------

	@Test
	public void leavingTheScreenStopsTheSoundButARotationDoesNot() {
		app.act("tap:1");
		// userLeaving stands for the home button, and the sound must stop.
		app.controller.userLeaving();
		app.pump();
		assertEquals("home pressed", "silent", speaker(app));

		app.act("tap:1");
		// Another activity covering this one also stops the sound.
		app.controller.pause();
		app.pump();
		assertEquals("another screen on top", "silent", speaker(app));
		app.controller.resume();

		app.act("tap:1");
		// A rotation also takes the activity through a configuration change, but the sound must
		// keep playing.
		rotate();
		assertEquals("growl.wav STARTED", speaker(app));
	}

	private void rotate() {
		// Sets the display rotation and pushes a landscape configuration through the controller,
		// then lets queued work run.
		shadowOf(((WindowManager) app.activity.getSystemService(android.content.Context.WINDOW_SERVICE))
				.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Configuration landscape = new Configuration(app.activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		app.controller.configurationChange(landscape);
		app.pump();
	}

	// ---------- Requests and errors reaching the player ----------

	@Test
	public void contextPlayPauseRestartAndStopActOnThePlayer() {
		// In "context:group:row", 14 plays row 1. The following steps on row 2 show 15 playing, 18
		// restarting, 16 pausing and 17 stopping.
		app.act("context:14:1");
		assertEquals("growl.wav STARTED", speaker(app));
		app.act("context:15:2");
		app.advance(500);
		AudioService service = app.service(SoundboardService.class);
		// After 500 ms of virtual time a progress of at least 500 proves the sound kept playing,
		// and after restart it must fall below 100.
		assertTrue(service.getProgress() >= 500);
		app.act("context:18:2");
		assertTrue("restart rewinds", service.getProgress() < 100);
		app.act("context:16:2");
		assertEquals("snarl.wav PAUSED", speaker(app));
		app.act("context:17:2");
		assertEquals("silent", speaker(app));
	}

	@Test
	public void autoPlayTrackOfTheLaunchPlaysOnceConnected() {
		// AutoPlayTrack on the launch intent makes row 2 play once the service is connected.
		app = Launcher.start(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals("snarl.wav STARTED", speaker(app));
		assertEquals("[2]", marked(app));
		MediaPlayer playing = player();
		rotate();
		// The same player after rotating shows the autoplay extra is not acted on a second time.
		assertSame("a rotation does not restart it", playing, player());
	}

	@Test
	public void playerErrorsShowInTheTrackTitle() throws IOException {
		// Registers an IOException for roar's data source, named by offset as the transform
		// produces, so setting that source fails.
		try (AssetFileDescriptor fd = app.activity.getAssets().openFd("sounds/roar.wav")) {
			ShadowMediaPlayer.addException(DataSource.toDataSource("@" + fd.getStartOffset()), new IOException("bad file"));
		}
		TextView title = app.activity.findViewById(R.id.track_title);
		app.act("tap:0");
		// A failure while setting the source shows "Unable to play" with the track's title and
		// leaves no player.
		assertEquals("Unable to play Lion roar", title.getText().toString());
		assertEquals("silent", speaker(app));

		app.act("tap:1");
		// An error reported after playback has begun is shown the same way.
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		app.pump();
		assertEquals("Unable to play Tiger growl", title.getText().toString());
		assertEquals("silent", speaker(app));
	}

	@Test
	public void playRequestWithoutItsPlaylistPlaysOnceTheManagerLoadsIt() throws IOException {
		Playlist playlist = app.service(SoundboardService.class).getPlaylist();
		// Saves the list so the load PendingIntent has a file to read. The PLAY request carries
		// only the list's id and that load intent.
		new Playlist.Loader(playlist).save(app.activity, "Audio366373_playlist.json");
		Intent load = Audio366373_PlaylistManager.buildLoadIntent(app.activity, "Audio366373_playlist.json");
		app.activity.startService(new Intent("com.evretec.bigcat.sounds.audio.action.PLAY", null, app.activity, AudioService.class)
				.putExtra("com.evretec.bigcat.sounds.extra.TRACK_INDEX", 3)
				.putExtra("com.evretec.bigcat.sounds.extra.PLAYLIST_ID", playlist.id)
				.putExtra("com.evretec.bigcat.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app.activity, 1, load, 0)));
		app.pump();
		// The player must have fired the load and started row 3 once the manager supplied the
		// list.
		AudioService waiting = app.service(AudioService.class);
		assertTrue(waiting.isPlaying());
		assertEquals("Cheetah purr", waiting.getCurrentItem().title);
	}
}
