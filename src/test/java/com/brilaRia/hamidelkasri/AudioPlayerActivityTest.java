/*
 * Launches the player activity under Robolectric and checks what it lists and how it answers a
 * tap. Audio rows show a progress dialog and then a track info dialog built from media metadata,
 * or a toast when that read fails; playlist rows are replaced in place by the entries of a local
 * or HTTP M3U file. Each test either writes a playlist under the activity's file name or leaves
 * none, so the resource arrays are used, and waits through Host while the main looper runs.
 */
package com.brilaRia.hamidelkasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The player screen, started as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    /**
     * An extended M3U body: the first entry has an EXTINF title "First", the second has none and
     * is listed by its file name, and the blank line between them adds no row.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:61,First\nfirst.mp3\n\nsecond.mp3\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private RecyclerView list;

    @Before
    public void noPlaylistInMemory() {
        // The current playlist is held statically across tests in the same process, so it is
        // cleared to make the activity read its file or the resources.
        Audioplayer_1602893624_d01b4a810c_PlaylistManager.setCurrentPlaylist(null);
    }

    private void savePlaylist(AudioItem... tracks) throws IOException {
        // Uses the activity's own playlist id and file name, so launching finds this playlist.
        Playlist playlist = new Playlist(AudioPlayerActivity.PLAYLIST_ID, "Saved");
        Collections.addAll(playlist.tracks, tracks);
        new Playlist.PlaylistStore(playlist).save(app, AudioPlayerActivity.PLAYLIST_FILENAME);
    }

    private List<String> launchAndList(int count) throws Exception {
        // setupActivity takes the activity through create, start and resume before the list is
        // looked up.
        AudioPlayerActivity activity = Robolectric.setupActivity(AudioPlayerActivity.class);
        list = activity.findViewById(R.id.track_list);
        return listed(count);
    }

    /** The titles that the screen shows once it lists count tracks. */
    private List<String> listed(final int count) throws Exception {
        // Waits on the adapter count first, then idles the main looper so the RecyclerView lays
        // out its rows; only laid-out children are read, and each row must be a TextView.
        host.waitFor(() -> list.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private String choose(int index) throws Exception {
        list.getChildAt(index).performClick();
        // && binds tighter than ||: the wait ends on any toast, or on an AlertDialog that is not a
        // ProgressDialog, a subclass of AlertDialog that shows first. The return is the toast
        // text, or null when the info dialog came instead.
        host.waitFor(() -> ShadowToast.getLatestToast() != null
                || ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowToast.getTextOfLatestToast();
    }

    private File write(String name, String text) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void firstRunListsTheTrackArraysAndSavesThem() throws Exception {
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.track_titles));
        assertEquals(titles, launchAndList(titles.size()));
        // The list can appear before the save ends, so the file is waited for separately.
        host.waitFor(() -> app.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void savedPlaylistIsListed() throws Exception {
        savePlaylist(new AudioItem("/music/a.mp3", "Saved A", "", "audio"),
                new AudioItem("/music/b.mp3", "Saved B", "", "audio"));
        assertEquals(Arrays.asList("Saved A", "Saved B"), launchAndList(2));
    }

    @Test
    public void trackWithTagsShowsItsInfo() throws Exception {
        String path = "/music/tagged.mp3";
        // The shadow retriever answers by path, so each path gets only the tags added for it;
        // partly has just an artist.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        String partly = "/music/partly.mp3";
        ShadowMediaMetadataRetriever.addMetadata(partly, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Only Artist");
        savePlaylist(new AudioItem(path, "Tagged", "About the track", "audio"),
                new AudioItem(partly, "Partly", "Partly tagged", "audio"));
        launchAndList(2);
        choose(0);
        boolean progressShown = false;
        // All dialogs shown are searched, because the progress dialog is no longer the latest once
        // the info dialog is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= dialog instanceof ProgressDialog;
        }
        assertTrue(progressShown);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tagged", shadowOf(info).getTitle().toString());
        String message = shadowOf(info).getMessage().toString();
        for (String expected : new String[] {"The Artist", "The Album", "Jazz", "About the track"}) {
            assertTrue(message, message.contains(expected));
        }
        // Tags that the file lacks are blank
        info.dismiss();
        // Resetting keeps the wait in choose from ending on the first dialog and makes
        // getLatestDialog return the second track's.
        ShadowDialog.reset();
        choose(1);
        info = (AlertDialog) ShadowDialog.getLatestDialog();
        // Absent tags go into the format as empty strings, with the description last.
        assertEquals(app.getString(R.string.track_info, "Only Artist", "", "", "", "Partly tagged"),
                shadowOf(info).getMessage().toString());
    }

    @Test
    public void unreadableTrackShowsTheToast() throws Exception {
        String path = "/music/broken.mp3";
        // Any read of this path throws, which the activity must turn into the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("unreadable"));
        savePlaylist(new AudioItem(path, "Broken", "", "audio"));
        launchAndList(1);
        assertEquals(app.getString(R.string.unable_to_get_track_info), choose(0));
        // Robolectric's removeDialog forgets a dialog without dismissing it: no info dialog came
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog instanceof ProgressDialog);
        }
    }

    @Test
    public void playlistTrackIsReplacedByItsEntries() throws Exception {
        File m3u = write("local.m3u", M3U);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = M3U.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            // Closing the exchange ends the response after the body is written.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            savePlaylist(new AudioItem(m3u.getPath(), "Local", "", "playlist"),
                    new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u",
                            "Remote", "", "playlist"));
            launchAndList(2);
            // Expanding row 0 replaces "Local" with its two entries in place, which leaves
            // "Remote" third.
            list.getChildAt(0).performClick();
            assertEquals(Arrays.asList("First", "second.mp3", "Remote"), listed(3));
            // Row 2 is now "Remote"; its expansion fetches the same body over HTTP, giving four
            // rows.
            list.getChildAt(2).performClick();
            assertEquals(Arrays.asList("First", "second.mp3", "First", "second.mp3"), listed(4));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableOrEmptyPlaylistShowsItsMessage() throws Exception {
        // This file is never created.
        String missing = new File(app.getFilesDir(), "missing.m3u").getPath();
        // Only the header, with no entries.
        String empty = write("empty.m3u", "#EXTM3U\n").getPath();
        savePlaylist(new AudioItem(missing, "Missing", "", "playlist"),
                new AudioItem(empty, "Empty", "", "playlist"));
        launchAndList(2);
        assertEquals(app.getString(R.string.unable_to_read_playlist, missing), choose(0));
        // Reset so that choose must wait for a new toast rather than return the first one.
        ShadowToast.reset();
        assertEquals(app.getString(R.string.playlist_is_empty, empty), choose(1));
        // Neither failure changes the list.
        assertEquals(Arrays.asList("Missing", "Empty"), listed(2));
    }
}
