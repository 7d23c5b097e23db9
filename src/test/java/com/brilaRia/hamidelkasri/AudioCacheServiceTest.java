/*
 * Checks the audio cache service end to end under Robolectric. Tests send it start intents and
 * call its bound methods, while a local HTTP server serves a 100000-byte track and a local
 * broadcast receiver records each event as its last action word plus the URI or file name it
 * carries. The server sends half of each body and, for paths under /slow/, holds the rest on a
 * latch, so a test can act while a download is midway. Host delivers the service starts the cache
 * asks for and idles the main looper while a test waits. setUp points java.io.tmpdir at a per-test
 * folder, and tearDown restores it, releases the latch and destroys the last service built.
 */
package com.brilaRia.hamidelkasri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService through its intent actions and bound calls, with Host playing the
 * host's part for the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Both prefixes take a suffix to form an action name or an extra key, as in ACTION +
     * "DOWNLOAD" or EXTRA + "FROM_URI".
     */
    private static final String ACTION = "com.sampledev.player.AudioCache.action.";
    private static final String EXTRA = "com.sampledev.player.extra.";
    /**
     * The length is even, so the server's two halves of 50000 bytes cover it exactly.
     */
    private static final byte[] TRACK = new byte[100000];

    static {
        // Each byte is the low eight bits of its index, so the content repeats every 256 bytes and
        // a byte-for-byte comparison catches a shifted, cut or doubled write.
        for (int i = 0; i < TRACK.length; i++)
            TRACK[i] = (byte) i;
    }

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; setUp makes it the
     * temporary directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Host host = new Host();
    /** Each broadcast heard, as its last action word and its FROM_URI or FILENAME. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Server handler threads add to this while the test thread reads it, hence a copy-on-write
     * list; it gets one entry per request, in arrival order.
     */
    private final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    /** Holds the second half of each /slow/ answer back until released. */
    private volatile CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key = intent.hasExtra(EXTRA + "FROM_URI")
                    ? intent.getStringExtra(EXTRA + "FROM_URI") : intent.getStringExtra(EXTRA + "FILENAME");
            // lastIndexOf runs on the action only, so the dots inside a URI key do not matter.
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (key == null ? "" : " " + key));
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private String tmpdir;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The old value is kept so tearDown can put it back, since a system property outlives the
        // test.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // The filter starts with the downloader's PROGRESS action and gains the six cache events
        // below.
        IntentFilter filter = new IntentFilter("com.sampledev.player.FileDownloader.broadcast.PROGRESS");
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction("com.sampledev.player.AudioCache.broadcast." + event);
        // The loader's own answer too, which comes for a file that is not current as well
        filter.addAction("com.sampledev.player.AudioCacheLoader.broadcast.LOADED");
        // An intent that carries a category matches only a filter that lists it, so the default
        // category is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Port 0 lets the system pick a free port, binding to loopback keeps the server local, and
        // a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Without an executor the server handles requests one at a time on its own thread, so a
        // /slow/ answer blocked on the latch would stall every other request; a cached pool serves
        // them side by side.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Paths ending in .html answer as text/html and all others as audio/mpeg; the HTML
            // test relies on the first case.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The full 100000-byte length goes out up front, so the client expects a fixed-length
            // body even while the second half is held back.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, TRACK.length / 2);
                // Flushing pushes the first 50000 bytes to the client before any wait, so progress
                // can be reported for a held download.
                out.flush();
                if (path.startsWith("/slow/"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(TRACK, TRACK.length / 2, TRACK.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // The URL uses the numeric loopback address and the port the server was given.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing first lets any handler still held on the latch finish its answer before the
        // service and the server go away.
        release.countDown();
        // Every test builds at least one service through newCache, so cache is set; tests that
        // build several destroy the earlier ones themselves, and this destroys the last.
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Creates a cache service and returns it as a bound client gets it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService newCache() {
        // Keeps the controller in the field for tearDown, then calls onBind directly and unwraps
        // the binder to reach the instance without a connection round trip.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        return ((ServiceBinder<AudioCacheService>) cache.get().onBind(new Intent())).getService();
    }

    private static Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Compares first occurrences only: each event's index in heard must be greater than the one
     * before. An event never heard has index -1 and fails, since -1 is never greater than the
     * starting -1 or any later index. For heard = [PROGRESS u, PROGRESS u, DOWNLOADED u] the
     * indexes are 0 then 2, and the check passes.
     */
    private void assertHeardInOrder(String... events) {
        int last = -1;
        for (String event : events) {
            int index = heard.indexOf(event);
            assertTrue(event + " after the one before in " + heard, index > last);
            last = index;
        }
    }

    @Test
    public void downloadsTwoTracksWithProgressAutoplayAndForegroundToTheLast() throws Exception {
        // Two downloads at once: the foreground notification stays while the slow one is held and
        // ends only after the last download, and only the autoplay track opens its activity.
        AudioCacheService service = newCache();
        String a = base + "/a.mp3";
        String b = base + "/slow/b.mp3";
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(a).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        service.onStartCommand(download(b), 0, 2);
        // b is held at its first half by the latch here, so the service must still be in the
        // foreground.
        host.waitFor(() -> heard.contains("DOWNLOADED " + a));
        assertFalse(shadowOf(service).isForegroundStopped());
        release.countDown();
        host.waitFor(() -> heard.contains("DOWNLOADED " + b));
        assertTrue(shadowOf(service).isForegroundStopped());
        for (String uri : new String[] {a, b}) {
            assertTrue(heard.contains("DOWNLOADING " + uri));
            assertHeardInOrder("PROGRESS " + uri, "DOWNLOADED " + uri);
            // The bytes on disk must equal the whole track, so neither half is lost or written
            // twice.
            assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
            assertTrue(service.isCached(uri));
        }
        // The first request recorded, from either download, must ask for audio.
        assertEquals("audio/*", acceptHeaders.get(0));
        // Exactly one activity start, from the AUTOPLAY_INTENT given with a; b asked for no
        // autoplay, so the next one is null.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadForAFileSwitchedAwayFromIsRecordedInThatFile() throws Exception {
        // A download is kept in the file that was selected when it began, not in the one selected
        // when it ends.
        AudioCacheService service = newCache();
        service.selectFile("first");
        String b = base + "/slow/b.mp3";
        service.onStartCommand(download(b), 0, 1);
        // ERROR: the load of "first" found no file (so it cannot register a stale map later)
        host.waitFor(() -> heard.contains("DOWNLOADING " + b) && heard.contains("ERROR"));
        // The switch happens while b is held midway by the latch.
        service.selectFile("second");
        release.countDown();
        host.waitFor(() -> heard.contains("DOWNLOADED " + b));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Under "second" the finished download is not listed; selecting "first" again shows it
        // there.
        assertFalse(service.isAvailable(b));
        service.selectFile("first");
        assertTrue(service.isCached(b));
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFile() throws Exception {
        // The server answers .html with text/html, so the download must end in the ERROR state
        // with nothing at the item's path and the foreground ended.
        AudioCacheService service = newCache();
        String page = base + "/page.html";
        service.onStartCommand(download(page), 0, 1);
        host.waitFor(() -> heard.contains("ERROR"));
        assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getItemPath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadEndsARunningDownload() throws Exception {
        // Cancelling midway leaves neither the cached file nor its .tmp companion; later an
        // overwrite cancelled midway keeps the cached copy and a completed overwrite replaces it.
        AudioCacheService service = newCache();
        String c = base + "/slow/c.mp3";
        service.onStartCommand(download(c), 0, 1);
        host.waitFor(() -> heard.contains("DOWNLOADING " + c));
        service.cancelDownload(c);
        // Delivers the service starts queued so far before the latch opens, so whatever the cancel
        // asked for is in place before the second half arrives.
        host.startRequestedServices();
        release.countDown();
        host.waitFor(() -> service.getItem(c).state == CacheItem.CacheItemState.CANCELLED);
        File cached = new File(service.getItemPath(c));
        // The .tmp name sits next to the cached path; both must be gone after a cancel.
        File temp = new File(cached.getPath() + ".tmp");
        assertFalse(cached.exists());
        assertFalse(temp.exists());
        assertFalse(heard.contains("DOWNLOADED " + c));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The cached copy stays whole through an overwrite that is cancelled midway
        service.onStartCommand(download(c), 0, 2);
        host.waitFor(() -> heard.contains("DOWNLOADED " + c));
        assertArrayEquals(TRACK, Files.readAllBytes(cached.toPath()));
        assertFalse(temp.exists());
        // A fresh latch makes the next /slow/ answer hold again, as the field is volatile and
        // handler threads read the new one; clearing heard keeps the earlier PROGRESS and
        // DOWNLOADED from satisfying the waits below.
        release = new CountDownLatch(1);
        heard.clear();
        service.onStartCommand(download(c).putExtra(EXTRA + "OVERWRITE", true), 0, 3);
        host.waitFor(() -> heard.contains("PROGRESS " + c));
        // Midway through the overwrite the cached copy must still hold the whole track.
        assertArrayEquals(TRACK, Files.readAllBytes(cached.toPath()));
        service.cancelDownload(c);
        host.startRequestedServices();
        release.countDown();
        host.waitFor(() -> service.getItem(c).state == CacheItem.CacheItemState.CANCELLED);
        assertArrayEquals(TRACK, Files.readAllBytes(cached.toPath()));
        assertTrue(service.isCached(c));
        assertFalse(temp.exists());
        // An overwrite that completes replaces it
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        // The latch is still open, so this answer runs straight through.
        service.onStartCommand(download(c).putExtra(EXTRA + "OVERWRITE", true), 0, 4);
        host.waitFor(() -> heard.contains("DOWNLOADED " + c));
        assertArrayEquals(TRACK, Files.readAllBytes(cached.toPath()));
        assertFalse(temp.exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = newCache();
        String a = base + "/a.mp3";
        service.onStartCommand(download(a), 0, 1);
        host.waitFor(() -> heard.contains("DOWNLOADED " + a));
        // A request for a track already cached downloads nothing and leaves no notification
        assertTrue(service.download(a));
        assertTrue(shadowOf(service).isForegroundStopped());
        String path = service.getItemPath(a);
        // DELETE carries the URI in FROM_URI, so the recorder hears "DELETED " followed by it.
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", a), 0, 2);
        host.waitFor(() -> heard.contains("DELETED " + a));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(a));
    }

    @Test
    public void savedCacheLoadsInANewInstance() throws Exception {
        // A cache saved to a file is read back by a fresh instance after the process-wide map
        // registration is cleared, with its path and state intact.
        AudioCacheService first = newCache();
        String a = base + "/a.mp3";
        first.onStartCommand(download(a), 0, 1);
        host.waitFor(() -> heard.contains("DOWNLOADED " + a));
        String path = first.getItemPath(a);
        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 2);
        // A change made after the saver has written is still to be saved after its confirmation,
        // which the main looper takes only after the change
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class).create().get().onStartCommand(save, 0, 1);
        // Spins until the saver has written some bytes; length() is 0 while the file does not
        // exist yet.
        do Thread.sleep(10); while (app.getFileStreamPath("saved").length() == 0);
        // Made after the write but before waitFor idles the main looper, so it comes before the
        // saver's confirmation is handled.
        first.setItemState("late", CacheItem.CacheItemState.QUEUED);
        host.waitFor(() -> heard.contains("SAVED saved"));
        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        // peek leaves the intent queued for the host to deliver; its presence shows that the late
        // change counted as unsaved even with ONLY_IF_CHANGED.
        assertNotNull(shadowOf(app).peekNextStartedService());
        host.waitFor(() -> Collections.frequency(heard, "SAVED saved") == 2);
        // A load of a file that is not current may be asked for again once it has ended
        for (int i = 1; i <= 2; i++) {
            final int loads = i;
            first.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 3 + i);
            host.waitFor(() -> Collections.frequency(heard, "LOADED saved") == loads);
        }
        heard.clear();
        cache.destroy();
        // As a new process: nothing registered under the name
        AudioCacheService.registerMap("saved", null);
        AudioCacheService second = newCache();
        second.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 1);
        second.selectFile("saved");
        host.waitFor(() -> heard.contains("LOADED saved"));
        assertTrue(second.isCached(a));
        // The new instance gives the same path that the first one recorded for a.
        assertEquals(path, second.getItemPath(a));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, second.getItem(a).state);
    }

    @Test
    public void selectFileKeepsNamedFilesApartAndMergesAnUnnamedMap() throws Exception {
        // Collects the file name of every SAVED broadcast from the saver itself, which counts
        // finished writes of each file.
        List<String> savedByTheSaver = new CopyOnWriteArrayList<>();
        IntentFilter saverSaved = new IntentFilter("com.sampledev.player.AudioCacheSaver.broadcast.SAVED");
        saverSaved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                savedByTheSaver.add(intent.getStringExtra(EXTRA + "FILENAME"));
            }
        }, saverSaved);
        AudioCacheService service = newCache();
        service.selectFile("one");
        service.setItemState("x", CacheItem.CacheItemState.QUEUED);
        // Switching away from "one" leads to a save of it, which the wait below sees.
        service.selectFile("two");
        service.setItemState("y", CacheItem.CacheItemState.QUEUED);
        host.waitFor(() -> heard.contains("SAVED one"));
        // x belongs to "one", so it is not available while "two" is selected.
        assertFalse(service.isAvailable("x"));
        service.selectFile("one");
        assertTrue(service.isAvailable("x"));
        assertFalse(service.isAvailable("y"));
        // A new instance in the same process starts unnamed; its items join the file it selects.
        cache.destroy();
        // The new instance starts with no file selected; z is added to that unnamed map.
        AudioCacheService next = newCache();
        next.setItemState("z", CacheItem.CacheItemState.QUEUED);
        next.selectFile("two");
        // y comes from the map of "two" still registered in this process, and z from the unnamed
        // map merged into it.
        assertTrue(next.isAvailable("y"));
        assertTrue(next.isAvailable("z"));
        // So they do when the map of that file is still to be loaded
        cache.destroy();
        // As a new process, once the saves of "one" asked for so far are done: the first, and the
        // one its instance asked for as it ended if a change came after that
        long savesOfOne = 1 + shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(AudioCacheSaver.class.getName())
                        && "one".equals(intent.getStringExtra(EXTRA + "FILENAME"))).count();
        // savesOfOne is one for the first save plus each saver start for "one" that the shadow
        // application lists; waiting for that many SAVED broadcasts means the file on disk is
        // complete before the registration is cleared.
        host.waitFor(() -> Collections.frequency(savedByTheSaver, "one") == savesOfOne);
        AudioCacheService.registerMap("one", null);
        AudioCacheService last = newCache();
        last.setItemState("w", CacheItem.CacheItemState.QUEUED);
        heard.clear();
        // w is added before any selection, so selecting "one" must load its map from disk and
        // merge w into it.
        last.selectFile("one");
        host.waitFor(() -> heard.contains("LOADED one"));
        assertTrue(last.isAvailable("x"));
        assertTrue(last.isAvailable("w"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentOne() throws Exception {
        // Merging "old" into the current file "new" brings its items in, registers them under
        // "new", and removes both the old file and its registration.
        AudioCacheService service = newCache();
        service.setItemState("x", CacheItem.CacheItemState.QUEUED);
        // Saves the unnamed map, holding x, under the name "old".
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "old"), 0, 1);
        host.waitFor(() -> heard.contains("SAVED old"));
        service.selectFile("new");
        service.setItemState("y", CacheItem.CacheItemState.QUEUED);
        service.requestMergeAndDelete("old");
        // Waits for both the load of the old map and the removal of its file.
        host.waitFor(() -> heard.contains("LOADED old") && !app.getFileStreamPath("old").exists());
        assertTrue(service.isAvailable("x"));
        assertTrue(service.isAvailable("y"));
        assertTrue(AudioCacheService.findMap("new").contains("x"));
        assertNull(AudioCacheService.findMap("old"));
    }
}
