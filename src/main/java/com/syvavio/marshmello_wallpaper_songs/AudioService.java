/*
 * Holds in a volatile static the playlist from the last load or expansion handed over. Both
 * callbacks just replace it, so the latest call wins.
 */
package com.syvavio.marshmello_wallpaper_songs;

/**
 * Stand-in for the app's player service, which is not part of this code: it only keeps the playlist
 * that the playlist manager hands it as the one the player works from.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
