/*
 * Fetches a live stream's status figures in the background. doInBackground derives the status
 * page's URL from the stream URL in params[0] and requests it with a browser User-Agent and
 * 5-second connect and read limits, then hands the body to parse. A non-200 reply, an I/O or
 * runtime failure, or a malformed page all end as TrackMetadata.empty(), which the base class then
 * passes to the callback.
 */
package com.evretec.bigcat.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its Shoutcast status page (scheme://host:port/7.html) and
 * parses it. The page's body is "current listeners,stream status,peak listeners,max listeners,
 * unique listeners,bitrate,song title"; the title may itself hold commas.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

	/** Shoutcast servers send the stream itself, not the page, to clients that are not browsers. */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

	/**
	 * Used for both the connect and the read limit, so a dead server makes the task give up after
	 * about 5 s per stage.
	 */
	private static final int TIMEOUT_MILLIS = 5000;

	/**
	 * @param callback
	 *            receives the metadata once the task is done
	 */
	public UrlInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(params[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return TrackMetadata.empty();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// Reads until end of stream into memory, 4096 bytes at a time, then decodes the whole
			// body as UTF-8.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return parse(out.toString("UTF-8"));
		} catch (IOException | RuntimeException e) {
			return TrackMetadata.empty();
		} finally {
			// Runs on every path, so the connection is released after an early return or an
			// exception as well.
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Parses a status page, e.g. "&lt;html&gt;&lt;body&gt;12,1,45,100,9,128,Song Title&lt;/body&gt;&lt;/html&gt;".
	 *
	 * @return the page's figures named after the song title, or TrackMetadata.empty() when the
	 *         page does not have that form
	 */
	private static TrackMetadata parse(String page) {
		// Tags are stripped before splitting. The limit of 7 keeps commas inside the title in
		// fields[6], so "12,1,45,100,9,128,Cats, Live" yields the title "Cats, Live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A body with fewer than seven comma-separated parts cannot be the status line.
		if (fields.length < 7) {
			return TrackMetadata.empty();
		}
		try {
			TrackMetadata metadata = new TrackMetadata(fields[6].trim());
			// The fields follow the page order: current, status, peak, max, unique, bitrate. If
			// any one of them is not a whole number, the whole result is discarded rather than
			// returned half filled.
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		} catch (NumberFormatException e) {
			return TrackMetadata.empty();
		}
	}
}
