/*
 * A playlist is a data holder with public fields plus a list of AudioItems. toJson and fromJson
 * map it to and from a JSON object. PlaylistStore saves it to a private app file as one line of
 * JSON with a timestamp and reads it back, tracking its progress in a volatile LoaderState.
 * PlaylistExpander is itself a Playlist whose metadata is set directly; it collects tracks from
 * parallel arrays and builds a plain copy. Either of them can be cancelled from another thread
 * between steps.
 */
package com.brilaRia.hamidelkasri;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, names, tracks and the metadata that is carried along when it is expanded
 * and saved.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public final List<AudioItem> tracks = new ArrayList<>();
    public String targetFolderName;
    public boolean deleteExistingFiles;
    public boolean keepHiddenTracks;
    public long lastModificationDate;
    public String author;
    public String description;
    public String imageUrl;
    public String artwork;
    public String category;
    public String rootDir;
    public String artist;
    public String album;
    public String creator;
    public int version;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // The title starts as the name; the copy constructor and fromJson overwrite it afterwards.
        this.title = name;
    }

    /**
     * Copies every field of another playlist, its tracks included.
     */
    Playlist(Playlist other) {
        // The copy gets its own tracks list holding the same AudioItem objects. The items are
        // shared, but adding or removing tracks on one playlist leaves the other unchanged.
        this(other.id, other.name);
        title = other.title;
        tracks.addAll(other.tracks);
        targetFolderName = other.targetFolderName;
        deleteExistingFiles = other.deleteExistingFiles;
        keepHiddenTracks = other.keepHiddenTracks;
        lastModificationDate = other.lastModificationDate;
        author = other.author;
        description = other.description;
        imageUrl = other.imageUrl;
        artwork = other.artwork;
        category = other.category;
        rootDir = other.rootDir;
        artist = other.artist;
        album = other.album;
        creator = other.creator;
        version = other.version;
    }

    /**
     * A null field is left out, because JSONObject.put with a null value removes the key;
     * fromJson's optString(..., null) then reads it back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            // Null track fields are dropped the same way and come back as null.
            items.put(new JSONObject().put("path", track.path).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        return new JSONObject().put("id", id).put("name", name).put("title", title)
                .put("tracks", items)
                .put("targetFolderName", targetFolderName)
                .put("deleteExistingFiles", deleteExistingFiles)
                .put("keepHiddenTracks", keepHiddenTracks)
                .put("lastModificationDate", lastModificationDate)
                .put("author", author).put("description", description)
                .put("imageUrl", imageUrl).put("artwork", artwork)
                .put("category", category).put("rootDir", rootDir)
                .put("artist", artist).put("album", album)
                .put("creator", creator).put("version", version);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // Only id and tracks are required. If either is missing a JSONException is thrown, which
        // open turns into an IOException.
        Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
        playlist.title = json.optString("title", null);
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Every element of tracks must be a JSON object; any field it lacks becomes null.
            playlist.tracks.add(new AudioItem(item.optString("path", null),
                    item.optString("title", null), item.optString("description", null),
                    item.optString("type", null)));
        }
        playlist.targetFolderName = json.optString("targetFolderName", null);
        // Missing booleans and numbers read back as false and 0.
        playlist.deleteExistingFiles = json.optBoolean("deleteExistingFiles");
        playlist.keepHiddenTracks = json.optBoolean("keepHiddenTracks");
        playlist.lastModificationDate = json.optLong("lastModificationDate");
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.category = json.optString("category", null);
        playlist.rootDir = json.optString("rootDir", null);
        playlist.artist = json.optString("artist", null);
        playlist.album = json.optString("album", null);
        playlist.creator = json.optString("creator", null);
        playlist.version = json.optInt("version");
        return playlist;
    }

    /**
     * Reads and writes a playlist file of the app's private files: one line of JSON holding when
     * it was saved, the playlist's fields and its tracks.
     */
    public static class PlaylistStore {
        /**
         * The state is STARTED until open or save runs, RUNNING while one of them runs, then
         * FINISHED or FAILED. No method of the store sets CANCELLED; it is only tested, and since
         * state is public a caller sets it.
         */
        public enum LoaderState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel written by another thread is seen by open between its steps.
         */
        public volatile LoaderState state = LoaderState.STARTED;
        /**
         * When the playlist file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null for a store made with the no-argument constructor until open succeeds.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a malformed one an
         * IOException. A store cancelled meanwhile keeps what it had.
         */
        public void open(Context context, String filename) throws IOException {
            // A store cancelled before open reads nothing, and its state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                // Only the first line is read, so JSON spread over several lines fails to parse.
                String line = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
                // An empty file gives an empty string, which JSONObject rejects; the state becomes
                // FAILED and an IOException is thrown.
                JSONObject json = new JSONObject(line == null ? "" : line);
                // A cancel seen after parsing leaves timestamp and playlist untouched, keeps the
                // state CANCELLED, and returns without any exception.
                if (isCancelled()) {
                    return;
                }
                // timestamp is required; a file without it fails like a malformed one.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoaderState.FINISHED;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // A FileNotFoundException from openFileInput is rethrown as it is, while a
                // JSONException is wrapped; either way the state is FAILED first.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * @return the playlist that open() read, or null.
         */
        public Playlist read(Context context) {
            // The context is not used.
            return playlist;
        }

        /**
         * Requires a playlist, either from the constructor or from a successful open. It runs even
         * on a cancelled store and overwrites CANCELLED with RUNNING.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is taken before writing, so after a failed write it already holds
                // the new time while the state is FAILED.
                timestamp = System.currentTimeMillis();
                // A single line with no trailing newline, which is exactly what open's single
                // readLine reads back.
                out.write(playlist.toJson().put("timestamp", timestamp).toString()
                        .getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the app's track arrays. The metadata fields set on it are carried
     * into the built playlist.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Volatile, so a cancel from another thread stops addTracks before its next track.
         */
        private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.STARTED;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Adds one track for each entry of files, with the entry of the same index of the other
         * arrays, until cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Only the first call moves STARTED to RUNNING. After cancel or build the loop's
            // RUNNING test fails, so a later call adds nothing.
            if (isStarted()) {
                state = PlaylistStore.LoaderState.RUNNING;
            }
            // The other arrays must be at least as long as files. For example, three files and two
            // titles throw ArrayIndexOutOfBoundsException at i = 2, after two tracks were added.
            // Extra entries are ignored.
            for (int i = 0; i < files.length && isRunning(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * @return the playlist, or null when the expansion was cancelled.
         */
        public Playlist build() {
            // A cancel makes build return null even if every track was already added.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistStore.LoaderState.FINISHED;
            // Returns a plain Playlist copy without the expander's state. Calling build without
            // addTracks gives an empty track list but keeps the metadata.
            return new Playlist(this);
        }

        /**
         * Can be called from any thread, and it overrides FINISHED, so a later build returns null.
         */
        public void cancel() {
            state = PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isStarted() {
            return state == PlaylistStore.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoaderState.RUNNING;
        }
    }
}
