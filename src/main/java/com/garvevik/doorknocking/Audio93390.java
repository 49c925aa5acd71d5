/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * playback service, with a second bound cache service tracking which tracks are downloaded, queued
 * or playing. On creation the playlist is either built straight from resource arrays or loaded
 * from a saved file by Audio93390_PlaylistManager, whose local broadcasts then replace the
 * playlist, hand it to the playback service and refresh the list. Service broadcasts update the
 * seek bar, the list and a status line. Long-pressing a track offers ringtone, notification and
 * alarm sound entries, which pass through a write-settings and storage permission flow before
 * SetRingtoneService is started. A track-info dialog is filled by background fetch tasks and
 * survives rotation through saved instance state. Playback is stopped when the user leaves the
 * screen but not when the activity is only being recreated for a rotation.
 */
package com.garvevik.doorknocking;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio93390 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
    /**
     * Position of this class's relative name in R.array.activity_000_classes, found once in
     * onCreate; ActivityTitles.getTitle uses it to build fallback share text when no track can be
     * described.
     */
    int activityIndex = -1; // -1 means unknown
    /**
     * Together with pendingItemIndex, this remembers a set-as-sound request while permission
     * dialogs are open: 1 is ringtone, 2 notification sound and 3 alarm sound, matching the
     * context menu group ids. Both go back to -1 when the flow finishes, is declined or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private Playlist playlist;
    private SourceType sourceType = SourceType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A single Toast kept for setRepeatMode, so each new repeat message replaces the text of the
     * same toast instead of creating another one.
     */
    private Toast statusToast = null;
    protected LinearLayoutManager layoutManager;
    private int defaultPositionA = -536870913;
    private int defaultPositionB = -536870913;

    /**
     * True when the playlist comes from a saved file through the playlist manager; it decides
     * whether onStop saves the playlist, whether onRestart reloads it and whether the refresh menu
     * action is offered.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared at
     * the end of onPause; onDestroy and onUserLeaveHint leave playback running while it is true.
     */
    private boolean configChanging;
    /**
     * playbackBound is true only between onServiceConnected and an unbind or disconnect;
     * bindRequested stops onStart and playTrack from binding a second time while a bind is still
     * on its way. onStop clears both so the next onStart binds afresh.
     */
    private boolean playbackBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These flags decide which entries onTrackContextMenu adds and whether onContextItemSelected
     * acts on a chosen entry; a disabled option is ignored there even if selected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;
    /**
     * needRefreshAction keeps the refresh menu item; refreshing remembers a request to show
     * refresh progress made before the menu exists, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private boolean refreshing;

    /**
     * Current phase of the blinking time label driven by progressHider.
     */
    private boolean timeBlinkOn = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi playlistSaveState;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * The track-info dialog's contents live in fields so onPrepareDialog can refill the views and
     * onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved under GettingTrackInfo
     * so a recreated activity can restart the fetch.
     */
    AudioItem pendingInfoItem;
    InfoTask pendingInfoTask;
    /**
     * Compared with a live stream's uri in isNewSource: when they are equal the info dialog is
     * shown with empty metadata and no fetch is started. Saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    private String statusText;
    private int toolbarColor;
    private static boolean unusedFlag = true;
    /**
     * Created while the activity is constructed, so its runnables run on the main thread;
     * background info tasks use it through showTrackInfo to touch dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Screen rotation captured in onCreate; onPause compares it with the current rotation to tell
     * leaving from rotating.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; whichever of
     * onServiceConnected or refreshList runs with both playlist and service available consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared helper used by isParentReachable to decide whether up-navigation is possible.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    /**
     * Runs when the playback service binds: it reconciles the activity's playlist with the one the
     * service already holds and then starts any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The service comes out of the binder's reference; it is checked for null below before
            // the playlist work uses it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playbackBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches ours is adopted, so the list shows the
                // service's instance with its current index; an empty or missing one is replaced
                // by our playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If our playlist is the one the service holds, use the service's instance.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 1 is the same value this activity puts in the PLAYER_TYPE
                        // extras it sends to the service.
                        audioService.playerType = 1;
                        audioService.setKeepPosition(false);

                        // Notify the list adapter that there is a different playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes our playlist as is.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                }

                // If we have an explicit request to play a specific track,
                // do it now.
                if (autoPlayTrack >= 0) {
                    // An explicit AutoPlayTrack request wins over autoPlayPending; the return
                    // skips the play-first-track branch so only one playTrack call is made.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Otherwise a pending auto-play starts from the first track.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            playbackBound = false;
        }
    };

    /**
     * Runs when the cache service binds: it points the service at the shared cache file, merges
     * this activity's own cache file into it and then starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // Same binder unwrapping as the playback connection; cacheBound lets onStop know it
            // must unbind.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Switch the service over to the shared cache file.
            AudioCacheService cacheService = audioCacheService;
            String sharedCacheFilename = "audio_cache.dat";

            // When the service already has a map open on another named file, that map is written
            // out and closed before switching; when a map exists with no file name recorded,
            // selectFile is called with true; with no map at all it is called with false.
            if (sharedCacheFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!sharedCacheFilename.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.selectFile(sharedCacheFilename, true);
                        } else {
                            AudioCacheService.writeCache(cacheService.currentFile, cacheService.cacheMap);
                            cacheService.closeCache(cacheService.currentFile);
                            cacheService.selectFile(sharedCacheFilename, false);
                        }
                    }
                } else {
                    cacheService.selectFile(sharedCacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            AudioCacheService mergeService = audioCacheService;
            String activityCacheFilename = "Audio93390_cache.dat";

            // The merge runs only when this activity's cache file is present and is not already
            // the service's current file; AudioCacheLoader gets the name plus MERGE_AND_DELETE in
            // the intent.
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isNotFound(mergeService, activityCacheFilename)
                    && !activityCacheFilename.equals(mergeService.currentFile)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.doorknocking.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.garvevik.doorknocking.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }

            // The task is created only after the shared file is selected, so it reads the shared
            // cache; its activity field must be set before execute because doInBackground reads
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio93390.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound keeps onStop from unbinding a connection that is already gone;
            // the saved playlist state is dropped with it.
            cacheBound = false;
            playlistSaveState = null;
        }
    };

    // Blinks the current time view.
    private ProgressToggler progressHider = new ProgressToggler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run flips the label: with timeBlinkOn false the view goes INVISIBLE and the
                // flag turns true, so the next run makes it VISIBLE again.
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE :
                    View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // A position of -1 means the service has no position; the bar still receives -1
                // and the label falls back to 0:00.
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    showCurrentTime("0:00");
                }

                // The updater reposts itself only while playing, so the once-a-second loop stops
                // on pause or stop and has to be posted again to resume.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio93390.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track: the title plus any artist, album and year in
     * parentheses, the uri for remote items, or only the uri when there is no title, all wrapped
     * in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Each part counts only when it is non-null and non-empty, so an empty year adds
                // no trailing comma.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title Song, no artist, album Best, year 1999 gives Song (Best, 1999);
                // with all three missing the title stays bare with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;

                        if (hasAlbum) {
                            details += ", " + album;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                // Inside this branch the title is non-empty, so a remote item becomes the title,
                // one space and the uri; local items keep the title alone.
                description = item.isRemote() ?
                    (title.length() > 0 ? title + " " : title) + item.uri :
                    title;
            } else if (item.uri != null && item.uri.length() > 0) {
                // Items with no title fall back to their uri; with neither, the description stays
                // empty inside listening_to.
                description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * First step of the set-as-sound flow when the app may not yet change system settings: it
     * stores the request and explains why, and the positive button opens the system write-settings
     * screen. The result comes back to onActivityResult under request code 50, which continues
     * with requestFileAccess.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Explain to the user why we need to change system settings.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI points the settings screen at this app's own entry.
                            Intent permissionIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(
                                Uri.parse("package:com.garvevik.doorknocking"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        // Negative and any other button end the flow by clearing the pending
                        // request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                // Dismissing the dialog without a button also ends the flow.
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Second step of the set-as-sound flow, run once settings may be written. With storage
     * permission already granted it calls setAsSound at once; otherwise it asks for
     * WRITE_EXTERNAL_STORAGE, after an explanation dialog when the platform asks for a rationale.
     * The request code is the sound code, so onRequestPermissionsResult knows which sound type to
     * set.
     */
    private void requestFileAccess(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // First check if we have permission.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code only
        // clears the pending request.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            return;
        }

        // With no rationale needed the system dialog appears directly; the pending fields stay set
        // until onRequestPermissionsResult clears them.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!showRationale) {
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }

        // Explain to the user why we need to write to storage.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode still holds the requestCode stored on entry,
                            // unless it has been cleared since.
                            ActivityCompat.requestPermissions(Audio93390.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    // Shows a message dialog with a positive and a cancel button.
	private void showPermissionDialog(String message,
	    DialogInterface.OnClickListener okClickListener,
	    DialogInterface.OnCancelListener cancelClickListener) {
		AlertDialog.Builder builder =
		    new AlertDialog.Builder(this).
		        setMessage(message).
		        setPositiveButton(android.R.string.ok, okClickListener);
		// The negative button reuses the positive listener on purpose: that listener's
		// BUTTON_NEGATIVE case is what clears the pending request.
		builder.setNegativeButton(android.R.string.cancel, okClickListener);
		AlertDialog dialog = builder.setOnCancelListener(cancelClickListener).create();
		dialog.show();
	}

    /**
     * Checks each condition for turning a track into a system sound and shows a long toast naming
     * the first that fails: storage not mounted, no playlist, bad index, live stream, or a
     * ringtone on a device without telephony. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int index, final int type) {
        String state = Environment.getExternalStorageState();

        // External storage must be mounted for writing; MEDIA_MOUNTED_READ_ONLY does not count
        // here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range index leaves item null and falls through to the
                // could-not-get-item toast instead of throwing.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.trackType.isLive()) {
                        // A live stream cannot be set as a ringtone,
                        // notification sound or alarm sound.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type depends on telephony; notification and alarm sounds
                    // are allowed on any device.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones do not make sense on devices without telephony.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvevik.doorknocking.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garvevik.doorknocking.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garvevik.doorknocking.SetRingtoneService.RINGTONE_TYPE", type);
                    // The service reports back through RINGTONE_SET and ERROR broadcasts, which
                    // onStart registers SetRingtoneReceiver for.
                    startService(intent);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                soundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setAsSound.
     */
    private String soundTypeName(final int type) {
        String result = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            // Callers in this class pass only the three RingtoneManager types above; any other
            // value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Decides whether a live stream's metadata must be fetched: true for any non-null uri that
     * differs from lastBadHtml, false for a null uri or one equal to it.
     */
    private boolean isNewSource(String url) {
        boolean result = false;

        // Example: with lastBadHtml null, any non-null url returns true; with lastBadHtml equal to
        // the url it returns false.
        if (url != null && (lastBadHtml == null || url.equals(lastBadHtml) == false)) {
            result = true;
        }

        return result;
    }

    // Returns true if the given cached file exists on storage.
    private boolean isCachedFilePresent(String filename) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service turns the name into a full path and the file is checked on storage.
        return audioCacheService != null && filename != null && filename.length() > 0 &&
            new File(audioCacheService.getCachePath(filename)).exists();
    }

    // Shows track info in track info view.
    // N.B. We can be called by background task just before it exits.
    private void showTrackInfo(final AudioItem item,
        final TrackMetadata metadata) {
        // Clearing both first means onSaveInstanceState no longer stores an in-flight request once
        // a fetch has reported back.
        pendingInfoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null) {
            // All dialog and field work is posted to the main thread, since a fetch task may call
            // this from its worker.
            Runnable r = new Runnable() {
                    @Override
                    public final void run() {
                        // The progress dialog is discarded before the info dialog is shown, so the
                        // next request builds a fresh one.
                        removeDialog(3);

                        String shoutcast = "";

                        // TrackMetadata.empty() is compared by reference; any non-empty metadata
                        // adds the stream title and listener statistics.
                        if (metadata == null ||
                                metadata == TrackMetadata.empty()) {
                            trackTitle = item.title;
                        } else {
                            String newline = System.getProperty("line.separator");
                            String title = item.title;
                            String shoutcastTitle = metadata.getStreamTitle();

                            // Example: title Radio with stream title Evening Show becomes Radio, a
                            // blank line, then Evening Show.
                            if (shoutcastTitle.length() > 0) {
                                title += newline + newline + shoutcastTitle;
                            }

                            trackTitle = title;
                            // Status 0 picks the offline string and any other value the online
                            // one; each statistic goes on its own line.
                            shoutcast = getString(
                                (metadata.status == 0 ? R.string.metadata_status_offline :
                                        R.string.metadata_status_online)) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                        }

                        // Metadata on shoutcast streaming formats is unreliable,
                        // so we don't bother showing the fields that go with the
                        // various audio file formats.
                        trackShoutcast = shoutcast;
                        // Artist, album and year are blanked so values from an earlier track never
                        // show up in this dialog.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                        // A fresh info dialog always opens at the top of its scroll view.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog(2) triggers onPrepareDialog, which copies these fields into
                        // the views.
                        showDialog(2);
                    }
                };
            mainHandler.post(r);
        }
    }

    /**
     * Applies a repeat mode to the service, the current playlist and the stored preference, then
     * shows the message as a toast when one is given; menu selections pass null and get no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update current playlist's fields.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Persist setting.
        SharedPreferences p = getSharedPreferences("com.garvevik.doorknocking.SoundBoardActivity",
                Context.MODE_PRIVATE);

        // The preference file is named, not activity-private, so getRepeatMode reads the same
        // REPEAT_MODE value back.
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();

            if (editor != null) {
                // The enum's name is stored, matching the valueOf call in getRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Notify the user.
        if (message != null && message.length() > 0) {
            // The toast is created on first use and then reused for later messages.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; without a menu item yet, refreshing
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            // The menu item may not exist yet; start as soon as
            // onCreateOptionsMenu is called.
            refreshing = true;
        }
    }

    /**
     * Collapsing is skipped without a menu item, but the deferred request is cancelled in either
     * case.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    /**
     * Write-settings permission is checked at runtime only from Android 6.0 (API 23) on; older
     * versions report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Asks Audio93390_PlaylistManager to save the playlist to Audio93390_playlist.json; the
     * playlist itself goes through the static setCurrentPlaylist and only the file name goes in
     * the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.doorknocking.Audio93390.PlaylistManager.action.SAVE",
            null, this, Audio93390_PlaylistManager.class);
        intent.putExtra("com.garvevik.doorknocking.PlaylistManager.extra.FILENAME",
            "Audio93390_playlist.json");
        // Set before startService so the playlist is already in place when the SAVE intent
        // arrives.
        Audio93390_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is absent; valueOf expects a
     * name written by setRepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences p = getSharedPreferences("com.garvevik.doorknocking.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (p != null) {
            result = Playlist.RepeatMode.valueOf(p.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The playlist, the service and finally OFF are consulted only when no value could be
        // read.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Supplies the shuffle mode that expandPlaylist, onCreate and the playlist-manager receiver
     * stamp onto each new playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from this activity's resource arrays and
     * save it afterwards. The result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with
     * ERROR_EXPANDING, and both hide the refresh progress shown at the end.
     */
    private void expandPlaylist() {
        // Request that the Audio93390_PlaylistManager expand the playlist.
        Intent intent = new Intent("com.garvevik.doorknocking.Audio93390.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio93390_PlaylistManager.class);

        // The expander carries only identity, ordering, modes and class name; tracks come from the
        // resource arrays named in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio93390/playlist_524821_377952_93390";
        expander.ordering = Playlist.Ordering.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Hand the playlist to the manager.
        Audio93390_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids go in the intent rather than the arrays, so the manager reads the four
        // parallel arrays of files, titles, descriptions and types itself.
        intent.putExtra("com.garvevik.doorknocking.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio93390_track_files);
        intent.putExtra("com.garvevik.doorknocking.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio93390_track_titles);
        intent.putExtra("com.garvevik.doorknocking.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio93390_track_descriptions);
        intent.putExtra("com.garvevik.doorknocking.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio93390_track_types);
        intent.putExtra("com.garvevik.doorknocking.PlaylistManager.extra.FILENAME",
            "Audio93390_playlist.json");

        // When we get the expanded playlist result, save it too.
        intent.putExtra("com.garvevik.doorknocking.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown even before the menu exists, thanks to the deferred refreshing flag.
        showRefreshing();
    }

    /**
     * Asks the playlist manager to load the saved playlist file; success arrives as
     * PLAYLIST_LOADED and a missing file as PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        // Load the playlist saved in a file.
        Intent intent = new Intent("com.garvevik.doorknocking.Audio93390.PlaylistManager.action.LOAD",
            null, this, Audio93390_PlaylistManager.class);
        intent.putExtra("com.garvevik.doorknocking.PlaylistManager.extra.FILENAME",
            "Audio93390_playlist.json");
        // Callers pass 86400000 (24 × 60 × 60 × 1000 ms, one day) or 0.
        intent.putExtra("com.garvevik.doorknocking.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMillis);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping the
    // service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist class state is made ready before the field-by-field comparison below.
                Playlist.ensureLoaded();
                Playlist current = playlist;
                boolean same;

                // The comparison asks whether the activity's playlist already is the service's
                // playlist, either the same instance or equal in every listed field.
                if (current != servicePlaylist) {
                    same = current instanceof Playlist
                        && EqualityHelper.areEqual(servicePlaylist.ordering, current.ordering)
                        && EqualityHelper.areEqual(servicePlaylist.id, current.id)
                        && EqualityHelper.areEqual(servicePlaylist.title, current.title)
                        && EqualityHelper.areEqual(servicePlaylist.folder, current.folder)
                        && EqualityHelper.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                        && EqualityHelper.areEqual(servicePlaylist.description, current.description)
                        && EqualityHelper.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                        && EqualityHelper.areEqual(servicePlaylist.imageUri, current.imageUri)
                        && EqualityHelper.areEqual(servicePlaylist.items, current.items)
                        && EqualityHelper.areEqual(servicePlaylist.className, current.className);
                } else {
                    same = true;
                }

                // When they differ, the new playlist goes to the service only if the service's
                // playlist matches it; otherwise the method returns and the service keeps its own.
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when it still points at the item the
                    // service is playing; otherwise the playing item is looked up in the new
                    // playlist.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.sameSource(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null) {
                            // Look for the service's track in the new playlist.
                            if (newPlaylist.items != null) {
                                // First pass looks for an item equal to the playing one.
                                int size = newPlaylist.items.size();

                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            String uri = currentItem.uri;

                            // Second pass compares uris ignoring case. Example: the service plays
                            // Track.MP3 and the new playlist has track.mp3 at position 4, so index
                            // becomes 4.
                            if (index == -1 && newPlaylist.items != null && uri != null) {
                                int size = newPlaylist.items.size();

                                for (int i = 0; i < size; i++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Resume state moves to the new playlist whether or not the current index changed.
                newPlaylist.resumeState = audioService.getResumeState();
            }

            // With no service playlist at all, the new one is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    // Updates list with contents of selected playlist.
    private void refreshList() {
        // Called before onCreate has found the view, this does nothing.
        if (recyclerView == null) return;

        // The adapter is built once and afterwards only handed the new playlist, which keeps the
        // RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position comes from the activity-private listIndex preference written by
        // saveListPosition, defaulting to the top.
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);

        if (p != null) {
            int lastViewposition = p.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastViewposition);
            }
        }

        // Auto-play needs both a playlist and a bound service; otherwise the request stays for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());

                // A track starts only if the service is stopped, or paused on another playlist, so
                // a paused track of this playlist is not restarted.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }

                // The explicit request is consumed even when nothing was started.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing left to do.
                if (!autoPlayPending) return;
                boolean matches = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    // Asks media service to start playing given playlist.
    private void playTrack(final int index) {
        // Setting the index first makes the list and the service agree on the selected track
        // before playback starts.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter's playlist; with no adapter, no adapter playlist or
        // no item at that index, nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
            (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;

        if (item == null) return;

        if (audioService != null) {
            // The service takes this playlist on every play, so a tap always switches it to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setKeepPosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.garvevik.doorknocking.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so showStatusText looks the title view up again on its next call.
            trackTitleView = null;

            // Binding with the play intent restores the connection if it was dropped.
            if (!playbackBound) {
                bindRequested = true;
                bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Treats the device as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        // Starts at GSM so a missing TelephonyManager counts as telephony.
        int phoneType = TelephonyManager.PHONE_TYPE_GSM;

        TelephonyManager mgr = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);

        if (mgr != null) {
            phoneType = mgr.getPhoneType();
        }

        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    // A BroadcastReceiver that handles SetRingtoneService events.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garvevik.doorknocking.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvevik.doorknocking.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // A BroadcastReceiver that handles AudioService events.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If playlist shown in activity isn't current playlist,
            // then we don't do anything based on the intent.
            if (isPlayingPlaylist() == false) return;

            // A state change may alter any row's icon, so the whole list is redrawn.
            if ("com.garvevik.doorknocking.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvevik.doorknocking.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in milliseconds under SEEK_POSITION, defaulting to 0, and
                // goes into both the bar and the time label.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.garvevik.doorknocking.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    showCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.garvevik.doorknocking.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvevik.doorknocking.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvevik.doorknocking.broadcast.ERROR".equals(action)) {
                // Errors show in the track title line through showStatusText, which also keeps the
                // text for instance state.
                String message = intent.getStringExtra("com.garvevik.doorknocking.extra.ERROR_MESSAGE");

                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    // Handles AudioCacheService broadcasted intents.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handles Audio93390_PlaylistManager broadcasted intents.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A loaded playlist replaces the current one: the service is told about it, the list
            // is redrawn and the playlist is saved again.
            if ("com.garvevik.doorknocking.Audio93390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is computed before the playlist field is replaced, because it compares
                // the service with the old playlist; a service with no playlist also counts.
                boolean isPlaying = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist, not
                // through the intent.
                Playlist loadedPlaylist = Audio93390_PlaylistManager.getCurrentPlaylist();

                // Repeat and shuffle modes are taken from the activity, not from the file, so a
                // user's choice survives a reload.
                if (loadedPlaylist != null) {
                    // Preserve modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before refreshList so any auto-play there sees the service already
                    // holding the new playlist.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // When the service was on this playlist, it takes the new instance again after
                    // syncing.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.garvevik.doorknocking.Audio93390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist! Let's create the playlist from resources.
                expandPlaylist();
            } else if ("com.garvevik.doorknocking.Audio93390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, except no save is started here
                // because expandPlaylist already asked the manager to save after expanding.
                boolean isPlaying = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio93390_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Preserve modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Progress shown by expandPlaylist ends here, even when the manager returned no
                // playlist.
                hideRefreshing();
            } else if ("com.garvevik.doorknocking.Audio93390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvevik.doorknocking.Audio93390.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvevik.doorknocking.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status string must be a PlaylistStatus name; only ERROR_EXPANDING
                    // changes anything, by ending the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds the cache service each time the activity starts and the playback service unless a bind
     * is connected or pending, then registers the three local receivers. Each receiver field is
     * null after onStop, so a restart registers each one exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getSourceType(this);
        seekBar = findViewById(R.id.seek_bar);
        // The cache binding is dropped in onStop, so each start binds it again and triggers a new
        // CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (playbackBound == false && bindRequested == false) {
            bindRequested = true;
            // The START action and PLAYER_TYPE 1 travel in the bind intent.
            Intent intent = new Intent("com.garvevik.doorknocking.soundboard.action.START",
                null, this, SoundboardService.class);
            intent.putExtra("com.garvevik.doorknocking.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection,
                Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action AudioServiceReceiver checks; CATEGORY_DEFAULT is added to
        // each filter.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.doorknocking.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.doorknocking.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.doorknocking.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.doorknocking.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.doorknocking.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.doorknocking.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.doorknocking.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.doorknocking.Audio93390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.doorknocking.Audio93390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.doorknocking.Audio93390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.doorknocking.Audio93390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.doorknocking.Audio93390.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looked up
     * lazily because playTrack and onStop clear the cached view.
     */
    private void showStatusText(final String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Caches the time label on first use; progressUpdater and POSITION_CHANGED both write through
     * here.
     */
    private void showCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache sync, unbinds
     * both services and unregisters every receiver, so nothing reaches the activity while it is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio93390_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling with interruption lets the task's loop stop at the next isCancelled check;
        // onPostExecute then skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // bindRequested is cleared with playbackBound so the next onStart binds again.
        if (playbackBound) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped; showStatusText finds the title again and onStart looks up
        // the seek bar again.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is collapsed and the deferred request cleared.
        hideRefreshing();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch colour of -1 is treated as no colour and leaves toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        if (swatchColor != -1) toolbarColor = swatchColor;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93390_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Returns the same class list onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canNavigateUp(this, "material");
    }

    // Returns true if the selected playlist is the playlist the service is
    // using. The named playlist may or may not be playing.
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }

    /**
     * On returning to the activity, an expandable playlist is refreshed from the manager's last
     * recorded status: EXPANDED expands again and SAVED reloads a file up to one day old; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio93390_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Sets up the list, restores saved dialog and status state, reads the auto-play request and
     * obtains a playlist: from the playlist manager when the playlist is expandable, or built
     * directly from resource arrays otherwise. It also records the screen rotation used by
     * onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio93390_activity_title);
        // The RecyclerView and layout manager must exist before refreshList, which both scroll and
        // set the adapter.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in R.array.activity_000_classes, whose entries are relative to the
        // package. For example, "Audio93390" matches when prefixed with
        // "com.garvevik.doorknocking.". It stays -1 if absent.
        if (activityIndex == -1) {
            // Find our activity index.
            String[] allClassNames =
                    getResources().getStringArray(R.array.activity_000_classes);
            // Full class name, compared against package prefix plus each relative entry.
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = 0;
            int foundIndex = -1;

            for (String className : allClassNames) {
                if (name.equals(prefix + className)) {
                    foundIndex = index;
                    break;
                }

                ++index;
            }

            this.activityIndex = foundIndex;
        }

        boolean restoringTrackInfo = false;

        // Restore from orientation change.
        if (savedInstanceState != null) {
            // Rotation restore: the track-info dialog fields and the pending fetch item come back,
            // and restoringTrackInfo notes that either a dialog was showing or a fetch was
            // running.
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored text is shown at once in the title line.
            if (statusText != null) showStatusText(statusText);

            // Refresh flags return so onCreateOptionsMenu rebuilds the same menu and progress
            // state.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play comes only from the launching intent, -1 when absent.
        Intent intent = getIntent();

        // Get which track to auto-play.
        if (intent != null) {
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Auto-play of the first track is off at creation.
        autoPlayPending = false;

        // When the manager is not already loading, this activity starts its own load or builds its
        // playlist; a load already in progress from an earlier instance is left to finish and
        // report through broadcasts.
        if (!Audio93390_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no dialog showing and none being restored the maximum age is
                // 86400000 ms (one day); if either is true, 0 is passed.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ?
                    86400000L :
                    0L);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays, and
                // refreshList shows it at once.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.id = "Audio93390/playlist_524821_377952_93390";
                expander.state = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                Resources resources = getResources();
                expander.setTracks(
                    resources.getStringArray(R.array.Audio93390_track_files),
                    resources.getStringArray(R.array.Audio93390_track_titles),
                    resources.getStringArray(R.array.Audio93390_track_descriptions),
                    resources.getStringArray(R.array.Audio93390_track_types)
                );
                expander.ordering = Playlist.Ordering.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is read again; after rotation it already came
            // from saved state.
            if (savedInstanceState == null) {
                // Since we're loading a playlist from a file, we know it is expandable.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Progress reappears if the manager is in the middle of an expansion.
            if (Audio93390_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Save original rotation so onPause can tell a rotation from leaving.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();

        // Stored so onPause can compare rotations.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public final void onTrackClick(final int index) {
        // Negative indices are ignored.
        if (index < 0) return;
        playTrack(index);
    }

    @Override
    public final void onTrackContextMenu(final ContextMenu menu, final int index) {
        // No menu is built for an invalid index or without a playlist.
        if (playlist == null || playlist.isValidIndex(index) == false) return;
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The group id is the action code and the item id is the track index;
        // onContextItemSelected reads both. The ringtone entry is left out on devices without
        // telephony.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, index, 0,
                R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, index, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, index, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, index, 0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        // Play sends the playlist's current index, or 0 with no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playIntent.putExtra("com.garvevik.doorknocking.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.garvevik.doorknocking.extra.PLAYER_TYPE", 1);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise only the
            // playlist's cursor moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass()));
            } else if (playlist != null) {
                // Advance.MANUAL marks this as a user step rather than an automatic one.
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the chosen track action by group id. Any id from 1 to 19 that is handled returns true,
     * also when its preconditions fail and nothing is done; other groups and entries without a
     * track go to the parent.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the selected track's index.
        int track = item.getItemId();

        // Entries without a track index carry -1 and belong to the parent.
        if (track == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneOption == false) break;

                // Write-settings permission is checked first: if granted, the flow goes straight
                // to storage permission; otherwise it starts at the settings screen and continues
                // in onActivityResult.
                if (canWriteSettings()) {
                    // Request permission to access file and configure ringtone.
                    requestFileAccess(1, track);
                } else {
                    // Request permission to configure ringtone.
                    requestWriteSettings(1, track);
                }

                return true;
            case 2:
                if (showNotificationOption == false) break;

                if (canWriteSettings()) {
                    requestFileAccess(2, track);
                } else {
                    requestWriteSettings(2, track);
                }

                return true;
            case 3:
                if (showAlarmOption == false) break;

                if (canWriteSettings()) {
                    requestFileAccess(3, track);
                } else {
                    requestWriteSettings(3, track);
                }

                return true;
            case 4: {
                if (showShareOption == false) break;
                // Sharing uses describeItem, falling back to the activity title when the
                // description is empty.
                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);

                    if (selectedItem != null) {
                        String description = describeItem(selectedItem);

                        if (description.length() == 0) {
                            description = getString(R.string.listening_to,
                                ActivityTitles.getTitle(this, activityIndex));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }

                return true;
            }
            case 6:
                // Storing the item and showing progress dialog 3 starts the fetch in
                // onPrepareDialog.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);

                    if (selectedItem != null) {
                        pendingInfoItem = selectedItem;
                        showDialog(3);
                    }
                }

                return true;
            // Download, then play: the play intent is wrapped in a PendingIntent that the cache
            // service fires when the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);

                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.trackType.isLive()) {
                        // Download the track and start playing it when the
                        // download completes.
                        int requestId = PendingIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent names the playlist id and the manager's action prefix,
                        // and carries a PendingIntent for loading the saved playlist.
                        Intent autoPlayIntent = new Intent(
                            "com.garvevik.doorknocking.audio.action.PLAY",
                            null, this,
                            AudioService.class);
                        autoPlayIntent.putExtra("com.garvevik.doorknocking.extra.TRACK_INDEX", track);
                        autoPlayIntent.putExtra("com.garvevik.doorknocking.extra.PLAYER_TYPE", 1);

                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.garvevik.doorknocking.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        autoPlayIntent.putExtra("com.garvevik.doorknocking.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio93390_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.garvevik.doorknocking.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio93390_PlaylistManager.createLoadIntent(
                            this, "Audio93390_playlist.json");
                        // Each PendingIntent gets its own request code from PendingIdGenerator so
                        // the two are not merged with each other or with earlier requests.
                        autoPlayIntent.putExtra("com.garvevik.doorknocking.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestId,
                                autoPlayIntent,
                                0);

                        // Without a PendingIntent no download is started.
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts it with the same AUTOPLAY_INTENT.
                        if (audioCacheService != null) {
                            audioCacheService.downloadViaIntent(selectedItem.uri,
                                    false,
                                    true,
                                    pendingIntent);
                        } else {
                            // Start the AudioCacheService to kick off the download.
                            Intent downloadIntent = new Intent(
                                "com.garvevik.doorknocking.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.garvevik.doorknocking.extra.FROM_URI",
                                selectedItem.uri);
                            downloadIntent.putExtra("com.garvevik.doorknocking.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garvevik.doorknocking.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                            startService(downloadIntent);
                        }
                    }
                }

                return true;
            // Download only: the same direct call or DOWNLOAD intent, with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);

                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.trackType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            // Start the AudioCacheService to kick off the download.
                            Intent downloadIntent = new Intent(
                                    "com.garvevik.doorknocking.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.garvevik.doorknocking.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.garvevik.doorknocking.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                return true;
            case 13:
                // Cancelling needs the bound cache service to read the item's status.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(track);

                    if (selectedItem != null) {
                        // Cancel the download if it is queued or running.
                        AudioCacheService cacheService = audioCacheService;
                        String uri = selectedItem.uri;

                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);

                            // Only QUEUED or DOWNLOADING items are cancelled; the intent goes to
                            // FileDownloader with the uri, the current time and the service's
                            // current cache file name.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.garvevik.doorknocking.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.garvevik.doorknocking.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.garvevik.doorknocking.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.garvevik.doorknocking.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }

                return true;
            // Both groups simply play the selected track.
            case 14:
            case 15:
                playTrack(track);
                return true;
            case 16:
                // Let the service handle the call if we're playing our playlist.
                if (audioService != null && isPlayingPlaylist() && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(pauseIntent);
                }

                return true;
            // Pause (16) and stop (17) reach the service only when the selected track is the
            // current track of the playlist the service is playing.
            case 17:
                // Let the service handle the call if we're playing our playlist.
                if (audioService != null && isPlayingPlaylist() && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                    startService(stopIntent);
                }

                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean didReset = false;

                    // The current track of the service's playlist gets its playback position reset
                    // as well as its stored progress; any other track only has its progress set to
                    // 0 in the cache.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 1;
                        audioService.setKeepPosition(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                        }

                        didReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(track), 0);
                        didReset = true;
                    }

                    // Several rows may show progress, so the whole list is redrawn.
                    if (didReset) {
                        // Update all list icons, potentially more than one.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);

                    if (selectedItem != null) {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.garvevik.doorknocking.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.garvevik.doorknocking.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached when a disabled ringtone, notification, alarm or share option breaks out of the
        // switch.
        return true;
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 shows progress while the info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                final int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // restored after rotation.
                                showingTrackInfo = false;
                            }
                        }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch and discards the managed dialog, so the next
                // showDialog(3) builds and prepares a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                result = pd;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    // Updates a dialog's views with data from current state before it is shown.
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Nothing is filled in unless the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo == false || trackInfoView == null) return;
                TextView title = trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    // An empty or null title shows the track_has_no_title string.
                    title.setText(trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle :
                        getString(R.string.track_has_no_title));
                }

                // Show artist if we have one.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, divider line and text only when its text is non-empty, and is GONE
                // otherwise.
                boolean showArtist = trackArtist != null && trackArtist.length() > 0;

                if (showArtist) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Show album if we have one.
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                boolean showAlbum = trackAlbum != null && trackAlbum.length() > 0;

                if (showAlbum) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Show year if we have one.
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                boolean showYear = trackYear != null && trackYear.length() > 0;

                if (showYear) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Show Shoutcast metadata if we have it.
                View shoutcastHeadingView = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                boolean showShoutcast = trackShoutcast != null && trackShoutcast.length() > 0;

                if (showShoutcast) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Show description if we have it.
                View descriptionHeadingView = trackInfoView.findViewById(
                    R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                boolean showDescription = trackDescription != null && trackDescription.length() > 0;

                if (showDescription) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; restoring it earlier
                            // would have no content height to scroll within.
                            scrollView.post(new Runnable()
                                { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            case 3:
                // Preparing dialog 3 starts the background fetch for pendingInfoItem.
                final AudioItem item = pendingInfoItem;

                // Without an item the progress dialog is removed by a posted runnable, after
                // preparation returns.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                if (item.trackType.isLive()) {
                    // A live stream's metadata is fetched only for a new source; a uri equal to
                    // lastBadHtml shows the dialog with empty metadata at once.
                    if (isNewSource(item.uri)) {
                        // Fetch the stream's metadata in the background.
                        pendingInfoItem = item;
                        InfoTask.PostAction postAction = new InfoTask.PostAction() {
                            @Override
                            public void run(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(postAction);
                        pendingInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-live items read their info either from an asset file descriptor or, for
                    // other uris, through TrackInfoAssetTask.
                    pendingInfoItem = item;
                    InfoTask.PostAction postAction = new InfoTask.PostAction() {
                        @Override
                        public void run(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask fetchTask = new AssetInfoTask(postAction);
                        pendingInfoTask = fetchTask;

                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // Example: folder sounds with uri a.mp3 opens sounds/a.mp3; an empty
                            // or null folder opens a.mp3.
                            String path = folder != null && !"".equals(folder) ?
                                folder + "/" + filename :
                                filename;

                            fetchTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // A missing asset clears the pending request and removes the progress
                            // dialog, so no info dialog appears.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoAssetTask fetchTask = new TrackInfoAssetTask(postAction);
                        pendingInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Checks the repeat submenu entry for the stored mode; any mode other than ONE_TRACK or
        // ALL_TRACKS checks the off entry.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idInGroup = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        idInGroup = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idInGroup = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(idInGroup);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflates the soundboard menu, then removes the share and refresh entries this activity
        // does not want.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show the share icon in the action bar instead of the overflow menu.
        if (showShareAction) {
            // Share stays in the menu only when showShareAction is set, shown as an action-bar
            // icon.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; any progress requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) showRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent's three-argument overload finishes menu setup on the already inflated menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout once the delayed load fires.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles share, repeat, stop, refresh and go-to-current-track; shuffle entries and anything
     * else not consumed go to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed = false;
        int itemId = item.getItemId();

        if (itemId == R.id.share) {
            String description = "";

            // With a track in the service, the share text uses its now-playing text unless it is
            // the no_track placeholder, and appends the uri of a remote item.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 &&
                        title.equals(getString(R.string.no_track)) == false) {
                    description = getString(R.string.listening_to, title);
                }

                // Explicitly add URL if playing a stream.
                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the playlist's current item is described instead.
                description = describeItem(playlist.getCurrentItem());
            }

            // Empty text falls back to listening to the activity's title.
            if (description.length() == 0) {
                description = getString(R.string.listening_to,
                    ActivityTitles.getTitle(this, activityIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            consumed = true;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat entries are consumed only when a playlist exists.
            consumed = playlist != null;
            if (consumed) setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else if (itemId == R.id.repeat_mode_single) {
            consumed = playlist != null;
            if (consumed) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else if (itemId == R.id.repeat_mode_all) {
            consumed = playlist != null;
            if (consumed) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle changes are left to the parent.
            consumed = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            // Shuffle changes are left to the parent.
            consumed = false;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }

            consumed = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved first so refreshList restores it after the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            consumed = true;
        } else if (itemId == R.id.goto_current_track) {
            // This entry only shows a toast.
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            consumed = true;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Stores the first fully visible row in the activity-private listIndex preference read by
     * refreshList.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int position = firstVisibleItemPosition != -1 ?
                firstVisibleItemPosition : 0;
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);

            if (p != null) {
                SharedPreferences.Editor editor = p.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An info fetch in progress is saved so onCreate restores the request.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read live only while the info dialog is up; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Every key written here is read back in onCreate under the same name.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (audioService != null) {
            // Playback stops when the activity is destroyed for good, but not during a
            // configuration change.
            if (!configChanging && audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
        }

        // A running info fetch is cancelled, and the service reference dropped, before the
        // activity goes away.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop playback when leaving, but not when merely rotating.
        if (audioService != null && audioService.isPlaying()) {
            // Rotation unchanged since onCreate means the activity is being left, so playback
            // stops. Example: created at ROTATION_0 and paused at ROTATION_90 keeps playing;
            // paused at ROTATION_0 stops.
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

            if (display != null) {
                int currentRotation = display.getRotation();

                if (displayRotation == currentRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        // The list position is saved on every pause.
        saveListPosition();
        // Cleared here so a later, unrelated destroy or leave stops playback again.
        configChanging = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Restart setting ringtone process by requesting storage permission.
                if (pendingRequestCode != -1 &&
                        pendingItemIndex != -1) {
                    // With settings permission granted, the stored request moves on to the storage
                    // permission step.
                    requestFileAccess(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Still no settings permission, so the request is dropped.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types; a grant sets the stored track as that sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change so playback is not stopped.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or another app stops playback, unless a configuration change is
        // under way.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Brings the cache entries of the playlist's tracks in line with the
    // files on storage and the service's playback state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the activity through
         * it.
         */
        Audio93390 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist and corrects each track's cache entry: downloaded flags are matched
         * to files on storage, queued downloads are restarted when online, and playing states are
         * matched to what the service is doing. Returns true when any entry was changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatedAny = false;

            if (currentPlaylist != null &&
                activity.audioCacheService != null) {
                // Mounted read-only still counts as readable, since only file presence is checked.
                String state = Environment.getExternalStorageState();
                boolean externalStorageReadable =
                    Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean hasConnection = ConnectionGate.isConnected();

                if (activity.audioService != null) {
                    boolean playingOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist an empty item is used, so no track
                    // here counts as playing.
                    AudioItem audioItem = playingOurPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // The loop also ends early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track == null) continue;

                        String filename = track.uri;

                        boolean thisIsPlayingTrack = false;

                        // Tracks are matched on normalised uris ignoring case.
                        if (audioItem != null &&
                                track.uri != null &&
                                audioItem.uri != null) {
                            thisIsPlayingTrack =
                                AudioItem.normalizeUri(track.uri).equalsIgnoreCase(
                                AudioItem.normalizeUri(audioItem.uri));
                        }

                        // If AudioCacheService does not have this entry, then
                        // there is nothing to sync.
                        if (activity.audioCacheService.isAvailable(filename)) {
                            CacheItem item =
                                activity.audioCacheService.getItem(filename);

                            // A cached flag whose file is unreadable or missing is cleared.
                            if (item.cached) {
                                if (!(externalStorageReadable && activity.isCachedFilePresent(item.localFile))) {
                                    activity.audioCacheService.setFlag(filename, false);
                                    updatedAny = true;
                                }
                            } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                // A DOWNLOADED entry without the flag regains it if the file is
                                // present, or falls back to NONE when the file is gone.
                                if (externalStorageReadable && activity.isCachedFilePresent(item.localFile)) {
                                    activity.audioCacheService.setFlag(filename, true);
                                } else {
                                    // The file is gone.
                                    activity.audioCacheService.setStatus(filename,
                                        CacheItem.Status.NONE);
                                }

                                updatedAny = true;
                            }

                            CacheItem.Status status = item.status;

                            // With a connection, queued downloads are restarted for downloadable,
                            // non-live tracks; this does not set updatedAny.
                            if (hasConnection &&
                                status == CacheItem.Status.QUEUED) {
                                // Restart queued downloads.
                                if (track.isDownloadable() &&
                                        !track.trackType.isLive()) {
                                    activity.audioCacheService.download(
                                        track.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING ||
                                status == CacheItem.Status.STREAMING) &&
                                (!playingOurPlaylist || !thisIsPlayingTrack)) {
                                // Get rid of any progress still marked as playing.
                                activity.audioCacheService.setStatus(filename,
                                    CacheItem.Status.STOPPED);
                                updatedAny = true;
                            }
                        }

                        // If the AudioService is playing or paused the
                        // current track, update its status.
                        if (playingOurPlaylist &&
                            thisIsPlayingTrack) {
                            // The playing track's status becomes STREAMING, PLAYING or PAUSED from
                            // the service's state; when it is neither playing nor paused, continue
                            // skips the update.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(filename,
                                        CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(filename,
                                        CacheItem.Status.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(filename,
                                    CacheItem.Status.PAUSED);
                            } else {
                                continue;
                            }

                            updatedAny = true;
                        }
                    }
                } else {
                    // Without a playback service only the flag and file checks run.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track == null) continue;

                        String filename = track.uri;

                        if (activity.audioCacheService.isAvailable(filename)) {
                            CacheItem item =
                                activity.audioCacheService.getItem(filename);

                            // A flagged entry whose file is readable needs no change.
                            if (item.cached) {
                                if (externalStorageReadable && activity.isCachedFilePresent(item.localFile)) {
                                    continue;
                                }

                                activity.audioCacheService.setFlag(filename, false);
                            } else {
                                // Unflagged entries are checked only when marked DOWNLOADED.
                                if (item.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }

                                if (externalStorageReadable && activity.isCachedFilePresent(item.localFile)) {
                                    activity.audioCacheService.setFlag(filename, true);
                                } else {
                                    // The file is gone.
                                    activity.audioCacheService.setStatus(filename,
                                        CacheItem.Status.NONE);
                                }
                            }

                            updatedAny = true;
                        }
                    }
                }
            }

            return updatedAny;
        }

        @Override
        protected final void onPostExecute(Boolean updatedAny) {
            // The list is redrawn only for an uncancelled run that changed something while the
            // view still exists.
            if (!isCancelled() && updatedAny &&
                activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
