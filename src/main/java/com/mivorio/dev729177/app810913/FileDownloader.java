/*
 * Download requests are handled one at a time on the IntentService worker thread, while cancel
 * requests are caught in onStartCommand on the main thread and stored in cancelTimes, which both
 * threads read. onHandleIntent checks that map before it starts, after every buffer and after the
 * read loop, so a cancel takes effect within one read. Every stage goes out through broadcast,
 * which copies the request's extras into the local broadcast so receivers can tell which download
 * it is about.
 */
package com.mivorio.dev729177.app810913;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. The request's ACCEPT_HEADER is
 * sent, and a reply whose type is in UNACCEPTABLE_MIME_TYPES is refused. Without OVERWRITE a file
 * already at TO_PATH counts as downloaded. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 * CANCEL (FROM_URI, TIMESTAMP) takes effect at once and stops the downloads of that uri requested
 * at or before TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    /**
     * Least gap in milliseconds between PROGRESS broadcasts, so a fast download doesn't send one
     * for every 16 KB buffer.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Latest cancel time per uri; a concurrent map because the main thread writes it while the
     * worker reads it. A later cancel of the same uri replaces the earlier time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, on arrival, rather than behind the downloads already queued.
        if (intent != null && "com.mivorio.dev729177.app810913.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel time is now, which stops every request of this
                // uri stamped at or before it.
                cancelTimes.put(uri, intent.getLongExtra("com.mivorio.dev729177.app810913.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent still enters the work queue; onHandleIntent skips it there.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A cancel at or after the request's time wins: a request stamped 1000 is stopped by a
        // cancel stamped 1000 or 1500 but not by one stamped 900, so a newer request for the same
        // uri outlives an older cancel.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(String name, Intent request, Intent result) {
        result.setAction("com.mivorio.dev729177.app810913.FileDownloader.broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are added to the result's, so receivers see FROM_URI, TO_PATH and
        // the autoplay extras next to the progress or error values.
        result.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.mivorio.dev729177.app810913.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.TO_PATH");
        // A request with no TIMESTAMP counts as time 0, so any cancel recorded for its uri stops
        // it.
        long timestamp = intent.getLongExtra("com.mivorio.dev729177.app810913.extra.TIMESTAMP", 0);
        if (uri == null || toPath == null) {
            broadcast("ERROR", intent, new Intent());
            return;
        }
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", intent, new Intent());
            return;
        }
        broadcast("DOWNLOADING", intent, new Intent());

        File target = new File(toPath);
        // An existing file is reported as downloaded without any network request unless OVERWRITE
        // is set.
        if (target.exists() && !intent.getBooleanExtra("com.mivorio.dev729177.app810913.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, new Intent());
            return;
        }
        // The data goes to a part file first, so the target only ever holds a whole download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Anything but 200 is an error: the code and message go into the IOException and from
            // there into ERROR_MESSAGE.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(uri + ": " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev729177.app810913.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(uri + ": " + type);
            }
            // getContentLength gives -1 when the server sends no length, and the periodic PROGRESS
            // broadcasts then carry a total of -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    if (isCancelled(uri, timestamp)) {
                        // The buffer read after a cancel is not written; the part file is removed
                        // just below.
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first buffer always broadcasts; after that
                    // at most one every 500 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcast("PROGRESS", intent, progress(done, total));
                    }
                }
            } finally {
                // Runs even when a read or write throws, so both streams are closed before the
                // catch deletes the part file.
                out.close();
                in.close();
            }
            if (isCancelled(uri, timestamp)) {
                part.delete();
                broadcast("CANCELLED", intent, new Intent());
                return;
            }
            // A final PROGRESS always goes out; with an unknown length the total becomes the bytes
            // received, so 73000 bytes report 73000 of 73000 and receivers see completion.
            broadcast("PROGRESS", intent, progress(done, total > 0 ? total : done));
            // An existing target only reaches this line when OVERWRITE is set; it is deleted
            // before the part file is renamed onto its name.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException(toPath);
            }
            broadcast("DOWNLOADED", intent, new Intent());
        } catch (IOException ex) {
            // Any I/O failure, from connecting to renaming, discards the partial data and reports
            // ERROR with the exception's message, or the text "null" when it has none.
            part.delete();
            Intent error = new Intent();
            error.putExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage()));
            broadcast("ERROR", intent, error);
        } finally {
            if (connection != null) {
                // Runs on every path out of the try, including the cancelled return.
                connection.disconnect();
            }
        }
    }

    private static Intent progress(long done, long total) {
        Intent intent = new Intent();
        intent.putExtra("com.mivorio.dev729177.app810913.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.TOTAL_BYTES", total);
        return intent;
    }
}
