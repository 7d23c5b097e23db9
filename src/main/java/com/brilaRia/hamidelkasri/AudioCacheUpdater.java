/*
 * Marks one track as downloaded in a named cache file, working on a foreground IntentService
 * worker. It prefers the map AudioCacheService has registered under that name, so the map in use
 * and its listeners see the change. Otherwise it loads the file or starts an empty map, sets the
 * item, and saves it with AudioCacheSaver.write. The outcome is broadcast as SAVED or ERROR,
 * echoing the intent's key, path and autoplay extras.
 */
package com.brilaRia.hamidelkasri;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.sampledev.player.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.sampledev.player.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.sampledev.player.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_save_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, only leaves the foreground.
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            setDownloaded(intent);
        // This runs for every intent, so the notification shown in onStartCommand is always
        // removed.
        stopForeground(true);
    }

    /**
     * Updates the map registered under the name, else the file; broadcasts SAVED or ERROR echoing
     * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
     */
    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                // Loading the existing file first keeps its other items; an empty map here saves a
                // file that holds only this item.
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // State is set last, so a status listener already sees the new path and the downloaded
            // flag.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            // A read or write failure, or a malformed line
            result = "ERROR";
        }
        // The extras are echoed on both SAVED and ERROR, so the reply always carries them.
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        reply.putExtra(EXTRA + "PATH", path);
        reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
