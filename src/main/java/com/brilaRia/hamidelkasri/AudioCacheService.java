/*
 * Keeps an in-memory audio cache map for the selected cache file and starts downloads into it. It
 * saves, loads and merges that map by starting separate saver, loader, updater and downloader
 * services. Requests arrive through onStartCommand actions or through the public methods that
 * bound clients call. Each worker reports back by local broadcast to one of four inner receivers.
 * These receivers update currentMap, pendingDownloads, the activeDownloads counter and the saving,
 * loading and queued filename guards, then rebroadcast AudioCache events to clients. A static
 * filename-to-map registry lets maps be found again by name, and lastChangeTime against
 * lastSaveTime decides whether a save is due.
 */
package com.brilaRia.hamidelkasri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file that currentMap belongs to, or empty before any file is selected.
     * SAVE_CACHE and LOAD_CACHE fall back to it when their FILENAME extra is missing or empty.
     */
    private String currentFilename = "";
    /**
     * Name of the save now in flight, or empty when none. startSaver refuses a second save of the
     * same name while it is set, and every saver outcome for that name clears it. onCreate sets it
     * to the empty string so the equals checks compare against a non-null value.
     */
    private String savingFilename;
    /**
     * Name of the non-merge load now in flight, or empty. startLoad skips a repeat request for
     * this name. The loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for
     * the same name.
     */
    private String loadingFilename;
    /**
     * A load held back until the current save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoad clears it when a load of that name starts.
     */
    private String queuedFilename = "";
    /**
     * Given to every map this service creates, and reattached to any map it adopts from the
     * registry. It turns a map-side deletion result into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDelete(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built with the same argument that defaultCacheSize returns. onCreate replaces it only when
     * it is null or the shared EMPTY_MAP.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(1024, deleteListener);
    /**
     * Stamped whenever the map reports a status change, and when a load or merge completes.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moves only when the saver reports SAVED for the in-flight file. It then takes
     * savingStartTime, not the time of the confirmation.
     */
    private long lastSaveTime;
    /**
     * Taken just before the saver is started, so a change stamped after this moment still counts
     * as unsaved once SAVED arrives.
     */
    private long savingStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads that have not yet ended while the foreground notification is up.
     * Each end subtracts one and clamps at zero. Reaching zero triggers saveIfChanged and
     * stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Optional outside listener. mapStatusListener forwards each map status change to it when it
     * is non-null.
     */
    private AudioCacheCallbacks.StatusChangeListener statusListener;
    /**
     * Keys of downloads this service started, or that were reported DOWNLOADING, and that have not
     * ended. It is set back to null when it empties, and addPendingDownload creates it again on
     * demand.
     */
    private Set<String> pendingDownloads;
    /**
     * Installed as statusListener on each map that becomes current. Each call stamps
     * lastChangeTime, so hasUnsavedChanges turns true, then sends STATUS_CHANGE and forwards to
     * statusListener.
     */
    private AudioCacheCallbacks.StatusChangeListener mapStatusListener
            = new AudioCacheCallbacks.StatusChangeListener() {
        @Override
        public void onStatusChanged(String filename,
                                    CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };
    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. It stays
     * null until the first registerMap call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    static int defaultCacheSize() { return 1024; }

    /**
     * Each call counts one more active download. It also reposts the shared notification id as the
     * service's foreground notification, replacing any earlier one with that id.
     */
    private void showForegroundNotification(Notification n) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, and a second registration
     * under the same name replaces the first.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0 &&
                cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Writes the flag "notfound_" + filename into the private preferences file
     * "AudioCacheService". requestMergeAndDelete reads the same key and then never starts another
     * merge load for that name. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences sp =
                context.getSharedPreferences("AudioCacheService",
                        MODE_PRIVATE);
        if (sp == null)
            return;
        SharedPreferences.Editor e = sp.edit();
        if (e == null)
            return;
        e.putBoolean("notfound_" + filename, true);
        e.apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance. onUnbind returns true, so
        // the system calls onRebind for later binds.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the four receivers below register with it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used in getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Makes sure a real map, never the shared EMPTY_MAP, is current before the status listener
        // is attached to it.
        if (currentMap == null
                || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(defaultCacheSize(),
                    deleteListener);
        }
        // Attaches the listener that stamps changes and rebroadcasts status, so map updates reach
        // clients from the start.
        currentMap.statusListener = mapStatusListener;
        // Each receiver is created and registered only when its field is null. onDestroy
        // unregisters each one and nulls its field, so registrations stay paired with
        // unregistrations.
        if (downloaderReceiver == null) {
            // Create an intent filter for the download state broadcasts
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.sampledev.player.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction(
                    "com.sampledev.player.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction(
                    "com.sampledev.player.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction(
                    "com.sampledev.player.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction(
                    "com.sampledev.player.FileDownloader.broadcast.ERROR");
            // Receivers registered with this filter accept only intents carrying CATEGORY_DEFAULT.
            // Every internal broadcast in this class adds that category to match.
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Registers the FileDownloaderReceiver and its intent filter
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(
                        downloaderReceiver,
                        statusIntentFilter);
            }
        }
        if (saverReceiver == null) {
            // Create an intent filter
            IntentFilter savedIntentFilter = new IntentFilter(
                    "com.sampledev.player.AudioCacheSaver.broadcast.SAVED");
            savedIntentFilter.addAction(
                    "com.sampledev.player.AudioCacheSaver.broadcast.CANCELLED");
            savedIntentFilter.addAction(
                    "com.sampledev.player.AudioCacheSaver.broadcast.ERROR");
            savedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Registers the AudioCacheSaverReceiver and its intent filter
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(
                        saverReceiver,
                        savedIntentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Create an intent filter
            IntentFilter loadedIntentFilter = new IntentFilter(
                    "com.sampledev.player.AudioCacheLoader.broadcast.LOADED");
            loadedIntentFilter.addAction(
                    "com.sampledev.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedIntentFilter.addAction(
                    "com.sampledev.player.AudioCacheLoader.broadcast.CANCELLED");
            loadedIntentFilter.addAction(
                    "com.sampledev.player.AudioCacheLoader.broadcast.ERROR");
            loadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Registers the AudioCacheLoaderReceiver and its intent filter
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(
                        loaderReceiver,
                        loadedIntentFilter);
                loadingFilename = "";
            }
        }
        // This receiver handles the outcome of recording a finished download into a cache file
        // that is not the current one. The downloader receiver starts that work in its DOWNLOADED
        // branch.
        if (updaterReceiver == null) {
            // Create an intent filter
            IntentFilter savedIntentFilter = new IntentFilter(
                    "com.sampledev.player.AudioCacheUpdater.broadcast.SAVED");
            savedIntentFilter.addAction(
                    "com.sampledev.player.AudioCacheUpdater.broadcast.CANCELLED");
            savedIntentFilter.addAction(
                    "com.sampledev.player.AudioCacheUpdater.broadcast.ERROR");
            savedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // Registers the AudioCacheUpdaterReceiver and its intent filter
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(
                        updaterReceiver,
                        savedIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no worker broadcast is handled
        // while the service tears down.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a saver for currentFilename only when changes are pending. With an empty
        // currentFilename, startSaver returns and nothing is written.
        saveIfChanged();
        if (currentMap != null) {
            // The map may remain in the static registry. Clearing both listeners leaves it holding
            // no reference to this destroyed service. switchFile and the merge branch reattach
            // listeners when a registered map is adopted again.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM only cause the service to be
        // started. START_NOT_STICKY means the system does not recreate the service after killing
        // it.
        String action = intent.getAction();
        if (action.equals("com.sampledev.player.AudioCache.action.START")) {
        } else if (action.equals("com.sampledev.player.AudioCache.action.SAVE_CACHE")) {
            // Example: with FILENAME absent and currentFilename "a", the save targets "a". If both
            // are empty, startSaver gets an empty name and does nothing.
            String filename =
                    intent.getStringExtra("com.sampledev.player.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED defaults to false, which saves unconditionally. When it is true, the
            // save runs only if lastChangeTime is after lastSaveTime.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.sampledev.player.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveMap(filename);
            }
        } else if (action.equals("com.sampledev.player.AudioCache.action.LOAD_CACHE")) {
            // Loads the file without touching currentMap here. When LOADED arrives, the loader
            // receiver switches only if this name is still currentFilename.
            String filename =
                    intent.getStringExtra("com.sampledev.player.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.sampledev.player.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.sampledev.player.AudioCache.action.DOWNLOAD")) {
            // The extras map one-to-one onto requestDownload's parameters. Its boolean result is
            // not used on this path.
            String from =
                    intent.getStringExtra("com.sampledev.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampledev.player.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.sampledev.player.extra.AUTOPLAY",
                    false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.sampledev.player.extra.AUTOPLAY_INTENT");
            requestDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.sampledev.player.AudioCache.action.DELETE")) {
            // Deletes the cached file for the URI given in FROM_URI. deleteItem's result is not
            // used here.
            String uri = intent.getStringExtra("com.sampledev.player.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true so onRebind will be called in case there are
        // any more binds
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);

    }

    /**
     * Set semantics: adding a key that is already present leaves one entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when no set exists. Callers rely on this to tell whether an end
     * event still needs counting off.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null &&
                pendingDownloads.contains(key);
    }

    /**
     * Saves currentMap under the given name, which can differ from currentFilename. SAVE_CACHE
     * with an explicit FILENAME is one such case.
     */
    private void saveMap(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Does nothing for an empty name or a null map. It also does nothing while a save of that same
     * name is in flight, but a save of another name may start meanwhile and overwrite
     * savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 ||
                map == null || filename.equals(savingFilename))
            return;
        // The saver intent carries only the filename. The map is registered under that name just
        // before the saver starts.
        Intent iSave = new Intent(this, AudioCacheSaver.class);
        // Register the audio map
        registerMap(filename, map);
        iSave.putExtra("com.sampledev.player.extra.FILENAME", filename);
        // Mark the saving task as in progress
        savingFilename = filename;
        // Recorded before the saver runs. SAVED then marks only changes up to this instant as
        // saved.
        savingStartTime = System.currentTimeMillis();
        // ContextCompat calls startForegroundService on Android O and later, and plain
        // startService before that.
        ContextCompat.startForegroundService(this, iSave);
    }

    /**
     * When no map is registered for filename, a new map takes over at once and a load is
     * started. The later LOADED broadcast calls this again and finds that map. With merge set, the
     * map being switched to absorbs the entries of the current map, never the reverse.
     */
    private void switchFile(String filename,
                            boolean merge) {
        AudioCacheMap newMap = findMap(filename);
        if (newMap == null) {
            // File not loaded yet: with merge set, the new map takes the current entries now
            newMap = new AudioCacheMap(defaultCacheSize(),
                    deleteListener);
            if (merge && currentMap != null)
                newMap.merge(currentMap);
            currentMap = newMap;
            // The map came from the constructor with deleteListener already set, so only the
            // status listener needs attaching here.
            currentMap.statusListener = mapStatusListener;
            registerMap(filename, currentMap);
            startLoad(filename);
        } else {
            // A registered map may have had both listeners cleared by an earlier onDestroy, so
            // both are reattached before it becomes current.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = mapStatusListener;
            if (merge && currentMap != null && newMap != currentMap)
                newMap.merge(currentMap);
            currentMap = newMap;
        }
        // Set in both branches after currentMap changes. A LOADED broadcast for this name, handled
        // later on the main thread, therefore sees it as current.
        currentFilename = filename;
    }

    /**
     * Skips null or empty names and a name already loading. loadingFilename stays set until the
     * loader reports an outcome for that name.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent iLoad = new Intent(this, AudioCacheLoader.class);
            iLoad.putExtra("com.sampledev.player.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(iLoad);
            // Clears a matching queued request so the saver receiver does not start the same load
            // a second time.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Always saves under currentFilename, whatever file the last explicit SAVE_CACHE named.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Tells clients a non-merge load finished, or that a merge load's map was adopted.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.player.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the cache key and TO_PATH the local file path.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.player.extra.FROM_URI", from);
        intent.putExtra("com.sampledev.player.extra.TO_PATH", to);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name() string, so status must be non-null and
     * listeners compare names.
     */
    final void broadcastStatusChange(String filename, CacheItem.CacheItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.player.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.player.extra.STATUS", status.name());
        intent.putExtra("com.sampledev.player.extra.FILE", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a cached file was removed. from is the key and to is the deleted path.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.player.extra.FROM_URI", from);
        intent.putExtra("com.sampledev.player.extra.TO_PATH", to);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, with the affected filename attached.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.player.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message. It is used when only the fact of failure is
     * known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.player.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but with a readable message and the affected key or file.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.player.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sampledev.player.extra.FILE", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by requestDownload when, without overwrite, the key is already cached and its file
     * exists.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.player.extra.FROM_URI", from);
        intent.putExtra("com.sampledev.player.extra.TO_PATH", to);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Compares timestamps and nothing else. For example, a change at 1000 ms and a confirmed save
     * started at 1500 ms give false, and a later change at 1600 ms gives true again. A change and
     * a save start in the same millisecond count as saved. lastSaveTime moves only on a SAVED
     * confirmation, so a cancelled or failed save leaves the changes pending.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so every caller must set its own content text. PROGRESS also sets the
     * bar. Ongoing plus only-alert-once keeps repeated progress updates silent and undismissable.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Acts only on outcomes whose FILENAME equals savingFilename, so a late result for an earlier
     * save is ignored. Each of the three outcomes frees savingFilename and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The saver read the map after the save started; later changes stay unsaved.
                    lastSaveTime = savingStartTime;
                    // Passes the confirmation on to clients as the service's own SAVED broadcast.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.sampledev.player.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.sampledev.player.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The queued load starts only once this save has ended, so it reads the file
                    // after the save has finished with it.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.sampledev.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only the CANCELLED notice is forwarded. lastSaveTime stays put.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.sampledev.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Sends the generic error without a message or filename.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater that records a download into a non-current cache file.
     * SAVED may fire the autoplay intent and always reports DOWNLOADED. All three outcomes count
     * off the key only when it is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.sampledev.player.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sampledev.player.extra.AUTOPLAY",
                            false);
                    // A cancelled PendingIntent throws CanceledException. That is ignored so the
                    // rest of the bookkeeping still runs.
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.sampledev.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // The downloader receiver has already removed and counted off keys present in
                    // currentMap. Requiring the key to still be pending keeps one download from
                    // being counted off twice.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two active downloads, the first end leaves 1 and the
                        // notification stays. The second reaches 0, saves if changed, and
                        // stopForeground(true) also removes the notification.
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still reported as downloaded, but
                        // activeDownloads is left unchanged.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.sampledev.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampledev.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load told apart by MERGE_AND_DELETE. Merge loads come from
     * requestMergeAndDelete. Normal loads come from startLoad and are the only ones tracked by
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.player.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.sampledev.player.extra.MERGE_AND_DELETE",
                            false);
                    // Merge: needs a map registered under the loaded name, which must differ from
                    // currentFilename. That map absorbs the current entries, becomes current under
                    // currentFilename, and then the loaded file is deleted and flagged. Example:
                    // current "a", merge "b". b's map takes a's entries and is registered as "a",
                    // and "b" is removed from the registry.
                    if (merge) {
                        // Change map
                        boolean mapFound = false;
                        if (filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            AudioCacheMap oldMap =
                                    findMap(filename);
                            if (oldMap != null) {
                                if (oldMap != null) {
                                    oldMap.deleteListener = deleteListener;
                                    oldMap.statusListener = mapStatusListener;
                                    if (oldMap != currentMap && currentMap != null)
                                        oldMap.merge(currentMap);
                                    currentMap = oldMap;
                                    // Registered under currentFilename, not the loaded name, so
                                    // later saves of the current file write the merged result.
                                    registerMap(currentFilename, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted only if it exists, and the
                                // deletion result is ignored.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // Delete
                                    FileDeletionTask deletion = new FileDeletionTask(new FileDeletionTask.DeletionCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Ignore the result
                                        }
                                    });
                                    deletion.execute(path);
                                }
                                // Flags the name so requestMergeAndDelete skips it from now on,
                                // even if deleting the file fails.
                                markNotFound(AudioCacheService.this,
                                        filename);
                                if (filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                mapFound = true;
                            }
                        }
                        // The merge counts as a change, so the next saveIfChanged writes it. When
                        // no map was found, nothing is broadcast and nothing is changed.
                        if (mapFound) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A non-merge load is accepted only for the file that is still current. A
                        // load for a file that was switched away from only ends. switchFile then
                        // finds the map registered for this name, and no merge takes place when it
                        // is already the current map.
                        if (filename.equals(currentFilename)) {
                            // Load successful
                            switchFile(filename, true);
                            // Drops a queued load of the file that has just loaded.
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            // Marks the map as changed, so saveIfChanged and ONLY_IF_CHANGED saves
                            // will write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.sampledev.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the cancellation of the tracked load is reported, and tracking is freed for
                // a new load.
                String filename = intent.getStringExtra("com.sampledev.player.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.sampledev.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A merge whose file is missing is flagged so it is not retried. A missing file
                // for the tracked normal load is reported as an error.
                String filename = intent.getStringExtra("com.sampledev.player.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.sampledev.player.extra.MERGE_AND_DELETE",
                        false);
                if (merge) {
                    // Mark the file as not found
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.sampledev.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.player.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.sampledev.player.extra.MERGE_AND_DELETE",
                        false);
                // Errors in merge loads are dropped without any broadcast. Only the tracked normal
                // load reports one.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * isCurrentFile compares the cache filename stamped into the download request with
     * currentFilename. Events for the current file, or for keys present in currentMap, update that
     * map. DOWNLOADED for any other file is also handed to the updater to record.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.sampledev.player.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null &&
                    filename.equals(currentFilename));
            // Marks the key as downloading and pending, even for a download started elsewhere,
            // then tells clients. Adding a key that is already pending has no further effect.
            if ("com.sampledev.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from =
                        intent.getStringExtra("com.sampledev.player.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentMap.contains(from)) {
                        String toPath =
                                intent.getStringExtra("com.sampledev.player.extra.TO_PATH");
                        currentMap.setState(from,
                                CacheItem.CacheItemState.DOWNLOADING);
                        addPendingDownload(from);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.sampledev.player.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.sampledev.player.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.sampledev.player.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.sampledev.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from =
                        intent.getStringExtra("com.sampledev.player.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentMap.contains(from)) {
                        String toPath =
                                intent.getStringExtra("com.sampledev.player.extra.TO_PATH");
                        // The downloaded flag is set before the state moves to DOWNLOADED.
                        currentMap.setDownloaded(from,
                                true);
                        currentMap.setState(from,
                                CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.sampledev.player.extra.AUTOPLAY",
                                false);
                        // A cancelled PendingIntent is ignored so the counters below still update.
                        if (autoplay) {
                            // Autoplay (launch a pending intent)
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.sampledev.player.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads, because
                        // removal would make isPendingDownload false.
                        boolean decActiveDownloads = isCurrentFile ||
                                isPendingDownload(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from, toPath);
                        if (decActiveDownloads) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when currentMap also holds the key. The updater records the
                    // download in the cache file named by the request, using all of the
                    // downloader's extras plus the key, path and filename.
                    if (!isCurrentFile) {
                        // Record the download in the cache file it belongs to
                        String toPath =
                                intent.getStringExtra("com.sampledev.player.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                from != null && !from.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.sampledev.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.sampledev.player.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.sampledev.player.extra.KEY", from);
                            i.putExtra("com.sampledev.player.extra.PATH", toPath);
                            // Started as a foreground service through ContextCompat. The updater's
                            // outcome returns to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.sampledev.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from =
                        intent.getStringExtra("com.sampledev.player.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentMap.contains(from)) {
                        // Missing extras default to 0. TOTAL_BYTES becomes the bar's maximum and
                        // PROGRESS_BYTES its position.
                        long progress = intent.getLongExtra(
                                "com.sampledev.player.extra.PROGRESS_BYTES", 0);
                        long available = intent.getLongExtra(
                                "com.sampledev.player.extra.TOTAL_BYTES", 0);
                        String toPath =
                                intent.getStringExtra("com.sampledev.player.extra.TO_PATH");
                        String filePath = "";
                        if (toPath != null) {
                            // Shows only the last path segment. Example: "/data/files/song.mp3"
                            // gives "song.mp3". A path with only backslashes splits on those, and
                            // a path with neither separator is shown whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0)
                                index = toPath.lastIndexOf('\\');
                            if (index >= 0)
                                filePath = toPath.substring(index + 1);
                            else filePath = toPath;
                        }
                        Notification n = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) available, (int) progress,
                                        false)
                                .build();
                        // Reuses the foreground notification's id, so the ongoing notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.sampledev.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from =
                        intent.getStringExtra("com.sampledev.player.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentMap.contains(from)) {
                        // The state becomes CANCELLED whenever the key is in the current map. The
                        // counter moves only for the current file or a pending key.
                        currentMap.setState(from,
                                CacheItem.CacheItemState.CANCELLED);
                        if (isCurrentFile || isPendingDownload(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.sampledev.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String from =
                        intent.getStringExtra("com.sampledev.player.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || currentMap.contains(from)) {
                        currentMap.setState(from,
                                CacheItem.CacheItemState.ERROR);
                        String error =
                                intent.getStringExtra("com.sampledev.player.extra.ERROR_MESSAGE");
                        // Forwards the downloader's message when one is present. Otherwise it
                        // falls back to the generic error with an empty FILE extra.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.sampledev.player.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.sampledev.player.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.sampledev.player.extra.FILE", from);
                            localBroadcaster.sendBroadcast(errorIntent);
                        }
                        else broadcastError();
                        // Same counting-off rule as CANCELLED: only a current-file or pending key
                        // lowers activeDownloads.
                        if (isCurrentFile || isPendingDownload(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the key is already pending, when it is cached with its file present, or
     * when a download was started. It returns false when there is no map, the key is empty, or the
     * network is unavailable. The notification is shown only when a download is started.
     */
    public final boolean requestDownload(String key,
                                  boolean overwrite,
                                  boolean autoPlay,
                                  PendingIntent autoplayIntent) {

        // Checked before anything else. A repeated request for a key already pending returns true
        // without starting a second download or counting it again.
        if (isPendingDownload(key))
            return true;
        if (currentMap != null && key != null && key.length() > 0) {
            // Without overwrite, a cached key whose file still exists is only reported. If the
            // file has gone, the code falls through and downloads it again.
            if (!overwrite && currentMap.isCached(key)) {
                String path = currentMap.getPath(key);
                if (new File(path).exists()) {
                    // Is downloaded, rewrite the status as "ready"
                    currentMap.setState(key, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (NetworkAvailability.isAvailable()) {
                currentMap.setState(key,
                        CacheItem.CacheItemState.QUEUED);
                // Creates the cache directory when it is missing. The mkdirs result is not
                // checked.
                new File(currentMap.getDirectory()).mkdirs();
                // The path is chosen and stored in the map before the downloader starts, so
                // getItemPath and the TO_PATH sent to the downloader agree.
                String path = currentMap.createPath(key);
                currentMap.setPath(key, path);
                Intent iServer = new Intent(this, FileDownloader.class);
                iServer.putExtra("com.sampledev.player.extra.FROM_URI", key);
                iServer.putExtra("com.sampledev.player.extra.TO_PATH", currentMap.getPath(key));
                iServer.putExtra("com.sampledev.player.extra.ACCEPT_HEADER", "audio/*");
                iServer.putExtra("com.sampledev.player.extra.AUTOPLAY", autoPlay);
                // Stamps the file that is current now. After a later switch,
                // FileDownloaderReceiver can tell that the download belongs to another file.
                iServer.putExtra("com.sampledev.player.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                iServer.putExtra("com.sampledev.player.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null)
                    iServer.putExtra("com.sampledev.player.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                iServer.putExtra("com.sampledev.player.extra.OVERWRITE", false);
                // Responses typed text/html are listed as unacceptable for an audio download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                iServer.putStringArrayListExtra(
                        "com.sampledev.player.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // Each download started counts once in activeDownloads; its end counts it off.
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Shown before the downloader starts, which also puts this service in the
                // foreground for the download's duration.
                showForegroundNotification(n);
                startService(iServer);
                // Marked pending after the start, so a second request for this key returns early.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns requestDownload's result, so false means no map, an empty key, or no network.
     */
    public final boolean download(String key) {
        // Download without overwriting and without autoplay
        return requestDownload(key, false, false, null);
    }

    /**
     * Empty when no map exists, as after onDestroy.
     */
    public final String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        return "";
    }

    /**
     * Only keys in QUEUED or DOWNLOADING state send a cancel, stamped with the current filename.
     * The result arrives later as a CANCELLED broadcast, which FileDownloaderReceiver counts off.
     */
    public final void cancelDownload(String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.CacheItemState state =
                    currentMap.getState(key);
            if (state == CacheItem.CacheItemState.QUEUED ||
                    state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent iCancel = new Intent("com.sampledev.player.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                iCancel.putExtra("com.sampledev.player.extra.FROM_URI", key);
                iCancel.putExtra("com.sampledev.player.extra.TIMESTAMP",
                        System.currentTimeMillis());
                iCancel.putExtra("com.sampledev.player.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(iCancel);
            }
        }
    }

    /**
     * Returns true for any cached key, even when its path is empty or deletion is still running.
     * The actual outcome comes later as DELETED or ERROR. An uncached key, an empty key or a
     * missing map returns false.
     */
    public final boolean deleteItem(String key) {
        if (currentMap == null ||
                key == null || key.length() <= 0)
            return false;
        if (currentMap.isCached(key)) {
            final String path = currentMap.getPath(key);
            if (path != null && path.length() > 0) {
                // A file that is already gone is marked not downloaded and READY at once, with no
                // broadcast.
                if (!new File(path).exists()) {
                    currentMap.setDownloaded(key, false);
                    currentMap.setState(key, CacheItem.CacheItemState.READY);
                } else {
                    // File is not marked as deleted yet
                    // at this point.
                    FileDeletionTask deletion = new FileDeletionTask(new FileDeletionTask.DeletionCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // The callback updates the map and reports only after deletion
                            // succeeds. On failure the item keeps its downloaded flag and state.
                            if (success) {
                                currentMap.setDownloaded(key, false);
                                currentMap.setState(key, CacheItem.CacheItemState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file,
                                                path));
                            }
                        }
                    });
                    deletion.execute(path);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Thin delegates to currentMap. Setters do nothing and getters return an empty default when no
     * map exists.
     */
    public final void setItemSizeAndState(String key, int size,
                                    CacheItem.CacheItemState state) {
        if (currentMap != null)
            currentMap.setSizeAndState(key, size, state);
    }

    public final void setItemSize(String key, int size) {
        if (currentMap != null)
            currentMap.setSize(key, size);
    }

    public final void setItemState(String key, CacheItem.CacheItemState state) {
        if (currentMap != null)
            currentMap.setState(key, state);
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null)
            return currentMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isAvailable(String key) {
        if (currentMap != null)
            return currentMap.contains(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (currentMap != null)
            return currentMap.isCached(key);
        return false;
    }

    public final String getItemPath(String key) {
        if (currentMap != null)
            return currentMap.getPath(key);
        return "";
    }

    public final String getTempPath(String key) {
        if (currentMap != null)
            return currentMap.getTempPath(key);
        return "";
    }

    /**
     * Sets or clears the item's downloaded flag.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (currentMap != null)
            currentMap.setDownloaded(key, flag);
    }

    /**
     * The name must not be null. Selecting the current file does nothing. From an earlier file,
     * that file's map is registered and saved, then the switch runs without merging. With no
     * earlier file, the switch merges, so downloads made before any file was chosen carry over.
     * Example: currentFilename "" with two cached items; selectFile("a") gives a's map both items.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        registerMap(currentFilename, currentMap);
                        saveMap(currentFilename);
                        switchFile(filename, false);
                    } else {
                        switchFile(filename, true);
                    }
                }
            } else {
                switchFile(filename, false);
            }
        }
    }

    /**
     * The name must not be null. Names flagged not-found and the current file are skipped.
     * Otherwise the loader is started with MERGE_AND_DELETE, and its outcome goes to the merge
     * branches of AudioCacheLoaderReceiver. loadingFilename is not set, so this load neither
     * blocks nor is blocked by startLoad.
     */
    public final void requestMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp =
                        this.getSharedPreferences("AudioCacheService",
                                MODE_PRIVATE);
                if (sp != null)
                    notFound = sp.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent iLoad = new Intent(this, AudioCacheLoader.class);
                iLoad.putExtra("com.sampledev.player.extra.FILENAME", filename);
                iLoad.putExtra("com.sampledev.player.extra.MERGE_AND_DELETE", true);
                startService(iLoad);
            }
        }
    }
}
