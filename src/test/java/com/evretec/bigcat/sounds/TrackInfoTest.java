/*
 * Checks the track info dialog reached through context group 6, and the stream status that
 * UrlInfoTask fetches. A local HttpServer answers every path with one fixed page and logs each
 * request's path and user agent. This lets a test assert both what was requested and what the
 * dialog shows. The stream test saves a two-track list first so the activity starts with it; fetch
 * runs UrlInfoTask on the calling thread and returns what its callback got.
 */
package com.evretec.bigcat.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info: the context item "view track info" (group 6) up to the info dialog, and the stream
 * status page as UrlInfoTask reads it from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private HttpServer server;

	/** "path user-agent" of each request the local server got. */
	private final List<String> requests = new ArrayList<>();

	@After
	public void stopServer() {
		// The unreachable-server test has already stopped and nulled it.
		if (server != null) server.stop(0);
	}

	@Test
	public void streamItemInfoShowsTheServersStatus() throws Exception {
		String stream = serve("<html><body>12,1,45,100,9,128,Night Drive, Part 2</body></html>") + "/stream";
		Playlist playlist = new Playlist.Expander("Audio366373/playlist_0", "Big cats").addTracks(
				new String[] {"roar.wav", stream},
				new String[] {"Lion roar", "Big Cat Radio"},
				new String[] {"A lion roaring.", "Live big cat sounds."},
				new String[] {"asset", "stream"}).build();
		new Playlist.Loader(playlist).save(RuntimeEnvironment.getApplication(), "Audio366373_playlist.json");
		Launcher launcher = Launcher.start();

		// Item id 1 with group 6 selects the second saved track, the stream row.
		RoboMenuItem viewTrackInfo = new RoboMenuItem(1);
		viewTrackInfo.setGroupId(6);
		launcher.activity.onContextItemSelected(viewTrackInfo);
		launcher.pump();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Track info | Big Cat Radio\n\nNight Drive, Part 2"
				+ " | Stream | Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 45\nMax listeners: 100\nBitrate: 128 kbps"
				+ " | Description | Live big cat sounds. | OK", Launcher.texts(dialog.getWindow().getDecorView()));
		assertEquals(1, requests.size());
		// The status page is fetched as /7.html with a browser-like user agent, not from the
		// stream path.
		assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/"));
	}

	@Test
	public void assetInfoStillComingWhenTheScreenTurnsShowsOnTheNewScreen() {
		Launcher launcher = Launcher.start();
		RoboMenuItem viewTrackInfo = new RoboMenuItem(0);
		viewTrackInfo.setGroupId(6);
		launcher.activity.onContextItemSelected(viewTrackInfo);
		// The new screen restores the request while its saved playlist is still loading.
		launcher.controller.recreate();
		launcher.pump();

		// No list is saved here, so row 0 carries the description of the list the app builds at
		// start.
		assertEquals("Track info | Lion roar | Description | A lion roaring across the savanna. | OK",
				Launcher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test
	public void malformedStatusPageGivesEmptyMetadata() throws Exception {
		String stream = serve("<html><body>Stream not found</body></html>") + "/stream";

		// A body with no status fields gives the shared empty instance, checked by identity.
		assertSame(TrackMetadata.empty(), fetch(stream));
	}

	@Test
	public void unreachableServerGivesEmptyMetadata() throws Exception {
		String stream = serve("") + "/stream";
		// Stopping the server after taking its port leaves a URL that refuses connections.
		server.stop(0);
		server = null;

		assertSame(TrackMetadata.empty(), fetch(stream));
	}

	/** Runs a UrlInfoTask for the stream and returns what it delivered to its callback. */
	private static TrackMetadata fetch(String stream) {
		TrackMetadata[] delivered = new TrackMetadata[1];
		// With Runnable::run as executor, the background work runs at once; idling the main looper
		// then delivers the callback.
		new UrlInfoTask(metadata -> delivered[0] = metadata).executeOnExecutor(Runnable::run, stream);
		shadowOf(Looper.getMainLooper()).idle();
		return delivered[0];
	}

	/** Starts a server on 127.0.0.1 that answers every request with page; returns its base URL. */
	private String serve(String page) throws IOException {
		// Port 0 takes a free port, read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
