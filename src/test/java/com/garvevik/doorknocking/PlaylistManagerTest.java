/*
 * Drives the playlist service through its intent actions, and checks the Playlist model on its
 * own. Each start call queues a service command that carries the shipped track arrays. AppHost
 * runs the queued work and delivers broadcasts only when it settles, so lastHeard settles before
 * it reads. Broadcasts land in the shared heard list as "NAME STATUS" strings. The first test
 * depends on its steps running in order, because the stored status and the current playlist carry
 * from one command to the next. The other tests round-trip a playlist through PlaylistFile and
 * trace next and previous under each repeat mode.
 */
package com.garvevik.doorknocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from this prefix. Extras use EXTRA, which lacks the
     * Audio93390 segment, so the two prefixes are not interchangeable.
     */
    private static final String PREFIX = "com.garvevik.doorknocking.Audio93390.PlaylistManager.";
    private static final String EXTRA = "com.garvevik.doorknocking.PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    /**
     * Filled by the broadcast listeners in delivery order, each entry being the broadcast name, a
     * space and the STATUS extra.
     */
    private final List<String> heard = new ArrayList<String>();

    /**
     * Every command names the same four array resources and asks for a save after expanding, which
     * is why EXPAND is followed by a PLAYLIST_SAVED broadcast.
     */
    private void start(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio93390_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio93390_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio93390_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio93390_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio93390_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.app.startService(intent);
    }

    private String lastHeard() {
        host.settle();
        // Throws IndexOutOfBoundsException when nothing has been heard yet, because the index is
        // then -1.
        return heard.get(heard.size() - 1);
    }

    @Test
    public void actionsKeepTheirStatusAndBroadcastTheirResults() {
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            host.listen(PREFIX + "broadcast." + name,
                intent -> heard.add(name + " " + intent.getStringExtra(EXTRA + "STATUS")));
        }

        // No playlist has been loaded or expanded yet, so saving fails, and no file exists yet for
        // the load below.
        start("SAVE", "list.json");
        assertEquals("ERROR ERROR_SAVING", lastHeard());

        start("LOAD", "list.json");
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastHeard());

        // An empty playlist becomes current so that EXPAND can fill it from the arrays. The
        // expanded broadcast arrives just before the saved one.
        Audio93390_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        start("EXPAND", "list.json");
        assertEquals("PLAYLIST_SAVED null", lastHeard());
        assertEquals("PLAYLIST_EXPANDED null", heard.get(heard.size() - 2));
        assertEquals(PlaylistStatus.SAVED, Audio93390_PlaylistManager.readStatus(host.app));

        // Clearing the current playlist makes this LOAD read the file just saved, which holds the
        // three shipped tracks.
        Audio93390_PlaylistManager.setCurrentPlaylist(null);
        start("LOAD", "list.json");
        assertEquals("PLAYLIST_LOADED null", lastHeard());
        assertEquals(3, Audio93390_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio93390_PlaylistManager.readStatus(host.app));

        // The cancel affects only the next load: that load ends in CANCELLED_LOADING, and the one
        // after it succeeds.
        start("CANCEL", null);
        start("LOAD", "list.json");
        assertEquals("ERROR CANCELLED_LOADING", lastHeard());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio93390_PlaylistManager.readStatus(host.app));

        start("LOAD", "list.json");
        assertEquals("PLAYLIST_LOADED null", lastHeard());
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsTracksAndModes() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Only one description is given for two tracks, so saving and loading must cope with a
        // short descriptions array.
        expander.setTracks(new String[] { "a.wav", "http://127.0.0.1/live" }, new String[] { "A", "Live" },
            new String[] { "first" }, new String[] { "file", "live" });
        Playlist playlist = expander.build();
        // A non-zero index checks that the current position is written to the file as well.
        playlist.setCurrentIndex(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistFile(playlist).saveTo(new DataOutputStream(bytes));
        host.app.openFileOutput("saved.json", 0).write(bytes.toByteArray());

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.loadFrom(host.app, "saved.json");
        Playlist loaded = new Playlist(file, host.app, (byte) 0);

        assertEquals(playlist.items, loaded.items);
        assertTrue(loaded.getItem(1).trackType.isLive());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        // The creation time is read back from the file object itself, not only through the rebuilt
        // playlist.
        assertEquals(playlist.created, file.createdTimestamp);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").build();
        playlist.items.add(new AudioItem());
        playlist.items.add(new AudioItem());

        // On a fresh two-track playlist, previous() yields the last index, 1. A manual next from
        // there wraps to 0.
        assertEquals(1, playlist.previous());
        assertEquals(0, playlist.next(Playlist.Advance.MANUAL));
        playlist.setCurrentIndex(1);
        // With the default repeat mode, an automatic advance past the last track returns -1, while
        // a manual advance still gives 0.
        assertEquals(-1, playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.Advance.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on the track the previous step landed on, index 0.
        assertEquals(0, playlist.next(Playlist.Advance.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // ALL_TRACKS wraps an automatic advance from the last index, 1, back to 0.
        assertEquals(0, playlist.next(Playlist.Advance.AUTOMATIC));
    }
}
