package com.garvevik.doorknocking;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");

        try {
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_ALARMS;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File target = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;

            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new FileInputStream(item.uri);
                    OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            String path = target.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // An earlier copy of the same file is replaced.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
            Uri soundUri = getContentResolver().insert(contentUri, values);

            if (soundUri == null) throw new IOException("The media store did not take " + path);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR");
            reply.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
