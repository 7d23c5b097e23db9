/*
 * Runs one suite against each of five playlist manager services, which share intents, broadcasts
 * and static method names but no common type, so everything is reached by reflection. Each
 * parameter row gives the class, its extra-key prefix and the Playlist fields it carries through
 * expand, save and load. setUp reads the class's action prefix, records its broadcasts, builds the
 * service and clears its current playlist; tests start it with intents and wait for broadcasts
 * while idling the main looper.
 */
package com.brilaRia.hamidelkasri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The five playlist manager services, each driven through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The {0} pattern puts the manager class in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The field names differ per class, and only these are compared, though the test sets
        // every one of them on the source.
        return Arrays.asList(new Object[][] {
            {AudioPlayerPlaylistManager.class, "com.sampledev.audioapp.PlaylistManager.extra.",
                new String[] {"targetFolderName", "deleteExistingFiles", "keepHiddenTracks",
                    "lastModificationDate"}},
            {Audioplayer_1593655827_1f943e1759_PlaylistManager.class,
                "com.brilaRia.hamidelkasri.PlaylistManager.extra.",
                new String[] {"title", "author", "description", "imageUrl"}},
            {Audioplayer_1593655828_97e74216da_PlaylistManager.class,
                "com.example.player.PlaylistManager.extra.",
                new String[] {"description", "artwork", "author", "category"}},
            {Audioplayer_1593655828_e877479042_PlaylistManager.class,
                "com.exampleco.hamidelkasri.PlaylistManager.extra.",
                new String[] {"rootDir", "artist", "album", "artwork"}},
            {Audioplayer_1602893624_d01b4a810c_PlaylistManager.class,
                "com.samplecoder.hamidelkasri.PlaylistManager.extra.",
                new String[] {"description", "artwork", "creator", "version"}},
        });
    }

    private final Class<? extends android.app.Service> manager;
    private final String extra;
    private final String[] copiedFields;
    private String prefix;
    private ServiceController<? extends android.app.Service> service;
    /**
     * Start ids for the one service instance of each test.
     */
    private int startId;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(Class<? extends android.app.Service> manager, String extra,
                               String[] copiedFields) {
        this.manager = manager;
        this.extra = extra;
        this.copiedFields = copiedFields;
    }

    @Before
    public void setUp() throws Exception {
        Method prefixMethod;
        try {
            // Some managers expose the prefix as getActionPrefix and others as getIntentPrefix;
            // invoking on null works because the method is static.
            prefixMethod = manager.getDeclaredMethod("getActionPrefix");
        } catch (NoSuchMethodException e) {
            prefixMethod = manager.getDeclaredMethod("getIntentPrefix");
        }
        prefix = (String) prefixMethod.invoke(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(manager).create();
        // The cast makes a one-element argument array holding null; a bare null would be taken as
        // the whole varargs array and call the method with no arguments.
        call("setCurrentPlaylist", (Object) null);
    }

    private Object call(String method, Object... args) throws Exception {
        // Matches by name only and invokes the first declared method so named, statically; invoke
        // throws if the arguments do not fit its parameters.
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private LoadStatus status() throws Exception {
        return (LoadStatus) call("readStatus", (ContextWrapper) app);
    }

    private void start(Intent intent) {
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent action(String name) {
        // An explicit intent naming the manager class, so it reaches the service built in setUp.
        return new Intent(prefix + "action." + name, null, app, manager);
    }

    /** Waits for the worker thread's broadcast and returns it. */
    private Intent await(String name) throws InterruptedException {
        // Each pass idles the main looper to deliver queued broadcasts, then takes the first with
        // the wanted action; about ten seconds in all.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(prefix + "broadcast." + name)) {
                    // Removing the match keeps a later wait for the same name from seeing it
                    // again, and returning at once keeps the loop from touching the list after the
                    // change.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + name + " broadcast; got " + broadcasts);
        return null;
    }

    private Intent expandIntent(String filename) {
        // SAVE_AFTER_EXPANDING makes the expansion end with a save to the file name given, which
        // yields the SAVED broadcast and status.
        return action("EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extra + "FILENAME", filename)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadOfAMissingBrokenOrUnnamedFile() throws Exception {
        // A file that does not exist gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        start((Intent) call("createLoadIntent", app, "missing.playlist"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
        assertEquals(LoadStatus.NOT_FOUND, status());

        // An empty name is reported through the ERROR broadcast instead, with ERROR_LOADING.
        start((Intent) call("createLoadIntent", app, ""));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(extra + "STATUS"));
        assertEquals(LoadStatus.ERROR_LOADING, status());

        // Mode 0 is private mode; the text is not a playlist, so the load fails with ERROR_LOADING
        // under PLAYLIST_NOT_LOADED.
        try (java.io.OutputStream out = app.openFileOutput("broken.playlist", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start((Intent) call("createLoadIntent", app, "broken.playlist"));
        assertEquals("ERROR_LOADING",
                await("PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
    }

    @Test
    public void expandSaveAndLoadAgain() throws Exception {
        // Every field gets a distinct value, so a field dropped or swapped shows in the
        // comparison.
        Playlist source = new Playlist("main", "main");
        source.title = "Main title";
        source.targetFolderName = "music";
        source.deleteExistingFiles = true;
        source.keepHiddenTracks = true;
        source.lastModificationDate = 42L;
        source.author = "author";
        source.description = "description";
        source.imageUrl = "image";
        source.artwork = "artwork";
        source.category = "category";
        source.rootDir = "root";
        source.artist = "artist";
        source.album = "album";
        source.creator = "creator";
        source.version = 7;
        call("setCurrentPlaylist", source);
        start(expandIntent("main.playlist"));
        // EXPANDED comes before SAVED for the same start.
        await("PLAYLIST_EXPANDED");
        await("PLAYLIST_SAVED");
        assertEquals(LoadStatus.SAVED, status());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // The audio service keeps its playlist in a private static field, read here to check that
        // it is the very instance the manager holds.
        Field audioSide = AudioService.class.getDeclaredField("playlist");
        audioSide.setAccessible(true);
        assertSame("the audio side gets the expanded playlist", expanded, audioSide.get(null));
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        // Expansion builds one track per entry of the resource arrays, in order.
        assertEquals(titles.length, expanded.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], expanded.tracks.get(i).title);
        }
        for (String field : copiedFields) {
            assertEquals(field, Playlist.class.getField(field).get(source),
                    Playlist.class.getField(field).get(expanded));
        }

        // Clearing the current playlist makes the load read the file.
        call("setCurrentPlaylist", (Object) null);
        start((Intent) call("createLoadIntent", app, "main.playlist"));
        assertEquals("main", await("PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, status());
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertSame("the audio side gets the loaded playlist", loaded, audioSide.get(null));
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < expanded.tracks.size(); i++) {
            AudioItem want = expanded.tracks.get(i);
            AudioItem got = loaded.tracks.get(i);
            assertEquals(Arrays.asList(want.path, want.title, want.description, want.type),
                    Arrays.asList(got.path, got.title, got.description, got.type));
        }
        for (String field : copiedFields) {
            assertEquals(field, Playlist.class.getField(field).get(expanded),
                    Playlist.class.getField(field).get(loaded));
        }

        // After 20 ms the saved file is older than the 10 ms maximum age given next, so the load
        // reports STALE instead of loading.
        Thread.sleep(20);
        start(action("LOAD").putExtra(extra + "FILENAME", "main.playlist")
                .putExtra(extra + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
        assertEquals(LoadStatus.STALE, status());
    }

    @Test
    public void cancelEndsTheExpansion() throws Exception {
        Playlist source = new Playlist("main", "main");
        call("setCurrentPlaylist", source);
        // CANCEL goes in before EXPAND; the expansion that follows must end in the ERROR broadcast
        // with CANCELLED_EXPANDING.
        start(action("CANCEL"));
        start(expandIntent("main.playlist"));
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(extra + "STATUS"));
        // Waits and idles once more so that a second broadcast would have arrived; await removed
        // the one error, so the list must be empty.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("only one error broadcast: " + broadcasts, broadcasts.isEmpty());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        // No file is written, and the current playlist stays the source instance.
        assertFalse(app.getFileStreamPath("main.playlist").exists());
        assertSame(source, call("getCurrentPlaylist"));
    }
}
