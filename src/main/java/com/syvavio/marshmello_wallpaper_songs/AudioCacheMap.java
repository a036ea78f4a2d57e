/*
 * Keeps the per-URI download records of the audio cache in an access-ordered LinkedHashMap capped
 * at size entries. Setters create the record on first use, and a new record past the cap evicts
 * the least recently used one along with its downloaded file. read() and write() move a map to and
 * from JSON in the app's private files, and merge() folds one map into another. statusListener and
 * deleteListener are called while the map's lock is held.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URI, least recently used first. It holds at most size items: one more drops
 * the least recently used, deletes that item's downloaded file and reports it to deleteListener.
 * The service and the cache-file services share maps across threads, so every access is
 * synchronized.
 */
public class AudioCacheMap {

	public interface CacheDeleteListener {
		void onDeleted(String uri, String path, boolean success);
	}

	/**
	 * With size 0 every put is evicted at once, so this map never holds an item. getItem on it
	 * always yields a fresh empty item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Package-private and set by the owner; null means nobody is told. Maps built by read() start
	 * with both listeners null.
	 */
	AudioCacheListener.StatusListener statusListener;
	CacheDeleteListener deleteListener;

	/**
	 * Maximum number of tracked URIs. With 0 or less, each item put is dropped straight away.
	 */
	private final int size;
	/**
	 * No Context reaches the map, so its files live in a folder of the public music directory. The
	 * folder is saved with the map.
	 */
	private String directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;

		// The third argument, true, selects access order: get and put move an entry to the tail,
		// and eviction takes the head. getItem and the getters built on it count as a use, but
		// isTracked's containsKey does not.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override // LinkedHashMap
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// LinkedHashMap calls this after every put, including each put made by putAll.
				// With size 2, a third URI makes size() 3, so the head entry is removed.
				if (size() <= AudioCacheMap.this.size) {
					return false;
				}

				CacheItem item = eldest.getValue();

				// Only downloaded items have a file to remove. Other evicted items vanish without
				// reaching the listener.
				if (item.downloaded) {
					String path = new File(directory, item.fileName).getPath();
					// The delete runs on the thread that made the put, still under the map's lock.
					// It reports false when the file is already gone.
					boolean success = new File(path).delete();

					if (deleteListener != null) {
						deleteListener.onDeleted(eldest.getKey(), path, success);
					}
				}

				return true;
			}
		};
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);

		// An untracked URI gets a new item that is not added, so changes made to it are lost.
		return (item != null ? item : CacheItem.empty());
	}

	public synchronized boolean isTracked(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	public synchronized String getPath(String uri) {
		// For an untracked URI fileName is "", so this returns the directory's own path.
		return new File(directory, getItem(uri).fileName).getPath();
	}

	public synchronized String getFileName(String uri) {
		return getItem(uri).fileName;
	}

	public synchronized String getDirectory() {
		return directory;
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		// track() adds the URI when it is missing, which may evict the least recently used item.
		track(uri).downloaded = downloaded;
	}

	public synchronized void setFileName(String uri, String fileName) {
		track(uri).fileName = fileName;
	}

	public synchronized void setProgress(String uri, int progress) {
		track(uri).progress = progress;
	}

	public synchronized void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
		// Progress is stored first, so statusListener, which runs inside setStatus, sees the new
		// value.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	/**
	 * Tracks a URI not seen before, and tells statusListener.
	 */
	public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
		track(uri).status = status;

		if (statusListener != null) {
			// Called while this map's lock is held.
			statusListener.onStatusChanged(uri, status);
		}
	}

	/**
	 * A name for the URI's file from its last path segment that no other item holds and no file in
	 * the cache directory has: "song.mp3", then "song_1.mp3" and so on.
	 */
	public synchronized String createFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();

		if (name == null || name.length() == 0) {
			name = "audio";
		}

		// dot > 0 keeps a name such as ".mp3" whole with no extension, so its next candidate is
		// ".mp3_1".
		int dot = name.lastIndexOf('.');
		String base = (dot > 0 ? name.substring(0, dot) : name);
		String extension = (dot > 0 ? name.substring(dot) : "");
		String fileName = name;

		// The URI's own item is skipped, so it may keep its present name. If another item holds
		// "song.mp3" and "song_1.mp3" exists on disk, the result is "song_2.mp3".
		for (int i = 1; isFileNameTaken(uri, fileName) || new File(directory, fileName).exists(); i++) {
			fileName = base + "_" + i + extension;
		}

		return fileName;
	}

	/**
	 * Folds the other map's items in. Where both hold a URI, the other map's item wins, so nothing
	 * recorded there before a switch is lost.
	 */
	public void merge(AudioCacheMap other) {
		// The other map is copied under its own lock before this lock is taken, so the two locks
		// are never held together. The CacheItem objects themselves are shared, so a later change
		// through either map shows in both.
		Map<String, CacheItem> otherItems;

		synchronized (other) {
			otherItems = new LinkedHashMap<String, CacheItem>(other.items);
		}

		synchronized (this) {
			// Each put moves that URI to the most-recent end and can evict this map's older items,
			// deleting their downloaded files.
			items.putAll(otherItems);
		}
	}

	/**
	 * Reads a map written by write() from the app's private files.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		StringBuilder text = new StringBuilder();
		// A missing file throws FileNotFoundException here, which AudioCacheLoader reports as
		// FILE_NOT_FOUND.
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));

		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Line breaks are dropped. write() emits the JSON on one line, so nothing is lost.
				text.append(line);
			}
		} finally {
			reader.close();
		}

		JSONObject json = new JSONObject(text.toString());
		JSONArray array = json.getJSONArray("items");
		// The cap comes from AudioCacheService, not the file. A file holding more items than the
		// cap evicts its earliest entries during the loop below and deletes their downloaded
		// files.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);

		// Set before any item is put, so files deleted by eviction during the loop resolve against
		// the saved folder.
		map.directory = json.getString("directory");

		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			CacheItem item = new CacheItem();

			item.fileName = entry.getString("fileName");
			item.downloaded = entry.getBoolean("downloaded");
			item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
			item.progress = entry.getInt("progress");
			// Items go in file order, so the first entry ends up least recently used, matching the
			// order write() produced.
			map.items.put(entry.getString("uri"), item);
		}

		return map;
	}

	/**
	 * Writes the map to the app's private files as JSON, least recently used item first.
	 */
	void write(Context context, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		String directory;

		// The snapshot is taken under the lock and the file is written after releasing it.
		// Iterating entrySet does not change access order.
		synchronized (this) {
			directory = this.directory;

			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();

				array.put(new JSONObject()
					.put("uri", entry.getKey())
					.put("fileName", item.fileName)
					.put("downloaded", item.downloaded)
					.put("status", item.status.name())
					.put("progress", item.progress));
			}
		}

		// MODE_PRIVATE replaces any earlier content of the file.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

		try {
			out.write(new JSONObject().put("directory", directory).put("items", array).toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Unsynchronized; every caller already holds the map's lock. The put may evict.
	 */
	private CacheItem track(String uri) {
		CacheItem item = items.get(uri);

		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}

		return item;
	}

	/**
	 * Compares against every other item's name, including untracked placeholders' "". The caller
	 * holds the lock.
	 */
	private boolean isFileNameTaken(String uri, String fileName) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!uri.equals(entry.getKey()) && entry.getValue().fileName.equals(fileName)) {
				return true;
			}
		}

		return false;
	}
}
