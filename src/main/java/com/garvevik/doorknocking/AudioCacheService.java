/*
 * Keeps the table that links audio URLs to local cache files for the selected cache file, and runs
 * four helper services: AudioCacheLoader reads cache files, AudioCacheSaver writes them,
 * FileDownloader fetches audio, and AudioCacheUpdater records downloads that belong to another
 * cache file. Requests come in as onStartCommand actions or as direct calls through the binder.
 * Replies come back as local broadcasts to four inner receivers, which update the map and send
 * AudioCache broadcasts of their own. Shared state is the current map, a static registry of maps
 * keyed by file name, the names of the save and load now running, and the change and save times
 * that decide whether a save is due. activeDownloads and pendingUrls keep the service in the
 * foreground until the last counted download ends, and then it saves. onCreate must run before
 * anything broadcasts, since it sets broadcaster and registers the receivers.
 */
package com.garvevik.doorknocking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a started service, driven by actions in onStartCommand, and as a bound one, where
 * onBind returns a ServiceBinder that wraps this instance so callers can use the AudioCacheApi
 * methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the selected cache file, with "" meaning none. It fills in for a missing FILENAME in
     * SAVE_CACHE and LOAD_CACHE, tags each download request, and decides which downloader and
     * loader replies belong to this map.
     */
    String currentFile = "";
    LocalBroadcastManager broadcaster;
    /**
     * When set, it gets every status change after the local STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener externalListener;
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Both times are milliseconds from System.currentTimeMillis and start at 0.
     * hasChangedSinceSave compares them, so any code that changes the map must stamp
     * lastChangeTime or the change is never saved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    // When the running save started; it becomes lastSaveTime once that save replies SAVED.
    private long saveStartTime;
    /**
     * Counts downloads this service started with startForeground. Each finish, cancel or error
     * that counts lowers it, and at zero the service saves and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Created once and reused, so text and progress set for one notification stay on the builder
     * until another caller overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the save now running, or "" when there is none. startSave drops a second request for
     * the same name, and the saver receiver acts only on replies that carry this name.
     */
    private String savingFile;
    /**
     * Name of the load now running, or "" when there is none. load uses it to drop duplicates, and
     * the loader receiver matches CANCELLED and error replies against it.
     */
    private String loadingFile;
    /**
     * File to load once the running save replies, whatever the outcome; it goes back to "" as soon
     * as that load is started.
     */
    private String pendingLoadFile = "";
    /**
     * URLs with a download in flight. It is created on first use and set back to null whenever it
     * empties, so every reader checks it for null first.
     */
    private Set<String> pendingUrls;

    // Static map to pass references to other app components
    private static Map<String, AudioCacheMap> cacheMaps;
    // The app's files folder, where the cache files are kept.
    private static File filesDir;

    /**
     * Turns the result of a map's delete into a DELETED broadcast, or into an ERROR whose message
     * names the file. It is attached to every map this service creates or adopts.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String url, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastFailure(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Starts with only the delete listener; onCreate adds the status listener, and selectFile or a
     * loader merge can replace this map later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /* Registers a cache map under a file name so that other components can
     * look it up by that name; a null map removes the entry.
     *
     * @param key the map key
     * @param map the cache map belonging to the hash table entry */
    public static void registerMap(String key, AudioCacheMap map) {
        // A null or empty key is ignored, and a null map means removal, because ConcurrentHashMap
        // accepts neither null keys nor null values.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                // Created on the first registration, so getCacheMap returns null until some map
                // has been registered.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }

        }
    }

    /**
     * Returns the map registered under the name, or null for a null or empty name, an unknown
     * name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(key);
        }
        return map;
    }

    /**
     * Reads the flag that markNotFound sets, from the "AudioCacheService" preferences under
     * "notfound_" plus the path; for example "a.cache" is read from "notfound_a.cache". An empty
     * path, or a path never marked, gives false.
     */
    static boolean isNotFound(Context context, String filepath) {
        boolean flag = false;
        if (filepath.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                flag = prefs.getBoolean("notfound_" + filepath, false);
            }
        }
        return flag;
    }

    /**
     * Only ever sets the flag to true; no code shown here clears it. A null or empty path is
     * ignored.
     */
    private static void markNotFound(Context context, String filepath) {
        if (filepath != null && filepath.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filepath, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so isNotFound sees the new value right away.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Attached as the status listener of the current map, so every setStatus on that map ends up
     * here.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            // Stamping the change time here makes every status change count as unsaved, so
            // saveIfChanged writes the map again.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garvevik.doorknocking.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garvevik.doorknocking.extra.STATUS", status.name());
            intent.putExtra("com.garvevik.doorknocking.extra.FILE", url);
            broadcaster.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Both times start at 0, so with no change yet this is false. Example: a change at 1500 and a
     * save at 1200 give true. lastSaveTime is when the save that replied SAVED started, so a change
     * made while that save ran still counts as unsaved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFile only when hasChangedSinceSave is true. It runs from
     * onDestroy and whenever the count of active downloads falls to zero.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate for the notification
     * to appear on API 26 and later. The ongoing flag keeps the user from swiping it away while
     * downloads run.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URL that is already in the set changes nothing, so a URL is tracked once however
     * many DOWNLOADING replies arrive for it.
     */
    private void trackPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Sends an ERROR with an empty FILE and no message; it is used when the failing step gives no
     * message to pass on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.doorknocking.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.doorknocking.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    final void save(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Does nothing for a null or empty name or a null map. Two saves of the same name do not
     * overlap, because the second request is dropped until the first one replies.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // Requesting a different name while a save runs replaces savingFile, so only the reply
            // for the newer name is then acted on.
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registers the map under the same name that goes in the FILENAME extra, so the
                // saver can look it up with getCacheMap.
                registerMap(filename, cacheMap);
                intent.putExtra("com.garvevik.doorknocking.extra.FILENAME", filename);
                savingFile = filename;
                // Stamped before the saver starts. On SAVED it becomes lastSaveTime, so any change
                // made while the save runs is still newer and stays unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * setProgress, setStatus and setFlag pass straight through to the current map and do nothing
     * after onDestroy has set it to null; setFlag maps onto setCached.
     */
    public final void setProgress(String key, int value) {
        if (cacheMap != null) {
            this.cacheMap.setProgress(key, value);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    /**
     * Tells listeners that a file is ready, giving the source URL and the local path.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.doorknocking.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.doorknocking.extra.FROM_URI", url);
        intent.putExtra("com.garvevik.doorknocking.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    public final void setFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(key, value);
        }
    }

    /**
     * When no map is registered under the name, it makes a fresh empty map, registers it and
     * starts a load; otherwise it adopts the registered map and points its listeners at this
     * service. In both cases the name becomes currentFile.
     */
    final void selectFile(String filename, boolean updateCurrentFlag) {
        AudioCacheMap map = getCacheMap(filename);
        // A fresh map replaces the current one without a merge; the previous map stays registered
        // under its own name.
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            load(filename);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            // With the flag set, the previous current map is merged into the registered one, so
            // entries from both are kept. The identity check skips merging a map into itself.
            if (updateCurrentFlag) {
                if (cacheMap != null && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or
     * handed to FileDownloader. Returns false when there is no map, the URL is empty, or
     * ConnectionGate is closed. Only a request handed to FileDownloader is counted in
     * activeDownloads and puts the service in the foreground.
     */
    public final boolean downloadViaIntent(String url, boolean overwrite, boolean isAutoplayRequest, PendingIntent autoplayIntent) {
        // A pending URL returns true at once, before any map check, so a second request never
        // starts a duplicate download.
        if (isPending(url)) {
            return true;
        } else {
            if (cacheMap != null && url != null && url.length() > 0) {
                // With overwrite set this check is skipped, so the file is downloaded again even
                // when it is cached.
                if (!overwrite && cacheMap.isCached(url)) {
                    String path = cacheMap.getPath(url);
                    // A URL marked cached whose file is gone from disk falls through to the
                    // download path below. For example, cached "u" with its file deleted gets
                    // downloaded again when ConnectionGate is open.
                    if ((new File(path)).exists()) {
                        this.cacheMap.setStatus(url, CacheItem.Status.READY);
                        Intent i = new Intent();
                        i.setAction("com.garvevik.doorknocking.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.garvevik.doorknocking.extra.FROM_URI", url);
                        i.putExtra("com.garvevik.doorknocking.extra.TO_PATH", path);
                        this.broadcaster.sendBroadcast(i);
                        return true;
                    }
                }
                // The count rises before startForeground, and only here, so each download started
                // here is balanced by exactly one finish, cancel or error that counts.
                if (ConnectionGate.isOpen()) {
                    Notification foregroundNotification = buildNotification().setContentText("").build();
                    ++activeDownloads;
                    startForeground(R.id.audio_download_notification, foregroundNotification);
                    this.cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                    (new File(this.cacheMap.getDirectory())).mkdirs();
                    // The generated name is stored in the map before getPath is read, so TO_PATH
                    // below points at the new file rather than at an older one.
                    String uniqueFile = this.cacheMap.createFileName(url);
                    this.cacheMap.setFileName(url, uniqueFile);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.garvevik.doorknocking.extra.FROM_URI", url);
                    intent.putExtra("com.garvevik.doorknocking.extra.TO_PATH", this.cacheMap.getPath(url));
                    intent.putExtra("com.garvevik.doorknocking.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.garvevik.doorknocking.extra.AUTOPLAY", isAutoplayRequest);
                    // Tags the request with the current cache file, so the downloader receiver can
                    // tell later whether the reply still belongs to the selected file.
                    intent.putExtra("com.garvevik.doorknocking.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.garvevik.doorknocking.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.garvevik.doorknocking.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.garvevik.doorknocking.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    // Asks the downloader to refuse an HTML response, such as an error page,
                    // instead of storing it as audio.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.garvevik.doorknocking.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // The URL is tracked only after startService returns, and from then on
                    // isPending reports true for it.
                    this.trackPendingUrl(url);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless that same name is already loading; a null or
     * empty name is ignored. loadingFile is cleared by the loader receiver.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.doorknocking.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                // Starting the waiting load here means the saver receiver will not start it a
                // second time.
                if (filename.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Sends DELETED with the key and the local path of the removed file.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.doorknocking.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.doorknocking.extra.FROM_URI", url);
        intent.putExtra("com.garvevik.doorknocking.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR carrying a readable message and the name or URL it concerns.
     */
    final void broadcastFailure(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.doorknocking.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.doorknocking.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garvevik.doorknocking.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * True only while the set exists and holds the URL; null for either gives false.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Same as downloadViaIntent with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String url) {
        return downloadViaIntent(url, false, false, null);
    }

    /**
     * The parameter is the map key, usually the URL. It returns false when there is no map, the
     * key is empty, ConnectionGate is closed or the key is not cached; otherwise it returns true,
     * even before the file has been removed.
     */
    public final boolean delete(final String path) {
        if (cacheMap != null) {
            if (path != null && path.length() > 0) {
                // A closed ConnectionGate blocks deletes just as it blocks downloads.
                if (ConnectionGate.isOpen() && cacheMap.isCached(path)) {

                    final String filePath = cacheMap.getPath(path);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        cacheMap.setCached(path, false);
                                        cacheMap.setStatus(path, CacheItem.Status.READY);
                                        broadcastDeleted(path, filePath);
                                    } else {
                                        broadcastFailure(path, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            })).execute(new String[] { filePath });
                            return true;
                        } else {
                            // The file is already missing, so the entry is cleared at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setCached(path, false);
                            cacheMap.setStatus(path, CacheItem.Status.READY);
                        }
                        return true;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // The full path of a file in the cache directory.
    public final String getCachePath(String filename) {
        // Uses the directory reported by AudioCacheMap.EMPTY, so the result does not depend on
        // which map is current.
        return new File(AudioCacheMap.EMPTY.getDirectory(), filename).getPath();
    }

    /**
     * Forgets the map registered under the name; when it is the current file, no file is current
     * until the next selectFile.
     */
    final void closeCache(String filename) {
        registerMap(filename, null);
        if (filename.equals(currentFile)) {
            currentFile = "";
        }
    }

    /**
     * Writes the map to the named file of the app's files at once, on the calling thread.
     */
    static void writeCache(String filename, AudioCacheMap map) {
        // filesDir is set in onCreate, so the file lands in the app's files folder once a service
        // instance has been created.
        try {
            AudioCacheSaver.write(new File(filesDir, filename), map);
        } catch (IOException e) {
            // The error is only printed, so the caller gets no sign that the write failed.
            e.printStackTrace();
        }
    }

    /**
     * getItem, isAvailable, isCached and getPath read the current map and fall back to an empty
     * item, false or "" when there is no map.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isAvailable(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    public final boolean isCached(String key) {
        return cacheMap != null &&  cacheMap.isCached(key);
    }

    public final String getPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    /**
     * Sends LOADED with the name of the file that was read or merged.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.doorknocking.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.doorknocking.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends CANCELLED for a save or load that did not finish.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.doorknocking.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.doorknocking.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything broadcasts, since every broadcast helper uses it directly.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        // Stored in a static field so that the static writeCache can build paths without an
        // instance.
        filesDir = getFilesDir();
        ConnectionGate.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.enableLights(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared EMPTY one, with a map of its own, so listeners are
        // never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only once per instance and listens only on the local
        // broadcaster, so it gets replies from this app's helper services alone.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.garvevik.doorknocking.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.garvevik.doorknocking.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.garvevik.doorknocking.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.garvevik.doorknocking.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.garvevik.doorknocking.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.garvevik.doorknocking.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.garvevik.doorknocking.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.garvevik.doorknocking.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // Resets the name of the running save, so a stale name cannot block the first
                // save.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.garvevik.doorknocking.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.garvevik.doorknocking.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.garvevik.doorknocking.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.garvevik.doorknocking.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Resets the name of the running load, so a stale name cannot block the first
                // load.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.garvevik.doorknocking.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.garvevik.doorknocking.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.garvevik.doorknocking.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no reply arriving during teardown changes the map.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so a save of the same name that was already
            // running cannot block this final one.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set, since startSave ignores a null map.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are cut loose to keep it
            // from calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string picks the work. Any action not listed below is ignored, and
        // START_NOT_STICKY tells the system not to recreate the service after a kill just to run
        // it again.
        String action = intent.getAction();
        if (action.equals("com.garvevik.doorknocking.AudioCache.action.START")) {
            // Only starts the service
        } else if (action.equals("com.garvevik.doorknocking.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.doorknocking.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If there is none, save
            // gets an empty or null name and does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.doorknocking.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and no change since the last save, no save is started.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals("com.garvevik.doorknocking.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.doorknocking.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            load(filename);
        } else if (action.equals("com.garvevik.doorknocking.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.garvevik.doorknocking.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.garvevik.doorknocking.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvevik.doorknocking.extra.OVERWRITE", false);
            boolean isAutoplayRequest = intent.getBooleanExtra("com.garvevik.doorknocking.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.doorknocking.extra.AUTOPLAY_INTENT");
            downloadViaIntent(url, overwrite, isAutoplayRequest, autoplayIntent);
        } else if (action.equals("com.garvevik.doorknocking.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.garvevik.doorknocking.extra.FROM_URI");
            delete(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Acts only on replies whose file matches savingFile, so replies for a save that was replaced
     * are ignored. Any outcome frees savingFile and then starts a load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.garvevik.doorknocking.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.garvevik.doorknocking.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Records when the save started, not when it ended, so changes made while it
                    // ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.garvevik.doorknocking.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garvevik.doorknocking.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(i);
                    savingFile = "";
                    // The waiting load starts only after the save has finished, so the loader does
                    // not read a file that is still being written.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        load(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.garvevik.doorknocking.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.garvevik.doorknocking.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        load(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.garvevik.doorknocking.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.garvevik.doorknocking.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        load(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes, picked by the MERGE_AND_DELETE extra: a merge folds
     * another file into the current map and deletes that file, and a plain load makes the loaded
     * map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.garvevik.doorknocking.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.garvevik.doorknocking.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode the loaded file must differ from currentFile and have a
                    // registered map; otherwise nothing happens and no LOADED is sent.
                    boolean mergeFlag = intent.getBooleanExtra("com.garvevik.doorknocking.extra.MERGE_AND_DELETE", false);
                    if (mergeFlag) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.this.getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = AudioCacheService.this.mapDeleteListener;
                                map.statusListener = AudioCacheService.this.statusListener;
                                // The current map's entries are merged into the loaded map, which
                                // then becomes current.
                                if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    map.merge(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = map;
                                // Re-registers under currentFile, so that name now leads to the
                                // merged map and not to the old one.
                                AudioCacheService.this.registerMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);

                                // The merged file is no longer needed
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                // The merged file is deleted in the background, and the result of
                                // that delete is ignored.
                                final String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean flag) {
                                        }
                                    })).execute(new String[] { absolutePath });
                                }

                                // Marks the merged file as not found and drops its registry entry,
                                // so nothing finds the old file or map afterwards.
                                markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Stamping the change time makes the merge unsaved, so the next
                            // saveIfChanged writes the merged map under currentFile.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // The loader has registered the map under this name, so selectFile adopts
                        // it and merges in whatever the temporary empty map gathered while the
                        // load ran.
                        selectFile(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        // Stamped so the merged result counts as unsaved and gets written by the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.garvevik.doorknocking.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.garvevik.doorknocking.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.garvevik.doorknocking.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.garvevik.doorknocking.extra.FILENAME");
                // A missing file during a merge is only recorded with markNotFound, with no error
                // broadcast; outside a merge, an error is sent only for the load now running.
                if (intent.getBooleanExtra("com.garvevik.doorknocking.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.garvevik.doorknocking.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.garvevik.doorknocking.extra.FILENAME");
                // Errors during a merge are ignored. Other errors are reported only when they
                // belong to the load now running.
                if (!intent.getBooleanExtra("com.garvevik.doorknocking.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles a downloader reply when it belongs to the current cache file or its URL is in the
     * current map; a cancel or error also ends the count of a download this service started. Each
     * action matches at most one block below, and an empty URL ends handling.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The tag that downloadViaIntent put on the request. A reply counts as current only if
            // it still matches currentFile when it arrives.
            String filename = intent.getStringExtra("com.garvevik.doorknocking.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

            String DOWNLOADED_BROADCAST_ACTION = "com.garvevik.doorknocking.FileDownloader.broadcast.DOWNLOADED";
            String DOWNLOADING_BROADCAST_ACTION = "com.garvevik.doorknocking.FileDownloader.broadcast.DOWNLOADING";
            String PROGRESS_BROADCAST_ACTION = "com.garvevik.doorknocking.FileDownloader.broadcast.PROGRESS";
            String CANCELLED_BROADCAST_ACTION = "com.garvevik.doorknocking.FileDownloader.broadcast.CANCELLED";
            String ERROR_BROADCAST_ACTION = "com.garvevik.doorknocking.FileDownloader.broadcast.ERROR";

            String url;
            if (DOWNLOADING_BROADCAST_ACTION.equals(action)) {
                url = intent.getStringExtra("com.garvevik.doorknocking.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(url)) {
                        String path = intent.getStringExtra("com.garvevik.doorknocking.extra.TO_PATH");
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // Marks the URL pending when a download is reported as started, so
                        // downloadViaIntent will not start it again.
                        trackPendingUrl(url);

                        Intent i = new Intent();
                        i.setAction("com.garvevik.doorknocking.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.garvevik.doorknocking.extra.FROM_URI", url);
                        i.putExtra("com.garvevik.doorknocking.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    return;
                }
            }

            if (DOWNLOADED_BROADCAST_ACTION.equals(action)) {
                url = intent.getStringExtra("com.garvevik.doorknocking.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(url)) {
                        String path = intent.getStringExtra("com.garvevik.doorknocking.extra.TO_PATH");
                        // The cached flag is set before the status changes, so a listener that
                        // reacts to DOWNLOADED already sees the entry as cached.
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        boolean isAutoplayRequest = intent.getBooleanExtra("com.garvevik.doorknocking.extra.AUTOPLAY", false);
                        // The caller's PendingIntent runs only when autoplay was requested; if its
                        // creator has cancelled it, the exception is swallowed and nothing plays.
                        if (isAutoplayRequest) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.doorknocking.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Worked out before the URL leaves pendingUrls, since isPending would be
                        // false once it has been removed.
                        boolean counted = isCurrentFile || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // For example, with two counted downloads the count falls to 1 and the
                        // notification stays; the next one brings it to 0, so the map is saved and
                        // stopForeground(true) removes the notification.
                        if (counted) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater
                    if (!isCurrentFile) {
                        // A reply for another cache file is handed to AudioCacheUpdater with all
                        // of the downloader's extras, so autoplay settings travel along. A URL
                        // that is also in the current map is recorded in both places.
                        String path = intent.getStringExtra("com.garvevik.doorknocking.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (url != null && url.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent i = new Intent("com.garvevik.doorknocking.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        Bundle extras = intent.getExtras();
                                        // The copied extras come first, so the file name, KEY and
                                        // PATH set afterwards win over any extra with the same
                                        // name.
                                        i.putExtras(extras);
                                    }
                                    i.putExtra("com.garvevik.doorknocking.extra.AUDIO_CACHE_FILENAME", filename);
                                    i.putExtra("com.garvevik.doorknocking.extra.KEY", url);
                                    i.putExtra("com.garvevik.doorknocking.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                                }
                            }
                        }
                    }
                } else {
                    return;
                }
            }

            if (PROGRESS_BROADCAST_ACTION.equals(action)) {
                url = intent.getStringExtra("com.garvevik.doorknocking.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(url)) {
                        long progressBytes = intent.getLongExtra("com.garvevik.doorknocking.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.garvevik.doorknocking.extra.TOTAL_BYTES", 0L);

                        String filenamePart = "";
                        String path = intent.getStringExtra("com.garvevik.doorknocking.extra.TO_PATH");
                        if (path != null) {
                            // Only the last path part is shown. Example: "/data/x/abc.mp3" gives
                            // "abc.mp3"; "C:\\a\\b.mp3" has no '/', so the backslash search gives
                            // "b.mp3"; a path with neither separator is shown whole.
                            int lastSlash = path.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = path.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                filenamePart = path.substring(lastSlash + 1);
                            } else {
                                filenamePart = path;
                            }
                        }

                        // The false argument makes the bar show actual progress, with the byte
                        // counts sent as its maximum and current position.
                        Notification progressNotification = buildNotification()
                                .setContentText(filenamePart)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                } else {
                    return;
                }
            }

            if (CANCELLED_BROADCAST_ACTION.equals(action)) {
                url = intent.getStringExtra("com.garvevik.doorknocking.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    }
                    // Same count and pending bookkeeping as a finished download, but with no
                    // DOWNLOADED broadcast. A download this service counted is let go even when
                    // another cache file has been selected since.
                    boolean counted = isCurrentFile || isPending(url);
                    if (counted) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else {
                    return;
                }
            }

            // The map entry's status is set to ERROR. The downloader's message is passed on when
            // present; otherwise a generic error is broadcast.
            if (ERROR_BROADCAST_ACTION.equals(action)) {
                url = intent.getStringExtra("com.garvevik.doorknocking.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.garvevik.doorknocking.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.garvevik.doorknocking.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.garvevik.doorknocking.extra.ERROR_MESSAGE", errorMessage);
                            broadcaster.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                    }
                    // Counted and pending bookkeeping is the same as for a cancel, so a failed
                    // download also lets the service leave the foreground.
                    boolean counted = isCurrentFile || isPending(url);
                    if (counted) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else {
                    return;
                }
            }

        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded in another cache file. Only
     * URLs in pendingUrls change the count, so replies for downloads this service did not start
     * leave the foreground state alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;

            String SAVED_BROADCAST_ACTION = "com.garvevik.doorknocking.AudioCacheUpdater.broadcast.SAVED";
            String CANCELLED_BROADCAST_ACTION = "com.garvevik.doorknocking.AudioCacheUpdater.broadcast.CANCELLED";
            String ERROR_BROADCAST_ACTION = "com.garvevik.doorknocking.AudioCacheUpdater.broadcast.ERROR";

            if (SAVED_BROADCAST_ACTION.equals(action)) {
                url = intent.getStringExtra("com.garvevik.doorknocking.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.garvevik.doorknocking.extra.PATH");
                    boolean isAutoplayRequest = intent.getBooleanExtra("com.garvevik.doorknocking.extra.AUTOPLAY", false);
                    if (isAutoplayRequest) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.doorknocking.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // isPending being true means pendingUrls is non-null, so the removal below
                    // needs no null check.
                    boolean counted = isPending(url);
                    if (counted) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        // DOWNLOADED is broadcast whether or not the URL was counted; only the
                        // count and the foreground state depend on it.
                        broadcastDownloaded(url, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                } else {
                    return;
                }
            }

            // A cancel only settles the count and sends no broadcast.
            if (CANCELLED_BROADCAST_ACTION.equals(action)) {
                url = intent.getStringExtra("com.garvevik.doorknocking.extra.KEY");
                if (url != null && url.length() > 0) {
                    boolean counted = isPending(url);
                    if (counted) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else {
                    return;
                }
            }

            // An error, like a cancel, only settles the count for a pending URL and broadcasts
            // nothing.
            if (ERROR_BROADCAST_ACTION.equals(action)) {
                url = intent.getStringExtra("com.garvevik.doorknocking.extra.KEY");
                if (url != null && url.length() > 0) {
                    boolean counted = isPending(url);
                    if (counted) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
