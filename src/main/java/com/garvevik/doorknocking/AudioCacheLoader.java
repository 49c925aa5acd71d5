/*
 * Loads a saved cache file on the IntentService's worker thread and reports the outcome as a local
 * broadcast whose action ends in the result, so receivers tell the cases apart by action alone.
 * The map is registered only when the whole file was read; a failed read leaves the registry as it
 * was.
 */
package com.garvevik.doorknocking;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a map registered under the file's name, and replies
 * LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_PREFIX = "com.garvevik.doorknocking.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        reply.putExtra(EXTRA_PREFIX + "MERGE_AND_DELETE",
            intent.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false));
        // Stays ERROR unless the read finishes or the file is missing; an unknown status name in
        // the file makes valueOf throw IllegalArgumentException, which also ends as ERROR.
        String result = "ERROR";

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(in);
            AudioCacheService.registerMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // A missing file, for example, gives the action
        // com.garvevik.doorknocking.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        reply.setAction("com.garvevik.doorknocking.AudioCacheLoader.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
