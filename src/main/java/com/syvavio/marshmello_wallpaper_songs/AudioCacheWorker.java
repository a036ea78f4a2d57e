/*
 * Base for the cache's IntentServices: each request runs on the service's worker thread, and
 * results go out as local broadcasts that copy the request's extras. Foreground workers post a
 * notification in onCreate. onDestroy, on the main thread, raises the cancelled flag that
 * onHandleIntent polls.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the services that AudioCacheService starts have in common: work on their own thread, a
 * cancelled flag that the service's destruction sets, and replies that echo the request's extras
 * as local broadcasts named "com.syvavio.marshmello_wallpaper_songs.<Class>.broadcast.<EVENT>".
 */
abstract class AudioCacheWorker extends IntentService {
	/**
	 * Every foreground worker uses id 1, so their notifications replace one another.
	 */
	private static final int NOTIFICATION_ID = 1;

	private final String broadcastPrefix;
	private final boolean foreground;

	/**
	 * volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	volatile boolean cancelled;

	/**
	 * @param foreground Whether the service is started with startForegroundService, and so must
	 *                   call startForeground at once.
	 */
	AudioCacheWorker(String name, boolean foreground) {
		super(name);
		// For name "FileDownloader", event DOWNLOADED becomes
		// "com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.DOWNLOADED".
		broadcastPrefix = "com.syvavio.marshmello_wallpaper_songs." + name + ".broadcast.";
		this.foreground = foreground;
	}

	@Override // IntentService
	public void onCreate() {
		super.onCreate();

		if (foreground) {
			// The notification is built on the "audio_cache" channel.
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build());
		}
	}

	final Intent reply(String event, Intent request) {
		Intent intentBroadcast = new Intent(broadcastPrefix + event);
		// A receiver's filter must list CATEGORY_DEFAULT to match these replies.
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers can tell which file or URI a reply
		// concerns.
		intentBroadcast.putExtras(request);
		return intentBroadcast;
	}

	final void send(Intent intentBroadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
	}

	@Override // Service
	public void onDestroy() {
		// Set before super.onDestroy, so a running onHandleIntent sees the flag at its next check.
		cancelled = true;
		super.onDestroy();
	}
}
