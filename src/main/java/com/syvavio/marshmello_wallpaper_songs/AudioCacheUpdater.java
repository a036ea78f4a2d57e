/*
 * Marks one URI downloaded in a named cache file and writes the file. It changes the registered
 * map when AudioCacheService has one for that name, otherwise a copy read from disk. Only
 * ACTION_SET_DOWNLOADED requests are handled.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being the current one: marks EXTRA_KEY
 * downloaded, under EXTRA_PATH's file name, in the cache file EXTRA_AUDIO_CACHE_FILENAME and writes
 * that file. Broadcasts SAVED, ERROR or CANCELLED, echoing the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
	/**
	 * The only action served; requests with any other action end without a broadcast.
	 */
	public static final String ACTION_SET_DOWNLOADED = "com.syvavio.marshmello_wallpaper_songs.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override // IntentService
	protected void onHandleIntent(Intent intent) {
		// A null intent or a foreign action returns with no reply.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String event;

		try {
			// The registered map if there is one, else the file itself.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

			if (cacheMap == null) {
				// A map read here is written back but never registered, and it has no status
				// listener.
				cacheMap = AudioCacheMap.read(this, filename);
			}

			if (cancelled) {
				event = "CANCELLED";
			} else {
				// The file name comes from AudioCacheService.getBaseName applied to EXTRA_PATH.
				cacheMap.setFileName(key, AudioCacheService.getBaseName(intent.getStringExtra(AudioCacheService.EXTRA_PATH)));
				cacheMap.setDownloaded(key, true);
				// On a registered map this also notifies its statusListener.
				cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				cacheMap.write(this, filename);
				event = "SAVED";
			}
		} catch (IOException | JSONException | IllegalArgumentException exception) {
			event = "ERROR";
		}

		send(reply(event, intent));
	}
}
