/*
 * Downloads one URL to a file on the IntentService's worker thread, one request at a time. It
 * skips the download when the target exists and overwriting is off. It checks the HTTP status and
 * MIME type, then streams the body through fetch(), which broadcasts progress and polls the
 * cancelled flag. Every outcome ends in a reply broadcast, and the HTTP connection is always
 * disconnected.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI to EXTRA_TO_PATH, one download at a time, and broadcasts DOWNLOADING,
 * PROGRESS and then DOWNLOADED, ERROR or CANCELLED. A file left half-written is removed.
 */
public class FileDownloader extends AudioCacheWorker {
	/**
	 * Carried as a long: bytes written so far.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.syvavio.marshmello_wallpaper_songs.extra.PROGRESS_BYTES";
	/**
	 * A long from getContentLength, which is -1 when the server gives no length.
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.syvavio.marshmello_wallpaper_songs.extra.TOTAL_BYTES";

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override // IntentService
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		// An existing file is kept unless the request says to overwrite it.
		if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			// Replies DOWNLOADED without any network access.
			send(reply("DOWNLOADED", intent));
			return;
		}

		send(reply("DOWNLOADING", intent));

		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection)new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));

			int responseCode = connection.getResponseCode();

			if (responseCode < 200 || responseCode > 299) {
				// Any status outside 200 to 299 ends in the catch below: the target is deleted and
				// ERROR is sent.
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
			}

			String contentType = connection.getContentType();
			// "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header gives "", which is
			// rejected only if the list contains "".
			String mimeType = (contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "");
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);

			// A null list means no type is refused.
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable MIME type " + mimeType);
			}

			if (fetch(connection.getInputStream(), file, connection.getContentLength(), intent)) {
				send(reply("DOWNLOADED", intent));
			} else {
				// A cancelled transfer leaves a partial file, so it is removed.
				file.delete();
				send(reply("CANCELLED", intent));
			}
		} catch (IOException exception) {
			// Runs for any I/O failure. With EXTRA_OVERWRITE set, this also removes the copy that
			// existed before.
			file.delete();

			Intent intentBroadcast = reply("ERROR", intent);
			// toString gives the exception class and message, for example "java.io.IOException:
			// HTTP 404 Not Found".
			intentBroadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, exception.toString());
			send(intentBroadcast);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the stream to the file, broadcasting PROGRESS for each piece. Returns false when the
	 * service was destroyed before the end.
	 */
	private boolean fetch(InputStream in, File file, long bytesTotal, Intent intent) throws IOException {
		// FileOutputStream truncates the target before the first write.
		OutputStream out = new FileOutputStream(file);

		try {
			byte[] buffer = new byte[8192];
			long bytesIn = 0;

			// read returns -1 at end of stream. A 0-byte read still loops and sends a PROGRESS.
			for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
				// Checked before each write, so at most the data already read is discarded after a
				// cancel.
				if (cancelled) {
					return false;
				}

				out.write(buffer, 0, count);
				bytesIn += count;

				// One broadcast per read of up to 8192 bytes, so a 1 MB body sends at least 128
				// PROGRESS broadcasts.
				Intent intentBroadcast = reply("PROGRESS", intent);
				intentBroadcast.putExtra(EXTRA_PROGRESS_BYTES, bytesIn);
				intentBroadcast.putExtra(EXTRA_TOTAL_BYTES, bytesTotal);
				send(intentBroadcast);
			}
		} finally {
			out.close();
			in.close();
		}

		// A cancel that lands after the last read still returns false, so the complete file is
		// deleted and CANCELLED is sent.
		return !cancelled;
	}
}
