/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * stored playlist through PlaylistStore and checks its age, EXPAND rebuilds the current playlist
 * from four string-array resources through PlaylistExpander and can then save it, and SAVE writes
 * the current playlist. Each step records a LoadStatus both in a field and in private shared
 * preferences, so the static helpers can read it without the service instance. A CANCEL intent is
 * caught in onStartCommand on the main thread, which flags the loader and expander the worker is
 * using. The static currentPlaylist is shared: a successful load or expand replaces it, and expand
 * and save read it.
 */
package com.brilaRia.hamidelkasri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brilaRia.hamidelkasri.Playlist.PlaylistExpander;
import com.brilaRia.hamidelkasri.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593655828_97e74216da_PlaylistManager extends IntentService
{
  /**
   * Last value given to setStatus; volatile because onDestroy reads it on the main thread while
   * onHandleIntent writes it on the worker.
   */
  private volatile LoadStatus           status     = LoadStatus.UNKNOWN;
  /**
   * Replaced by each load and save, and read from the main thread by onStartCommand and onDestroy
   * to cancel the work in progress.
   */
  private volatile PlaylistStore     loader;
  private volatile PlaylistExpander  expander;
  /**
   * Set by a CANCEL intent in onStartCommand; the LOAD branch checks it after loading and the
   * EXPAND branch checks it before reading any resources.
   */
  private volatile boolean                 cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives one service instance; it is set by broadcastPlaylistInfo and
   * setCurrentPlaylist, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  private static final String ACTION_PREFIX =
    "com.example.player.Audioplayer_1593655828_97e74216da.PlaylistManager.";
    
  public static final String ACTION_LOAD =
    ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND =
    ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE =
    ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";
    
  private static final String BROADCAST_PREFIX =
    ACTION_PREFIX + "broadcast.";  
  public static final String BROADCAST_PLAYLIST_LOADED =
    BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED =
    BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
    BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR =
    BROADCAST_PREFIX + "ERROR";
    
  // Extras use a shorter prefix than actions and broadcasts
  private static final String EXTRA_PREFIX =
    "com.example.player.PlaylistManager.";
  public static final String EXTRA_FILENAME =
    EXTRA_PREFIX+"extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS =
    EXTRA_PREFIX+"extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX+"extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX+"extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX+"extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = 
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    
  /**
   * ACTION_PREFIX without its trailing dot.
   */
  private static final String PLAYLIST_MANAGER_PREFS_NAME =
    ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
  private static final String STATUS_PREF = "STATUS";
  
  /**
   * A max age of 0 makes loadPlaylist accept a file of any age, while a LOAD intent without this
   * extra gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String loadFilename)
  {
    Intent loadIntent = new Intent(ACTION_LOAD, null,
                                   context, Audioplayer_1593655828_97e74216da_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, loadFilename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return loadIntent;
  }

  @SuppressWarnings({"boxing","unused"})
  private Playlist loadPlaylist(String loadFilename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    
    loader = new PlaylistStore();
    if (loader != null)
    {
      try
      {
        // Taken before open, so the age is measured from the start of this call.
        long now = System.currentTimeMillis();

        loader.open(this, loadFilename);

        // If the store reports cancellation without failure, no status is set here and null is
        // returned; onHandleIntent then reports the cancellation.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long age = now - loader.timestamp;
          // A max age of zero or less accepts any timestamp; for example, with a max of 86400000 a
          // file stamped 1000 ms ago is read and marked FRESH, while a future timestamp gives a
          // negative age and is marked STALE.
          if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
          {
            playlist = loader.read(this);
            
            setStatus(LoadStatus.FRESH);
          }
          else
            setStatus(LoadStatus.STALE);
        }
        else if (loader.hasFailed())
          setStatus(LoadStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // Caught before IOException because it is a subclass of it, which lets a missing file be
        // reported as NOT_FOUND.
        setStatus(LoadStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Reads the persisted status rather than the field, so any context can query it; it returns
   * UNKNOWN when no status has been written.
   */
  static LoadStatus readStatus(ContextWrapper contextWrapper)
  {
    LoadStatus status = LoadStatus.UNKNOWN;
    
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
                                                         PLAYLIST_MANAGER_PREFS_NAME,
                                                         android.content.Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_PREF))
      status = LoadStatus.valueOf(prefs.getString(STATUS_PREF,
                                                  LoadStatus.UNKNOWN.name()));
                                                  
    return status;
  }
  
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success returns
   * early after the SAVED broadcast, and an IOException falls through to the same error path.
   */
  private void savePlaylist(Playlist playlistToSave, String saveFilename)
  {
    if ((playlistToSave != null) && (saveFilename != null) && !"".equals(saveFilename))
    {
      setStatus(LoadStatus.SAVING);
      
      loader = new PlaylistStore(playlistToSave);
      if (loader != null)
      {
        try
        {
          loader.save(this, saveFilename);
          
          setStatus(LoadStatus.SAVED);
          
          broadcastPlaylistSaved(saveFilename);
          
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(saveFilename, null);
  }
  
  /**
   * Keeps the field and the stored preference in step, so the static status helpers see the same
   * value as broadcastError.
   */
  private void setStatus(LoadStatus status)
  {
    this.status = status;
    
    saveStatus(STATUS_PREF, status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String statusPrefName, LoadStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(
                                                   PLAYLIST_MANAGER_PREFS_NAME,
                                                   android.content.Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(statusPrefName, status.name());
        // commit writes synchronously, which blocks the worker thread until the status is stored.
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name, so receivers can tell which failure or cancellation occurred;
   * the filename and ID are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

    broadcastManager.sendBroadcast(intent);
  }

  
  static Playlist getCurrentPlaylist()
  {
     return currentPlaylist;
  }
  
  /**
   * This and the next two helpers compare the persisted status read through readStatus.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    LoadStatus status = readStatus(contextWrapper);
    
    return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    LoadStatus status = readStatus(contextWrapper);
    
    return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
  }
  
  public Audioplayer_1593655828_97e74216da_PlaylistManager()
  {
    // Name given to the IntentService worker thread.
    super("Audioplayer_1593655828_97e74216da_PlaylistManager");
  }

  
  @Override
  public void onCreate()
  {
    super.onCreate();

    // Every broadcast helper uses this, so they depend on onCreate having run first; IntentService
    // delivers onHandleIntent only after that.
    broadcastManager = LocalBroadcastManager.getInstance(this);
   
  }  
  
  /**
   * @see android.app.IntentService#onDestroy()
   */
  @Override
  public void onDestroy()
  {
    // While the status is SAVING, the loader is left running, so a save in progress is not
    // flagged; an expander that has started or is running is cancelled either way.
    if ((status != LoadStatus.SAVING) &&
        (loader != null) && (loader.isStarted() || loader.isRunning()))
      loader.state = PlaylistStore.LoaderState.CANCELLED;
      
    if ((expander != null) && (expander.isStarted() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }
  
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action))
      {
        setStatus(LoadStatus.LOADING);

        String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                   86400000L);
        
        // A null or empty filename skips loading and is reported as ERROR_LOADING.
        if ((loadFilename != null) && !"".equals(loadFilename))
        {
          Playlist playlist = loadPlaylist(loadFilename, maxAgeMillisecs);

          // Cancellation is checked after the load returns and takes precedence over a loaded
          // playlist; the expander test also covers an expander left over from an earlier EXPAND.
          if (cancelled ||
              ((loader != null) && loader.isCancelled()) ||
              ((expander != null) && expander.isCancelled()))
          {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(loadFilename, null);
          }
          else if (playlist != null)
          {
            // AudioService receives the playlist first; broadcastPlaylistInfo then makes it
            // currentPlaylist and sends PLAYLIST_LOADED because the filename is non-null.
            AudioService.onPlaylistLoaded(playlist);

            broadcastPlaylistInfo(loadFilename, playlist);
          }
          else
          {
            // The status attached here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, loadFilename);

            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
          }
        }
        else
        {
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(loadFilename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(LoadStatus.EXPANDING);
        
        // Snapshot of the shared playlist, so the rest of this branch works on one object even if
        // the static field is replaced.
        final Playlist playlistToExpand = currentPlaylist;

        String expandedFilename = null;
        Playlist expandedPlaylist = null;
        if (playlistToExpand != null)
        {
          String expandedPlaylistID = playlistToExpand.id;
          // Each ID defaults to 0 when the extra is absent, and the four are later passed to
          // getStringArray, so the caller is expected to supply all four.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descripResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a filename that is not empty; a null filename passes
          // this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveExpandedPlaylist =
                    (!"".equals(expandedFilename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          
          // Returns before touching the resources, so a cancellation that arrives first costs no
          // work.
          if (cancelled)
          {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }
          else if (playlistToExpand != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new PlaylistExpander(playlistToExpand.id,
                                              playlistToExpand.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descripResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);

                // Metadata is copied from the source playlist, while the tracks come from the
                // resource arrays.
                expander.description = playlistToExpand.description;
                expander.artwork = playlistToExpand.artwork;
                expander.author = playlistToExpand.author;
                expander.category = playlistToExpand.category;
                
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        
          // A cancellation during the build wins even if build returned a playlist.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, expandedPlaylistID);
          }
          else if (expandedPlaylist != null)
          {
            // The order is: status, AudioService, then the broadcast that replaces
            // currentPlaylist, then the optional save, which moves the status on to SAVING and
            // then SAVED or ERROR_SAVING.
            setStatus(LoadStatus.EXPANDED);
            
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            broadcastPlaylistInfo(null, expandedPlaylist);

            if (saveExpandedPlaylist)
              savePlaylist(expandedPlaylist, expandedFilename);
          }
          else
          {
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, expandedPlaylistID);
          }
        }
        else
        {
          // There was no current playlist to expand.
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist also sets SAVING, but only after its argument checks pass.
        setStatus(LoadStatus.SAVING);

        savePlaylist(currentPlaylist,
                     intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand()
      }
    }
  }
  
  @SuppressWarnings("boxing")
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
    // expander while the worker is still busy with an earlier intent; stopSelf then leads to
    // onDestroy.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      
      if (loader != null)
        loader.state = PlaylistStore.LoaderState.CANCELLED;
      
      if (expander != null)
        expander.cancel();
      
      stopSelf();
    }

    // The CANCEL intent is still handed to the superclass, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A non-null filename selects PLAYLIST_LOADED and a null one selects PLAYLIST_EXPANDED; a null
   * playlist sends nothing and leaves currentPlaylist unchanged.
   */
  private void broadcastPlaylistInfo(String filename, Playlist playlist)
  {
    if (playlist != null)
    {
      Intent playlistLoadedIntent = new Intent();

      playlistLoadedIntent.setAction(filename != null ?
                                   BROADCAST_PLAYLIST_LOADED :
                                   BROADCAST_PLAYLIST_EXPANDED);
      playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      
      currentPlaylist = playlist;

      if (filename != null)
        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
      playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      
      broadcastManager.sendBroadcast(playlistLoadedIntent);
    }  
  }
}
