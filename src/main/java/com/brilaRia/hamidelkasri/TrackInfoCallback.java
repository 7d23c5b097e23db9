/*
 * Implemented by the track-info handlers, which fill the activity's info fields from the tags.
 */
package com.brilaRia.hamidelkasri;

/**
 * Receives the tags read from a track's file, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
