/*
 * Opens the Audio93390 screen under Robolectric and checks what it shows and how it reacts: the
 * track list rows, the buttons, the options menu, the repeat indicator and the toasts. Which
 * tracks appear depends on the playlist file and on the manager's status. A readable file that is
 * 23 hours old is listed, while a 25-hour-old file, an unreadable file or a refresh gives the
 * three shipped tracks. AppHost launches each screen and settles queued work, so checks on loaded
 * rows come after a launch or a settle. The ringtone and track info tests also use rows and
 * savePlaylistFile, to read the list and to seed a playlist file.
 */
package com.garvevik.doorknocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Name of the playlist file in the app's private files directory: the file the screen reads
     * and the manager writes.
     */
    private static final String FILE = "Audio93390_playlist.json";
    /**
     * One hour in milliseconds, used to age saved files.
     */
    private static final long HOUR = 3600000L;
    private final AppHost host = new AppHost();

    /**
     * Reads the text of each child the RecyclerView currently holds, so only rows that are laid
     * out are returned, in screen order. Every child must be a TextView, or the cast fails.
     */
    static List<String> rows(Audio93390 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();

        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }

        return rows;
    }

    /**
     * Saves the playlist file, created ageMillis ago. Each track is "Title" (the asset Title.wav),
     * "Title|uri" or "Title|uri|live".
     */
    static void savePlaylistFile(Context context, long ageMillis, String... tracks) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio93390/playlist_524821_377952_93390", null);
        String[] files = new String[tracks.length], titles = new String[tracks.length], types = new String[tracks.length];

        for (int i = 0; i < tracks.length; i++) {
            // Appends defaults and then splits on "|", so missing fields come from the defaults.
            // For example, "Saved one" gives Saved one, Saved one.wav and file, while
            // "Radio|uri|live" keeps its own three fields and the defaults fall beyond index 2.
            String[] parts = (tracks[i] + "|" + tracks[i] + ".wav|file").split("\\|");
            titles[i] = parts[0];
            files[i] = parts[1];
            types[i] = parts[2];
        }

        // No descriptions are given, so no track has one.
        expander.setTracks(files, titles, new String[0], types);
        // Age is measured against the wall clock, so at launch the file is ageMillis old plus the
        // short time the test takes to get there.
        expander.created = System.currentTimeMillis() - ageMillis;
        Playlist playlist = expander.build();

        // try-with-resources closes, and so flushes, the buffered stream before any screen reads
        // the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(context.getFileStreamPath(FILE))))) {
            new Playlist.PlaylistFile(playlist).saveTo(out);
        }
    }

    @Test
    public void screenOpensWithTitleTracksAndButtons() {
        Audio93390 activity = host.launch().get();

        assertEquals("Soundboard", activity.getSupportActionBar().getTitle());
        // With no playlist file, the first launch falls back to the three shipped tracks.
        assertEquals(List.of("Knock", "Doorbell", "Hello"), rows(activity));
        assertEquals("Play", ((Button) activity.findViewById(R.id.play)).getText().toString());
        assertEquals("Repeat", ((Button) activity.findViewById(R.id.indicator_repeat)).getText().toString());
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThePlaylistFile() {
        // The file is absent at first, so its existence afterwards shows that the launch expanded
        // the arrays and saved them.
        assertFalse(host.app.getFileStreamPath(FILE).exists());

        host.launch();

        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio93390_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aSavedFileIsListedOnlyWhileFreshAndReadable() throws Exception {
        // At 23 hours the file is still fresh, so its titles replace the shipped ones. At 25
        // hours, or with garbage content, the screen falls back to the shipped tracks.
        savePlaylistFile(host.app, 23 * HOUR, "Saved one", "Saved two");
        assertEquals(List.of("Saved one", "Saved two"), rows(host.launch().get()));

        savePlaylistFile(host.app, 25 * HOUR, "Too old");
        assertEquals(List.of("Knock", "Doorbell", "Hello"), rows(host.launch().get()));

        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath(FILE))) {
            out.write("not a playlist".getBytes());
        }
        assertEquals(List.of("Knock", "Doorbell", "Hello"), rows(host.launch().get()));
    }

    @Test
    public void refreshReExpandsWhileTheIndicatorShowsAndKeepsTheScrollPosition() throws Exception {
        savePlaylistFile(host.app, HOUR, "Saved one");
        Audio93390 activity = host.launch().get();
        // Read by reflection, because the activity keeps the menu item in a private field.
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The action view stays expanded as a busy indicator until the queued expansion runs on
        // settle.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.settle();

        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(List.of("Knock", "Doorbell", "Hello"), rows(activity));
        // Refresh also stores the list position, 0 here, in the activity's preferences. The
        // default of -1 would mean it was never written.
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
    }

    @Test
    public void repeatMenuIsCheckedForTheStoredModeAndSetsIt() {
        Audio93390 activity = host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // The checked state is applied when the menu is rebuilt, so the test invalidates the menu
        // and settles before reading the item.
        activity.invalidateOptionsMenu();
        host.settle();

        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS,
            ReflectionHelpers.<Playlist>getField(activity, "playlist").repeatMode);
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio93390 activity = host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatIndicatorCyclesWithAToastAndTheModeSurvivesARestart() {
        ActivityController<Audio93390> controller = host.launch();
        Button repeat = controller.get().findViewById(R.id.indicator_repeat);

        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Destroying the first screen before relaunching shows that the mode is persisted, not
        // merely kept in the old instance.
        controller.pause().stop().destroy();

        Audio93390 again = host.launch().get();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ReflectionHelpers.<Playlist>getField(again, "playlist").repeatMode);
        // This third press, after the restart, turns repeat off, so the indicator cycles off, one
        // track, all tracks.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prevAndNextWithoutPlaybackMoveTheCurrentTrackAndWrap() {
        Audio93390 activity = host.launch().get();

        activity.findViewById(R.id.next).performClick();
        host.settle();
        // With no current track, next marks the first row with the play sign.
        assertEquals("\u25B6 Knock", rows(activity).get(0));

        activity.findViewById(R.id.prev).performClick();
        host.settle();
        // From the first track, prev wraps to the last row, Hello.
        assertEquals("\u25B6 Hello", rows(activity).get(2));
    }

    @Test
    public void prevWithNoPlaylistShowsTheNoPlaylistToast() {
        // While the manager is loading for an earlier screen, a new one starts with no playlist.
        host.setManagerStatus(PlaylistStatus.LOADING);
        Audio93390 activity = host.launch().get();

        activity.findViewById(R.id.prev).performClick();
        // Without a playlist, prev shows the no-playlist toast instead of moving.
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartPicksUpTheManagersStatus() throws Exception {
        ActivityController<Audio93390> controller = host.launch();
        controller.pause().stop();
        host.settle();
        savePlaylistFile(host.app, HOUR, "Saved while away");
        // A SAVED status at restart makes the screen reload the file that was written while it was
        // stopped.
        host.setManagerStatus(PlaylistStatus.SAVED);

        controller.restart().resume();
        host.settle();
        assertEquals(List.of("Saved while away"), rows(controller.get()));

        controller.pause().stop();
        host.settle();
        // An EXPANDED status brings back the shipped tracks instead of the file's single track.
        host.setManagerStatus(PlaylistStatus.EXPANDED);
        controller.restart().resume();
        host.settle();
        assertEquals(List.of("Knock", "Doorbell", "Hello"), rows(controller.get()));
    }

    @Test
    public void stateSurvivesRecreation() {
        ActivityController<Audio93390> controller = host.launch();
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // The manager has begun expanding when the screen is recreated.
        host.setManagerStatus(PlaylistStatus.EXPANDING);
        // Called by reflection because showStatusText is private. Its text must outlive the
        // recreation.
        ReflectionHelpers.callInstanceMethod(controller.get(), "showStatusText",
            ReflectionHelpers.ClassParameter.from(String.class, "Could not play Knock"));

        Audio93390 recreated = controller.recreate().get();

        assertEquals("Could not play Knock", ((TextView) recreated.findViewById(R.id.track_title)).getText().toString());
        // The expandable flag and the refresh indicator survive recreation, and the pending
        // expansion still finishes afterwards.
        assertTrue(ReflectionHelpers.<Boolean>getField(recreated, "playlistExpandable"));
        MenuItem refresh = ReflectionHelpers.getField(recreated, "refreshMenuItem");
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.settle();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(List.of("Knock", "Doorbell", "Hello"), rows(recreated));
    }
}
