/*
 * Marks one downloaded track in a cache file and writes that file, on an IntentService worker
 * thread. The map comes from the registry when the file is already loaded there, otherwise from
 * the file itself, or it starts empty. It is written with the saver's write, and the outcome is
 * sent as a local broadcast.
 */
package com.garvevik.doorknocking;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the open one
 * (AUDIO_CACHE_FILENAME), as a foreground service, and replies SAVED or ERROR with the extras it
 * was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.garvevik.doorknocking.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Uses the saver's notification and id, so the two services share one notification slot.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";

        try {
            // A map already registered under the name is changed in place, so whoever holds it
            // sees the download and gets a status change call.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            File file = getFileStreamPath(filename);

            if (map == null) {
                map = new AudioCacheMap(null);

                if (file.exists()) {
                    try (DataInputStream in = new DataInputStream(
                            new BufferedInputStream(openFileInput(filename)))) {
                        map.readFrom(in);
                    }
                }
            }

            // Cached and file name are set before the status, so a status listener called from
            // setStatus sees a complete entry.
            map.setCached(key, true);
            // Only the name is stored: a PATH ending in /cache/audio/2_song.mp3 stores 2_song.mp3,
            // and getPath joins it back to the cache directory.
            map.setFileName(key, new File(path).getName());
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(file, map);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            // A null PATH makes new File throw NullPointerException, and an unknown status name in
            // the file throws IllegalArgumentException; both end here as ERROR.
            e.printStackTrace();
        }

        stopForeground(true);
        Intent reply = new Intent("com.garvevik.doorknocking.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the reply, so receivers can match it to its
        // KEY and PATH.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
