/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome to the app through local broadcasts. A load reads a file through Playlist.PlaylistFile,
 * rejects it when it is older than the allowed age, and keeps the result in a static current
 * playlist. An expand rebuilds that current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it. A save writes the current playlist to a private
 * app file. Progress is kept in a volatile status field that is mirrored into shared preferences,
 * which the static helpers read. Cancellation arrives on the main thread through onStartCommand
 * while a job runs on the worker.
 */
package com.garvevik.doorknocking;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93390_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. It is written by successful loads and
     * expands and by setCurrentPlaylist, and it is read as the input of expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value stored in preferences by setStatus. Broadcasts copy its name into
     * EXTRA_STATUS, so setStatus must run before each broadcast that reports a result.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing in the shown code clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever PlaylistFile was last created, for a load or for a save, so that cancel and
     * onDestroy can reach the job in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    public static final String ACTION_PREFIX = "com.garvevik.doorknocking.Audio93390.PlaylistManager.";

    private static final String PREF_PREFIX = "com.garvevik.doorknocking.Audio93390.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.garvevik.doorknocking.PlaylistManager.extra.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns the age check off in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Each of these four extras must hold the id of a string-array resource, because expand passes
     * them straight to getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public Audio93390_PlaylistManager() {
        super("Audio93390_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, which turns the age check off. This differs from the
     * one-day default that applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename){
        final Intent intent = new Intent(Audio93390_PlaylistManager.ACTION_LOAD,
                null, context, Audio93390_PlaylistManager.class);
        intent.putExtra(Audio93390_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio93390_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not end FAILED, and passes the
     * age check. The time is read before loadFrom, so the age counts from the start of the load.
     * Example: now=10,000 and createdTimestamp=4,000 give an age of 6,000. With maxAge 5,000 this
     * returns null as STALE, and with maxAge 0 it returns the playlist. A negative age, meaning
     * the file is stamped in the future, fails whenever maxAge is above zero. When it returns null
     * through cancellation or a FAILED state without an exception, status is left as the caller
     * set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.loadFrom(this, filename);
                if ((! loader.isCancelled()) && (loader.state != Playlist.PlaylistFile.FileState.FAILED)) {
                    final long age = now - loader.createdTimestamp;
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        final Playlist playlist = new Playlist(loader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist as
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reports EXPANDING as loading too, and isSaving below does the same, because an expand can
     * end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus loaderStatus = readStatus(contextWrapper);
        return (loaderStatus == PlaylistStatus.LOADING ||
                loaderStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus loaderStatus = readStatus(contextWrapper);
        return (loaderStatus == PlaylistStatus.SAVING ||
                loaderStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus loaderStatus = readStatus(contextWrapper);
        return (loaderStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet. Any stored value must be a
     * PlaylistStatus name as written by setStatus, since valueOf accepts nothing else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREF_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            statusValue = PlaylistStatus.valueOf(
                    preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusValue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so onCreate must have run before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // The filename is null or empty here, so the error broadcast carries only the
                // status, because broadcastError drops a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load and overrides its result. Even a loaded
                // playlist is not stored or announced when the flag, the loader or an earlier
                // expander shows a cancel.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Here EXTRA_STATUS tells receivers the reason, such as STALE, NOT_FOUND or
                // ERROR_LOADING, or LOADING when the loader failed without throwing.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast goes out, so a receiver that
                    // calls getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the current playlist, so a replacement made during the
                // expansion does not change which playlist gets expanded.
                final Playlist playlist = currentPlaylist;
                final String playlistId = (playlist != null ? playlist.id : null);
                final String[] files, titles, descriptions, types;
                Playlist expandedPlaylist = null;
                {
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    final Resources resources = getResources();
                    // Requires the flag to be true and the filename not to be empty. A null
                    // filename still gets through here, but savePlaylist then reports it as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Nothing to expand, so playlistId is null and the error broadcast carries
                    // only the status.
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resources != null) {
                        // Stored in the field so that onStartCommand can cancel it in the middle
                        // of an expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            files = resources.getStringArray(fileResId);
                            titles = resources.getStringArray(titleResId);
                            descriptions = resources.getStringArray(descriptionResId);
                            types = resources.getStringArray(typeResId);
                            // These fields are copied from the source playlist, so the expanded
                            // playlist keeps its dates, description and metadata.
                            expander.created = playlist.created;
                            expander.updated = playlist.updated;
                            expander.description = playlist.description;
                            expander.metadata = playlist.metadata;
                            expandedPlaylist = expander.expand(files, titles, descriptions, types)
                                    .build();
                        }
                    }

                    // A cancel received during expand() discards whatever it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // On success, the status becomes EXPANDED, AudioService is told, the current
                    // playlist is replaced and its new id is broadcast. The optional save that
                    // follows moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at the moment the intent is handled, and
                // savePlaylist sets SAVING again after its checks pass.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio93390_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping without a start id ends the service outright, so intents still queued
                // behind the current one are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader whose write is under way is left alone when the service status is SAVING.
        // Otherwise a loader that is still loading or saving is marked cancelled so it can stop.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistFile.FileState.LOADING
                    || loader.state == Playlist.PlaylistFile.FileState.SAVING) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Writes to a private file in the app's files directory and replaces any earlier file with the
     * same name. A null playlist or a null or empty name is reported as ERROR_SAVING before
     * anything is written.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so cancel and onDestroy act on this save rather than on an
        // earlier load.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.state = Playlist.PlaylistFile.FileState.SAVING;
            DataOutputStream os = null;
            try {
                os = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(saveFilename, Context.MODE_PRIVATE)));
                loader.saveTo(os);
                loader.state = Playlist.PlaylistFile.FileState.FINISHED;
            } catch (IOException e) {
                loader.state = Playlist.PlaylistFile.FileState.FAILED;
                // After the loader is marked FAILED, the exception is rethrown to the outer catch,
                // which sets ERROR_SAVING and broadcasts.
                throw e;
            } finally {
                if (os != null) {
                    try {
                        // Close runs even if flush throws. An IOException from either call also
                        // reaches the outer catch and is reported as ERROR_SAVING.
                        os.flush();
                    } finally {
                        os.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes with commit, which is synchronous, so a readStatus call from another component right
     * after this sees the new value.
     */
    private void setStatus(PlaylistStatus statusValue) {
        status = statusValue;
        SharedPreferences preferences = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, statusValue.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status. The filename and playlist id are added only
     * when they are not null, so receivers must allow for either extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio93390_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio93390_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio93390_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
