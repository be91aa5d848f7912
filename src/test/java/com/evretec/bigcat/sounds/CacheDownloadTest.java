/*
 * Runs each cache job end to end. A local HttpServer serves generated bodies, select sends a
 * context-menu choice, and launcher.pump lets the queued service work finish before the assertions
 * read the AudioCacheService map and the files on disk. Static registries are cleared before and
 * after every test so cache maps and receivers cannot leak between tests. The stalling sound is
 * coordinated with the server thread through two latches.
 */
package com.evretec.bigcat.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cache jobs of the sound list's context items (download only, download and play, cancel,
 * delete) and the cache's rules, against sounds served from 127.0.0.1. The saved playlist holds
 * four URL sounds: roar.wav, growl.mp3, page.wav (served as an HTML page) and slow.wav (which
 * stalls after its first kilobyte until the test releases it).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDownloadTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down by the server thread once slow.wav's first kilobyte has been flushed, which
	 * tells the test the download is under way.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	/**
	 * The server thread waits on this before sending the rest of slow.wav. The test opens it after
	 * the cancel, and stopServer opens it too so a waiting handler is never left behind.
	 */
	private final CountDownLatch slowReleased = new CountDownLatch(1);
	/**
	 * The Accept header of each request, in arrival order, so index 0 belongs to the first
	 * download of a test.
	 */
	private final List<String> acceptHeaders = new ArrayList<>();
	private HttpServer server;
	private String base;
	private Launcher launcher;

	@Before
	public void serveSoundsAndSavePlaylist() throws Exception {
		forgetCacheMaps();
		// Port 0 lets the system choose a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			// Only page.wav is labelled as HTML, so the downloader's content-type check is
			// exercised on an otherwise ordinary body.
			exchange.getResponseHeaders().set("Content-Type", name.equals("page.wav") ? "text/html; charset=utf-8" : "audio/wav");
			byte[] body = body(name);
			// The full length is declared up front, so the client knows slow.wav is incomplete
			// while only its first part has arrived.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (name.equals("slow.wav")) {
					out.write(body, 0, 1024);
					out.flush();
					slowRequested.countDown();
					// Bounded at 10 s, so a test that never releases the latch cannot hold the
					// server thread forever.
					slowReleased.await(10, TimeUnit.SECONDS);
					out.write(body, 1024, body.length - 1024);
				} else {
					out.write(body);
				}
			} catch (Exception e) {
				// The downloader closed the connection early.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Four URL tracks with no descriptions. Their order gives the rows that select addresses:
		// 0 roar, 1 growl, 2 page, 3 slow.
		Playlist playlist = new Playlist.Expander("cats", "Cats").addTracks(
				new String[] {base + "roar.wav", base + "growl.mp3", base + "page.wav", base + "slow.wav"},
				new String[] {"Roar", "Growl", "Page", "Slow"}, new String[4], new String[] {"url", "url", "url", "url"}).build();
		// Saved under the playlist file name the manager loads, so the launched app's rows are
		// these four URL sounds.
		new Playlist.Loader(playlist).save(app, "Audio366373_playlist.json");
	}

	@After
	public void stopServer() {
		// Releases any slow.wav handler still waiting before the server is stopped.
		slowReleased.countDown();
		server.stop(0);
		forgetCacheMaps();
	}

	/**
	 * The registry of cache maps and the local broadcast manager (with the receivers of earlier
	 * tests' services) are static; a new process starts without them.
	 */
	private static void forgetCacheMaps() {
		// A null map clears the registration for both the shared cache file and the activity's own
		// cache file.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap("Audio366373_cache.dat", null);
		Launcher.forgetBroadcastReceivers();
	}

	private static byte[] body(String name) {
		StringBuilder body = new StringBuilder();
		// Repeats the name until the body reaches at least 4096 characters, so each body exceeds
		// the 1024 bytes slow.wav sends first and each sound's contents differ. For "roar.wav " (9
		// characters) this takes 456 repeats, giving 4104 bytes.
		while (body.length() < 4096) {
			body.append(name).append(' ');
		}
		return body.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Delivers a context-menu choice straight to the activity. The group picks the job and the row
	 * picks the playlist position, so select(12, 0) downloads the first sound only.
	 */
	private void select(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		launcher.activity.onContextItemSelected(item);
	}

	private AudioCacheService cache() {
		return launcher.service(AudioCacheService.class);
	}

	/**
	 * Returns the live list the receiver fills. It only sees broadcasts sent after the call, so it
	 * must be registered before the job runs.
	 */
	private List<Intent> listen(String action) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(action);
		// A filter matches only if it lists every category an intent carries, so without this it
		// would miss broadcasts tagged with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	@Test
	public void downloadOnlyPutsTheSoundInTheCache() throws Exception {
		launcher = Launcher.start();
		select(12, 0);
		// Lets the started services run, so the download has finished before the checks.
		launcher.pump();

		String uri = base + "roar.wav";
		assertEquals(CacheItem.Status.DOWNLOADED, cache().cacheMap.getStatus(uri));
		assertTrue(cache().isItemCached(uri));
		File file = new File(cache().getItemPath(uri));
		assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
		assertTrue(file.getName().endsWith(".wav"));
		assertArrayEquals(body("roar.wav"), Files.readAllBytes(file.toPath()));
		// The downloader asks for audio of any kind rather than for any content type.
		assertEquals("audio/*", acceptHeaders.get(0));

		// The same request again, now for a sound already cached: the service must finish with its
		// foreground notification removed.
		select(12, 0);
		launcher.pump();
		assertTrue("asked again, the cached sound leaves no notification", shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception {
		launcher = Launcher.start();
		// The player cannot stream the URL here, so the sound plays only from the cache.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(base + "growl.mp3"))
				? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Group 11 downloads and then plays. Row 1 is growl.mp3, whose URL the provider above
		// gives no media info, so only the cached file can play.
		select(11, 1);
		launcher.pump();

		assertEquals(CacheItem.Status.DOWNLOADED, cache().cacheMap.getStatus(base + "growl.mp3"));
		AudioService player = launcher.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals("Growl", player.getCurrentItem().title);
	}

	@Test
	public void anHtmlPageIsRefused() {
		launcher = Launcher.start();
		// Registered before the job so that the error broadcast is captured.
		List<Intent> errors = listen("com.evretec.bigcat.sounds.AudioCache.broadcast.ERROR");
		select(12, 2);
		launcher.pump();

		String uri = base + "page.wav";
		assertEquals(CacheItem.Status.ERROR, cache().cacheMap.getStatus(uri));
		assertFalse(cache().isItemCached(uri));
		// A refused page also leaves no file at the item's path.
		assertFalse(new File(cache().getItemPath(uri)).exists());
		assertEquals(uri, errors.get(0).getStringExtra("com.evretec.bigcat.sounds.extra.FILE"));
		// The error message names the refused content type.
		assertTrue(errors.get(0).getStringExtra("com.evretec.bigcat.sounds.extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		launcher = Launcher.start();
		String uri = base + "slow.wav";
		// This only queues the service start. The downloader's onStartCommand is then called by
		// hand with start id 1, so the work runs on its worker thread.
		select(12, 3);
		// The download runs on the downloader's worker while the screen stays usable.
		launcher.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// Blocks until the server has sent the first kilobyte, proving the download is in
		// progress.
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		// Runs pending main-looper work before the status is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.DOWNLOADING, cache().cacheMap.getStatus(uri));

		// The cancel reaches the downloader while its worker is busy; the stalled sound then goes on.
		select(13, 3);
		FileDownloader downloader = launcher.service(FileDownloader.class);
		// Start id 2 delivers the cancel while the worker is still blocked reading the stalled
		// body.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Lets the server finish sending the body. The worker then returns from its read and must
		// still honour the cancel.
		slowReleased.countDown();
		// Drains the downloader's worker looper so both the download and the cancel have been
		// handled before the checks.
		shadowOf(Launcher.workerLooper(downloader)).idle();
		launcher.pump();

		assertEquals(CacheItem.Status.CANCELLED, cache().cacheMap.getStatus(uri));
		assertFalse(cache().isItemCached(uri));
		String path = cache().getItemPath(uri);
		assertFalse(new File(path).exists());
		// Neither the final file nor its .part temporary may remain after a cancel.
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		launcher = Launcher.start();
		select(12, 0);
		launcher.pump();
		String uri = base + "roar.wav";
		File file = new File(cache().getItemPath(uri));
		assertTrue(file.exists());

		// Deleting needs no network.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		select(19, 0);
		launcher.pump();

		assertFalse(file.exists());
		assertFalse(cache().isItemCached(uri));
		// Deleting keeps the item in the map but returns it to READY instead of removing it.
		assertEquals(CacheItem.Status.READY, cache().cacheMap.getStatus(uri));
	}

	@Test
	public void theLeastRecentlyUsedItemPastCapacityLosesItsFile() {
		launcher = Launcher.start();
		List<Intent> deleted = listen("com.evretec.bigcat.sounds.AudioCache.broadcast.DELETED");
		select(12, 0);
		launcher.pump();
		String uri = base + "roar.wav";
		File file = new File(cache().getItemPath(uri));

		// Adds 1024 queued entries after roar was used. The map then exceeds its capacity, and
		// roar, the least recently used entry, is evicted first.
		for (int n = 1; n <= 1024; n++) {
			cache().setItemState(base + "more/" + n + ".wav", CacheItem.Status.QUEUED);
		}
		launcher.pump();

		assertFalse(file.exists());
		assertFalse(cache().hasItem(uri));
		assertTrue(cache().hasItem(base + "more/1.wav"));
		// The DELETED broadcast names the evicted item in its FROM_URI extra.
		assertEquals(uri, deleted.get(0).getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI"));
	}

	@Test
	public void theActivityCacheIsMergedIntoTheSharedOneOnce() throws Exception {
		// Two files exist before launch: the activity's own map, with roar flagged and downloaded,
		// and the shared map, with growl cancelled.
		AudioCacheMap own = new AudioCacheMap(1024, null);
		own.setFlag(base + "roar.wav", true);
		own.setStatus(base + "roar.wav", CacheItem.Status.DOWNLOADED);
		own.writeTo(app.getFileStreamPath("Audio366373_cache.dat"));
		AudioCacheMap shared = new AudioCacheMap(1024, null);
		shared.setStatus(base + "growl.mp3", CacheItem.Status.CANCELLED);
		shared.writeTo(app.getFileStreamPath("audio_cache.dat"));

		// Starting the app must merge both maps into the shared one.
		launcher = Launcher.start();

		assertEquals("audio_cache.dat", cache().currentName);
		assertEquals(CacheItem.Status.DOWNLOADED, cache().cacheMap.getStatus(base + "roar.wav"));
		assertEquals(CacheItem.Status.CANCELLED, cache().cacheMap.getStatus(base + "growl.mp3"));
		// The activity file is deleted after the merge and is then reported as not found, so a
		// later start has nothing to merge again.
		assertFalse(app.getFileStreamPath("Audio366373_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(app, "Audio366373_cache.dat"));
	}

	@Test
	public void aLoadedCacheOtherThanTheCurrentOneCanBeLoadedAgain() throws Exception {
		// An empty map written under a file name the service does not use as its current one.
		new AudioCacheMap(1024, null).writeTo(app.getFileStreamPath("other.dat"));
		launcher = Launcher.start();
		List<Intent> loaded = listen("com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.LOADED");
		// Loading the same other file twice must succeed both times, with one LOADED each, without
		// replacing the current shared map.
		for (int n = 0; n < 2; n++) {
			app.startService(new Intent("com.evretec.bigcat.sounds.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
					.putExtra("com.evretec.bigcat.sounds.extra.FILENAME", "other.dat"));
			launcher.pump();
		}
		assertEquals(2, loaded.size());
		assertEquals("audio_cache.dat", cache().currentName);
	}

	@Test
	public void theSavedMapIsReadBackAfterAServiceRestart() throws Exception {
		launcher = Launcher.start();
		select(12, 0);
		launcher.pump();
		select(12, 1);
		launcher.pump();
		// An explicit save, so that both downloads are on disk before the service is torn down.
		app.startService(new Intent("com.evretec.bigcat.sounds.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		launcher.pump();
		AudioCacheService before = cache();
		String roarPath = before.getItemPath(base + "roar.wav");
		launcher.controller.pause().stop().destroy();
		// The service's onDestroy is called directly after the activity is destroyed, ending both
		// as the process would.
		before.onDestroy();
		launcher.pump();
		// With the static registries cleared, the next start must read the map back from disk, as
		// a new process would.
		forgetCacheMaps();

		launcher = Launcher.start();

		// A different service instance yet the same paths and statuses, so the data can only have
		// come from the saved map.
		assertNotSame(before, cache());
		assertEquals(roarPath, cache().getItemPath(base + "roar.wav"));
		for (String name : new String[] {"roar.wav", "growl.mp3"}) {
			assertTrue(cache().isItemCached(base + name));
			assertEquals(CacheItem.Status.DOWNLOADED, cache().cacheMap.getStatus(base + name));
		}
	}
}
