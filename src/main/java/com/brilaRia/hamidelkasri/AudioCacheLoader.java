/*
 * Loads a saved audio cache file on the IntentService worker thread, registers the resulting map
 * with AudioCacheService, then tells local receivers how the load went. read parses the
 * tab-separated lines that AudioCacheSaver.write produces. It holds the same class lock that write
 * holds, so a load never sees a half-written file. AudioCacheUpdater also calls read directly when
 * no map is registered for its file.
 */
package com.brilaRia.hamidelkasri;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache file of the app's private files into a new map registered under its name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.sampledev.player.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.sampledev.player.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.sampledev.player.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME, echoing MERGE_AND_DELETE.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // registerMap runs only after read returns, so a failed load leaves whatever is
            // registered under the name untouched.
            AudioCacheService.registerMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // A read failure or a malformed line
            result = "ERROR";
        }
        // The action is the prefix followed by the result word, such as LOADED. A receiver's
        // filter must list CATEGORY_DEFAULT, since an intent matches only a filter that has every
        // category the intent carries.
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads the lines AudioCacheSaver.write writes, never while it writes.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // With no status listener and no delete listener, loading announces no state changes and
        // reports no evicted files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        synchronized (AudioCacheSaver.class) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // The limit -1 keeps trailing empty fields, so a line with an empty path still
                    // yields five fields; a line with fewer raises an index exception that
                    // onHandleIntent reports as ERROR.
                    String[] field = line.split("\t", -1);
                    // Items are touched in file order, least recently used first, so the saved
                    // access order is rebuilt. If the file holds more lines than defaultCacheSize,
                    // the earliest items are evicted again and their existing files are deleted.
                    map.setPath(field[0], field[1]);
                    map.setSizeAndState(field[0], Integer.parseInt(field[2]),
                            CacheItem.CacheItemState.valueOf(field[4]));
                    map.setDownloaded(field[0], Boolean.parseBoolean(field[3]));
                }
            }
        }
        return map;
    }
}
