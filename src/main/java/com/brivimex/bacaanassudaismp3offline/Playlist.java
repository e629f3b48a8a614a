/*
 * Holds an immutable playlist model and two ways to produce one. PlaylistFile turns a playlist to
 * and from a JSON text in the app's private files folder, and PlaylistBuilder assembles one from
 * four parallel arrays. Each of them has a volatile state that another thread may set to
 * CANCELLED; their loops check it between tracks and stop early. The public Playlist constructor
 * copies from a PlaylistFile, so it needs that file's playlist to be set first, either by a
 * finished load or by the PlaylistFile(Playlist) constructor.
 */
package com.brivimex.bacaanassudaismp3offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, description, image name, author, category and tracks. PlaylistFile
 * loads and saves one in the app's files folder; PlaylistBuilder makes one from track arrays.
 */
public class Playlist {

    /**
     * One track, immutable once made; when loaded from a file, all four fields come from required
     * JSON strings.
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

    public final String id;
    public final String name;
    public final String description;
    public final String imageName;
    public final String author;
    public final String category;
    public final List<Track> tracks;

    private Playlist(String id, String name, String description, String imageName, String author,
                     String category, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.imageName = imageName;
        this.author = author;
        this.category = category;
        // Wraps the list so it can't be changed through the playlist; load and build each hand
        // over a fresh list and keep no other reference.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * The playlist that file loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Shares the file's track list instead of copying it; a null file.playlist throws
        // NullPointerException here.
        this(file.playlist.id, file.playlist.name, file.playlist.description, file.playlist.imageName,
                file.playlist.author, file.playlist.category, file.playlist.tracks);
    }

    /**
     * A playlist's file: a JSON object with the playlist's fields, its "tracks" array and the
     * timestamp of the playlist. state may be set to CANCELLED from another thread while load runs.
     */
    public static class PlaylistFile {
        public enum FileState {
            STARTED, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the loop in load.
         */
        public volatile FileState state = FileState.STARTED;
        /**
         * Milliseconds since the epoch: set at construction for a new file, or read from the
         * "timestamp" key by load.
         */
        public long timestamp;
        /**
         * Null until load parses a file or the PlaylistFile(Playlist) constructor sets it.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        /**
         * A file for playlist, stamped now.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        /**
         * Reads the playlist saved under name. The state ends FINISHED, FAILED when the file is no
         * playlist, or CANCELLED.
         *
         * @throws java.io.FileNotFoundException When there is no such file.
         */
        public void load(Context context, String name) throws IOException {
            // A cancel before the start skips reading and leaves the state CANCELLED.
            if (this.isCancelled()) {
                return;
            }
            this.state = FileState.RUNNING;
            // Reads the whole file as UTF-8 from the same folder that openFileOutput in save
            // writes to.
            String text = AudioCacheMap.readText(context.getFileStreamPath(name));

            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<Track>();

                for (int i = 0; i < array.length(); i++) {
                    // Returning here leaves playlist as it was (null on a new file) and the state
                    // CANCELLED.
                    if (this.isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                // id and name are required; a missing one throws JSONException and ends FAILED.
                // The other four fall back to null when absent, matching save, which leaves null
                // fields out.
                this.playlist = new Playlist(json.getString("id"), json.getString("name"),
                        json.optString("description", null), json.optString("imageName", null),
                        json.optString("author", null), json.optString("category", null), tracks);
                // timestamp is required as well; its absence also ends FAILED.
                this.timestamp = json.getLong("timestamp");

                // A cancel during parsing is kept rather than overwritten, even though playlist is
                // already set.
                if (!this.isCancelled()) {
                    this.state = FileState.FINISHED;
                }
            } catch (JSONException e) {
                this.state = FileState.FAILED;
            }
        }

        /**
         * Writes the playlist and its timestamp under name. Fields that are null are left out.
         */
        public void save(Context context, String name) throws IOException {
            // save ignores a prior cancel and always runs.
            this.state = FileState.RUNNING;
            JSONArray array = new JSONArray();
            boolean saved = false;

            try {
                // Needs playlist set, either by load or by the PlaylistFile(Playlist) constructor.
                for (Track track : this.playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                String text = new JSONObject()
                        .put("timestamp", this.timestamp)
                        .put("id", this.playlist.id)
                        .put("name", this.playlist.name)
                        .put("description", this.playlist.description)
                        .put("imageName", this.playlist.imageName)
                        .put("author", this.playlist.author)
                        .put("category", this.playlist.category)
                        .put("tracks", array)
                        .toString();

                // MODE_PRIVATE replaces any file of that name in the app's files folder.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes("UTF-8"));
                }
                // Set only after the stream closes, so a failed write or close ends FAILED and its
                // IOException propagates.
                saved = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Runs on every path and overrides a CANCELLED set meanwhile.
                this.state = saved ? FileState.FINISHED : FileState.FAILED;
            }
        }
    }

    /**
     * Makes a playlist from parallel arrays of track files, titles, descriptions and types.
     * cancel() may be called from another thread while build runs.
     */
    public static class PlaylistBuilder {
        public enum BuilderState {
            STARTED, RUNNING, CANCELLED, FAILED, FINISHED
        }

        public volatile BuilderState state = BuilderState.STARTED;
        public String description;
        public String imageName;
        public String author;
        public String category;
        private final String id;
        private final String name;
        /**
         * Empty by default, so build without setTracks gives a playlist with no tracks.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are kept by reference, not copied, so changes to them before build show in
         * the result.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return The playlist, or null when cancelled or when the track arrays differ in length.
         */
        public Playlist build() {
            if (this.isCancelled()) {
                return null;
            }
            this.state = BuilderState.RUNNING;

            // All arrays must match files in length; for example, 3 files with 2 titles ends
            // FAILED and returns null.
            if (this.titles.length != this.files.length || this.descriptions.length != this.files.length ||
                    this.trackTypes.length != this.files.length) {
                this.state = BuilderState.FAILED;
                return null;
            }
            List<Track> tracks = new ArrayList<Track>();

            for (int i = 0; i < this.files.length; i++) {
                // A cancel from another thread stops the loop at the next track.
                if (this.isCancelled()) {
                    return null;
                }
                tracks.add(new Track(this.files[i], this.titles[i], this.descriptions[i], this.trackTypes[i]));
            }
            // Catches a cancel that arrives after the last track, so no playlist is returned once
            // CANCELLED.
            if (this.isCancelled()) {
                return null;
            }
            this.state = BuilderState.FINISHED;
            return new Playlist(this.id, this.name, this.description, this.imageName, this.author,
                    this.category, tracks);
        }

        /**
         * Works in any state; after FINISHED it changes only the state, not a playlist already
         * returned.
         */
        public void cancel() {
            this.state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == BuilderState.CANCELLED;
        }
    }
}
