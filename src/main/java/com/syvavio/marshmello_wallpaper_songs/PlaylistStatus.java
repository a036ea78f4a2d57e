/*
 * Because the status is persisted by name, renaming or removing a constant makes stored values
 * fail to parse.
 */
package com.syvavio.marshmello_wallpaper_songs;

/**
 * Where the playlist manager stands; persisted by name, so readStatus() works from anywhere.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
