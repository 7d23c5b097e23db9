/*
 * Carries the entry list from ExpandRequest to onResult, holding the very list it was given.
 */
package com.brilaRia.hamidelkasri;

import java.util.List;

/**
 * The entries that a playlist-type track expanded into.
 */
public class ExpandResult {
    public final List<AudioItem> entries;

    ExpandResult(List<AudioItem> entries) {
        this.entries = entries;
    }
}
