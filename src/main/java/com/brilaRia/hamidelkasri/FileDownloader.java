/*
 * An IntentService that downloads one URI per intent into a file and reports its course through
 * local broadcasts. A request carries FROM_URI and TO_PATH, and optionally ACCEPT_HEADER,
 * UNACCEPTABLE_MIME_TYPES and the autoplay extras. Intents are handled one at a time on the
 * service's worker thread. A CANCEL intent both marks its URI in the shared cancelled set on the
 * main thread and later queues like any other intent. Data is written to TO_PATH plus ".tmp" and
 * renamed to TO_PATH only when the transfer completes without a cancel.
 */
package com.brilaRia.hamidelkasri;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI over HTTP into a file and reports its course by local broadcast.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.sampledev.player.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus the event name; for example, progress arrives as this
     * prefix followed by PROGRESS.
     */
    private static final String BROADCAST = "com.sampledev.player.FileDownloader.broadcast.";
    private static final String EXTRA = "com.sampledev.player.extra.";
    /**
     * This limit applies both to connecting and to each single read: 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * This allows at most about four PROGRESS broadcasts per second for each download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs whose download is to stop. onStartCommand adds them on the main thread; the worker
     * checks after each read.
     */
    private final Set<String> cancelled =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A CANCEL is taken here, because queued behind the download it would only run after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel intent is still passed to super, so it also queues and later reaches
        // onHandleIntent, where the mark is removed.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null)
                cancelled.add(from);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without FROM_URI, is dropped without any broadcast.
        String from = intent == null ? null : intent.getStringExtra(EXTRA + "FROM_URI");
        if (from == null)
            return;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run: the cancel is spent.
            cancelled.remove(from);
        } else {
            download(intent, from);
        }
    }

    /**
     * Broadcasts DOWNLOADING, PROGRESS while it reads, then DOWNLOADED, CANCELLED or ERROR.
     */
    private void download(Intent request, String from) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // The map's temp path: a cached copy at TO_PATH stays whole until the transfer completes
        File temp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            // A URL that is not HTTP yields a connection of another class; the cast then fails and
            // the request ends in ERROR.
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status other than 200, including 206, sends ERROR with the text "HTTP <code>"
            // before a single byte is read.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            List<String> refused =
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type, trimmed and lower-cased, is compared. For example, "Text/HTML;
            // charset=utf-8" is checked as "text/html", so the refused list must hold lower-case
            // types.
            if (type != null && refused != null && refused.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(request, "Unacceptable content type " + type);
                return;
            }
            // 0 when the length is not known
            long total = Math.max(0, connection.getContentLength());
            // DOWNLOADING is sent only once the status and content-type checks have passed.
            broadcaster.sendBroadcast(reply(request, "DOWNLOADING"));
            long done = 0;
            // Starting at 0 means the first read always sends a PROGRESS broadcast.
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            int n;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                // The cancel check comes before each read, so a cancelled download stops before
                // reading again. A read already blocked still waits up to the read timeout.
                while (!cancelled.contains(from) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // For example, reads finishing at 1000 ms, 1100 ms and 1260 ms send PROGRESS
                    // at 1000 ms and 1260 ms only.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcaster.sendBroadcast(reply(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // remove both tests the mark and spends it, so a later request for the same URI is not
            // stopped by it. A cancel that lands after the last read is still honoured here: the
            // complete temp file is discarded.
            if (cancelled.remove(from)) {
                temp.delete();
                broadcaster.sendBroadcast(reply(request, "CANCELLED"));
            } else {
                // The file at TO_PATH is replaced only on success. A failed rename goes to the
                // catch, which deletes the temp file and sends ERROR.
                if (!temp.renameTo(file))
                    throw new IOException("Unable to move " + temp + " to " + file);
                // AUTOPLAY defaults to false, and both autoplay extras go back to the receiver
                // unchanged.
                Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                broadcaster.sendBroadcast(reply(request, "DOWNLOADED")
                        .putExtra(EXTRA + "AUTOPLAY",
                                request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
            }
        } catch (IOException | ClassCastException e) {
            // A failed transfer, or a URI that is not HTTP
            temp.delete();
            sendError(request, e.toString());
        } finally {
            // The connection is disconnected on every path, including early returns and errors.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Each broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME back.
     */
    private Intent reply(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        // Every broadcast carries this category, so a receiver's filter may list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    /**
     * The message is the HTTP status, the refused content type or the exception's toString.
     */
    private void sendError(Intent request, String message) {
        broadcaster.sendBroadcast(reply(request, "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
