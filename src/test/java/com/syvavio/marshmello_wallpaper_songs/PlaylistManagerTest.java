/*
 * Drives Audioplayer_1583938244_653d1a0c73_PlaylistManager through started intents and checks what
 * it saves, loads, expands and reports. Playlists reach it through a static loaded-playlist slot.
 * A test sets or clears that slot, sends an action with a FILENAME extra, awaits one of the
 * recorded broadcasts, then reads the playlist and status back through static getters. Failures
 * come back on PLAYLIST_NOT_LOADED or ERROR with a STATUS extra that names the reason. The status
 * is also kept in preferences, so readStatus and the is-flags work from any Context.
 */
package com.syvavio.marshmello_wallpaper_songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names share the prefix that contains the class's own segment, while
     * extras use the shorter package prefix.
     */
    private static final String ACTION = "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.action.";
    private static final String BROADCAST = "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.";
    // Four framework string arrays of four items each, so no test data is needed.
    private static final int[] ARRAYS = {android.R.array.emailAddressTypes, android.R.array.postalAddressTypes,
        android.R.array.emailAddressTypes, android.R.array.postalAddressTypes};

    /**
     * Only these five broadcasts are recorded.
     */
    private final AndroidHost host = new AndroidHost(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
        BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    private Intent intent(String action, String filename) {
        return new Intent(ACTION + action, null, host.app, Audioplayer_1583938244_653d1a0c73_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * All four arrays hold four items, so the expanded list gets four tracks.
     */
    private Intent expand(String filename) {
        return intent("EXPAND", filename)
            .putExtra(EXTRA + "FILES_RES_ID", ARRAYS[0])
            .putExtra(EXTRA + "TITLES_RES_ID", ARRAYS[1])
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAYS[2])
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAYS[3]);
    }

    /**
     * Waits for the given broadcast and returns its STATUS extra, which carries the reason for a
     * failed load or save.
     */
    private String status(String broadcast) throws Exception {
        return host.await(BROADCAST + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Two tracks under id p1 and title Songs; the four arrays give the file, title, description
     * and track type of each track, in order.
     */
    private static Playlist playlist() {
        return new Playlist.PlaylistExpander("p1", "Songs").expand(
            new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"song", "song"}
        ).toPlaylist();
    }

    @Test
    public void aSavedPlaylistLoadsBackFresh() throws Exception {
        Audioplayer_1583938244_653d1a0c73_PlaylistManager.setLoadedPlaylist(playlist());
        host.start(intent("SAVE", "p1.json"));
        host.await(BROADCAST + "PLAYLIST_SAVED");
        // Cleared so the load below has to read p1.json from the file.
        Audioplayer_1583938244_653d1a0c73_PlaylistManager.setLoadedPlaylist(null);

        host.start(Audioplayer_1583938244_653d1a0c73_PlaylistManager.buildLoadIntent(host.app, "p1.json"));

        assertEquals("p1", host.await(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1583938244_653d1a0c73_PlaylistManager.getLoadedPlaylist();
        assertEquals("Songs", loaded.title);
        assertEquals(2, loaded.tracks.size());
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        assertEquals("B", loaded.tracks.get(1).title);
        // A successful load leaves the stored status at FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583938244_653d1a0c73_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadErrorsGiveTheirStatus() throws Exception {
        Audioplayer_1583938244_653d1a0c73_PlaylistManager.setLoadedPlaylist(playlist());
        host.start(intent("SAVE", "old.json"));
        host.await(BROADCAST + "PLAYLIST_SAVED");
        // Makes the file at least 5 ms old, so a max age of 1 ms finds it stale.
        Thread.sleep(5);

        host.start(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        // Cleared so the next await sees the NOT_FOUND answer and not the STALE one.
        host.broadcasts.clear();
        host.start(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // A blank name fails on ERROR with ERROR_LOADING rather than on PLAYLIST_NOT_LOADED.
        host.start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void expandMakesATrackPerFileAndSaves() throws Exception {
        Audioplayer_1583938244_653d1a0c73_PlaylistManager.setLoadedPlaylist(playlist());

        // SAVE_AFTER_EXPANDING makes the expand also write big.json and send PLAYLIST_SAVED.
        host.start(expand("big.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("p1", host.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.await(BROADCAST + "PLAYLIST_SAVED");
        Playlist expanded = Audioplayer_1583938244_653d1a0c73_PlaylistManager.getLoadedPlaylist();
        String[] files = host.app.getResources().getStringArray(ARRAYS[0]);
        // One track per entry of the files array, which makes four here.
        assertEquals(files.length, expanded.tracks.size());
        assertTrue(AudioService.playlist == expanded); // the player gets the expanded list too
        // Index 3 is the last of the four entries, so the arrays were used all the way to the end.
        assertEquals(files[3], expanded.tracks.get(3).file);
        assertEquals(host.app.getResources().getStringArray(ARRAYS[3])[3], expanded.tracks.get(3).trackType);
        assertTrue(host.app.getFileStreamPath("big.json").exists());
    }

    @Test
    public void savingWithoutAPlaylistIsAnError() throws Exception {
        Audioplayer_1583938244_653d1a0c73_PlaylistManager.setLoadedPlaylist(null);

        host.start(intent("SAVE", "none.json"));

        assertEquals("ERROR_SAVING", status("ERROR"));
        // No file is written when there is nothing to save.
        assertFalse(host.app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        Audioplayer_1583938244_653d1a0c73_PlaylistManager.setLoadedPlaylist(playlist());
        host.start(intent("SAVE", "p1.json"));
        host.await(BROADCAST + "PLAYLIST_SAVED");

        // The cancel is sent before the load, yet the load still ends as CANCELLED_LOADING.
        host.start(intent("CANCEL", null));
        host.start(intent("LOAD", "p1.json"));

        assertEquals("CANCELLED_LOADING", status("ERROR"));
    }

    @Test
    public void theStatusIsReadFromAnywhere() {
        Context context = host.app;
        // Each case pairs a status with the expected isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding results; EXPANDING counts as both loading and saving.
        String[][] cases = {{"EXPANDING", "true true true"}, {"LOADING", "false true false"}, {"SAVING", "false false true"}};
        for (String[] c : cases) {
            // The preferences file is named by the key prefix without its trailing dot, and
            // writing STATUS there sets the state that the static readers return.
            context.getSharedPreferences(Audioplayer_1583938244_653d1a0c73_PlaylistManager.getKeyPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE)
                .edit().putString("STATUS", c[0]).commit();
            assertEquals(c[0], Audioplayer_1583938244_653d1a0c73_PlaylistManager.readStatus(host.app).name());
            assertEquals(c[1], Audioplayer_1583938244_653d1a0c73_PlaylistManager.isExpanding(host.app) + " "
                + Audioplayer_1583938244_653d1a0c73_PlaylistManager.isLoadingOrExpanding(host.app) + " "
                + Audioplayer_1583938244_653d1a0c73_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }
}
