/*
 * Holds the artist, album and genre tags read with MediaMetadataRetriever. A missing tag is stored
 * as an empty string, so the fields are never null.
 */
package com.brilaRia.hamidelkasri;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.genre = genre == null ? "" : genre;
    }

    /**
     * Reads the tags of the file at path; call it off the main thread.
     *
     * @throws RuntimeException when the file can't be read
     */
    static TrackInfo read(String path) {
        // A new retriever is made for each call, and the finally always releases it, whether
        // reading succeeds or throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable path throws here, and the exception propagates to the caller after the
            // retriever is released.
            retriever.setDataSource(path);
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            try {
                // The catch handles release's checked IOException; a failure there does not
                // replace the result or the original exception.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to release
            }
        }
    }
}
