/*
 * Handles each request on the IntentService worker thread: chooses the public folder for the type,
 * finds or creates the media store entry for a file of the track's name, copies the sound's bytes
 * in, and then sets that entry as the default. Any IOException or runtime exception at any step
 * turns the reply into ERROR. Either reply goes out as a local broadcast with the default
 * category.
 */
package com.garvevik.doorknocking;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a RingtoneManager type: copies its sound (a shipped asset in
 * AUDIO_FOLDER, or a local file) into the shared storage folder of that type, adds the copy to the
 * media store marked as that type and sets it as the default. Replies RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.garvevik.doorknocking.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM fails at the first use of item below and is reported as ERROR.
        // RINGTONE_TYPE defaults to the ringtone type.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success reply and is replaced if any step fails.
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");

        try {
            // Any type other than ringtone or notification, for example TYPE_ALARM or TYPE_ALL,
            // goes to the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_ALARMS;
            // The part after the last '/': "sounds/knock.mp3" gives "knock.mp3", and a uri with no
            // '/' is used whole.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Only ringtone, notification and alarm set one flag each; other types, such as
            // TYPE_ALL, leave all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 the media store places the file; before, the app writes it there itself.
            boolean scoped = Build.VERSION.SDK_INT >= 29;
            // Used only before Android 10, where the app writes the file to this path itself.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            String selection;
            String[] selectionArgs;

            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The trailing slash is given here and in the lookup alike, so an existing entry
                // is found again.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + " = ?";
                selectionArgs = new String[] { name, directory + "/" };
            } else {
                target.getParentFile().mkdirs();
                // Before Android 10 the DATA path identifies the entry, and the lookup matches on
                // it.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                selection = MediaStore.MediaColumns.DATA + " = ?";
                selectionArgs = new String[] { target.getAbsolutePath() };
            }

            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri soundUri = null;

            // The entry of an earlier copy of the same file is reused.
            try (Cursor cursor = getContentResolver().query(contentUri, new String[] { BaseColumns._ID },
                    selection, selectionArgs, null)) {
                // The first matching entry is taken.
                if (cursor != null && cursor.moveToFirst()) {
                    soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            }

            if (soundUri != null) {
                // The update rewrites the title, type and flags of the existing entry.
                getContentResolver().update(soundUri, values, null, null);
            } else {
                soundUri = getContentResolver().insert(contentUri, values);
            }

            if (soundUri == null) throw new IOException("The media store did not take " + name);
            // The folder prefix applies to assets: folder "sounds" and uri "knock.mp3" give
            // "sounds/knock.mp3".
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;

            // Mode "wt" truncates the existing content, so a shorter sound fully replaces a longer
            // earlier one.
            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new FileInputStream(item.uri);
                    OutputStream out = scoped ? getContentResolver().openOutputStream(soundUri, "wt")
                        : new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            // The default is changed only after the whole copy has succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR");
            reply.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }

        // Added to both replies, whether success or ERROR.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
