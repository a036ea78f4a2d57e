/*
 * Runs a foreground Android service that keeps an in-memory map of audio URIs to cached files,
 * starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, and
 * reacts to their local broadcasts. download() checks the map and the disk, then either reports
 * the file as already cached or starts a downloader, whose broadcasts come back through
 * FileDownloaderReceiver to update item status, release the notification and, for downloads tied
 * to another cache file, hand off to AudioCacheUpdater. Maps sit in a static registry keyed by
 * cache file name, so the saver and loader are started with only a name, and their results are
 * matched against savingFilename and loadingFilename. The status listener stamps lastChangeTime,
 * and saveIfChanged compares it with lastSaveTime to decide whether to start a save. A counter of
 * started downloads keeps the notification up until it drops back to zero.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle: onCreate creates the notification channel and registers the four result receivers,
 * onStartCommand dispatches the ACTION_* intents, and onDestroy unregisters the receivers, saves
 * if changed and detaches the listeners from the current map.
 */
public class AudioCacheService extends Service
	implements AudioCacheListener {

	/**
	 * Actions dispatched by onStartCommand; ACTION_START has an empty branch, so sending it only
	 * creates the service if needed and runs onCreate.
	 */
	public static final String ACTION_START = "com.syvavio.marshmello_wallpaper_songs.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.syvavio.marshmello_wallpaper_songs.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_DELETE = "com.syvavio.marshmello_wallpaper_songs.AudioCache.action.DELETE";
	public static final String ACTION_DOWNLOAD = "com.syvavio.marshmello_wallpaper_songs.AudioCache.action.DOWNLOAD";
	public static final String ACTION_LOAD_CACHE = "com.syvavio.marshmello_wallpaper_songs.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.syvavio.marshmello_wallpaper_songs.AudioCache.action.SET_ITEM";

	/**
	 * Extra keys shared by the intents sent to the worker services and by the broadcasts they send
	 * back; the receivers below read the same keys from those broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.syvavio.marshmello_wallpaper_songs.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.syvavio.marshmello_wallpaper_songs.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.syvavio.marshmello_wallpaper_songs.extra.TO_PATH";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.syvavio.marshmello_wallpaper_songs.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_STATUS = "com.syvavio.marshmello_wallpaper_songs.extra.STATUS";
	public static final String EXTRA_ACCEPT_HEADER = "com.syvavio.marshmello_wallpaper_songs.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "com.syvavio.marshmello_wallpaper_songs.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.syvavio.marshmello_wallpaper_songs.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.syvavio.marshmello_wallpaper_songs.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_TIMESTAMP = "com.syvavio.marshmello_wallpaper_songs.extra.TIMESTAMP";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.syvavio.marshmello_wallpaper_songs.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.syvavio.marshmello_wallpaper_songs.extra.OVERWRITE";
	public static final String EXTRA_MERGE_AND_DELETE = "com.syvavio.marshmello_wallpaper_songs.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ERROR_MESSAGE = "com.syvavio.marshmello_wallpaper_songs.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.syvavio.marshmello_wallpaper_songs.extra.FILE";
	public static final String EXTRA_KEY = "com.syvavio.marshmello_wallpaper_songs.extra.KEY";
	public static final String EXTRA_PATH = "com.syvavio.marshmello_wallpaper_songs.extra.PATH";

	/**
	 * Actions of the broadcasts this service sends through LocalBroadcastManager, so only
	 * receivers registered with it in the same process get them.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.syvavio.marshmello_wallpaper_songs.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_CANCELLED = "com.syvavio.marshmello_wallpaper_songs.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.syvavio.marshmello_wallpaper_songs.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.syvavio.marshmello_wallpaper_songs.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED = "com.syvavio.marshmello_wallpaper_songs.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_DELETED = "com.syvavio.marshmello_wallpaper_songs.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "com.syvavio.marshmello_wallpaper_songs.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADING = "com.syvavio.marshmello_wallpaper_songs.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.syvavio.marshmello_wallpaper_songs.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * SharedPreferences file that markNotFound writes its flags into, opened in private mode.
	 */
	public static final String PREFERENCES_FILE = "AudioCacheService";

	/**
	 * markNotFound stores one boolean per cache file name under this prefix plus the name.
	 */
	public static final String PREFIX_NOTFOUND_FLAG = "notfound_";

	/**
	 * Name of the cache file whose save is in flight, or "" when none; startSaver refuses a second
	 * save of the same name until a saver broadcast resets it.
	 */
	private String savingFilename;
	/**
	 * Name of the cache file being loaded, or "" when none; loadCache skips a request for the same
	 * name, and the loader receiver resets it.
	 */
	private String loadingFilename;
	/**
	 * Name to load once the running save ends; each saver result handler loads it and then clears
	 * it.
	 */
	private String pendingFilename = "";

	/**
	 * Name of the cache file the in-memory map belongs to; sent with each download so the
	 * downloader broadcasts can be matched against it.
	 */
	String currentFilename = "";
	/**
	 * Millisecond stamps compared by isChanged; lastChangeTime moves on every status change and on
	 * loads, lastSaveTime only on a successful save.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Never left negative: every decrement in this class clamps it back to zero once it reaches
	 * zero or below.
	 */
	private int foregroundCount;
	/**
	 * Static, so every instance of the service and the worker services see the same maps by file
	 * name; created lazily by putCacheMap and null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * URIs whose downloads are under way; set to null whenever it becomes empty, and isDownloading
	 * treats null as empty.
	 */
	private Set<String> downloadingUris;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Assigned in onCreate; every broadcast and receiver registration in this class goes through
	 * it.
	 */
	LocalBroadcastManager broadcastManager;

	private StatusListener externalListener;

	/**
	 * Enqueue a download of an audio file.
	 *
	 * @param uri Source URI string.
	 *
	 * @return <code>true</code> if the URI was accepted for download, <code>false</code> otherwise.
	 */
	public boolean enqueueDownload(final String uri) {
		// Shortcut for download() without overwrite, autoplay or an autoplay intent; the same
		// early returns apply.
		return download(uri, false, false, null);
	}

	/**
	 * Get the cache item object attached to a URI.
	 *
	 * @param uri Source URI string.
	 *
	 * @return A {@link CacheItem} object, may be empty.
	 */
	public CacheItem getCacheItem(final String uri) {
		// cacheMap is null only after onDestroy, so these getters then return empty defaults
		// instead of failing.
		return (cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty());
	}

	/**
	 * Check whether we have attempted to fetch the file.
	 *
	 * @param uri Source URI string.
	 */
	public boolean hasTracked(final String uri) {
		return (cacheMap != null ? cacheMap.isTracked(uri) : false);
	}

	/**
	 * Check whether the file was downloaded successfully.
	 *
	 * @param uri Source URI string.
	 */
	public boolean hasCached(final String uri) {
		return (cacheMap != null ? cacheMap.isCached(uri) : false);
	}

	/**
	 * Get the file path of the cached file.
	 *
	 * @param uri Source URI string.
	 *
	 * @return Path string.
	 */
	public String getFilePath(final String uri) {
		return (cacheMap != null ? cacheMap.getPath(uri) : "");
	}

	/**
	 * Get the file name of the cached file.
	 *
	 * @param uri Source URI string.
	 *
	 * @return File name.
	 */
	public String getFileName(final String uri) {
		return (cacheMap != null ? cacheMap.getFileName(uri) : "");
	}

	/**
	 * Set the flag of a cached file in the in-memory cache.
	 *
	 *@param uri Source URI string.
	 *@param isMerged Flag value.
	 */
	public void setMerged(final String uri, boolean isMerged) {
		// Forwards the flag to the map's setDownloaded, the same call the download and delete
		// paths use.
		if (cacheMap != null) {
			cacheMap.setDownloaded(uri, isMerged);
		}
	}

	/**
	 * <p>Download a file or use a previously fetched file, if known.</p>
	 *
	 * <p>This is a higher-level function combining several steps:
	 * {@link AudioCacheService#hasCached(String)},
	 * {@link AudioCacheService#getFilePath(String)}, and
	 * {@link AudioCacheService#isDownloading(String)}.</p>
	 *
	 * @param uri Source URI string.
	 * @param overwrite Whether to re-fetch a previously cached file.
	 * @param autoplay Whether to begin playback of a file, once downloaded.
	 * @param autoplayIntent If autoplay is <code>true</code>, a {@link PendingIntent} that starts playback.
	 *
	 * @return <code>true</code> if the URI was accepted for download, <code>false</code> otherwise.
	 */
	public boolean download(final String uri,
	                        final boolean overwrite,
	                        final boolean autoplay,
	                        final PendingIntent autoplayIntent) {

		// A URI already under way returns true before the counter is touched, so a repeated
		// request neither adds a count nor rebuilds the notification.
		if (isDownloading(uri)) {
			return true;
		}

		// The builder is shared, so only the text is reset here; a progress value set by an
		// earlier PROGRESS broadcast stays in the built notification.
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();

		// The notification is started before the cache and network checks. A call that starts no
		// downloader releases it again before returning.
		startForegroundNotification(notification);

		// Null or empty URIs, or a destroyed service with no map, fall through to the release at
		// the end and return false.
		if (cacheMap != null && uri != null && uri.length() > 0) {

			// overwrite=true skips this shortcut; a map entry whose file is gone from disk also
			// falls through and is fetched again when online.
			if (!overwrite && cacheMap.isCached(uri)) {

				String stringPath = cacheMap.getPath(uri);
				File fileExisting = new File(stringPath);

				if (fileExisting.exists()) {

					cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(uri, stringPath);
					// Releases the count taken above, since no downloader is started on this path.
					stopForegroundNotification();

					return true;
				}
			}

			// Without a connection nothing is queued and the count is released at the end, so the
			// caller gets false.
			if (NetworkChecker.isConnected()) {

				cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

				// The cache directory is created before the downloader is started; mkdirs leaves
				// an existing directory as it is.
				String stringCacheDirectoryPath = cacheMap.getDirectory();

				File fileCacheDirectory = new File(stringCacheDirectoryPath);
				fileCacheDirectory.mkdirs();
				// setFileName runs before getPath is read below, so the EXTRA_TO_PATH sent to the
				// downloader is taken after the new name is recorded.
				String stringFilename = cacheMap.createFileName(uri);

				cacheMap.setFileName(uri, stringFilename);

				Intent intentService = new Intent(this, FileDownloader.class);
				intentService.putExtra(EXTRA_FROM_URI, uri);
				intentService.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
				intentService.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intentService.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader broadcasts are compared against currentFilename through this
				// extra to decide whether they belong to the current map.
				intentService.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				intentService.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if (autoplayIntent != null) {
					intentService.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}

				// The downloader intent always carries false here; the overwrite argument only
				// decides whether the cached-file shortcut above is skipped.
				intentService.putExtra(EXTRA_OVERWRITE, false);

				ArrayList<String> errorStrings = new ArrayList<String>();
				errorStrings.add("text/html");

				intentService.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, errorStrings);

				startService(intentService);

				// Marking the URI after starting the downloader keeps the count taken above until
				// a DOWNLOADED, CANCELLED or ERROR handler finds it here and releases it.
				addDownloading(uri);

				return true;
			}
		}

		stopForegroundNotification();

		return false;
	}

	/**
	 * Delete a cached file.
	 *
	 * @param uri Source URI string.
	 */
	public boolean deleteCache(final String uri) {

		// Returns false for a null or empty URI, when offline, or when the map does not report the
		// URI as cached; otherwise true, even if the path is empty.
		if (cacheMap != null && uri != null && uri.length() > 0) {

			if (NetworkChecker.isConnected()) {
				if (cacheMap.isCached(uri)) {
					final String path = cacheMap.getPath(uri);

					if (path != null && path.length() > 0) {
						File file = new File(path);

						if (file.exists()) {
							// The map is changed in this callback, not before execute, so a failed
							// delete leaves the entry marked as downloaded and only sends an error
							// broadcast.
							new FileDeleter(new FileDeleter.FileDeleteListener() {
								@Override // com.syvavio.marshmello_wallpaper_songs.FileDeleter.FileDeleteListener
								public final void onDeleted(boolean success) {
									if (success) {
										cacheMap.setDownloaded(uri, false);
										cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
										broadcastDeleted(uri, path);
									} else {
										broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						} else {
							// The file is already gone, so the entry is reset at once and no
							// DELETED broadcast is sent.
							cacheMap.setDownloaded(uri, false);
							cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
						}
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Size handed to every AudioCacheMap this class constructs.
	 */
	static int getDefaultSize() {
		return 1024;
	}

	/**
	 * Get the directory the cache is stored in.
	 *
	 * @return Directory path.
	 */
	public String getCacheDirectory() {
		return (cacheMap != null ? cacheMap.getDirectory() : "");
	}

	/**
	 * Force the in-memory cache to be saved to disk.
	 */
	final void saveCache(String filename) {
		// Goes through startSaver, so nothing happens when filename is null or empty, the map is
		// null, or a save of that name is already running.
		startSaver(filename, cacheMap);
	}

	/**
	 * Get the in-memory cache.
	 *
	 * @param filename File name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for a null or empty name and before the first putCacheMap.
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}

		return null;
	}

	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			// First registration creates the shared map; ConcurrentHashMap lets the worker
			// services read it while this service writes.
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}

			// ConcurrentHashMap rejects null values, so a null map removes the entry for that name
			// instead.
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Load an on-disk cache to memory.
	 *
	 * @param filename File name.
	 */
	final void loadCache(String filename) {
		// A second request for the name already being loaded is dropped until a loader broadcast
		// resets loadingFilename.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intentService = new Intent(this, AudioCacheLoader.class);
			intentService.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(intentService);

			// A load started here also satisfies a pending one for the same name, so it is not
			// repeated after the next save.
			if (filename.equals(this.pendingFilename)) {
				this.pendingFilename = "";
			}
		}
	}

	/**
	 * Associate an in-memory cache with a file.
	 *
	 * @param filename File name.
	 * @param merge Whether to merge the current in-memory cache into an already known one.
	 */
	final void setCurrent(String filename,
						  boolean merge) {

		// Looks up the map registered under the new name, creating one when none exists.
		AudioCacheMap cacheMapNew = AudioCacheService.getCacheMap(filename);

		// No map for this name yet: a fresh one becomes current and the file is read from disk;
		// the in-memory entries of the old map are not carried over.
		if (cacheMapNew == null) {
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultSize(),
				deleteListener);

			cacheMap.statusListener = statusListener;
			// Registered before loadCache so the map is reachable by name through getCacheMap
			// while the load runs.
			putCacheMap(filename, cacheMap);

			loadCache(filename);

		} else {

			// A registered map may still hold listeners from an earlier instance of the service,
			// so they are rebound to this one.
			cacheMapNew.deleteListener = deleteListener;
			cacheMapNew.statusListener = statusListener;

			// merge copies the current map into the registered one only when both exist and
			// differ; merging a map into itself is skipped.
			if (merge && cacheMap != null && cacheMapNew != cacheMap) {
				cacheMapNew.merge(cacheMap);
			}

			cacheMap = cacheMapNew;
		}

		// Set in both branches, after the map switch, so download() and the receivers compare
		// against the new name.
		currentFilename = filename;
	}

	/**
	 * Check whether the in-memory cache changed since it was last saved.
	 */
	private boolean isChanged() {
		// Example: a status change at 1,000 ms after a save started at 900 ms gives true; a SAVED
		// broadcast with timestamp 1,200 ms makes it false again.
		return (lastChangeTime > lastSaveTime);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id "audio_cache" matches the channel created in onCreate on API 26 and
			// later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	private void startForegroundNotification(Notification notification) {
		// foregroundCount goes up on every download() call that gets past the in-progress check.
		// It comes down in stopForegroundNotification() for calls that start no downloader, and in
		// the DOWNLOADED, CANCELLED and ERROR handlers for URIs still tracked as downloading. The
		// notification is removed once the count reaches zero.
		foregroundCount++;
		// Every start uses the same notification id, and PROGRESS updates post to it too, so there
		// is one download notification however many downloads run.
		startForeground(R.id.audio_download_notification, notification);
	}

	private void stopForegroundNotification() {
		foregroundCount--;

		// Example: two downloads raise the count to 2; the first end leaves 1 and the notification
		// stays; the second brings it to 0 and it is removed.
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			// Any unsaved changes start a save before the service leaves the foreground.
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void startSaver(String filename, AudioCacheMap cacheMap) {

		if (filename != null && filename.length() > 0 && cacheMap != null) {
			// Skips while a save of the same file is in flight; a save of a different name
			// replaces savingFilename, so a result for the earlier name is then ignored.
			if (!filename.equals(savingFilename)) {
				Intent intentService = new Intent(this, AudioCacheSaver.class);
				// The saver gets only the name and timestamp; the map itself is reached through
				// the static registry, so it is registered first.
				AudioCacheService.putCacheMap(filename, cacheMap);
				intentService.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				intentService.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
				savingFilename = filename;
				// On API 26 and later this uses startForegroundService, which expects the started
				// service to call startForeground soon after.
				ContextCompat.startForegroundService(this, intentService);
			}
		}
	}

	private void addDownloading(String uri) {
		if (downloadingUris == null) {
			// ArraySet stores each URI once, so marking the same URI twice (here and on
			// DOWNLOADING) needs one removal.
			downloadingUris = new ArraySet<String>();
		}

		downloadingUris.add(uri);
	}

	final boolean isDownloading(String uri) {
		// Null-safe for both the set and the URI; downloadingUris is null whenever no download is
		// tracked.
		if (downloadingUris != null
			&& uri != null
			&& downloadingUris.contains(uri)) {
			return true;
		}

		return false;
	}

	private boolean mergeCache(String filename) {
		if (filename != null && filename.length() > 0) {
			// Merging the current file into itself is skipped, so the call returns false.
			if (!filename.equals(currentFilename)) {
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

				if (cacheMap != null) {
					cacheMap.deleteListener = deleteListener;
					cacheMap.statusListener = statusListener;

					// The current in-memory entries are merged into the loaded map, which then
					// replaces the current one.
					if (cacheMap != this.cacheMap && this.cacheMap != null) {
						cacheMap.merge(this.cacheMap);
					}

					this.cacheMap = cacheMap;
					// The merged map is registered under the current name, not the loaded one, so
					// the old file's entries move into the current cache file.
					putCacheMap(currentFilename, this.cacheMap);

					// getFileStreamPath resolves the name inside the app's private files
					// directory; the delete result is ignored.
					File oldFile = getFileStreamPath(filename);
					String oldPath = oldFile.getAbsolutePath();

					if (oldFile.exists()) {
						FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteListener() {
							@Override // com.syvavio.marshmello_wallpaper_songs.FileDeleter.FileDeleteListener
							public void onDeleted(boolean success) {
							}
						});

						fileDeleter.execute(oldPath);
					}

					// The old name is flagged and unregistered, so later getCacheMap calls for it
					// return null.
					markNotFound(this, filename);
					AudioCacheService.putCacheMap(filename, null);

					return true;
				}
			}
		}

		return false;
	}

	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			// Example: filename "songs.cache" sets the boolean "notfound_songs.cache" to true.
			SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.PREFERENCES_FILE, Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean(PREFIX_NOTFOUND_FLAG + filename, true);
					// apply writes to disk in the background and does not report failure.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Check whether the in-memory cache needs to be saved, then start save process.
	 */
	private void saveIfChanged() {

		// Called when the download count reaches zero and from onDestroy; saves the current file
		// only if something changed since the last successful save.
		if (isChanged()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Let the UI know that loading or saving a cache file has been cancelled.
	 *
	 * @param filename File name.
	 */
	final void broadcastCancelled(String filename) {
		// The UI broadcasts below share the category CATEGORY_DEFAULT, matching how the worker
		// filters in onCreate add it.
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * Let the UI know that a file download has completed.
	 *
	 * @param uri Source URI string.
	 */
	final void broadcastDownloaded(String uri, String path) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FROM_URI, uri);
		intentBroadcast.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * Let the UI know that a file has been deleted.
	 *
	 * @param uri Source URI string.
	 */
	final void broadcastDeleted(String uri, String path) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(AudioCacheService.BROADCAST_DELETED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FROM_URI, uri);
		intentBroadcast.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * Let the UI know that a file download has already
	 * been completed.
	 *
	 * @param uri Source URI string.
	 */
	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FROM_URI, uri);
		intentBroadcast.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * Set the progress value of a download.
	 *
	 * @param uri Source URI string.
	 * @param progress Download progress.
	 */
	public final void setProgress(String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

	/**
	 * Set the progress and status of a download.
	 *
	 * @param uri Source URI string.
	 * @param progress Download progress.
	 * @param status Download status.
	 */
	public final void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress, status);
		}
	}

	/**
	 * Set the download status of a file.
	 *
	 * @param uri Source URI string.
	 * @param status Status value.
	 */
	public final void setStatus(String uri, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	/**
	 * Let the UI know that a download has started.
	 *
	 * @param uri Source URI string.
	 */
	final void broadcastDownloading(String uri, String path) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FROM_URI, uri);
		intentBroadcast.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * Let the UI know that an error occurred.
	 */
	final void broadcastError() {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(AudioCacheService.BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty file and no message, unlike broadcastErrorMessage, so receivers cannot
		// tell which item failed.
		intentBroadcast.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * Let the UI know that an error occurred.
	 *
	 * @param uri Source URI string.
	 * @param errorMessage Error text
	 */
	final void broadcastErrorMessage(String uri, String errorMessage) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(AudioCacheService.BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intentBroadcast.putExtra(EXTRA_FILE, uri);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * Let the UI know that a cache file (and map) has been loaded.
	 *
	 * @param cacheFilename File name.
	 */
	final void broadcastLoaded(String cacheFilename) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(AudioCacheService.BROADCAST_LOADED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, cacheFilename);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	@Override // Service
	public IBinder onBind(Intent intent) {
		// A new binder is built for every bind and hands clients this service instance.
		return new ServiceBinder<>(this);
	}

	@Override // Service
	public void onCreate() {
		super.onCreate();

		// Must come first: the receiver registrations below and every broadcast use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; the low importance, secret lock-screen
		// visibility and disabled badge, lights and vibration keep the download notification
		// quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				importance);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);

			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer already built a map, so this replaces it only if it was cleared or
		// is the shared EMPTY map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultSize(),
				deleteListener);
		}

		// statusListener is declared after cacheMap, so it was still null when the field
		// initializer built the map and has to be attached here.
		cacheMap.statusListener = statusListener;

		// Each receiver is registered once per instance; the null checks pair with onDestroy,
		// which unregisters them and sets them back to null.
		if (downloaderReceiver == null) {
			IntentFilter eventFilter = new IntentFilter("com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.DOWNLOADED");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.DOWNLOADING");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.PROGRESS");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.CANCELLED");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.ERROR");
			eventFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			broadcastManager.registerReceiver(downloaderReceiver, eventFilter);
		}

		if (saverReceiver == null) {
			IntentFilter eventFilter = new IntentFilter("com.syvavio.marshmello_wallpaper_songs.AudioCacheSaver.broadcast.SAVED");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.AudioCacheSaver.broadcast.CANCELLED");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.AudioCacheSaver.broadcast.ERROR");
			eventFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			broadcastManager.registerReceiver(saverReceiver, eventFilter);
			// Cleared together with registration so no stale name from a previous run blocks the
			// first save or load.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter eventFilter = new IntentFilter("com.syvavio.marshmello_wallpaper_songs.AudioCacheLoader.broadcast.LOADED");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.AudioCacheLoader.broadcast.CANCELLED");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.AudioCacheLoader.broadcast.ERROR");
			eventFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			broadcastManager.registerReceiver(loaderReceiver, eventFilter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter eventFilter = new IntentFilter("com.syvavio.marshmello_wallpaper_songs.AudioCacheUpdater.broadcast.SAVED");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.AudioCacheUpdater.broadcast.CANCELLED");
			eventFilter.addAction("com.syvavio.marshmello_wallpaper_songs.AudioCacheUpdater.broadcast.ERROR");
			eventFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			broadcastManager.registerReceiver(updaterReceiver, eventFilter);
		}
	}

	@Override // Service
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override // Service
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// intent.getAction is dereferenced without a null check, so every start intent sent to
		// this service carries an action.
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {

		} else if (action.equals(ACTION_SAVE_CACHE)) {

			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

			// An empty or missing name falls back to currentFilename; when both are empty,
			// saveCache ends up doing nothing.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);

			// With EXTRA_ONLY_IF_CHANGED true, the save runs only when isChanged reports changes
			// since the last successful save.
			if (!onlyIfChanged || isChanged()) {
				saveCache(filename);
			}

		} else if (action.equals(ACTION_LOAD_CACHE)) {

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			loadCache(filename);

		} else if (action.equals(ACTION_SET_ITEM)) {

			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);

			if (status != null) {
				// The status string must be a CacheStatus constant name; valueOf throws
				// IllegalArgumentException for any other.
				setStatus(uri, CacheItem.CacheStatus.valueOf(status));
			}

		} else if (action.equals(ACTION_DOWNLOAD)) {

			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			// Same path as a bound client's call: the return value is dropped and failures show
			// only through the counter release.
			download(uri, overwrite, autoplay, autoplayIntent);

		} else if (action.equals(ACTION_DELETE)) {

			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			deleteCache(uri);
		}

		// START_NOT_STICKY tells the system not to recreate the service after it is killed unless
		// new start intents arrive.
		return START_NOT_STICKY;
	}

	@Override // Service
	public void onDestroy() {
		// Receivers are unregistered before saveIfChanged, so the result of that last save is not
		// received by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map can stay in the static registry, so the listeners, which call back into this
		// instance, are detached before it goes away.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override // Service
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}


	@Override // Service
	public void onLowMemory() {
		super.onLowMemory();
	}


	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();
			String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// True when the broadcast names the file this service currently uses; broadcasts for
			// other files are still handled for URIs the current map tracks.
			boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

			if ("com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.DOWNLOADING".equals(event)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0) {
					// A URI neither current nor tracked by the map is ignored, so a stray
					// broadcast does not create entries.
					if (isCurrent || cacheMap.isTracked(uri)) {
						String stringPath = intent.getStringExtra(EXTRA_TO_PATH);

						cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
						// Also marks downloads this instance did not start, so their later end
						// broadcasts release the count.
						addDownloading(uri);
						broadcastDownloading(uri, stringPath);
					}
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.DOWNLOADED".equals(event)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(uri)) {

						String stringPath = intent.getStringExtra(EXTRA_TO_PATH);

						// The entry is flagged as downloaded before the status change, so anything
						// reacting to DOWNLOADED sees the flag already set.
						cacheMap.setDownloaded(uri, true);
						cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

						// The PendingIntent is fired before DOWNLOADED is broadcast; a cancelled
						// PendingIntent is ignored.
						if (autoplay) {
							PendingIntent pendingIntentNext = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (pendingIntentNext != null) {
								try {
									pendingIntentNext.send();
								} catch (PendingIntent.CanceledException exception) {

								}
							}
						}

						// Read before the URI is removed from the set below; after the removal
						// isDownloading would report false and the count would never drop.
						boolean wasDownloading = (isCurrent || isDownloading(uri));

						if (downloadingUris != null) {
							downloadingUris.remove(uri);

							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}

						broadcastDownloaded(uri, stringPath);

						// Releases the count taken in download(); saving and leaving the
						// foreground happen only when it reaches zero.
						if (wasDownloading) {
							foregroundCount--;

							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download for another cache file is forwarded to AudioCacheUpdater even
					// when the current map tracks the URI, so that file is updated as well.
					if (!isCurrent) {
						String stringPath = intent.getStringExtra(EXTRA_TO_PATH);
						sendSetDownloaded(cacheFilename, uri, stringPath, intent);
					}
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.PROGRESS".equals(event)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(uri)) {

						// A missing extra reads as 0 bytes; both values are cast to int for the
						// progress bar.
						long bytesIn = intent.getLongExtra("com.syvavio.marshmello_wallpaper_songs.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.syvavio.marshmello_wallpaper_songs.extra.TOTAL_BYTES", 0);
						String stringPath = intent.getStringExtra(EXTRA_TO_PATH);
						String stringTitle = (stringPath != null ? AudioCacheService.getBaseName(stringPath) : "");

						// Example: 1,250,000 of 5,000,000 bytes shows a quarter-full bar, with the
						// file name from getBaseName as text.
						Notification notification = getNotificationBuilder()
							.setContentText(stringTitle)
							.setProgress((int)bytesTotal, (int)bytesIn, false)
							.build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.CANCELLED".equals(event)) {

				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(uri)) {
						// Cancelled and error ends release the count like DOWNLOADED but send no
						// DOWNLOADED broadcast.
						cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

						if (isCurrent || isDownloading(uri)) {

							if (downloadingUris != null) {
								downloadingUris.remove(uri);

								if (downloadingUris.isEmpty()) {
									downloadingUris = null;
								}
							}

							foregroundCount--;

							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.FileDownloader.broadcast.ERROR".equals(event)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(uri)) {
						cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);

						// A non-empty message from the downloader is passed on with the URI;
						// otherwise the generic error with an empty file is sent.
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

						if (errorMessage != null && errorMessage.length() > 0) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(AudioCacheService.BROADCAST_ERROR);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							intentBroadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							intentBroadcast.putExtra(EXTRA_FILE, uri);
							broadcastManager.sendBroadcast(intentBroadcast);
						} else {
							broadcastError();
						}

						if (isCurrent || isDownloading(uri)) {

							if (downloadingUris != null) {
								downloadingUris.remove(uri);

								if (downloadingUris.isEmpty()) {
									downloadingUris = null;
								}
							}

							foregroundCount--;

							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();

			if ("com.syvavio.marshmello_wallpaper_songs.AudioCacheSaver.broadcast.SAVED".equals(event)) {

				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				// Results for any name other than savingFilename are ignored, so an outdated save
				// cannot change lastSaveTime or clear the marker.
				if (filename != null && filename.equals(savingFilename)) {
					// lastSaveTime is set only on success, to the time the save was started, so
					// changes made while it ran still count. After CANCELLED or ERROR, isChanged
					// stays true and the next saveIfChanged retries.
					lastSaveTime = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());

					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(AudioCacheService.BROADCAST_SAVED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentBroadcast);

					savingFilename = "";

					// A load deferred behind this save starts now; cancelled and failed saves
					// below do the same.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.AudioCacheSaver.broadcast.CANCELLED".equals(event)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.AudioCacheSaver.broadcast.ERROR".equals(event)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();

			if ("com.syvavio.marshmello_wallpaper_songs.AudioCacheLoader.broadcast.LOADED".equals(event)) {

				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				if (filename != null && filename.length() > 0) {
					// With this flag the loaded file is folded into the current map by mergeCache
					// instead of replacing it.
					boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

					if (mergeAndDelete) {
						if (mergeCache(filename)) {
							// Stamping a change makes the next saveIfChanged write the merged
							// result under the current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// Only a load of the current file is applied; setCurrent with merge true
						// folds the in-memory map into the registered one when they differ.
						if (filename.equals(currentFilename)) {
							setCurrent(filename, true);

							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						} else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.AudioCacheLoader.broadcast.CANCELLED".equals(event)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(event)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

				// A missing file in a merge load is flagged so it is not looked for again; no
				// error reaches the UI.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.AudioCacheLoader.broadcast.ERROR".equals(event)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

				// Errors during merge loads are silent; only an error for the name being loaded is
				// reported.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();

			if ("com.syvavio.marshmello_wallpaper_songs.AudioCacheUpdater.broadcast.SAVED".equals(event)) {

				// The updater reports by key, the download URI put into EXTRA_KEY by
				// sendSetDownloaded.
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

				if (key != null && key.length() > 0) {

					String stringPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

					if (autoplay) {
						PendingIntent pendingIntentNext = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

						if (pendingIntentNext != null) {
							try {
								pendingIntentNext.send();
							} catch (PendingIntent.CanceledException exception) {

							}
						}
					}

					// Releases the count only when the key is still marked as downloading, so the
					// current file's own DOWNLOADED handling and this one do not both decrement
					// for the same mark.
					if (isDownloading(key)) {

						if (downloadingUris != null) {
							downloadingUris.remove(key);

							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}

						broadcastDownloaded(key, stringPath);

						foregroundCount--;

						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}

					} else {
						// Not tracked here, so the UI still hears of the download without touching
						// the counter.
						broadcastDownloaded(key, stringPath);
					}
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.AudioCacheUpdater.broadcast.CANCELLED".equals(event)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

				if (key != null && key.length() > 0) {
					// Cancelled and failed updates release the count but send nothing to the UI.
					if (isDownloading(key)) {

						if (downloadingUris != null) {
							downloadingUris.remove(key);

							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}

						foregroundCount--;

						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.syvavio.marshmello_wallpaper_songs.AudioCacheUpdater.broadcast.ERROR".equals(event)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

				if (key != null && key.length() > 0) {
					if (isDownloading(key)) {

						if (downloadingUris != null) {
							downloadingUris.remove(key);

							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}

						foregroundCount--;

						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private void sendSetDownloaded(String filename, String uri, String path, Intent fileDownloaderIntent) {
		// Returns without starting anything unless the file name, URI and path are all non-empty.
		if (filename == null || filename.isEmpty() || uri == null || uri.isEmpty() || path == null || path.isEmpty()) {
			return;
		}

		Intent intent = new Intent("com.syvavio.marshmello_wallpaper_songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

		if (fileDownloaderIntent != null) {
			// All downloader extras, including autoplay and its PendingIntent, are copied first so
			// the three puts below override any same-named values.
			intent.putExtras(fileDownloaderIntent.getExtras());
		}

		intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
		intent.putExtra(AudioCacheService.EXTRA_KEY, uri);
		intent.putExtra(AudioCacheService.EXTRA_PATH, path);
		// On API 26 and later this starts the updater as a foreground service.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Get the last path segment, split at either kind of slash.
	 *
	 * @param path File path.
	 *
	 * @return File name, or an empty string for <code>null</code>.
	 */
	static String getBaseName(String path) {
		if (path == null) {
			return "";
		}

		// Example: "/data/a.mp3" gives "a.mp3" and "C:\m\b.mp3" gives "b.mp3"; with both kinds,
		// "a/b\c" splits only at "/" and gives "b\c".
		int index = path.lastIndexOf('/');

		if (index < 0) {
			index = path.lastIndexOf('\\');
		}

		if (index >= 0) {
			path = path.substring(index + 1);
		}

		return path;
	}

	/**
	 * Declared above cacheMap because fields initialize in text order; moving it below would hand
	 * the map a null delete listener.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override // com.syvavio.marshmello_wallpaper_songs.AudioCacheMap.CacheDeleteListener
		public final void onDeleted(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				String message = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(uri, message);
			}
		}
	};

	/**
	 * Built at construction with deleteListener already set; onCreate replaces it only when null
	 * or EMPTY, and onDestroy sets it to null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), deleteListener);

	private StatusListener statusListener = new StatusListener() {
		@Override // com.syvavio.marshmello_wallpaper_songs.AudioCacheListener.StatusListener
		public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
			// Every status change marks the map as changed, so the next saveIfChanged starts a
			// save.
			lastChangeTime = System.currentTimeMillis();

			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.putExtra(EXTRA_STATUS, status.name());
			intentBroadcast.putExtra(EXTRA_FILE, uri);
			broadcastManager.sendBroadcast(intentBroadcast);

			// The status name and URI are broadcast first, then passed to the external listener
			// when one is set.
			if (externalListener != null) {
				externalListener.onStatusChanged(uri, status);

			}
		}
	};

}
