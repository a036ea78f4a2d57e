/*
 * Runs the service against a given URL instead of checking anything. It starts AudioCacheService,
 * sends one download and waits until that download either finishes or fails. Broadcasts are
 * printed as they arrive because host.print is set. Binding afterwards gives the path whose file
 * size is reported.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as Android: mvn -q test -Dtest=StartApp -Durl=URL starts
 * AudioCacheService, asks it to download the song at URL, prints each broadcast the service sends,
 * and at the end the size of the downloaded file. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        String url = System.getProperty("url");
        // Without -Durl there is nothing to fetch, so the run fails at once with a hint.
        if (url == null) {
            throw new AssertionError("give the song's URL: -Durl=...");
        }
        // These service broadcasts are recorded and, with print set, written out as they come.
        AndroidHost host = new AndroidHost(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_CANCELLED,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
            AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DOWNLOADING,
            AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        host.print = true;

        host.start(new Intent(AudioCacheService.ACTION_START, null, host.app, AudioCacheService.class));
        host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        // Waits for whichever comes first, so a failed download ends the wait too.
        host.runUntil(() -> host.find(AudioCacheService.BROADCAST_DOWNLOADED) != null
            || host.find(AudioCacheService.BROADCAST_ERROR) != null);

        // Bound only after the download ends, just to ask for the file path.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.bind(new Intent(host.app, AudioCacheService.class))).getService();
        File file = new File(service.getFilePath(url));
        // After an error the path may name no file, so "none" is printed instead of a size.
        System.out.println("file " + file + ": " + (file.exists() ? file.length() + " bytes" : "none"));
    }
}
