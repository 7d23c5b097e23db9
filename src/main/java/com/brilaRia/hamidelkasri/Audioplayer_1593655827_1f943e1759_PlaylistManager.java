/*
 * Loads, expands and saves one playlist on the IntentService worker thread and reports each
 * outcome through in-process local broadcasts. onHandleIntent handles queued intents one at a
 * time. LOAD reads a stored playlist through Playlist.PlaylistStore and checks its age, then
 * publishes it into the static currentPlaylist and tells AudioService. EXPAND rebuilds
 * currentPlaylist with tracks taken from string-array resources and can save the result, and SAVE
 * writes currentPlaylist to a file. CANCEL is caught in onStartCommand on the main thread, where
 * it flags the loader or expander that is running. Every status change is also written to
 * SharedPreferences, so the static helpers can report progress to other components without
 * binding.
 */
package com.brilaRia.hamidelkasri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593655827_1f943e1759_PlaylistManager extends IntentService {

    /**
     * Used for the action names and the preference file name. Extra keys are built from their own
     * literal prefix instead, so senders must use the EXTRA_ constants below.
     */
    private static final String PKGNAME = "com.brilaRia.hamidelkasri.Audioplayer_1593655827_1f943e1759";

    /**
     * Every action and broadcast name starts with this prefix, and broadcasts add "broadcast.", so
     * a receiver can match any of them by prefix.
     */
    public static final String ACTION_PREFIX = PKGNAME + ".PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.brilaRia.hamidelkasri.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Equals 86,400,000 ms. It is the default maximum age when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 60 * 60 * 24 * 1000L;

    private static final String MANAGER_PREFERENCES_NAME = PKGNAME + ".PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. cancelled is never cleared, so once set it stays
     * set for the life of this service instance.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance for as long as the process lives. It
     * is shared with callers through setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1593655827_1f943e1759_PlaylistManager() {
        super("Audioplayer_1593655827_1f943e1759_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String localFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. A value of 0 or less turns the
                // age check in loadPlaylist off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A null or empty filename ends with ERROR_LOADING. When the name is null, the
                // error broadcast carries no filename extra.
                if (localFilename == null || "".equals(localFilename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(localFilename, null);
                } else {
                    Playlist addedPlaylist = loadPlaylist(localFilename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns. Any of the three
                    // flags turns the status into CANCELLED_LOADING and drops a playlist even if
                    // one was read.
                    if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(localFilename, null);
                    } else if (addedPlaylist != null) {
                        if (addedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist see the new one. The status stays
                            // FRESH, as loadPlaylist set it.
                            currentPlaylist = addedPlaylist;
                            AudioService.onPlaylistLoaded(addedPlaylist);

                            broadcast.putExtra(EXTRA_FILENAME, localFilename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, addedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when no playlist was read without a cancel: STALE, NOT_FOUND or
                        // ERROR_LOADING. The status name in the extra lets receivers tell these
                        // apart.
                        Intent notloaded = new Intent();
                        notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notloaded.putExtra(EXTRA_STATUS, status.name());
                        notloaded.putExtra(EXTRA_FILENAME, localFilename);
                        broadcastManager.sendBroadcast(notloaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist addedPlaylist = null;
                // Takes one snapshot of the static field, so a concurrent setCurrentPlaylist
                // cannot change the playlist being expanded partway through.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    Resources res = getResources();
                    // All four ids default to 0, which is not a valid resource id. A missing extra
                    // makes getStringArray below throw Resources.NotFoundException.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so saveAfterExpanding can be true with no
                    // name. savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expanding started skips all work and returns at
                    // once.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    } else {
                        if ((playlistToExpand != null) && (res != null)) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while addTracks runs. The title, author, description and image
                            // URL are copied from the playlist being expanded.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null) {
                                String[] localUrls = res.getStringArray(fileResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDetails = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                playlistExpander.title = (playlistToExpand.title);
                                playlistExpander.author = (playlistToExpand.author);
                                playlistExpander.description = (playlistToExpand.description);
                                playlistExpander.imageUrl = (playlistToExpand.imageUrl);
                                // The four arrays are passed side by side, one entry per track,
                                // and build() returns a new Playlist instead of changing
                                // playlistToExpand.
                                addedPlaylist = playlistExpander.addTracks(localUrls, trackTitles, trackDetails, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks wins over any result that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (addedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told before the broadcast. currentPlaylist is replaced
                        // just before sending, so receivers read the expanded playlist.
                        AudioService.onPlaylistExpanded(addedPlaylist);
                        if (addedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = addedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, addedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, and a saved or error broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(addedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                String localFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename is handled inside savePlaylist as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, localFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as the intent arrives, so a cancel takes effect while
            // the worker is busy. The CANCEL intent is still queued by super and does nothing when
            // it reaches onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, which makes
                    // isCancelled() report it in onHandleIntent.
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone while SAVING, so a save in progress is not cut off. The
        // expander is cancelled in every status.
        if (!(status == LoadStatus.SAVING)) {
            if (playlistLoader != null) {
                if (playlistLoader.isStarted() || playlistLoader.isRunning()) {
                    playlistLoader.state = (Playlist.PlaylistStore.LoaderState.CANCELLED);
                }
            }
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String localFilename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh store is made on each call and kept in the field, so a cancel reaches the loader
        // that is running now.
        playlistLoader = new Playlist.PlaylistStore();

        if (this.playlistLoader != null) {
            try {
                // The time is taken before open(), so a slow open does not make the playlist look
                // older.
                long now = System.currentTimeMillis();
                this.playlistLoader.open(this, localFilename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp two days old, the age
                    // is 172,800,000, which is above the maximum, so the result is STALE and
                    // read() is skipped. A timestamp in the future gives a negative age and is
                    // also STALE.
                    long playlistAgeMillis = now - this.playlistLoader.timestamp;
                    if (maxAgeMillis > 0
                            && (playlistAgeMillis < 0
                            || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.read(this);
                        setStatus(LoadStatus.FRESH);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * The parameter hides the static currentPlaylist, so only the playlist passed in is saved.
     */
    private void savePlaylist(Playlist currentPlaylist, String localFilename) {
        boolean saved = false;
        if (currentPlaylist != null) {
            if (localFilename != null && !"".equals(localFilename)) {
                setStatus(LoadStatus.SAVING);
                // Replacing playlistLoader while the status is SAVING lets onDestroy skip
                // cancelling it.
                playlistLoader = new Playlist.PlaylistStore(currentPlaylist);
                if (playlistLoader != null) {
                    try {
                        this.playlistLoader.save(this, localFilename);
                        setStatus(LoadStatus.SAVED);
                        saved = true;
                        // Sent only after save() returns without an exception.
                        sendSavedBroadcast(localFilename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Every way a save can fail ends here: a null playlist, a null or empty filename, or an
        // IOException. Each sets ERROR_SAVING and sends an error broadcast.
        if (!saved) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(localFilename, null);
        }
    }

    private void sendErrorBroadcast(String localFilename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field at send time, so callers set the status before calling.
        error.putExtra(EXTRA_STATUS, status.name());
        if (localFilename != null) {
            error.putExtra(EXTRA_FILENAME, localFilename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    private void sendSavedBroadcast(String localFilename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, localFilename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Reads the stored status and needs no running service. It returns UNKNOWN if none was stored.
     * valueOf throws IllegalArgumentException if the stored name matches no LoadStatus constant.
     */
    static LoadStatus readStatus(ContextWrapper ctx) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = LoadStatus.valueOf(prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes at once and blocks the calling thread. A readStatus from another component
     * just afterwards therefore sees the new value.
     */
    private void storeStatus(String key, LoadStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status and the stored status in step. This is the only place the field
     * is assigned after it is first set.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, so any stored playlist is read whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context ctx, String localFilename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1593655827_1f943e1759_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, localFilename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return i;
    }

    /**
     * The answer comes from the last stored status. A status left behind by a run that was cut off
     * stays until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        LoadStatus status = readStatus(ctx);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        LoadStatus status = readStatus(ctx);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        LoadStatus status = readStatus(ctx);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Sets the playlist that later EXPAND and SAVE intents act on. There is no synchronization
     * with the worker thread.
     */
    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
