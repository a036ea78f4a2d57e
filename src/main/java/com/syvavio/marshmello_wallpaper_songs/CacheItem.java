/*
 * The status starts at READY and the file name at "", which marks an item with no assigned file.
 */
package com.syvavio.marshmello_wallpaper_songs;

/**
 * One tracked URI of the cache: the name of its file in the cache directory, whether that file was
 * downloaded, and the status and progress of its download.
 */
public class CacheItem {

	public enum CacheStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String fileName = "";
	public boolean downloaded;
	public CacheStatus status = CacheStatus.READY;
	public int progress;

	public static CacheItem empty() {
		// A new instance on every call, so changes to one returned item never reach another.
		return new CacheItem();
	}
}
