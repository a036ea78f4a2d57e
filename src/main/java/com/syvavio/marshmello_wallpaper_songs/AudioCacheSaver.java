/*
 * Writes the map that AudioCacheService has registered for a file name back to that file on the
 * service's worker thread. It reports the result as a local broadcast.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that file. Broadcasts
 * SAVED, ERROR or CANCELLED with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {

	public AudioCacheSaver() {
		// true: onCreate posts the foreground notification before any work.
		super("AudioCacheSaver", true);
	}

	@Override // IntentService
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// Starts as ERROR, so both a missing registered map and a failed write report ERROR.
		String event = "ERROR";

		if (cancelled) {
			event = "CANCELLED";
		} else if (cacheMap != null) {
			try {
				cacheMap.write(this, filename);
				event = "SAVED";
			} catch (IOException | JSONException exception) {
				// The trace is printed and the ERROR reply is still sent.
				exception.printStackTrace();
			}
		}

		send(reply(event, intent));
	}
}
