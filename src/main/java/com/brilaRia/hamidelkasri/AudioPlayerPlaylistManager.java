/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by local broadcast. LOAD reads a stored playlist through a
 * PlaylistStore and rejects it as stale when it is older than a maximum age. A loaded playlist is
 * published to the static currentPlaylist and to AudioService. EXPAND builds a new playlist from
 * four resource string arrays, reusing the current playlist's settings, and can then save it. Each
 * step records a LoadStatus both in a field and in shared preferences, so other components can
 * poll it through readStatus and the is… helpers.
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

public class AudioPlayerPlaylistManager extends IntentService
{
	private static final String PACKAGE_NAME = "com.sampledev.audioapp.Audioplayer_1593655827_3c04dc61fa";
	private static final String EXTRA_PREFIX = "com.sampledev.audioapp.PlaylistManager.extra.";
	/**
	 * Actions and broadcasts use PACKAGE_NAME as their prefix, but extras use EXTRA_PREFIX, so the
	 * prefix from getIntentPrefix matches the first two kinds and not the extra keys.
	 */
	private static final String ACTION_PREFIX                 = PACKAGE_NAME + ".PlaylistManager.action.";
	private static final String BROADCAST_ACTION_PREFIX       = PACKAGE_NAME + ".PlaylistManager.broadcast.";
	private static final String ACTION_LOAD                    = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND                  = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE                    = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL                  = ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED           = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED          = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED      = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_EXPANDED                 = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR                    = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String EXTRA_PLAYLIST_ID 	             = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME 	                 = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS                      = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PREFERENCES_FILE    = PACKAGE_NAME + ".PlaylistManager";
	private static final String PREFKEY_STATUS     = "STATUS";
	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms, one day; the L suffixes keep the product in long
	 * arithmetic. This applies when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;
	/**
	 * A max age of 0 turns off the age test entirely, because load compares ages only when
	 * maxAgeMillisecs > 0.
	 */
	static Intent createLoadIntent (Context context, String fileName)
	{
		Intent intent = new Intent (ACTION_LOAD, null, context, AudioPlayerPlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, fileName);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);  // always use old playlist even if it has expired
		return intent;
	}

	/**
	 * Constructor
	 */
	public AudioPlayerPlaylistManager()
	{
		// IntentService uses this string to name its worker thread.
		super ("Audioplayer_1593655827_3c04dc61fa_PlaylistManager");
	}
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE act on whatever it holds.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	@Override public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance (this);
	}
	/**
	 * When status is SAVING the loader is left alone, since save reuses the loader field for its
	 * own store and a save should finish.
	 */
	@Override public void onDestroy()
	{
		// If loading, abort it
		if ((status != LoadStatus.SAVING) && (loader != null)
				&& (loader.isStarted() || loader.isRunning()))
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		// If expanding, abort it
		if (expander != null)
			if (expander.isStarted() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals (action)) {
			setStatus (LoadStatus.LOADING);
			final String fileName = intent.getStringExtra (EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    		// A null name still yields an error broadcast, but broadcastError then omits the
    		// filename extra.
    		if ((fileName == null) || ("".equals (fileName))) {
            	setStatus (LoadStatus.ERROR_LOADING);
            	broadcastError (fileName, null);
            	return;
            }
			// Load requested playlist
			Playlist pl = load(fileName, maxAgeMillisecs);
            // Cancellation is checked only after load returns, and it takes priority: a playlist
            // that did load is dropped and reported as CANCELLED_LOADING.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            	setStatus (LoadStatus.CANCELLED_LOADING);
            	broadcastError (fileName, null);
            }
			else if (pl != null) {
				// Send the intent to return the loaded playlist
				if (pl != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction (BROADCAST_ACTION_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before AudioService and the broadcast, so receivers
					// calling getCurrentPlaylist already see the new playlist.
					currentPlaylist = pl;
					AudioService.onPlaylistLoaded (pl);
					playlistLoadedIntent.putExtra (EXTRA_FILENAME, fileName);
					playlistLoadedIntent.putExtra (EXTRA_PLAYLIST_ID, pl.id);
					localBroadcastManager.sendBroadcast (playlistLoadedIntent);
				}
			}
			else {
				// Report that the playlist could not be loaded
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction (BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
				// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				playlistNotLoadedIntent.putExtra (EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra (EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast (playlistNotLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals (action)) {
			setStatus (LoadStatus.EXPANDING);
			// A snapshot is taken so that a concurrent setCurrentPlaylist cannot swap the source
			// partway through expansion.
			Playlist spl = currentPlaylist;
			if (spl == null) {
				setStatus (LoadStatus.ERROR_EXPANDING);
				broadcastError (null, null);
			}
			else {
				String playlistId = spl.id;
				// Callers must supply all four resource IDs. An absent extra gives 0, which is not
				// a valid resource ID, so getStringArray would throw.
				final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra (EXTRA_FILENAME);
				// An empty file name disables saving. A null name leaves the flag in force, and
				// save then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals (fileName) ? false : intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
				// Expand the playlist resources
				Playlist epl = null;
				if (cancelled) {
	        		setStatus (LoadStatus.CANCELLED_EXPANDING);
	        		broadcastError (null, spl.id);
	        		return;
	        	}
	        	else if (spl != null)  {
		            Resources resources = getResources();
		            if (resources != null) {
		            	// The expander takes the source's id and name plus four settings copied
		            	// below. The four arrays are passed together to addTracks.
		            	expander = new Playlist.PlaylistExpander (spl.id, spl.name);
	    	            if (expander != null) {
			            	final String[] files = resources.getStringArray (filesResId);
			            	final String[] titles = resources.getStringArray (titlesResId);
			            	final String[] descriptions = resources.getStringArray (descriptionsResId);
			            	final String[] trackTypes = resources.getStringArray (typesResId);
			            	expander.targetFolderName = spl.targetFolderName;
			            	expander.deleteExistingFiles = spl.deleteExistingFiles;
			            	expander.keepHiddenTracks = spl.keepHiddenTracks;
			            	expander.lastModificationDate = spl.lastModificationDate;
			                epl = expander.addTracks (files, titles, descriptions, trackTypes).build();
	    	            }
		            }
	        	}
				// The error broadcast uses playlistId, captured from the source before expansion
				// began.
				if ((expander != null) && expander.isCancelled()) {
					setStatus (LoadStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlistId);
				}
				else if (epl != null) {
					setStatus (LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded (epl);
					if (epl != null) {
						// Send the intent to return the expanded playlist
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction (BROADCAST_ACTION_EXPANDED);
						playlistExpandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as currentPlaylist, so a later
						// SAVE writes the expanded version.
						currentPlaylist = epl;
						playlistExpandedIntent.putExtra (EXTRA_PLAYLIST_ID, epl.id);
						localBroadcastManager.sendBroadcast (playlistExpandedIntent);
					}
		    		// The save runs after the EXPANDED broadcast, so receivers get that broadcast
		    		// first and the SAVED or error broadcast afterwards.
		    		if (saveAfterExpanding)
		    			save (epl, fileName);
				}
				else {
					setStatus (LoadStatus.ERROR_EXPANDING);
					broadcastError (null, playlistId);
				}
			}
		}
		else if (ACTION_SAVE.equals (action)) {
			setStatus (LoadStatus.SAVING);
			String fileName = intent.getStringExtra (EXTRA_FILENAME);
			// With no current playlist, save sets ERROR_SAVING and broadcasts an error.
			save(currentPlaylist, fileName);
		}
		else if (ACTION_CANCEL.equals (action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
	 * instead of waiting behind the intent being handled. super still queues the CANCEL intent,
	 * and onHandleIntent ignores it.
	 */
	@Override public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals (action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();  // cancel all currently pending starts that have not been delivered
			}
		}
    	return super.onStartCommand (intent, flags, startId);
	}
    private Playlist load(String fileName, long maxAgeMillisecs)
	{
        loader = new Playlist.PlaylistStore();
        Playlist pl = null;
        if (loader != null)
			try {
				// now is read before open, so age is measured from the request. For example, with
				// a stored timestamp 24.5 h old, the age is 88,200,000 ms; against the one-day
				// default of 86,400,000 ms that gives STALE, and pl stays null.
				final long now = System.currentTimeMillis();
				loader.open (this, fileName);
    	        if (!loader.isCancelled () && !loader.hasFailed ()) {
    	        	final long millisecsOfAge = now - loader.timestamp;
    	        	// A negative age, meaning a timestamp in the future, also counts as stale. If
    	        	// open was cancelled without failing, status stays LOADING.
    	        	if ((maxAgeMillisecs > 0L) && ((millisecsOfAge < 0L) || (millisecsOfAge > maxAgeMillisecs)))
    	        		setStatus (LoadStatus.STALE);
    	        	else {
		        		pl = loader.read (this);
		        		setStatus (LoadStatus.FRESH);
	        		}
	        	}
	        	else if (loader.hasFailed ())
	        		setStatus (LoadStatus.ERROR_LOADING);
	    	}
			catch (FileNotFoundException e)
				{ setStatus (LoadStatus.NOT_FOUND); }
			catch (IOException e) {
				e.printStackTrace();
				setStatus (LoadStatus.ERROR_LOADING); 
	    	}
		return pl;
	}
    private void save(Playlist pl, String fileName)
	{
        if ((pl == null) || (fileName == null) || ("".equals (fileName)))
        	setStatus (LoadStatus.ERROR_SAVING);
        else {
        	setStatus (LoadStatus.SAVING);
			// The new store replaces the loader field, which is why onDestroy checks SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistStore(pl);
			if (loader == null) 
				return;
	    	try {
	    		loader.save (this, fileName);
				setStatus (LoadStatus.SAVED);
				broadcastSaved(fileName);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus (LoadStatus.ERROR_SAVING); 
	    	}
        }
        // Every outcome except SAVED ends in an error broadcast, including rejected input and
        // IOException.
        if (status != LoadStatus.SAVED) {
        	broadcastError(fileName, null);
        }
	}
    /**
     * The field serves this instance. The preference lets other components read progress through
     * readStatus; commit writes synchronously before returning.
     */
    private void setStatus (LoadStatus status)
	{
		this.status = status;
		writeStatus (PREFKEY_STATUS, status);
	}
    private void broadcastSaved(String fileName)
	{
        Intent intent = new Intent();
        intent.setAction (BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast (intent);
	}
    private void broadcastError(String fileName, String playlistId)
	{
        Intent intent = new Intent();
        intent.setAction (BROADCAST_ACTION_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // status.name() carries the reason, for example CANCELLED_EXPANDING. The filename and
        // playlist ID are added only when they are non-null.
        intent.putExtra (EXTRA_STATUS, status.name());
        if (fileName != null)
        	intent.putExtra (EXTRA_FILENAME, fileName);
        if (playlistId != null)
        	intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast (intent);
	}
    /**
     * The stored string must be a LoadStatus name; valueOf throws on any other value.
     */
    static LoadStatus readStatus (ContextWrapper contextWrapper)
	{
    	// UNKNOWN is returned when no status has been written yet.
    	LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences (	PREFERENCES_FILE, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains (PREFKEY_STATUS)))
			status = LoadStatus.valueOf (prefs.getString (PREFKEY_STATUS, LoadStatus.UNKNOWN.name()));
		return status;
	}
    private void writeStatus (String key, LoadStatus status)
	{
		SharedPreferences prefs = getSharedPreferences (PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString (key, status.name());
				editor.commit();
			}
		}
	}
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    static void setCurrentPlaylist(Playlist currentPlaylist) {
		AudioPlayerPlaylistManager.currentPlaylist = currentPlaylist;
	}
    static boolean isExpanding (ContextWrapper contextWrapper)
	{
    	return readStatus (contextWrapper) == LoadStatus.EXPANDING;
	}
    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading (ContextWrapper contextWrapper)
	{
    	LoadStatus status = readStatus (contextWrapper);
    	return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
	}
    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
	{
    	LoadStatus status = readStatus (contextWrapper);
    	return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
	}
	/**
	 * This is the shared prefix of every ACTION_ and BROADCAST_ACTION_ name.
	 */
	public static String getIntentPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}

}
