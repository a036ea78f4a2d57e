/*
 * Drives AudioCacheService through real intents inside Robolectric to check that cache maps
 * survive a trip to disk and back. Each test starts the service and binds to it, then mixes bound
 * calls (setCurrent, setMerged, setStatus) with started actions. It then waits on the broadcasts
 * that AndroidHost records for the actions named in its constructor. save writes a map and then
 * drops it from the static registry, so a later setCurrent or load must read the file rather than
 * reuse the map in memory.
 */
package com.syvavio.marshmello_wallpaper_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cache files: AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, run from the service. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Sent by AudioCacheLoader itself. Awaiting it shows that the loader finished even when the
     * service passes on no LOADED broadcast of its own.
     */
    private static final String LOADER_LOADED = "com.syvavio.marshmello_wallpaper_songs.AudioCacheLoader.broadcast.LOADED";
    /**
     * Only these actions are recorded, so await and find can see no others.
     */
    private final AndroidHost host = new AndroidHost(
        AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
        AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED, LOADER_LOADED);
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // ACTION_START runs before binding, so the bound service has already been started.
        host.start(new Intent(AudioCacheService.ACTION_START, null, host.app, AudioCacheService.class));
        // The unchecked cast holds only if the service's binder is a ServiceBinder of
        // AudioCacheService.
        service = ((ServiceBinder<AudioCacheService>) host.bind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    private void save(String filename) throws Exception {
        // Cleared first, so the await below matches this save and not a SAVED broadcast from
        // earlier in the same test.
        host.broadcasts.clear();
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
        // The SAVED broadcast names the file it wrote, and that must be the file asked for.
        assertEquals(filename, host.await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheService.putCacheMap(filename, null); // forgotten, as after a restart
    }

    @Test
    public void aSavedCacheIsLoadedBackWithItsItems() throws Exception {
        // No map for songs.cache exists yet, so the service falls back to the file, which is not
        // there.
        service.setCurrent("songs.cache", false);
        host.await(AudioCacheService.BROADCAST_ERROR); // a first-time cache file is not there yet
        service.setMerged("http://h/a.mp3", true);
        // After save the in-memory map is gone, so the next setCurrent has to read songs.cache
        // from disk.
        save("songs.cache");

        service.setCurrent("songs.cache", false);

        assertEquals("songs.cache", host.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The merged flag set before the save must come back from the file for hasCached to be
        // true.
        assertTrue(service.hasCached("http://h/a.mp3"));
    }

    @Test
    public void aFileLoadedWhileNotCurrentAnswersAReloadOnceCurrent() throws Exception {
        service.setCurrent("songs.cache", false);
        host.await(AudioCacheService.BROADCAST_ERROR);
        service.setMerged("http://h/a.mp3", true);
        // Written under a second name while songs.cache stays the current file.
        save("copy.cache");
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, "copy.cache"));
        // Waits on the loader's own broadcast, because the service stays silent for a file that is
        // not current.
        host.await(LOADER_LOADED);
        assertNull(host.find(AudioCacheService.BROADCAST_LOADED)); // not current: dropped

        service.setCurrent("copy.cache", false);
        // No filename extra this time; the LOADED broadcast asserted below names copy.cache, the
        // file that is now current.
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class));

        assertEquals("copy.cache", host.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.hasCached("http://h/a.mp3"));
    }

    @Test
    public void loadingAMissingFileEndsInAnError() throws Exception {
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, "missing.cache"));

        host.await(AudioCacheService.BROADCAST_ERROR);
        assertNull(host.find(AudioCacheService.BROADCAST_LOADED));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentMap() throws Exception {
        // Set on the map that was current when the service started, which save then writes as
        // old.cache and drops from memory.
        service.setStatus("http://h/old.mp3", CacheItem.CacheStatus.READY);
        save("old.cache");
        service.setCurrent("new.cache", false);
        service.setStatus("http://h/new.mp3", CacheItem.CacheStatus.READY);

        // Starts AudioCacheLoader directly instead of going through the service's load action.
        host.start(new Intent(host.app, AudioCacheLoader.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache")
            .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));

        host.await(AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.hasTracked("http://h/old.mp3") && service.hasTracked("http://h/new.mp3"));
        // Identity, not equality: the old items are merged into the map the service already holds,
        // so no new map replaces it in the registry.
        assertTrue(AudioCacheService.getCacheMap("new.cache") == service.cacheMap);
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        // Polled rather than checked once, since the check does not assume the file is gone by the
        // time LOADED arrives.
        host.runUntil(() -> !host.app.getFileStreamPath("old.cache").exists());
        // A merged and deleted file is also flagged in preferences under PREFIX_NOTFOUND_FLAG
        // followed by its name.
        assertTrue(host.app.getSharedPreferences(AudioCacheService.PREFERENCES_FILE, Context.MODE_PRIVATE)
            .getBoolean(AudioCacheService.PREFIX_NOTFOUND_FLAG + "old.cache", false));
    }

    @Test
    public void aDownloadForAFormerCacheFileIsRecordedInThatFile() throws Exception {
        // The server holds its answer until this latch opens, so the switch to b.cache happens
        // while the download is still waiting.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = AndroidHost.serve("audio/mpeg", new byte[] {1, 2, 3}, gate);
        String uri = AndroidHost.base(server) + "/song.mp3";
        service.setCurrent("a.cache", false);
        host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // The download was started while a.cache was current, and it must be recorded there, not
        // in b.cache.
        service.setCurrent("b.cache", false);

        gate.countDown();

        assertEquals(uri, host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // stop(0) shuts the server down without a grace period.
        server.stop(0);
        // Read from disk, so the entry must have been written to the file and not only kept in
        // memory.
        AudioCacheMap former = AudioCacheMap.read(host.app, "a.cache");
        assertTrue(former.isCached(uri));
        // The stored name is the last path segment of the URI.
        assertEquals("song.mp3", former.getFileName(uri));
        // The current map, b.cache, never gets the item.
        assertFalse(service.hasCached(uri));
    }
}
