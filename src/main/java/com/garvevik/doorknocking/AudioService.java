/*
 * Drives one MediaPlayer through the STOPPED, PREPARING, PLAYING and PAUSED states and broadcasts
 * each change with the state name and the player type. Commands arrive through onStartCommand. A
 * PLAY for another playlist is parked in a static weak reference and instance fields, and handOver
 * later resumes it on the main thread. Each new track gets a new player that is prepared
 * asynchronously: onPrepared starts it, onCompletion asks the playlist for the next index and
 * onError stops. A position runnable reposts itself every second while the state is PLAYING.
 */
package com.garvevik.doorknocking;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Controlled by PLAY (with TRACK_INDEX), PAUSE,
 * STOP, PREVIOUS and NEXT intents; reports STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED (in seconds, once a second while playing) and ERROR on the local broadcast
 * manager. A PLAY for a playlist the service does not hold sends PLAYLIST_LOAD_INTENT and plays
 * once the playlist manager hands that playlist over. A track whose download is in the shared
 * cache plays from that file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION_PREFIX = "com.garvevik.doorknocking.audio.action.";
    private static final String EXTRA_PREFIX = "com.garvevik.doorknocking.extra.";
    private static final String BROADCAST_PREFIX = "com.garvevik.doorknocking.broadcast.";
    // The cache file that the screen shares with the cache service.
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * isPlaying counts PREPARING as playing, so callers see a track as playing before the player
     * has started.
     */
    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    // The service waiting for a playlist from the playlist manager, and what it waits for.
    private static volatile WeakReference<AudioService> waitingService;
    /**
     * Volatile because onStartCommand writes the waiting fields and handOver reads them from the
     * playlist manager's thread.
     */
    private volatile String waitingPlaylistId;
    private volatile int waitingIndex;

    /**
     * Only sent with each STATE_CHANGED broadcast here.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only while a remote uri plays without a cached file.
     */
    private boolean streaming;
    private State state = State.STOPPED;
    private boolean keepPosition;
    /**
     * Seconds to go on from when the track is played again; -1 means start from the beginning.
     */
    private int keptPosition = -1;
    /**
     * Used only while no playlist is held; once one is, the playlist's own repeat mode wins.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Bound to the main looper, so the position updates and the handed-over play both run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable posts itself again only while playing, so pausing or stopping ends the
            // chain.
            if (state == State.PLAYING) {
                Intent intent = broadcastIntent("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                send(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    // Called on the playlist manager's thread; the waiting service plays on the main thread.
    private static void handOver(final Playlist loaded) {
        // A service that has been destroyed and collected gives null here, and the loaded playlist
        // is then ignored.
        final AudioService service = waitingService != null ? waitingService.get() : null;

        // A loaded playlist with any other id leaves the wait in place.
        if (service != null && loaded != null && loaded.id != null
                && loaded.id.equals(service.waitingPlaylistId)) {
            // Cleared before posting, so a second handover of the same playlist, loaded and then
            // expanded, does not start playback twice.
            waitingService = null;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.setPlaylist(loaded);
                    service.play(service.waitingIndex);
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the service does nothing.
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            // With no track chosen yet (-1) playback starts from the first.
            int index = Math.max(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0), 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

            // Both the id and the load intent are needed to wait; without them the index is played
            // in the held playlist, and play returns at once when there is none.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                // A later PLAY overwrites these fields, so only the newest request is waited for.
                waitingService = new WeakReference<AudioService>(this);

                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait and reports that no playlist could be
                    // loaded.
                    waitingService = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) play(playlist.previous());
        } else if (getNextAction().equals(action)) {
            // MANUAL marks a user skip, as opposed to the AUTOMATIC advance used when a track
            // ends.
            if (playlist != null) play(playlist.next(Playlist.Advance.MANUAL));
        }

        // START_NOT_STICKY: the service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing also removes the position runnable, so nothing runs after the service is gone.
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // With true, a stopped track goes on from where it stopped when it is played again.
    public void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    // The position of the current track in seconds, or -1 with none.
    public int getPosition() {
        // Integer division drops the milliseconds: 61500 ms gives 61.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ?
            player.getCurrentPosition() / 1000 : -1;
    }

    public void resetPosition() {
        keptPosition = -1;

        // Only a prepared player can seek; otherwise only the kept position is cleared.
        if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
            player.seekTo(0);
        }
    }

    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    // Where playback of the current track would go on, in seconds; -1 with nothing to go on from.
    public int getResumeState() {
        int position = getPosition();
        // After a stop with keepPosition at 42 seconds, getPosition is -1 and this returns the
        // kept 42.
        return position != -1 ? position : keptPosition;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Plays the track at the index; the paused current track goes on where it was paused.
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        if (item == null) return;

        // A paused track at the same index goes on with start, without preparing again; equals
        // compares every field of the item.
        if (state == State.PAUSED && item.equals(currentItem) && playlist.isCurrentIndex(index)) {
            player.start();
            setState(State.PLAYING);
            return;
        }

        // A replay of the same item keeps keptPosition, so a kept position from a stop still
        // applies; another item clears it.
        boolean sameTrack = item.equals(currentItem);
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        if (!sameTrack) keptPosition = -1;
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder tours and uri intro.mp3 the asset path is tours/intro.mp3; with an
                // empty folder it is just intro.mp3.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player takes what it needs during setDataSource, so the descriptor can be
                // closed right after.
                afd.close();
            } else {
                String cachedPath = getCachedPath(item.uri);
                // A cached download plays from its file and is not streaming, even when the uri is
                // remote.
                streaming = cachedPath == null && item.isRemote();
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }

            player.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException | RuntimeException e) {
            // On failure the item stays current, so TRACK_CHANGED below is still sent for the
            // track that failed.
            releasePlayer();
            setState(State.STOPPED);
            broadcastError(getString(R.string.error_could_not_play, item.title));
        }

        send(broadcastIntent("TRACK_CHANGED"));
        send(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));
    }

    // The downloaded file of a track in the shared cache, or null when it has none on storage.
    private static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        // No cache or an uncached uri gives an empty path, which gives null; a file missing from
        // storage also gives null, so the uri is played instead.
        String path = cache != null && cache.isCached(uri) ? cache.getPath(uri) : "";
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void pause() {
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        if (state != State.STOPPED) {
            // The position is read before the player is released, since getPosition needs it;
            // while PREPARING it is -1.
            keptPosition = keepPosition ? getPosition() : -1;
            releasePlayer();
            setState(State.STOPPED);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seconds become milliseconds, 42 to 42000; the value is then cleared so the next track
        // starts from the beginning.
        if (keptPosition > 0) mp.seekTo(keptPosition * 1000);
        keptPosition = -1;
        mp.start();
        setState(State.PLAYING);
    }

    // At the end of a track the repeat mode decides what plays next.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The next index is asked for before release; -1 ends playback in STOPPED.
        int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        releasePlayer();
        setState(State.STOPPED);

        if (next != -1) {
            // With no current item, play cannot take the paused path and clears keptPosition, so a
            // repeated track starts over with a new player.
            currentItem = null;
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(State.STOPPED);
        broadcastError(getString(R.string.error_could_not_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void releasePlayer() {
        // The updater is removed before release, so it never reads the position of a released
        // player.
        handler.removeCallbacks(positionUpdater);

        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        send(intent);

        if (newState == State.PLAYING) {
            // Removing before posting keeps a single updater chain when PLAYING is set again, for
            // example after a pause.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast carries the default category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
