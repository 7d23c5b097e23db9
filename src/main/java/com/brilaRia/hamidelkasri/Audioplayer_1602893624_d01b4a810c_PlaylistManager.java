/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Load reads a stored playlist by
 * filename and checks its age. On success it caches the playlist in the static currentPlaylist and
 * hands it to AudioService. Expand builds a new playlist from the cached one plus string-array
 * resources and can chain into a save, while save writes currentPlaylist to a file. Every status
 * change goes through setStatus, which keeps it in a field and persists it to private
 * SharedPreferences for readStatus and the is... helpers. A cancel intent is caught in
 * onStartCommand on the main thread and flags the store and expander fields that the worker checks
 * after each step.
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

/**
 * As an IntentService, onHandleIntent calls run one after another on a single worker thread, while
 * onCreate, onStartCommand and onDestroy run on the main thread; the fields read from both sides
 * are declared volatile.
 */
public class Audioplayer_1602893624_d01b4a810c_PlaylistManager extends IntentService {

    /**
     * These action names are handled by onHandleIntent, except ACTION_CANCEL, which is acted on in
     * onStartCommand before it is queued.
     */
    public static final String ACTION_LOAD = "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager.action.CANCEL";
    // Broadcast intents
    public static final String BROADCAST_PLAYLIST_LOADED = "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load that was not cancelled ends with no playlist; it carries whatever status
     * loadPlaylist left, such as NOT_FOUND or STALE, in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for failed or cancelled operations; EXTRA_STATUS holds the status name, and the
     * filename and playlist id extras are added only when the caller passes them.
     */
    public static final String BROADCAST_ERROR = "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager.broadcast.ERROR";
    // Intent parameters
    public static final String EXTRA_FILENAME = "com.samplecoder.hamidelkasri.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.samplecoder.hamidelkasri.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.samplecoder.hamidelkasri.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.samplecoder.hamidelkasri.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.samplecoder.hamidelkasri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.samplecoder.hamidelkasri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This flag is read only by the expand action. An empty EXTRA_FILENAME forces it to false; a
     * missing filename does not, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.samplecoder.hamidelkasri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Intent parameter listing defaults
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
    /**
     * When a load intent lacks this extra, DEFAULT_MAX_AGE_MILLISECS applies: 1000 * 60 * 60 * 24
     * = 86,400,000 ms, one day. Zero or a negative value turns the age check off in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.samplecoder.hamidelkasri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.samplecoder.hamidelkasri.PlaylistManager.extra.STATUS";
    /**
     * Holds LoadStatus.name() of the latest status inside SHARED_PREFS_FILE; readStatus parses it
     * with valueOf, so a stored name must still match an enum constant or valueOf throws
     * IllegalArgumentException.
     */
    private static final String PERSISTED_STATUS_KEY = "STATUS";
    private static final String SHARED_PREFS_FILE = "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager";
    // The most recently loaded or expanded Playlist, shared by all components
    // running in the process.
    private static Playlist currentPlaylist;
    // Whether the PlaylistManager operations have been cancelled.
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so none may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    // The most recent load, expand, or save operation status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    // Kept as fields so that a cancel request can stop them
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1602893624_d01b4a810c_PlaylistManager() {
        super("Audioplayer_1602893624_d01b4a810c_PlaylistManager");
    }

    /**
     * Creates an intent to load a Playlist using the {@link
     * com.brilaRia.hamidelkasri
     * .Audioplayer_1602893624_d01b4a810c_PlaylistManager} intent service.
     * The intent carries a maximum age of 0, so the loaded Playlist is never
     * treated as stale.
     *
     * @param context  the context
     * @param filename the filename of the Playlist to load.
     * @return an intent which will request a Playlist using the intent
     * service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // This is an explicit intent that targets this service class directly, with ACTION_LOAD as
        // its action and no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602893624_d01b4a810c_PlaylistManager
                .class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param context the context
     * @return the persisted status of the most recent operation of this
     * IntentService.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        // Starting at UNKNOWN means a missing preferences file or an absent key reports UNKNOWN.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences
                (SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PERSISTED_STATUS_KEY)) {
            // The stored string is the name() written by persistStatus, and valueOf turns it back
            // into the constant.
            status = LoadStatus.valueOf(sharedPreferences.getString(PERSISTED_STATUS_KEY,
                    LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix shared by the ACTION_ and BROADCAST_ names; for example, ACTION_LOAD is
     * this prefix followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.samplecoder.hamidelkasri.Audioplayer_1602893624_d01b4a810c.PlaylistManager.";
    }

    /**
     * @param playlist the playlist to cache as the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The worker thread also assigns currentPlaylist after each successful load or expand, so
        // whichever assignment runs last decides what a later ACTION_SAVE or ACTION_EXPAND uses.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast. Only a finished save reaches SAVED and the saved
     * broadcast, which returns early to skip the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The store is kept in the field so that onStartCommand can reach it; onDestroy leaves
            // it alone while status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, because broadcastError and the NOT_LOADED broadcast read it. It
     * is then persisted so that readStatus callers in other components see the same value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus(PERSISTED_STATUS_KEY, status);
    }

    private void persistStatus(String key, LoadStatus status) {
        // Persist the status
        SharedPreferences sharedPreferences = getSharedPreferences
                (SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, which is always the worker
                // thread, so the stored status is current before the handler's next step.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Each broadcast sent here carries CATEGORY_DEFAULT, so a receiver's IntentFilter must
        // declare that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the operation indicated in {@link #status} failed or
     * was cancelled.
     *
     * @param filename   the filename of the {@link Playlist}, or null
     * @param playlistId the id of the {@link Playlist}, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the status the caller set just before, for example CANCELLED_LOADING or
        // ERROR_SAVING, so callers must call setStatus before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("unused")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the context
     * @return <code>true</code> if the most recent operation was expanding
     * a {@link Playlist}.
     */
    @SuppressWarnings("unused")
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * @param context the context
     * @return <code>true</code> if the most recent operation was either
     * loading or expanding a {@link Playlist}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The status comes from the persisted preferences rather than the field, so it reflects
        // the last status any instance of this service wrote.
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * @param context the context
     * @return <code>true</code> if the most recent operation was either
     * saving or expanding a {@link Playlist}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Loads a {@link Playlist} from a {@link Playlist.PlaylistStore}.
     *
     * @param filename       the filename of the playlist
     * @param maxAgeMillisec the maximum age of a playlist, in milliseconds.
     *                       If positive and the stored playlist is older
     *                       than this (or dated in the future), the status
     *                       is set to {@link LoadStatus#STALE} and no
     *                       playlist is returned.
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) {
            return null;
        }
        long currentTime = 0;
        try {
            // The time is sampled before open, so the age is measured from when the load began
            // rather than after a slow read.
            currentTime = System.currentTimeMillis();
            playlistStore.open(this, filename);
            // A cancelled load returns with the status the caller set; a failed one reports
            // ERROR_LOADING.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                // Loading was cancelled or failed
                if (playlistStore.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                // A cancelled load leaves the status unchanged here; onHandleIntent then sees the
                // store's cancelled state and reports CANCELLED_LOADING.
                return null;
            }
            // Here dt is the stored playlist's age. With a timestamp of 1,000 and a current time
            // of 90,000,000, dt is 89,999,000, which exceeds the one-day default of 86,400,000, so
            // the result is STALE.
            long dt = currentTime - playlistStore.timestamp;
            if (maxAgeMillisec > 0 && (dt < 0 ||
                    dt > maxAgeMillisec)) {
                setStatus(LoadStatus.STALE);
                return null;
            }
            // Create the Playlist from the loaded data
            playlist = playlistStore.read(this);
            setStatus(LoadStatus.FRESH);
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file reports NOT_FOUND rather than ERROR_LOADING; this catch must come
            // before IOException, its superclass.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        // This line is reached only after an exception, while playlist is still null.
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is left alone while status is SAVING, so a running save is not cancelled here;
        // an unfinished load or expansion is cancelled.
        if (status != LoadStatus.SAVING && playlistStore != null &&
                (playlistStore.isStarted() ||
                        playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isStarted() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     *
     * @param intent the intent naming the action; its extras carry the
     *               parameters of the operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may deliver a null intent, which is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
            // reports true for the whole request.
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // This check runs after loadPlaylist returns, because a cancel from onStartCommand can
            // set cancelled or the store's state while the load runs. It comes before the null
            // test, so a cancelled load is reported as CANCELLED_LOADING even if a playlist was
            // read.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status stays FRESH from loadPlaylist. The playlist is cached before
                    // AudioService hears of it and before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    // AudioService is notified before the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtra(EXTRA_STATUS, status.name());
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(loadedIntent);
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Expansion starts from the cached playlist, so a load or setCurrentPlaylist must have
            // run earlier in this process.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // All four resource ids must be supplied: a missing one defaults to 0, which is not a
            // valid resource id, and getStringArray would then throw Resources.NotFoundException.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String newFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
            final boolean saveAfterExpanding =
                    "".equals(newFilename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
            Playlist newPlaylist = null;
            // A cancel that arrives before the resources are read stops the expansion here, before
            // anything is built.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander =
                            new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesId);
                        // The id and title go to the constructor, these fields are copied one by
                        // one, and the tracks come from the four resource arrays passed to
                        // addTracks.
                        playlistExpander.description = playlist.description;
                        playlistExpander.artwork = playlist.artwork;
                        playlistExpander.creator = playlist.creator;
                        playlistExpander.version = playlist.version;
                        newPlaylist =
                                playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                    }
                }
            }
            // A cancel during addTracks or build is detected here and takes precedence over any
            // playlist that was built.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                // AudioService is told after EXPANDED is persisted, but before currentPlaylist is
                // replaced and the broadcast goes out.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                // Optionally save the newly-expanded playlist
                if (saveAfterExpanding) {
                    // The save runs on the same worker thread right after the broadcast, moving
                    // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(newPlaylist, newFilename);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist; the playlist saved is whatever
            // currentPlaylist holds when this intent reaches the worker.
            setStatus(LoadStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // can reach a load or expand that is already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service runs onDestroy, which also cancels an unfinished load or
                // expansion.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService, which queues it; onHandleIntent
        // then returns without doing any work for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
