/*
 * Runs playlist load, expand and save requests one at a time on a background worker, picking the
 * work by intent action, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in an instance field and in private shared preferences, so static helpers
 * such as readStatus and isLoadingOrExpanding can answer without a running instance. The current
 * playlist lives in a static field: a successful load or expansion replaces it, and expand and
 * save both start from it, so a playlist has to be loaded or set first. A cancel request is acted
 * on in onStartCommand before it is queued, by setting volatile flags and cancelling the current
 * file or expander; the worker checks these after each long step.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * asynchronously loads, saves and expands audio playlists.
 */
public class Audioplayer_1583938244_653d1a0c73_PlaylistManager extends IntentService {
    /**
     * Shared across service instances: written by successful LOAD and EXPAND handling and by
     * setLoadedPlaylist, and read by EXPAND and SAVE as their input.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because it is set on the worker thread and read by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file of the current load or save so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never cleared here, so every later LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast method depends on it being set first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1583938244_653d1a0c73_PlaylistManager() {
        super("Audioplayer_1583938244_653d1a0c73_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. The max age of 0 turns off the freshness check in
     * loadPlaylist, so a file of any age counts as loaded; a LOAD intent without this extra gets
     * one day instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
            "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.action.LOAD",
            null,
            context,
            Audioplayer_1583938244_653d1a0c73_PlaylistManager.class
        );

        loadIntent.putExtra(
            "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.FILENAME",
            filename
        );

        loadIntent.putExtra(
            "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0l
        );

        return loadIntent;
    }

    /**
     * Reads filename into a new PlaylistFile and turns it into a Playlist only when the read was
     * neither cancelled nor failed and the file is fresh enough. On success it sets FRESH and
     * notifies AudioService; a too-old file sets STALE, a missing file NOT_FOUND, and other I/O
     * errors ERROR_LOADING. In each of those other cases it returns null, and a cancelled or
     * failed read leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;

        // Assigned before reading so that a cancel arriving mid-read can reach it.
        playlistFile = new Playlist.PlaylistFile();

        try {
            // Taken before the read, so the time spent reading is not added to the file's age.
            long now = System.currentTimeMillis();

            playlistFile.load(this, filename);

            if (!playlistFile.isCancelled() &&
                Playlist.PlaylistFile.FileState.FAILED != playlistFile.state
            ) {
                // Example: with maxAge of one day (86,400,000 ms) and a timestamp one hour back,
                // age is 3,600,000, inside the range, so the playlist is FRESH. A timestamp in the
                // future gives a negative age, which counts as STALE unless maxAge is 0 or less.
                long age = now - playlistFile.timestamp;

                // if maxAgeInMillisecs > 0 and the playlist is outside of that age
                // it doesn't count as loaded.
                if ((0 >= maxAgeInMillisecs) ||
                    ((0 <= age) && (maxAgeInMillisecs >= age))
                ) {
                    playlist = new Playlist(playlistFile, this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status from the same preferences file that persistStatus writes, and gives UNKNOWN
     * when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager",
            Context.MODE_PRIVATE
        );

        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                    prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()
                    )
                );
            }
        }

        return status;
    }

    /**
     * The preferences file name followed by a trailing dot.
     */
    public static String getKeyPrefix() {
        return "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.";
    }

    /**
     * Lets other code provide the playlist that later EXPAND and SAVE requests work from.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1583938244_653d1a0c73_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Saves only a non-null playlist under a non-empty filename. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED; a rejected argument or an IOException falls through to ERROR_SAVING and an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null != playlist) &&
            (null != filename) &&
            !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                // Returning here keeps the success path from reaching the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored copy read by readStatus
     * stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus(
            "STATUS",
            status
        );
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(
            "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.broadcast.PLAYLIST_SAVED"
        );

        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );

        intent.putExtra(
            "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.FILENAME",
            filename
        );

        broadcastManager.sendBroadcast(
            intent
        );
    }

    private void persistStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager",
            Context.MODE_PRIVATE
        );

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on and a static reader called right afterwards sees it.
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell a load, expand, save or
     * cancel failure apart; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(
            "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.broadcast.ERROR"
        );

        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );

        intent.putExtra(
            "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.STATUS",
            status.name()
        );

        if (null != filename) {
            intent.putExtra(
                "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.FILENAME",
                filename
            );
        }

        if (null != playlistId) {
            intent.putExtra(
                "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.PLAYLIST_ID",
                playlistId
            );
        }

        broadcastManager.sendBroadcast(
            intent
        );
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any ContextWrapper without this
     * service running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == Audioplayer_1583938244_653d1a0c73_PlaylistManager.readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1583938244_653d1a0c73_PlaylistManager.readStatus(context);

        return (PlaylistStatus.LOADING == status) ||
            (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1583938244_653d1a0c73_PlaylistManager.readStatus(context);

        return (PlaylistStatus.SAVING == status) ||
            (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless a save is in progress, marks an unfinished load or save file as CANCELLED, and
     * cancels an expander that is still pending or expanding.
     */
    @Override
    public void onDestroy() {
        if ((PlaylistStatus.SAVING != status) &&
            (null != playlistFile)
        ) {
            if ((Playlist.PlaylistFile.FileState.LOADING == playlistFile.state) ||
                (Playlist.PlaylistFile.FileState.SAVING == playlistFile.state)
            ) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if ((null != expander) &&
            ((Playlist.PlaylistExpander.ExpanderState.PENDING == expander.state) ||
                (Playlist.PlaylistExpander.ExpanderState.EXPANDING == expander.state))
        ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if ("com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.action.LOAD".equals(action)) {
                Playlist theLoadedPlaylist = null;
                final String filename = intent.getStringExtra(
                    "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.FILENAME"
                );

                // A missing extra defaults to one day, unlike buildLoadIntent's 0, which accepts
                // any age.
                final long maxAgeMillisecs = intent.getLongExtra(
                    "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS
                );

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports the request at once.
                setStatus(PlaylistStatus.LOADING);

                if ((null == filename) ||
                    "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                theLoadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading because a CANCEL may have arrived through onStartCommand
                // while loadPlaylist ran.
                if (cancelled ||
                    ((null != playlistFile) && playlistFile.isCancelled()) ||
                    ((null != expander) && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (null != theLoadedPlaylist) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                            "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        );

                        broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT
                        );

                        // Published before broadcasting so receivers that call getLoadedPlaylist
                        // see the new playlist.
                        loadedPlaylist = theLoadedPlaylist;

                        broadcastIntent.putExtra(
                            "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.FILENAME",
                            filename
                        );

                        broadcastIntent.putExtra(
                            "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.PLAYLIST_ID",
                            theLoadedPlaylist.id
                        );

                        broadcastManager.sendBroadcast(
                            broadcastIntent
                        );
                    }
                    else {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                            "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );

                        broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT
                        );

                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, which tells receivers why nothing loaded.
                        broadcastIntent.putExtra(
                            "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.STATUS",
                            status.name()
                        );

                        broadcastIntent.putExtra(
                            "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.FILENAME",
                            filename
                        );

                        broadcastManager.sendBroadcast(
                            broadcastIntent
                        );
                    }
                }
            }
            else if ("com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expanded = null;
                // Expansion works from a snapshot of the shared playlist, so a concurrent
                // setLoadedPlaylist does not change its input midway.
                final Playlist originalPlaylist = loadedPlaylist;

                setStatus(PlaylistStatus.EXPANDING);

                if (null != originalPlaylist) {
                    final String playlistId = originalPlaylist.id;
                    // Four string-array resource ids supply the files, titles, descriptions and
                    // track types handed to the expander.
                    final int filesResId = intent.getIntExtra(
                        "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.FILES_RES_ID",
                        0 // not existing
                    );

                    final int titlesResId = intent.getIntExtra(
                        "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.TITLES_RES_ID",
                        0 // not existing
                    );

                    final int descriptionsResId = intent.getIntExtra(
                        "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0 // not existing
                    );

                    final int trackTypesResId = intent.getIntExtra(
                        "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0 // not existing
                    );

                    final String filename = intent.getStringExtra(
                        "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.FILENAME"
                    );

                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                        );

                    // A CANCEL received before this point skips expansion entirely and reports the
                    // original playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                    else if (null != getResources()) {
                        final String[] files;
                        final String[] titles;
                        final String[] descriptions;
                        final String[] trackTypes;

                        // Stored in the field before expanding so a CANCEL can reach it; the
                        // original's description, author, image and category are copied onto it so
                        // the expanded playlist keeps them.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                        files = getResources().getStringArray(
                            filesResId
                        );

                        titles = getResources().getStringArray(
                            titlesResId
                        );

                        descriptions = getResources().getStringArray(
                            descriptionsResId
                        );

                        trackTypes = getResources().getStringArray(
                            trackTypesResId
                        );

                        expander.description = originalPlaylist.description;
                        expander.author = originalPlaylist.author;
                        expander.image = originalPlaylist.image;
                        expander.category = originalPlaylist.category;

                        expanded = expander.expand(
                            files,
                            titles,
                            descriptions,
                            trackTypes
                        ).toPlaylist();
                    }

                    // Cancellation takes precedence over a result: an expander cancelled during
                    // expand reports CANCELLED_EXPANDING even if expanded is non-null.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(
                            expanded
                        );

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                            "com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        );

                        broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT
                        );

                        // Replaces the shared playlist, so a later SAVE or EXPAND works from the
                        // expanded version.
                        loadedPlaylist = expanded;

                        broadcastIntent.putExtra(
                            "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.PLAYLIST_ID",
                            expanded.id
                        );

                        broadcastManager.sendBroadcast(
                            broadcastIntent
                        );

                        // Saving starts only after the EXPANDED broadcast, so receivers hear of
                        // the expansion first; a failed save then sends its own error broadcast.
                        if (save) {
                            savePlaylist(
                                expanded,
                                filename
                            );
                        }
                    }
                    else {
                        // Reached when no expanded playlist was produced and the expander was not
                        // cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current shared playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(
                    "com.syvavio.marshmello_wallpaper_songs.PlaylistManager.extra.FILENAME"
                );

                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            }
            else if ("com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy. The intent is still passed to super and later reaches onHandleIntent,
     * where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();

            if ("com.syvavio.marshmello_wallpaper_songs.Audioplayer_1583938244_653d1a0c73.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (null != playlistFile) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
