/*
 * Robolectric tests for the download cache, run against a local HTTP server that serves a
 * 100000-byte song. Each test writes a playlist and launches the Audio93390 screen, then triggers
 * cache actions through context menu items or service intents. It then lets AppHost run the
 * started services and their worker threads, and checks the cache map, the files on storage, the
 * notifications and the recorded ERROR and SAVED broadcasts. Nothing is shared between tests:
 * every test gets a new AppHost, which clears the statics, and a new server on a free port.
 */
package com.garvevik.doorknocking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * setUp fills this with i cast to byte, which wraps every 256. A shifted or truncated download
     * therefore fails the byte-for-byte comparison.
     */
    private static final byte[] SONG = new byte[100000];
    private final AppHost host = new AppHost();
    /**
     * This is the single instance AppHost keeps for the class and registered for binding, so it is
     * the object the screen talks to. It stays so until a test calls restart, which hands back a
     * new instance.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private final List<String> errors = new ArrayList<String>();
    private final List<String> saved = new ArrayList<String>();
    private final NotificationManager notifications =
        (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The audio server, on this machine's loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The downloader runs on its own thread: a slow answer lets a cancel reach it in time.
            try {
                if (path.equals("/slow.mp3")) Thread.sleep(500);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
            // /page.mp3 answers 200 with an HTML body and text/html. /missing.mp3 answers 404,
            // still with the song as its body. Every other path answers 200 with SONG as
            // audio/mpeg.
            byte[] body = path.equals("/page.mp3") ? "<html>Sorry</html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The ERROR listener records the failed file's extra and the SAVED listener records the
        // name of the cache file that was written.
        host.listen("com.garvevik.doorknocking.AudioCache.broadcast.ERROR",
            intent -> errors.add(intent.getStringExtra("com.garvevik.doorknocking.extra.FILE")));
        host.listen("com.garvevik.doorknocking.AudioCache.broadcast.SAVED",
            intent -> saved.add(intent.getStringExtra("com.garvevik.doorknocking.extra.FILENAME")));
    }

    @After
    public void tearDown() {
        // A delay of zero frees the port without waiting for open exchanges.
        server.stop(0);
    }

    private Audio93390 screenWith(String... tracks) throws Exception {
        PlaylistScreenTest.savePlaylistFile(host.app, 0L, tracks);
        return host.launch().get();
    }

    /**
     * The item id carries the track index and the group id selects the action, as the assertions
     * in each test show. Unlike PlaybackTest's helper this one does not settle, so a test can
     * inspect the state before the service has run.
     */
    private void contextItem(Audio93390 activity, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Reads a cache file from disk independently of the running service, so a test can see exactly
     * what was written.
     */
    private static AudioCacheMap read(File file) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void onConnectTheScreensOwnCacheFileIsMergedIntoTheSharedOne() throws Exception {
        AudioCacheMap own = new AudioCacheMap(null);
        own.setCached(base + "/old.mp3", true);
        // Writes the screen's own cache file before launch, so the service finds it when the
        // screen connects.
        AudioCacheSaver.write(host.app.getFileStreamPath("Audio93390_cache.dat"), own);

        host.launch();

        assertEquals("audio_cache.dat", cache.currentFile);
        assertTrue(cache.isCached(base + "/old.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio93390_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio93390_cache.dat"));
        // The merged cache is written when the service goes.
        host.restart(AudioCacheService.class);
        host.settle();
        assertTrue(read(host.app.getFileStreamPath("audio_cache.dat")).isCached(base + "/old.mp3"));
    }

    @Test
    public void aMissingOwnCacheFileIsRememberedAsMissing() {
        host.launch();
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio93390_cache.dat"));
    }

    @Test
    public void downloadingATrackCachesItsFileWithProgressShown() throws Exception {
        String uri = base + "/song.mp3";
        Audio93390 activity = screenWith("Song|" + uri);
        List<Integer> progress = new ArrayList<Integer>();
        // Reads the notification's progress maximum on every progress broadcast. The first value
        // already equals SONG.length, 100000, so the maximum comes from the response's length
        // before any progress is reported.
        host.listen("com.garvevik.doorknocking.FileDownloader.broadcast.PROGRESS", intent -> progress.add(
            shadowOf(notifications).getNotification(R.id.audio_download_notification).extras
                .getInt(Notification.EXTRA_PROGRESS_MAX)));

        contextItem(activity, 12, 0);
        host.settle();

        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        // Besides the cached mark, the file on storage must match the served bytes exactly.
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        assertEquals(SONG.length, (int) progress.get(0));
    }

    @Test
    public void downloadThenPlayPlaysTheTrackThroughThePlaybackService() throws Exception {
        String uri = base + "/song.mp3";
        Audio93390 activity = screenWith("Knock|knock.wav", "Song|" + uri);

        contextItem(activity, 11, 1);
        host.settle();

        assertTrue(cache.isCached(uri));
        // The download that plays afterwards uses its own AudioService instance, not the
        // SoundboardService the screen binds.
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Song", player.getCurrentItem().title);
        // It plays the local copy: the data source is the cached path rather than the URI, and it
        // does not count as streaming.
        assertEquals(DataSource.toDataSource(cache.getPath(uri)), source(player));
        assertFalse(player.isStreaming());
    }

    @Test
    public void aTrackWhoseCachedFileWasRemovedIsStreamedAgain() throws Exception {
        String uri = base + "/song.mp3";
        Audio93390 activity = screenWith("Song|" + uri);
        contextItem(activity, 12, 0);
        host.settle();
        // The file goes without telling the cache, so its entry still claims the track is cached.
        assertTrue(new File(cache.getPath(uri)).delete());

        // The screen's player notices the missing file and falls back to the remote URI, streaming
        // it.
        contextItem(activity, 15, 0);
        host.settle();

        AudioService player = host.service(SoundboardService.class);
        assertEquals(DataSource.toDataSource(uri), source(player));
        assertTrue(player.isStreaming());
    }

    @Test
    public void downloadThenPlayWithoutThePlaylistFilePlaysTheRebuiltPlaylist() throws Exception {
        Audio93390 activity = screenWith("Knock|knock.wav", "Song|" + base + "/song.mp3");
        // The playlist file goes after launch, so the service has to rebuild the playlist itself;
        // the rebuilt playlist has three entries.
        assertTrue(host.app.getFileStreamPath("Audio93390_playlist.json").delete());

        contextItem(activity, 11, 1);
        host.settle();

        AudioService player = host.service(AudioService.class);
        assertEquals(3, player.getPlaylist().size());
        assertTrue(player.isPlaying());
    }

    /**
     * The player's MediaPlayer sits in a private field, and its shadow reports the data source
     * that was set.
     */
    private static DataSource source(AudioService player) {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player")).getDataSource();
    }

    @Test
    public void aQueuedDownloadIsCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        Audio93390 activity = screenWith("Song|" + uri);

        // With no settle yet, the request is still QUEUED when the cancel arrives. The settle that
        // follows runs the downloader, which must leave the entry CANCELLED and uncached.
        contextItem(activity, 12, 0);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(uri).status);
        contextItem(activity, 13, 0);
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deletingADownloadRemovesItsFileAndTheCachedMark() throws Exception {
        String uri = base + "/song.mp3";
        Audio93390 activity = screenWith("Song|" + uri);
        contextItem(activity, 12, 0);
        host.settle();
        File file = new File(cache.getPath(uri));

        contextItem(activity, 19, 0);
        host.settle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aPageAFailedConnectionAndA404EndInAnError() throws Exception {
        // Three kinds of failure: an HTML content type, port 1 with nothing listening, and a 404
        // answer.
        Audio93390 activity = screenWith("Page|" + base + "/page.mp3", "Gone|http://127.0.0.1:1/song.mp3",
            "Missing|" + base + "/missing.mp3");
        // Only the three downloads below should count.
        errors.clear();

        for (int track = 0; track < 3; track++) {
            contextItem(activity, 12, track);
            host.settle();
            // The exact URI of each row is read from the screen's private playlist.
            String uri = ReflectionHelpers.<Playlist>getField(activity, "playlist").getUri(track);
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(cache.isCached(uri));
        }

        // One ERROR broadcast for each failed download.
        assertEquals(3, errors.size());
    }

    @Test
    public void requestsThatStartNoDownloadLeaveNoDownloadNotification() throws Exception {
        Audio93390 activity = screenWith("Song|" + base + "/song.mp3", "Other|" + base + "/other.mp3");
        contextItem(activity, 12, 0);
        host.settle();

        // Requesting the same track again after it is cached, and requesting another track with no
        // active network, must both start no download. The first download's notification must also
        // be gone once it finished.
        contextItem(activity, 12, 0);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        contextItem(activity, 12, 1);
        host.settle();

        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aDownloadThatFailsAfterTheCacheFileChangedEndsItsNotification() throws Exception {
        Audio93390 activity = screenWith("Gone|http://127.0.0.1:1/song.mp3");

        contextItem(activity, 12, 0);
        // The current cache file changes while the download is still queued. Once the download
        // fails, the notification must still end and the URI must no longer be pending.
        cache.selectFile("other.dat", false);
        host.settle();

        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertFalse(cache.isPending("http://127.0.0.1:1/song.mp3"));
    }

    @Test
    public void withoutANetworkNothingIsQueued() throws Exception {
        String uri = base + "/song.mp3";
        Audio93390 activity = screenWith("Song|" + uri);
        // With a null active network the connectivity manager reports no connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        contextItem(activity, 12, 0);
        host.settle();

        // isAvailable false shows the request left no entry at all, not even a queued one.
        assertFalse(cache.isAvailable(uri));
    }

    @Test
    public void theCacheIsSavedAndLoadedBackByTheNextServiceInstance() throws Exception {
        String uri = base + "/song.mp3";
        contextItem(screenWith("Song|" + uri), 12, 0);
        host.settle();

        // A new process: no map in memory, a new service instance, a new screen.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The restart destroys the old instance, which saves, and creates a new one that must read
        // the map back from disk because cacheMaps was cleared.
        AudioCacheService next = host.restart(AudioCacheService.class);
        host.launch();

        assertTrue(next.isCached(uri));
        // The entry stores only the file's name, and getPath builds the full path from it.
        assertEquals(new File(next.getPath(uri)).getName(), next.getItem(uri).localFile);
    }

    @Test
    public void theServicesIntentsDoWhatTheySay() throws Exception {
        String uri = base + "/song.mp3";
        screenWith("Song|" + uri);

        host.app.startService(action("START"));
        host.app.startService(action("DOWNLOAD").putExtra("com.garvevik.doorknocking.extra.FROM_URI", uri));
        host.settle();
        assertTrue(cache.isCached(uri));
        // A finished download saves the cache once, giving one SAVED broadcast.
        assertEquals(1, saved.size());

        // With ONLY_IF_CHANGED and nothing changed, no save happens. A plain SAVE_CACHE saves
        // regardless, and both broadcasts name audio_cache.dat.
        host.app.startService(action("SAVE_CACHE").putExtra("com.garvevik.doorknocking.extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(1, saved.size());
        host.app.startService(action("SAVE_CACHE"));
        host.settle();
        assertEquals(List.of("audio_cache.dat", "audio_cache.dat"), saved);

        File file = new File(cache.getPath(uri));
        host.app.startService(action("DELETE").putExtra("com.garvevik.doorknocking.extra.FROM_URI", uri));
        host.settle();
        assertFalse(file.exists());

        AudioCacheMap onFile = new AudioCacheMap(null);
        onFile.setCached(base + "/other.mp3", true);
        // A different map is written to the current file behind the service's back, so LOAD_CACHE
        // must pick it up. The deleted song's URI still counts as available afterwards.
        AudioCacheSaver.write(host.app.getFileStreamPath("audio_cache.dat"), onFile);
        host.app.startService(action("LOAD_CACHE"));
        host.settle();
        assertTrue(cache.isCached(base + "/other.mp3"));
        assertTrue(cache.isAvailable(uri));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextChangeOnlySave() throws Exception {
        String uri = base + "/song.mp3";
        screenWith("Song|" + uri);

        // The save is started directly, outside settle. The status change made after it must still
        // count as unsaved, so the ONLY_IF_CHANGED save writes again, making two SAVED broadcasts.
        cache.onStartCommand(action("SAVE_CACHE"), 0, 1);
        Thread.sleep(5);
        cache.setStatus(uri, CacheItem.Status.CANCELLED);
        host.settle();
        host.app.startService(action("SAVE_CACHE").putExtra("com.garvevik.doorknocking.extra.ONLY_IF_CHANGED", true));
        host.settle();

        assertEquals(2, saved.size());
    }

    private Intent action(String name) {
        // An explicit intent for the cache service with the action prefix the service expects.
        return new Intent("com.garvevik.doorknocking.AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        host.launch();
        String uri = base + "/song.mp3";
        File target = new File(cache.getCachePath("other.mp3"));
        // The downloader is started directly with a different cache file name. The entry lands in
        // other.dat on disk with localFile other.mp3, and the current cache gets no entry for the
        // URI.
        host.app.startService(new Intent(host.app, FileDownloader.class)
            .putExtra("com.garvevik.doorknocking.extra.FROM_URI", uri)
            .putExtra("com.garvevik.doorknocking.extra.TO_PATH", target.getPath())
            .putExtra("com.garvevik.doorknocking.extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.settle();

        AudioCacheMap other = read(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.isCached(uri));
        assertEquals("other.mp3", other.getItem(uri).localFile);
        assertFalse(cache.isAvailable(uri));
    }

    @Test
    public void theSyncBringsEntriesInLineWithTheFilesOnStorage() throws Exception {
        String uri = base + "/song.mp3";
        PlaylistScreenTest.savePlaylistFile(host.app, 0L, "Song|" + uri);
        ActivityController<Audio93390> controller = host.launch();
        contextItem(controller.get(), 12, 0);
        host.settle();
        File file = new File(cache.getPath(uri));

        file.delete();
        // Cycling the screen through pause, stop, restart and resume runs the sync. A missing file
        // loses its cached mark, and a file put back and marked DOWNLOADED gets the mark back.
        controller.pause().stop().restart().resume();
        host.settle();
        assertFalse(cache.isCached(uri));

        Files.write(file.toPath(), SONG);
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        controller.pause().stop().restart().resume();
        host.settle();
        assertTrue(cache.isCached(uri));
    }
}
