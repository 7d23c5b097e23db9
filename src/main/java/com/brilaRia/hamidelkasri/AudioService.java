/*
 * Keeps the playlist last loaded or expanded, as reported by the playlist managers; the field is
 * volatile, so a write from one thread is seen by others.
 */
package com.brilaRia.hamidelkasri;

/**
 * The app's audio side: the playlist managers hand it each playlist they load or expand.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
