/*
 * Robolectric tests for playback from the soundboard screen, driven through taps, buttons, menu
 * items, context items and intents to the SoundboardService instance the screen binds. Each helper
 * ends with host.settle so that service commands and broadcasts have arrived before the
 * assertions. Timing rests on AppHost's two-second media length: advancing the main looper's clock
 * by 1100 or 2100 ms puts a track one second in or past its end. Most tests use the default
 * playlist, in which row 1 plays Doorbell and index 2 plays Hello.
 */
package com.garvevik.doorknocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();
    /**
     * This is the instance whose binder AppHost handed to the screen's connection, so its state is
     * what the screen controls.
     */
    private final AudioService service = host.service(SoundboardService.class);

    private void tapRow(Audio93390 activity, int index) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.settle();
    }

    private void click(Audio93390 activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void contextItem(Audio93390 activity, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private void playFor(long millis) {
        // idleFor advances the paused main looper's clock, which moves the shadow player's
        // position forward and fires its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void tappingATrackPlaysItAndMarksIt() {
        Audio93390 activity = host.launch().get();
        tapRow(activity, 1);

        assertTrue(service.isPlaying());
        assertEquals("Doorbell", service.getCurrentItem().title);
        // The playing row's text gains the U+25B6 prefix.
        assertEquals("\u25B6 Doorbell", PlaylistScreenTest.rows(activity).get(1));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceConnects() {
        // The track index arrives with the launch intent, but it only plays once the service has
        // connected during settle.
        Intent launch = new Intent(host.app, Audio93390.class).putExtra("AutoPlayTrack", 2);
        Robolectric.buildActivity(Audio93390.class, launch).setup();
        host.settle();

        assertTrue(service.isPlaying());
        assertEquals("Hello", service.getCurrentItem().title);
    }

    @Test
    public void transportButtonsAndMenuStopActThroughTheService() {
        Audio93390 activity = host.launch().get();
        // Play with nothing chosen starts index 0, Knock. From Doorbell, two prev clicks go to
        // Knock and then wrap round to Hello.
        click(activity, R.id.play);
        assertEquals("Knock", service.getCurrentItem().title);
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        click(activity, R.id.next);
        assertEquals("Doorbell", service.getCurrentItem().title);
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Hello", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(activity, R.id.stop);
        assertTrue(service.isStopped());
        click(activity, R.id.play);
        // The stop menu item must stop playback just as the stop button does.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsATrack() {
        Audio93390 activity = host.launch().get();
        tapRow(activity, 2);
        // 2100 ms passes the end of the two-second track, and in the starting mode playback then
        // stops.
        playFor(2100);
        assertTrue(service.isStopped());

        // After one click the finished track plays again. After a second click playback moves on,
        // wrapping from Hello to Knock.
        click(activity, R.id.indicator_repeat);
        tapRow(activity, 2);
        playFor(2100);
        assertEquals("Hello", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        click(activity, R.id.indicator_repeat);
        playFor(2100);
        assertEquals("Knock", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void positionAndErrorBroadcastsReachTheScreen() {
        Audio93390 activity = host.launch().get();
        tapRow(activity, 1);
        // 1100 ms in, the time shows "0:01" and the seek bar sits at 1, so the bar counts whole
        // seconds.
        playFor(1100);

        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.seek_bar)).getProgress());

        // The broadcast carries the default category, as the app's receivers expect, and its
        // message replaces the track title.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
            new Intent("com.garvevik.doorknocking.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.garvevik.doorknocking.extra.ERROR_MESSAGE", "Could not play Doorbell"));
        host.settle();
        assertEquals("Could not play Doorbell", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void contextGroupsPlayPauseStopAndResetTheTrack() {
        Audio93390 activity = host.launch().get();
        // Each group acts on track 1: play, pause, reset to position 0, resume and stop, in the
        // order the assertions check.
        contextItem(activity, 15, 1);
        assertEquals("Doorbell", service.getCurrentItem().title);
        playFor(1100);
        contextItem(activity, 16, 1);
        assertTrue(service.isPaused());
        contextItem(activity, 18, 1);
        assertEquals(0, service.getPosition());
        contextItem(activity, 14, 1);
        assertTrue(service.isPlaying());
        contextItem(activity, 17, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void leavingTheScreenStopsPlaybackButARotationDoesNot() {
        ActivityController<Audio93390> controller = host.launch();
        tapRow(controller.get(), 0);
        // Recreating the screen for a configuration change keeps playback going, while a leave
        // hint, a pause or a full destroy each stop it.
        controller.configurationChange();
        host.settle();
        assertTrue(service.isPlaying());

        controller.get().onUserLeaveHint();
        host.settle();
        assertTrue(service.isStopped());

        tapRow(controller.get(), 0);
        controller.pause();
        host.settle();
        assertTrue(service.isStopped());

        // The screen is resumed before the next tap, so the pause that follows has playback to
        // stop.
        controller.resume();
        tapRow(controller.get(), 0);
        controller.pause().stop().destroy();
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void playWithAPlaylistIdLoadsThatPlaylistAndPlaysTheTrack() {
        // With the screen finished, a PLAY intent reaches the plain AudioService, a separate
        // instance. Its pending intent loads the playlist file, after which the track at index 2,
        // Hello, plays.
        host.launch().get().finish();
        AudioService started = host.service(AudioService.class);
        Intent play = new Intent("com.garvevik.doorknocking.audio.action.PLAY", null, host.app, AudioService.class)
            .putExtra("com.garvevik.doorknocking.extra.TRACK_INDEX", 2)
            .putExtra("com.garvevik.doorknocking.extra.PLAYLIST_ID", "Audio93390/playlist_524821_377952_93390")
            .putExtra("com.garvevik.doorknocking.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio93390_PlaylistManager.createLoadIntent(host.app, "Audio93390_playlist.json"), 0));
        host.app.startService(play);
        host.settle();

        assertTrue(started.isPlaying());
        assertEquals("Hello", started.getCurrentItem().title);
    }

    @Test
    public void shareDescribesTheNowPlayingTrackAndAStreamsUri() throws Exception {
        // Knock has a title only, while Song has a stream URI.
        PlaylistScreenTest.savePlaylistFile(host.app, 0L, "Knock", "Song|http://127.0.0.1:9/song.mp3");
        Audio93390 activity = host.launch().get();
        tapRow(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Knock",
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The private flag is forced on by reflection before the share is chosen from row 1's
        // context menu.
        java.lang.reflect.Field showShare = Audio93390.class.getDeclaredField("showShareOption");
        showShare.setAccessible(true);
        showShare.set(activity, true);
        contextItem(activity, 4, 1);
        // For a stream the share text adds the URI after the title.
        assertEquals("Listening to Song http://127.0.0.1:9/song.mp3",
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
