/*
 * Reports what the soundboard is doing as plain strings. speaker maps the bound player's data
 * source back to one of the four asset files by comparing offset-based source names, and marked
 * collects the row numbers the rendered screen tags [current]. Both helpers are shared with
 * PlaybackRulesTest and depend on the transform set in nameAssetSources.
 */
package com.evretec.bigcat.sounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tapping a row of the soundboard plays that sound, through the activity as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Before
	public void nameAssetSources() {
		// An asset's data source is its offset in the app's package, so the speaker can tell which file plays.
		DataSource.setFileDescriptorTransform((fd, offset) -> "@" + offset);
	}

	@After
	public void resetSources() {
		// Restores the default data-source naming so it does not carry into later tests.
		DataSource.reset();
	}

	@Test
	public void tappingARowPlaysThatSoundAndMarksItsRow() {
		Launcher app = Launcher.start();
		// Binding to the service must not start any sound by itself.
		assertEquals("binding alone plays nothing", "silent", speaker(app));

		app.act("tap:0");
		assertEquals("roar.wav STARTED", speaker(app));
		assertEquals("[0]", marked(app));

		app.act("tap:2");
		assertEquals("snarl.wav STARTED", speaker(app));
		assertEquals("[2]", marked(app));
	}

	/** What the bound player gives out: its asset file and the player's state, or "silent". */
	static String speaker(Launcher app) {
		MediaPlayer player = app.service(SoundboardService.class).mediaPlayer;
		if (player == null) {
			return "silent";
		}
		ShadowMediaPlayer shadow = shadowOf(player);
		for (String file : new String[] {"roar.wav", "growl.wav", "snarl.wav", "purr.wav"}) {
			// Opens each asset to read its start offset and builds the same "@offset" name the
			// transform gives, so a match identifies the file.
			try (AssetFileDescriptor fd = app.activity.getAssets().openFd("sounds/" + file)) {
				if (DataSource.toDataSource("@" + fd.getStartOffset()).equals(shadow.getDataSource())) {
					return file + " " + shadow.getState();
				}
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		// A source that is none of the four assets, such as a URL, is shown as it is, together
		// with the player's state.
		return shadow.getDataSource() + " " + shadow.getState();
	}

	/** The rows the list marks as current. */
	static String marked(Launcher app) {
		List<String> rows = new ArrayList<>();
		for (String line : app.screen().split("\n")) {
			if (line.contains("[current]")) {
				// Keeps only the number of a matching line, so a "row 2: ..." line tagged
				// [current] becomes "2" and the list prints as "[2]".
				rows.add(line.replaceAll("^\\s*row (\\d+):.*", "$1"));
			}
		}
		return rows.toString();
	}
}
