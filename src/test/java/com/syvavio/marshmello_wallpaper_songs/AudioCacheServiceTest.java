package com.syvavio.marshmello_wallpaper_songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    private final byte[] song = "ID3 not really a song, but bytes all the same".getBytes();
    private HttpServer audio;
    private HttpServer html;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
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

    private Intent intent(String action, String uri) {
        return new Intent(action, null, host.app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bound() throws Exception {
        return ((ServiceBinder<AudioCacheService>) host.bind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    @Test
    public void startMakesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void downloadFetchesTheSongIntoTheCache() throws Exception {
        String uri = AndroidHost.base(audio) + "/music/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, uri)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));

        Intent downloaded = host.await(AudioCacheService.BROADCAST_DOWNLOADED);

        assertEquals(service.getFilePath(uri), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getFilePath(uri));
        assertEquals("song.mp3", service.getFileName(uri));
        assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(service.hasTracked(uri) && service.hasCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertNotNull(host.find(AudioCacheService.BROADCAST_DOWNLOADING));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction())));
    }

    @Test
    public void anHtmlPageEndsInAnError() throws Exception {
        String uri = AndroidHost.base(html) + "/song.mp3";
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, uri));

        host.await(AudioCacheService.BROADCAST_ERROR);

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.hasCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
