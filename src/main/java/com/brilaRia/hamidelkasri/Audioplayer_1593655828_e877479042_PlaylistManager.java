/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a LoadStatus in a volatile
 * field and also in SharedPreferences, so other components can poll it through readStatus and the
 * is... helpers. The static currentPlaylist is shared state: a successful load or expand replaces
 * it, and expand and save read it. CANCEL requests are caught in onStartCommand on the main
 * thread, which sets flags that the worker checks after a load and before and after an expand.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1593655828_e877479042_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy on the main
	 * thread read it and mark it cancelled.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL request, and no line in this class sets it back to false. Both the load
	 * path and the expand path check it.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Kept in step with the stored status by setStatus; broadcastError and the not-loaded
	 * broadcast send its name, so it must be set before they are called.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Name of the preferences file shared by saveStatus (written by this service) and readStatus
	 * (read from any ContextWrapper).
	 */
	final private static String SHARED_PREFS_KEY = "com.exampleco.hamidelkasri.Audioplayer_1593655828_e877479042.PlaylistManager";


	// PlaylistManager status.
	final private static String SAVED_STATE_STATUS = "STATUS";

	// Used when a load request carries no maximum age.
	final private static long DEFAULT_MAX_AGE_MILLI_SECS = 86400000L;

	/**
	 * Static, so it is shared by every instance of the service and by the static accessors. Only a
	 * successful load or expand, or setCurrentPlaylist, changes it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1593655828_e877479042_PlaylistManager() {
		super("Audioplayer_1593655828_e877479042_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, and loadPlaylist treats a value of 0 or less as "skip the age check",
	 * so the file is read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audioplayer_1593655828_e877479042_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLI_SECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when open neither failed nor was cancelled and the file's age is
	 * inside the window. In every other case it returns null and leaves FRESH unset. Example: with
	 * maxAge 86400000 and a timestamp 25 hours old, fileAge is 90000000, which is over the limit,
	 * so the status is STALE and null is returned. A timestamp in the future gives a negative
	 * fileAge, which is also STALE when maxAge > 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field rather than a local so a CANCEL or onDestroy on the main thread can
		// mark this loader cancelled while open or read is running.
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			LoadStatus errorStatus = null;
			try {
				// Taken before open, so the time open takes does not count toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				// A cancelled open sets no status here, so status stays LOADING and null is
				// returned; a failed one reports ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileAge = now - playlistLoader.timestamp;
					if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
						playlist = playlistLoader.read(this);
						setStatus(LoadStatus.FRESH);
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					errorStatus = LoadStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				errorStatus = LoadStatus.NOT_FOUND;
			} catch (IOException e) {
				errorStatus = LoadStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Actions and broadcasts share the prefix from getActionPrefix. Extras use their own fixed
	 * strings.
	 */
	final private static String

			// Action.
			LOAD_PLAYLIST = getActionPrefix() + "action.LOAD",
			EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND",
			SAVE_PLAYLIST = getActionPrefix() + "action.SAVE",
			CANCEL = getActionPrefix() + "action.CANCEL",

			// Broadcasts.
			PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
			PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
			PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
			PM_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR",

			// Extras.
			EXTRA_FILENAME = "com.exampleco.hamidelkasri.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_IN_MILLI_SECS = "com.exampleco.hamidelkasri.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID = "com.exampleco.hamidelkasri.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID = "com.exampleco.hamidelkasri.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.exampleco.hamidelkasri.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.exampleco.hamidelkasri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.exampleco.hamidelkasri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.exampleco.hamidelkasri.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = "com.exampleco.hamidelkasri.PlaylistManager.extra.STATUS";

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Because it reads SharedPreferences and not
	 * the instance field, it works without a reference to the running service.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(SAVED_STATE_STATUS)) {
				// Stored strings must be LoadStatus constant names; a renamed constant makes
				// valueOf throw IllegalArgumentException.
				status = LoadStatus.valueOf(sharedPrefs.getString(SAVED_STATE_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.exampleco.hamidelkasri.Audioplayer_1593655828_e877479042.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1593655828_e877479042_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Sets the field first and then commits it to preferences, so the status a broadcast carries
	 * and the status readStatus returns agree.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(SAVED_STATE_STATUS, status);
	}


	/**
	 * error starts true, so every path that does not reach a completed save ends in ERROR_SAVING
	 * with an error broadcast. That includes a null playlist, a null or empty filename, and an
	 * IOException. playlistLoader is replaced by a store that wraps the playlist being saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		if (error) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * The status sent is whatever the field holds, so callers call setStatus just before this.
	 * Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PM_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus made right after a status change already sees
	 * the new value.
	 */
	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every path there broadcasts through it.
		// onCreate runs before any intent is delivered.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Clean up tasks.
		if (status != LoadStatus.SAVING && playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent. Intents from
				// createLoadIntent always carry 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLI_SECS, DEFAULT_MAX_AGE_MILLI_SECS);
				Playlist loadedPlaylist = null;

				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after the load returns, so a CANCEL that arrived during the load stops
				// the loaded broadcast. An expander left from an earlier cancelled expand also
				// counts.
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					// do not broadcast PLAYLIST_LOADED.
					return;
				}

				// Reached when the status is STALE, NOT_FOUND or ERROR_LOADING; the receiver tells
				// these apart by EXTRA_STATUS.
				if (loadedPlaylist == null) {
					// send error broadcast.
					final Intent intent2 = new Intent();
					intent2.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent2);
					return;
				}
				// send broadcast.
				if (loadedPlaylist != null) {
					final Intent intent2 = new Intent();
					intent2.setAction(PLAYLIST_LOADED_BROADCAST);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before AudioService is notified and before the
					// broadcast, so any code that reacts can read it through getCurrentPlaylist.
					Audioplayer_1593655828_e877479042_PlaylistManager.currentPlaylist = loadedPlaylist;
					// Notify AudioService.
					AudioService.onPlaylistLoaded(loadedPlaylist);
					intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					localBroadcastManager.sendBroadcast(intent2);
				}
			}
			else if (EXPAND_PLAYLIST.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				final Playlist playlistToExpand = Audioplayer_1593655828_e877479042_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// Each id is later passed to getStringArray, so each must name a string-array
					// resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the extra says. For example,
					// filename "" with SAVE_AFTER_EXPANDING true gives false.
					boolean saveAfterExpanding = !"".equals(filename)? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					// This check runs before any resources are read, so a cancel that is already
					// pending skips building the expanded playlist.
					if (cancelRequested) {
						playlistId = playlistToExpand.id;
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist takes its root directory, artist, album
								// and artwork from the current one. Only the tracks come from
								// resources.
								playlistExpander.rootDir = playlistToExpand.rootDir;
								playlistExpander.artist = playlistToExpand.artist;
								playlistExpander.album = playlistToExpand.album;
								playlistExpander.artwork = playlistToExpand.artwork;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander can be cancelled from the main thread while addTracks or build
					// runs. In that case the result is thrown away and no EXPANDED status is set.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						// Notify AudioService.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// send PLAYLIST_EXPANDED broadcast.
							final Intent intent2 = new Intent();
							intent2.setAction(PLAYLIST_EXPANDED_BROADCAST);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded version.
							Audioplayer_1593655828_e877479042_PlaylistManager.currentPlaylist = expandedPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(intent2);
						}

						// The save runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries no playlist id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (SAVE_PLAYLIST.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
				savePlaylist(Audioplayer_1593655828_e877479042_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy with an earlier request.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				// The loader is cancelled by writing its state directly, while the expander is
				// cancelled through its cancel method.
				playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still handed to super, so it is queued and later reaches the empty
		// CANCEL branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
