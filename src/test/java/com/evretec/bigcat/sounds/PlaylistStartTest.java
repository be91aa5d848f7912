/*
 * Checks where the activity gets its list at start. With no current list, the first start shows
 * the built-in rows and writes Audio366373_playlist.json. A later start reads a two-row list saved
 * to that file instead. Refresh then adds the missing rows, with the refresh item's action view
 * expanded as progress until the work is pumped through.
 */
package com.evretec.bigcat.sounds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStartTest {

	private static final String FILE = "Audio366373_playlist.json";

	@Test
	public void firstStartSavesTheListThroughTheManagerAndLaterStartsLoadIt() throws Exception {
		// Clearing the manager's static current list makes this start build a list rather than
		// reuse one left by an earlier test in the same JVM.
		Audio366373_PlaylistManager.setCurrentPlaylist(null);
		Launcher app = Launcher.start();
		String screen = app.screen();
		assertTrue(screen, screen.contains("row 0: Lion roar") && screen.contains("row 3: Cheetah purr"));
		assertTrue(screen, screen.contains("menu: [Refresh]"));
		assertTrue(app.activity.getFileStreamPath(FILE).exists());

		// The first activity is torn down before the file is overwritten, so the next start must
		// read the two-row list from disk.
		app.controller.pause().stop().destroy();
		app.pump();
		Playlist saved = new Playlist.Expander("Audio366373/playlist_0", "Saved")
				.addTracks(new String[] {"purr.wav", "roar.wav"}, new String[] {"Saved purr", "Saved roar"},
						new String[] {"", ""}, new String[] {"asset", "asset"})
				.build();
		new Playlist.Loader(saved).save(app.activity, FILE);
		app = Launcher.start();
		screen = app.screen();
		assertTrue(screen, screen.contains("row 0: Saved purr") && screen.contains("row 1: Saved roar"));
		assertFalse(screen, screen.contains("row 2:"));

		shadowOf(app.activity).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem refresh = shadowOf(app.activity).getOptionsMenu().findItem(R.id.refresh);
		assertTrue("progress while expanding", refresh.isActionViewExpanded());
		app.pump();
		assertFalse("progress hidden once expanded", refresh.isActionViewExpanded());
		screen = app.screen();
		assertTrue(screen, screen.contains("row 2: Leopard snarl") && screen.contains("menu: [Refresh]"));
	}
}
