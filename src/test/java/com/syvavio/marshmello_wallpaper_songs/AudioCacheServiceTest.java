/*
 * Checks AudioCacheService's download, delete and item-setting paths against two local HTTP
 * servers. One serves the song bytes as audio/mpeg and the other serves an HTML page. Each test
 * starts and binds the service in start, then drives it with started intents or bound calls. It
 * waits on broadcasts that AndroidHost records for the actions given to it, including the "play"
 * action used as an autoplay target. Results are read back through the bound service (paths,
 * names, items, statuses) and through Robolectric shadows for the foreground state and the
 * broadcasts sent. Both servers are stopped after each test.
 */
package com.syvavio.marshmello_wallpaper_songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final AndroidHost host = new AndroidHost(
        AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
        AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
        AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE, "play");
    /**
     * Kept as one mutable array. The re-fetch case changes a byte and expects the server to send
     * the changed bytes, so the server must serve this same array.
     */
    private final byte[] song = "ID3 not really a song, but bytes all the same".getBytes();
    private HttpServer audio;
    private HttpServer html;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // A latch that is already at zero never holds a response back, so both servers answer at
        // once.
        CountDownLatch open = new CountDownLatch(0);
        audio = AndroidHost.serve("audio/mpeg", song, open);
        html = AndroidHost.serve("text/html; charset=utf-8", "<html></html>".getBytes(), open);
        host.start(intent(AudioCacheService.ACTION_START, null));
        service = bound();
    }

    @After
    public void stop() {
        audio.stop(0);
        html.stop(0);
    }

    /**
     * EXTRA_FROM_URI is put even when uri is null, as it is for the start action.
     */
    private Intent intent(String action, String uri) {
        return new Intent(action, null, host.app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bound() throws Exception {
        return ((ServiceBinder<AudioCacheService>) host.bind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    /**
     * Downloads /song.mp3 and returns only after DOWNLOADED arrives, so callers begin with an item
     * that is cached and has its file on disk.
     */
    private String downloaded() throws Exception {
        String uri = AndroidHost.base(audio) + "/song.mp3";
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, uri));
        host.await(AudioCacheService.BROADCAST_DOWNLOADED);
        return uri;
    }

    @Test
    public void startMakesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "audio_cache" is the channel id the service must have created by the time start returns.
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void downloadFetchesTheSongIntoTheCache() throws Exception {
        String uri = AndroidHost.base(audio) + "/music/song.mp3";
        // A broadcast PendingIntent for the "play" action, which the host also records, so
        // autoplay shows up as a sent broadcast.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, uri)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));

        Intent downloaded = host.await(AudioCacheService.BROADCAST_DOWNLOADED);

        assertEquals(service.getFilePath(uri), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The file name comes from the URI's last path segment: /music/song.mp3 gives song.mp3,
        // placed in the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getFilePath(uri));
        assertEquals("song.mp3", service.getFileName(uri));
        assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(service.hasTracked(uri) && service.hasCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertNotNull(host.find(AudioCacheService.BROADCAST_DOWNLOADING));
        // The service must have left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction())));
    }

    @Test
    public void anHtmlPageEndsInAnError() throws Exception {
        // The same path as a song, but served as text/html, which the service must refuse.
        String uri = AndroidHost.base(html) + "/song.mp3";
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, uri));

        host.await(AudioCacheService.BROADCAST_ERROR);

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.hasCached(uri));
        // No file may be left under the path the item would have had.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCallThatStartsNoDownloadReleasesTheNotification() throws Exception {
        String uri = downloaded();

        // A second download of a cached URI must answer ALREADY_IN_CACHE with the existing path
        // instead of fetching again.
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, uri));

        assertEquals(service.getFilePath(uri), host.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A call that returns false starts no download, and the notification must still be
        // released.
        assertFalse(service.download("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aReFetchLandsTheNewBytesUnderANewName() throws Exception {
        String uri = downloaded();
        String path = service.getFilePath(uri);
        song[0]++; // the server now serves other bytes
        // Cleared so the await below returns the new DOWNLOADED and not the one from downloaded().
        host.broadcasts.clear();

        // EXTRA_OVERWRITE forces a fetch even though the URI is already cached.
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, uri).putExtra(AudioCacheService.EXTRA_OVERWRITE, true));

        assertEquals(service.getFilePath(uri), host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The new bytes land under a new path instead of overwriting the old file.
        assertNotEquals(path, service.getFilePath(uri));
        assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = downloaded();
        String path = service.getFilePath(uri);

        host.start(intent(AudioCacheService.ACTION_DELETE, uri));

        assertEquals(path, host.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCached(uri));
        // Deleting drops the file and the cached flag but keeps the item tracked, back at READY.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void setItemAndTheBoundSettersChangeTheItem() throws Exception {
        // The status is sent as the enum constant's name and is turned into a
        // CacheItem.CacheStatus.
        host.start(intent(AudioCacheService.ACTION_SET_ITEM, "http://h/a.mp3")
            .putExtra(AudioCacheService.EXTRA_STATUS, "QUEUED"));

        Intent change = host.await(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        // EXTRA_FILE carries the item's URI, not a file path.
        assertEquals("http://h/a.mp3", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem("http://h/a.mp3").status);

        service.setProgress("http://h/a.mp3", 40, CacheItem.CacheStatus.DOWNLOADING);
        service.setMerged("http://h/a.mp3", true);

        CacheItem item = service.getCacheItem("http://h/a.mp3");
        assertEquals(40, item.progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
        // setMerged(uri, true) alone makes hasCached true here, since no file was downloaded for
        // this URI.
        assertTrue(service.hasCached("http://h/a.mp3"));
    }

    @Test
    public void theLeastRecentlyUsedItemFallsOutAndItsFileIsDeleted() throws Exception {
        // Added first, so it is the least recently used item once the loop has filled the map.
        service.setMerged("http://h/old.mp3", true);
        // A file name is set and a real file is created so that the eviction has a file to delete.
        service.cacheMap.setFileName("http://h/old.mp3", "old.mp3");
        File file = new File(service.getFilePath("http://h/old.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        // getDefaultSize() items on top of the old one overfill the map by one. With size N there
        // are N plus one items, so the oldest must fall out while 0.mp3, the next oldest, stays.
        for (int i = 0; i < AudioCacheService.getDefaultSize(); i++) {
            service.setStatus("http://h/" + i + ".mp3", CacheItem.CacheStatus.READY);
        }

        // Eviction reports the removed URI on BROADCAST_DELETED.
        Intent deleted = host.await(AudioCacheService.BROADCAST_DELETED);
        assertEquals("http://h/old.mp3", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.hasTracked("http://h/old.mp3"));
        assertTrue(service.hasTracked("http://h/0.mp3"));
    }

    @Test
    public void setCurrentMergesTheItemsItHad() throws Exception {
        service.setStatus("http://h/a.mp3", CacheItem.CacheStatus.READY);
        // A map built outside the service and put in the static registry under known.cache, so
        // setCurrent finds it there instead of reading a file.
        AudioCacheMap known = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        known.setStatus("http://h/b.mp3", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheService.putCacheMap("known.cache", known);

        // The true flag merges the items of the map in use into the map being made current.
        service.setCurrent("known.cache", true);

        // The registered map becomes the service's own map, not a copy of it.
        assertTrue(service.cacheMap == known);
        assertTrue(service.hasTracked("http://h/a.mp3") && service.hasTracked("http://h/b.mp3"));
    }

    @Test
    public void fileNamesAreUniqueInTheMap() throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        // Mapping the URI to its own generated name marks song.mp3 as taken.
        map.setFileName("http://h/a/song.mp3", map.createFileName("http://h/a/song.mp3"));

        // The URI that already owns song.mp3 gets the same name back.
        assertEquals("song.mp3", map.createFileName("http://h/a/song.mp3"));
        // Another URI with the same last segment gets _1 before the extension, and the query
        // string is left out of the name.
        assertEquals("song_1.mp3", map.createFileName("http://h/b/song.mp3?x=1"));
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "tune.mp3").createNewFile()); // left by an earlier run
        // A file already on disk counts as taken even though no URI in the map owns it.
        assertEquals("tune_1.mp3", map.createFileName("http://h/tune.mp3"));
    }
}
