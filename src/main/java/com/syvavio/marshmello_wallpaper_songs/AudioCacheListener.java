/*
 * Declares the callback through which an AudioCacheMap reports each status it records for a URI.
 */
package com.syvavio.marshmello_wallpaper_songs;

/**
 * Implemented by the cache service. Its nested listener is told of each status change in a cache
 * map.
 */
public interface AudioCacheListener {

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}
}
