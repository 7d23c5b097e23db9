/*
 * Shows the app's playlist as a two-column list and reacts when a track is chosen. onCreate
 * registers a local receiver and asks the playlist manager to load the saved file. A NOT_LOADED
 * reply makes the activity set a new playlist and request expansion from its string arrays, while
 * LOADED and EXPANDED replies refresh the list. A playlist-type track is expanded through
 * ExpandRequest and spliced into the list in its place. For any other track, the tags are read on
 * one worker thread behind a progress dialog, and a main-thread timeout plus a callback identity
 * check drop late or stale answers.
 */
package com.brilaRia.hamidelkasri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The player screen: lists the tracks of the app's playlist, shows a track's info, and expands a
 * playlist-type track into its entries.
 */
public class AudioPlayerActivity extends Activity {
    /**
     * The load in onCreate and the save requested after a first expansion both use this file name.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String PLAYLIST_ID = "main";
    static final String TRACK_TYPE_PLAYLIST = "playlist";
    /**
     * How long the tags may take to read before dialog 2 shows the title and description only.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000L;

    /**
     * The info fields are filled on the main thread by AudioPlayerTrackInfoHandler or
     * AudioPlayerShowTrackDialogTask just before dialog 2 is shown, and trackInfoText reads them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set once the info fields are filled for dialog 2.
     */
    boolean infoDialogRequested;
    /**
     * The message of the last expansion that failed to read or found no entries.
     */
    String lastErrorMessage;

    /**
     * The adapter's data: it is replaced on each LOADED or EXPANDED broadcast and spliced by
     * handleExpandResult, always on the main thread.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Timeouts and read answers are posted to the main looper, so the request fields and dialogs
     * are only used on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker, so tag reads never run side by side; onDestroy shuts it down.
     */
    private final ExecutorService trackInfoExecutor = Executors.newSingleThreadExecutor();
    private Future<?> trackInfoRequest;
    /**
     * Marks the current request: a posted answer whose callback is no longer this one is dropped.
     */
    private TrackInfoCallback trackInfoCallback;
    private Runnable trackInfoTimeout;
    private AlertDialog infoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1602893624_d01b4a810c_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                // No saved playlist yet: build it from the app's track arrays and save it
                Audioplayer_1602893624_d01b4a810c_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                // Only the current playlist is set in this branch; the list stays as it was until
                // a LOADED or EXPANDED broadcast arrives.
                startService(new Intent(
                        Audioplayer_1602893624_d01b4a810c_PlaylistManager.ACTION_EXPAND, null,
                        AudioPlayerActivity.this,
                        Audioplayer_1602893624_d01b4a810c_PlaylistManager.class)
                        .putExtra(Audioplayer_1602893624_d01b4a810c_PlaylistManager.EXTRA_FILES_RES_ID,
                                R.array.track_files)
                        .putExtra(Audioplayer_1602893624_d01b4a810c_PlaylistManager.EXTRA_TITLES_RES_ID,
                                R.array.track_titles)
                        .putExtra(Audioplayer_1602893624_d01b4a810c_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                R.array.track_descriptions)
                        .putExtra(Audioplayer_1602893624_d01b4a810c_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                R.array.track_types)
                        .putExtra(Audioplayer_1602893624_d01b4a810c_PlaylistManager.EXTRA_FILENAME,
                                PLAYLIST_FILENAME)
                        .putExtra(Audioplayer_1602893624_d01b4a810c_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                true));
            } else {
                // Both LOADED and EXPANDED land here; a null current playlist leaves the list
                // empty.
                Playlist playlist = Audioplayer_1602893624_d01b4a810c_PlaylistManager.getCurrentPlaylist();
                tracks.clear();
                if (playlist != null) {
                    tracks.addAll(playlist.tracks);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(
                Audioplayer_1602893624_d01b4a810c_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602893624_d01b4a810c_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602893624_d01b4a810c_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Listed because an intent matches only a filter that has every category the intent
        // carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the load starts means a quick reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1602893624_d01b4a810c_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first so no broadcast refreshes a dying activity; then the running
        // read is cancelled and the timeout and callback are dropped, so nothing posted later
        // touches the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopTrackInfoRequest();
        clearTrackInfoCallbacks();
        // shutdownNow interrupts a read that is still running and discards any queued ones.
        trackInfoExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * A playlist-type track is expanded into its entries; any other shows its info.
     */
    final void chooseTrack(AudioItem item) {
        if (TRACK_TYPE_PLAYLIST.equals(item.type)) {
            expandTrack(item);
        } else {
            requestTrackInfo(item);
        }
    }

    private void expandTrack(AudioItem item) {
        // The wrapper forwards to this callback and, after an error, shows whatever message the
        // callback recorded.
        final ExpandRequest.ResultCallback callback = new AudioPlayerExpandResultCallback(this, item);
        // Reset so that a message from an earlier expansion is not shown for an error code the
        // callback does not record.
        lastErrorMessage = null;
        new ExpandRequest(this, item.path).start(new ExpandRequest.ResultCallback() {
            @Override
            public void onResult(ExpandResult result) {
                callback.onResult(result);
            }

            @Override
            public void onError(String message, int code) {
                callback.onError(message, code);
                if (lastErrorMessage != null) {
                    Toast.makeText(AudioPlayerActivity.this, lastErrorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Puts the entries in the list in the expanded track's place.
     */
    final void handleExpandResult(AudioItem item, ExpandResult result) {
        // AudioItem does not override equals, so this finds the very item that was chosen; if the
        // list was reloaded meanwhile, the item is absent and the result is dropped. For example,
        // [A, P, B] with P expanding to [x, y] becomes [A, x, y, B].
        int index = tracks.indexOf(item);
        if (index >= 0) {
            tracks.remove(index);
            tracks.addAll(index, result.entries);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows dialog 3 while the tags are read, then dialog 2 through AudioPlayerTrackInfoHandler;
     * AudioPlayerShowTrackDialogTask when the read does not answer in time,
     * AudioPlayerUnableToGetTrackInfoTask when it fails.
     */
    private void requestTrackInfo(final AudioItem item) {
        // A new request first cancels the previous read and drops its timeout and callback, so
        // only the newest request can answer.
        stopTrackInfoRequest();
        clearTrackInfoCallbacks();
        // Cleared so onCreateDialog does not build dialog 2 before the fields are set for this
        // track.
        infoDialogRequested = false;
        showDialog(3);
        final TrackInfoCallback callback = new AudioPlayerTrackInfoHandler(this, item);
        trackInfoCallback = callback;
        trackInfoTimeout = new AudioPlayerShowTrackDialogTask(this, item);
        // The timeout and the read's answer both run on the main thread, and whichever comes first
        // wins: each clears trackInfoCallback, which turns the other into a no-op.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        trackInfoRequest = trackInfoExecutor.submit(new Runnable() {
            @Override
            public void run() {
                TrackInfo info = null;
                boolean failed = false;
                try {
                    // The read runs off the main thread so the UI does not wait on the file; only
                    // RuntimeException is caught.
                    info = TrackInfo.read(item.path);
                } catch (RuntimeException e) {
                    failed = true;
                }
                final TrackInfo trackInfo = info;
                final boolean readFailed = failed;
                // The result is carried to the main thread, where the callback field and the
                // dialogs are used.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A request that was stopped or answered meanwhile is not answered again
                        if (trackInfoCallback != callback) {
                            return;
                        }
                        // On failure the request is ended before the toast task runs, so the
                        // pending timeout cannot show dialog 2 afterwards.
                        if (readFailed) {
                            stopTrackInfoRequest();
                            clearTrackInfoCallbacks();
                            new AudioPlayerUnableToGetTrackInfoTask(AudioPlayerActivity.this).run();
                        } else {
                            callback.onTrackInfo(trackInfo);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the read of the tags that is running, if any.
     */
    final void stopTrackInfoRequest() {
        if (trackInfoRequest != null) {
            // cancel(true) interrupts the worker; a read that still completes posts an answer,
            // which the callback check drops once the callbacks are cleared.
            trackInfoRequest.cancel(true);
            trackInfoRequest = null;
        }
    }

    /**
     * Drops the callbacks of the current request, so that neither its timeout nor a late answer
     * runs.
     */
    final void clearTrackInfoCallbacks() {
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
            trackInfoTimeout = null;
        }
        // With this null, the identity check in the answer posted by requestTrackInfo fails.
        trackInfoCallback = null;
    }

    /**
     * Shows the info fields in dialog 2 when it has been created before.
     */
    final void updateTrackInfo() {
        // Managed dialogs are built once per id until removeDialog, so a dialog 2 built for an
        // earlier track has its title and message replaced here; onCreateDialog covers the first
        // time.
        if (infoDialog != null) {
            infoDialog.setTitle(infoTitle);
            infoDialog.setMessage(trackInfoText());
        }
    }

    private String trackInfoText() {
        // The format string receives five arguments in this order: artist, album, genre, comment
        // and description.
        return getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment,
                infoDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Without the flag, id 2 falls through to the default and no dialog is built.
        if (id == 2 && infoDialogRequested) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            // Not cancelable: it stays until the answer, the failure or the timeout removes it,
            // and the timeout comes TRACK_INFO_TIMEOUT_MILLIS, 5000 ms, after the request starts.
            progress.setCancelable(false);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Lists the tracks by title; choosing one calls chooseTrack.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is needed.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set on every bind, so a recycled view chooses the item now bound to
            // it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseTrack(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
