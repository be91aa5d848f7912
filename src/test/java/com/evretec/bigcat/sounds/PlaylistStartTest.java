package com.evretec.bigcat.sounds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStartTest {

	@Test
	public void startLoadsAndShowsTheSavedPlaylist() throws Exception {
		Audio366373_PlaylistManager.setCurrentPlaylist(null);
		Playlist saved = new Playlist.Expander("Audio366373/playlist_0", "Saved")
				.addTracks(new String[] {"purr.wav", "roar.wav"}, new String[] {"Saved purr", "Saved roar"},
						new String[] {"", ""}, new String[] {"asset", "asset"})
				.build();
		new Playlist.Loader(saved).save(RuntimeEnvironment.getApplication(), "Audio366373_playlist.json");

		String screen = Launcher.start().screen();

		assertTrue(screen, screen.contains("row 0: Saved purr") && screen.contains("row 1: Saved roar"));
		assertFalse(screen, screen.contains("row 2:"));
		assertTrue(screen, screen.contains("menu: [Refresh]"));
	}
}
