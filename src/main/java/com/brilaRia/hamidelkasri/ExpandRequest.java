/*
 * Expands an .m3u playlist into AudioItems. start runs readEntries on a new thread for each call
 * and posts the outcome to the main looper: a non-empty list goes to onResult wrapped in an
 * ExpandResult, an empty list goes to onError with ERROR_EMPTY, and any IOException or
 * RuntimeException goes to onError with ERROR_READ. Both error messages are built from string
 * resources that include the playlist path. A started request cannot be stopped, and exactly one
 * callback method is called for each normal run.
 */
package com.brilaRia.hamidelkasri;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the .m3u playlist at a track's path, a file or an http URL, into its entries off the main
 * thread, and calls back on the main thread.
 */
public class ExpandRequest {
    /**
     * Receives the outcome of an expansion.
     */
    public interface ResultCallback {
        void onResult(ExpandResult result);

        /**
         * @param code ERROR_READ when the playlist can't be read, ERROR_EMPTY when it lists no
         *             entries
         */
        void onError(String message, int code);
    }

    /**
     * Negative codes passed to onError; ExpandResultCallback tests for both of them.
     */
    static final int ERROR_READ = -1;
    static final int ERROR_EMPTY = -3;

    private final Context context;
    private final String path;

    ExpandRequest(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    void start(final ResultCallback callback) {
        // The Handler is bound to the main looper rather than to the caller's thread, so callbacks
        // reach the main thread whichever thread calls start.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A malformed path, for example one that URI.create rejects, throws a
                    // RuntimeException here and so also ends up as ERROR_READ.
                    final List<AudioItem> entries = readEntries();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A readable file holding only comments or blank lines is reported as
                            // ERROR_EMPTY, not as a read error.
                            if (entries.isEmpty()) {
                                callback.onError(context.getString(R.string.playlist_is_empty,
                                        path), ERROR_EMPTY);
                            } else {
                                callback.onResult(new ExpandResult(entries));
                            }
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(context.getString(R.string.unable_to_read_playlist,
                                    path), ERROR_READ);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * An entry is each line that is not blank and not a comment; the title comes from the
     * #EXTINF line before it, else from its last path segment. Relative entries are resolved
     * against the playlist's own location.
     */
    private List<AudioItem> readEntries() throws IOException {
        // Any path containing a scheme separator is opened as a URL; everything else is treated as
        // a local file path.
        boolean remote = path.contains("://");
        // This is the base against which relative entries are resolved; for a local path it is the
        // file: URI of the playlist file.
        URI base = remote ? URI.create(path) : new File(path).toURI();
        List<AudioItem> entries = new ArrayList<>();
        try (InputStream in = remote ? new URL(path).openStream() : new FileInputStream(path)) {
            // The text is always decoded as UTF-8. Closing the stream in the try also ends the
            // reader's use.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String title = null;
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                // An #EXTINF line without a comma sets no title. Because it starts with #, the
                // next branch also skips it as a comment.
                if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
                    // For example, "#EXTINF:123,Artist - Song" gives the title "Artist - Song". A
                    // second #EXTINF line before the next entry replaces the first one.
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Only spaces are escaped. For example, with the path /music/list.m3u the
                    // entry "a b.mp3" resolves to file:/music/a%20b.mp3, whose decoded path is
                    // /music/a b.mp3. An entry with other characters that are illegal in a URI
                    // throws, and the whole read fails.
                    URI entry = base.resolve(line.replace(" ", "%20"));
                    // Entries with a file: scheme become plain decoded paths, while others, such
                    // as http, stay full URI strings.
                    String entryPath = "file".equals(entry.getScheme())
                            ? entry.getPath() : entry.toString();
                    if (title == null) {
                        // For example, /music/a b.mp3 gives the title "a b.mp3"; an entry ending
                        // in a slash gets an empty title.
                        title = entryPath.substring(entryPath.lastIndexOf('/') + 1);
                    }
                    entries.add(new AudioItem(entryPath, title, "", "audio"));
                    // A title applies only to the next entry, so a later entry without an #EXTINF
                    // line falls back to its file name.
                    title = null;
                }
            }
        }
        return entries;
    }
}
