/*
 * Runs on an IntentService worker thread and parses one saved cache file into an AudioCacheMap. It
 * registers that map with AudioCacheService unless the service was destroyed during the read, then
 * answers with a broadcast naming the outcome.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME into a new map and registers it with AudioCacheService under
 * that name. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each echoing EXTRA_FILENAME and
 * EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker {

	public AudioCacheLoader() {
		// false: this worker is not started in the foreground, so onCreate posts no notification.
		super("AudioCacheLoader", false);
	}

	@Override // IntentService
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String event;

		try {
			AudioCacheMap cacheMap = AudioCacheMap.read(this, filename);

			// Checked after the read, so a map parsed while the service was being destroyed is
			// dropped instead of registered.
			if (cancelled) {
				event = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(filename, cacheMap);
				event = "LOADED";
			}
		} catch (FileNotFoundException exception) {
			event = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException exception) {
			event = "ERROR";
		}

		send(reply(event, intent));
	}
}
