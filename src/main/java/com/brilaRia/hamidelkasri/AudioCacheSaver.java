/*
 * Saves a registered cache map to a private app file as a foreground IntentService, then
 * broadcasts SAVED or ERROR with the file name. onStartCommand enters the foreground before
 * handing the intent to the worker thread, and onHandleIntent leaves it once the write is done.
 * write is static and synchronized on the class, which is the same lock AudioCacheLoader.read
 * takes, so writes and reads of cache files never overlap. AudioCacheUpdater uses write and
 * notification as well.
 */
package com.brilaRia.hamidelkasri;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the map registered under a name to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.sampledev.player.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.sampledev.player.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after, so
        // it is done here on the main thread before the intent is queued for the worker.
        startForeground(R.id.audio_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts SAVED or ERROR with FILENAME.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent == null ? null : intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // ERROR stays when no map is registered under the name or when the write fails.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // A write failure, or a name with a path separator
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // true removes the notification; the service leaves the foreground after each intent, and
        // the next start enters it again.
        stopForeground(true);
    }

    /**
     * One line per item, least recently used first: key, path, size, downloaded flag and state,
     * separated by tabs. AudioCacheLoader.read reads it back. Synchronized: the saver and the
     * updater may write the same file at once.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents, so each save writes the whole map afresh.
        try (Writer out = new BufferedWriter(new OutputStreamWriter(
                context.openFileOutput(filename, MODE_PRIVATE), "UTF-8"))) {
            // items() is a copy taken under the map's lock, so the map can keep changing during
            // the write.
            for (CacheItem item : map.items()) {
                // A line is, for example, the key, a tab, the path, a tab, 1024, a tab, true, a
                // tab and DOWNLOADED. Keys and paths must hold no tab or newline, since read
                // splits on them.
                out.write(item.key + "\t" + item.path + "\t" + item.size + "\t"
                        + item.downloaded + "\t" + item.state.name() + "\n");
            }
        }
    }

    /**
     * The notification the saver and the updater show while they write a cache file.
     */
    static Notification notification(Context context) {
        // setOngoing keeps the user from swiping the notification away while the file is written.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
