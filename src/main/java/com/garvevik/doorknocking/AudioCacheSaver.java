/*
 * Saves one registered cache map to private app storage on the IntentService's worker thread, then
 * broadcasts the outcome locally with the action's last part set to the result. The write goes
 * through a temporary file and a rename. The notification builder and the write are shared with
 * the updater service, so both savers use the same notification id and the same file format.
 */
package com.garvevik.doorknocking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file of the app's files, as a foreground
 * service, and replies SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_PREFIX = "com.garvevik.doorknocking.extra.";
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes to the foreground before any file work, so the save runs with its notification
        // showing.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // With no map to write, nothing is touched and the reply stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        try {
            if (map != null) {
                write(getFileStreamPath(filename), map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The notification is removed before replying, on success and failure alike.
        stopForeground(true);
        Intent reply = new Intent("com.garvevik.doorknocking.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // Writes beside the file first, so a failed write leaves the old file whole.
    static void write(File file, AudioCacheMap map) throws IOException {
        // For a file named audio_cache.dat the temporary file is audio_cache.dat.tmp in the same
        // folder.
        File temp = new File(file.getPath() + ".tmp");

        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)))) {
            // Closing the stream at the end of the try flushes the buffered bytes to the temporary
            // file before the rename.
            map.writeTo(out);
        }

        // renameTo reports failure only by returning false, so it is turned into an IOException to
        // make the caller reply ERROR.
        if (!temp.renameTo(file)) throw new IOException("Cannot replace " + file);
    }

    /**
     * Both the saver and the updater show this notification while they run in the foreground, on
     * the audio_cache channel.
     */
    static android.app.Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .build();
    }
}
