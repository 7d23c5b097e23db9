/*
 * Holds one playlist track's location, title, description and type; AudioPlayerActivity expands a
 * track whose type is "playlist" instead of showing its info.
 */
package com.brilaRia.hamidelkasri;

/**
 * One track of a playlist: where it is, what it is called, and its type.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
