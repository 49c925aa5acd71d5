/*
 * Runs each download request on the IntentService's single worker thread in arrival order, while
 * cancels are recorded on the main thread as soon as they arrive, so they can reach requests
 * queued behind the running one. The static cancelTimes map links the two paths: onStartCommand
 * writes a cancel time per uri, and onHandleIntent checks it before connecting and before writing
 * each chunk. The body is streamed into a ".part" file beside the target and renamed onto the
 * target only after the whole body has been read. Every outcome is sent as a local broadcast that
 * carries the request's own extras.
 */
package com.garvevik.doorknocking;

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
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, asking for ACCEPT_HEADER and
 * refusing the UNACCEPTABLE_MIME_TYPES. Replies DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR with the extras it was given. A CANCEL for a uri stops every download of it asked for
 * before the cancel's TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefixes both the action names and the broadcast names, for example "action.CANCEL" and
     * "broadcast.DOWNLOADED".
     */
    private static final String PREFIX = "com.garvevik.doorknocking.FileDownloader.";
    private static final String EXTRA_PREFIX = "com.garvevik.doorknocking.extra.";
    /**
     * Holds the latest cancel time per uri. It is concurrent because the main thread writes it in
     * onStartCommand while the worker thread reads it. This class never removes entries; a later
     * cancel for the same uri only overwrites the time.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent joins the queue, so a cancel takes effect even
     * while an earlier download of the uri is still running. Without a TIMESTAMP extra the current
     * time is used, which cancels every request stamped up to now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP",
                    System.currentTimeMillis()));
            }
        }

        // The cancel intent is still queued through super; onHandleIntent then drops it without
        // replying.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((PREFIX + "action.CANCEL").equals(intent.getAction())) return;

        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its uri stops it, even a
        // cancel sent before the request was made.
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);

        // Checked before any network work, so a request cancelled while it waited in the queue
        // replies CANCELLED without connecting.
        if (isCancelled(uri, timestamp)) {
            reply(intent, "CANCELLED", null);
            return;
        }

        reply(intent, "DOWNLOADING", null);
        File target = new File(toPath);
        // For example "/cache/a.mp3" is written as "/cache/a.mp3.part" until complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Each limit is 15 s; a timeout throws a SocketTimeoutException, an IOException, which
            // the catch below reports as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();

            // Only 200 counts as success; for example a 206 or 304 is reported as an ERROR naming
            // the code.
            if (code != HttpURLConnection.HTTP_OK) {
                reply(intent, "ERROR", getString(R.string.download_failed, uri, "HTTP " + code));
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> refused =
                intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");

            // Compares the media type only, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". The refused list must therefore hold lower-case
            // entries to match. A response with no Content-Type is never refused.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                reply(intent, "ERROR", getString(R.string.download_failed, uri, type));
                return;
            }

            // This is -1 when the server gives no length, and it is sent unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0L;
            // Starting at 0 makes the first chunk always report, because now - 0 is at least 250.
            long lastReport = 0L;
            // The ".part" file shares the target's parent, so this also creates the folder it is
            // written into.
            target.getParentFile().mkdirs();

            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel takes effect within one read of up to
                    // 16 KB.
                    if (isCancelled(uri, timestamp)) {
                        // Closed before deleting so the file is no longer held open; the try
                        // block's own close afterwards has no further effect.
                        out.close();
                        part.delete();
                        reply(intent, "CANCELLED", null);
                        return;
                    }

                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();

                    // At most one PROGRESS per 250 ms: chunks at 0, 100 and 300 ms report at 0 and
                    // 300 ms.
                    if (now - lastReport >= 250L) {
                        lastReport = now;
                        Intent progress = new Intent();
                        // Copying the request's extras lets receivers match the progress to its
                        // request by FROM_URI or TO_PATH.
                        progress.putExtras(intent);
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        reply(progress, "PROGRESS", null);
                    }
                }
            }

            // File.renameTo is not guaranteed to replace an existing file, so an older target is
            // removed first.
            if (target.exists()) target.delete();

            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }

            reply(intent, "DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial file and is reported as ERROR; the worker then goes
            // on to the next queued request.
            part.delete();
            reply(intent, "ERROR", getString(R.string.download_failed, uri, e.toString()));
        } finally {
            // Runs on every path, including the early returns for a bad status or a refused type.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Cancels requests stamped at or before the cancel time: a cancel at 1000 stops requests
     * stamped 1000 or 999, but not 1001.
     */
    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * The extras are copied from the request, so FROM_URI, TO_PATH and the rest come back to the
     * receiver. ERROR_MESSAGE is added only for errors, and only receivers in this process get the
     * broadcast.
     */
    private void reply(Intent request, String name, String errorMessage) {
        Intent reply = new Intent(PREFIX + "broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        if (errorMessage != null) reply.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
