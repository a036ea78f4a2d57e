/*
 * Holds one playlist and two helpers that produce it. PlaylistFile reads and writes the playlist
 * as JSON in private app storage. PlaylistExpander builds one from four parallel string arrays.
 * Both helpers keep a volatile state that another thread may set to CANCELLED, and they poll it
 * between steps. The public Playlist constructor copies a loaded file's playlist.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An audio playlist: its metadata and tracks. PlaylistFile keeps one in the app's private files,
 * and PlaylistExpander builds one from resource arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String image;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that playlistFile loaded.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        // playlistFile must already hold a playlist; otherwise this dereferences null. The Track
        // objects are shared, which is harmless because they are immutable.
        this(playlistFile.playlist.id, playlistFile.playlist.title);
        description = playlistFile.playlist.description;
        author = playlistFile.playlist.author;
        image = playlistFile.playlist.image;
        category = playlistFile.playlist.category;
        tracks.addAll(playlistFile.playlist.tracks);
    }

    /**
     * Immutable once built, so playlists may share instances.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * A playlist as JSON in the app's private files, with the time it was saved. state may be set
     * to CANCELLED from another thread; a load or save in progress stops when it sees that.
     */
    public static class PlaylistFile {
        public enum FileState {
            NEW,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            FAILED
        }

        /**
         * volatile so a CANCELLED written on another thread is seen by the loop in load and by the
         * check in save.
         */
        public volatile FileState state = FileState.NEW;
        public long timestamp;
        /**
         * Set by the constructor or by load; the no-argument constructor leaves it null until a
         * load succeeds.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return FileState.CANCELLED == state;
        }

        /**
         * A missing file throws FileNotFoundException. Content that isn't a playlist leaves state
         * FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // The state moves to LOADING before the file opens, so a missing file leaves LOADING
            // while the exception propagates.
            state = FileState.LOADING;

            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));

            try {
                // Stops reading once another thread cancels.
                for (String line = reader.readLine(); (null != line) && !isCancelled(); line = reader.readLine()) {
                    text.append(line);
                }
            } finally {
                reader.close();
            }

            // A cancelled load keeps state CANCELLED and leaves playlist and timestamp untouched.
            if (isCancelled()) {
                return;
            }

            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing "tracks" array or "timestamp" throws JSONException, which ends in
                // FAILED.
                JSONArray jsonTracks = json.getJSONArray("tracks");

                // Absent fields become null. The playlist is replaced before timestamp and tracks
                // are read, so a FAILED load can leave a partial playlist here.
                playlist = new Playlist(json.optString("id", null), json.optString("title", null));
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.image = json.optString("image", null);
                playlist.category = json.optString("category", null);
                timestamp = json.getLong("timestamp");

                for (int i = 0; i < jsonTracks.length(); i++) {
                    JSONObject track = jsonTracks.getJSONObject(i);

                    playlist.tracks.add(new Track(
                        track.optString("file", null),
                        track.optString("title", null),
                        track.optString("description", null),
                        track.optString("trackType", null)
                    ));
                }

                // Reached only when every track parsed.
                state = FileState.LOADED;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            // The timestamp is set before the cancel check, so even a cancelled save changes it.
            timestamp = System.currentTimeMillis();

            JSONObject json = new JSONObject();
            JSONArray jsonTracks = new JSONArray();

            try {
                // playlist must be set, or this throws NullPointerException.
                for (Track track : playlist.tracks) {
                    jsonTracks.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("trackType", track.trackType));
                }

                // org.json drops a key whose value is null, so null fields are left out and load's
                // optString returns null for them again.
                json.put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("image", playlist.image)
                    .put("category", playlist.category)
                    .put("timestamp", timestamp)
                    .put("tracks", jsonTracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }

            // This is the last point where a cancel stops the save. Past it the file is written
            // and the state ends SAVED.
            if (isCancelled()) {
                return;
            }

            // MODE_PRIVATE replaces the previous file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }

            state = FileState.SAVED;
        }
    }

    /**
     * Builds a playlist with one track per file, each from the same index of the four arrays.
     * cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        public String description;
        public String author;
        public String image;
        public String category;
        /**
         * volatile so the track loop sees a cancel made on another thread.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Synchronized with expand's two guarded blocks, so a cancel can never be overwritten by
         * EXPANDING or EXPANDED.
         */
        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return ExpanderState.CANCELLED == state;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                // A cancel made before expand starts skips all work.
                if (isCancelled()) {
                    return this;
                }

                state = ExpanderState.EXPANDING;
            }

            // The loop checks for a cancel before each track. Each of the other arrays must be at
            // least as long as files.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                // Tracks accumulate, so a second expand call appends another full set.
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            synchronized (this) {
                if (!isCancelled()) {
                    state = ExpanderState.EXPANDED;
                }
            }

            // Returns this so toPlaylist can be chained.
            return this;
        }

        /**
         * Works in any state; after a cancel it yields the tracks added so far.
         */
        public Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, title);

            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.category = category;
            playlist.tracks.addAll(tracks);

            return playlist;
        }
    }
}
