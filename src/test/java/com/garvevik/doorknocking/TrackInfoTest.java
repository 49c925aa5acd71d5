/*
 * Tests the track info dialog. It first shows a progress dialog, then the track's title and
 * description and, for a live stream, figures read from the stream server's statistics page. A
 * local HttpServer plays that server: a track's stream URL points at /stream on its port, and the
 * handler answers /7.html with whatever page currently holds. The hold flag and the release latch
 * let one test keep the answer back until it has cancelled the fetch, and tearDown opens the latch
 * so the server can stop. The last test calls the parser directly to pin down the comma-separated
 * layout.
 */
package com.garvevik.doorknocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String page = "";
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * When set, the handler waits on release, for at most five seconds, before answering.
     */
    private volatile boolean hold;

    @After
    public void tearDown() {
        // Opens the latch first, so a handler that is still waiting does not hold up the stop.
        release.countDown();
        if (server != null) server.stop(0);
    }

    // A stream server on this machine's loopback address, answering /7.html with the page.
    private String startStreamServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (hold) release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void showInfo(Audio93390 activity, int track) {
        // The item id is the track's index, and the group id is the one the test uses for the info
        // entry.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a view that is not visible, so a null expectation means that section is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aShippedTrackShowsItsTitleAndDescription() throws Exception {
        // The second track has an empty title.
        PlaylistScreenTest.savePlaylistFile(host.app, 0L, "Knock|knock.wav", "|hello.wav");
        Audio93390 activity = host.launch().get();
        showInfo(activity, 0);
        // The progress dialog shows while the fetch is pending, and the info dialog replaces it on
        // settle.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Knock", text(info, R.id.title_text));
        // No descriptions were saved, and a file track has no stream figures.
        assertEquals(null, text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(null, text(info, R.id.artist_text));

        // Robolectric prepares a managed dialog only when it first creates it, so each check opens its own screen.
        showInfo(host.launch().get(), 1);
        host.settle();
        // An empty title is shown as "(no title)".
        assertEquals("(no title)", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsTheServersSongTitleAndFigures() throws Exception {
        // The fields parse as 12 listeners, status 1, peak 40, max 100 and 9 unique, then bitrate
        // 128, with the rest, commas included, as the song title.
        page = "<html><body>12,1,40,100,9,128,Night Song, Live</body></html>";
        PlaylistScreenTest.savePlaylistFile(host.app, 0L, "Radio|" + startStreamServer() + "|live");
        Audio93390 activity = host.launch().get();
        showInfo(activity, 0);
        host.settle();

        Dialog info = ShadowDialog.getLatestDialog();
        String newline = System.getProperty("line.separator");
        // The server's song title follows the track title after a blank line.
        assertEquals("Radio" + newline + newline + "Night Song, Live", text(info, R.id.title_text));
        assertEquals(String.join(newline, "Status: online", "Listeners: 12 (9 unique)",
            "Peak listeners: 40", "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    }

    @Test
    public void aMalformedOrUnreachablePageShowsTheTracksOwnInfo() throws Exception {
        // This page has too few fields to parse, and the second track's port 1 has no server. Both
        // fall back to the track's own title, with the figures hidden.
        page = "<html><body>stream unavailable</body></html>";
        PlaylistScreenTest.savePlaylistFile(host.app, 0L, "Radio|" + startStreamServer() + "|live",
            "Gone|http://127.0.0.1:1/stream|live");

        for (int track = 0; track < 2; track++) {
            showInfo(host.launch().get(), track);
            host.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(track == 0 ? "Radio" : "Gone", text(info, R.id.title_text));
            assertEquals(null, text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTask work runs on a real thread, so the held fetch does not block the test thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        hold = true;
        page = "1,1,1,1,1,64,Late";
        PlaylistScreenTest.savePlaylistFile(host.app, 0L, "Radio|" + startStreamServer() + "|live");
        Audio93390 activity = host.launch().get();
        showInfo(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();

        // Cancelled while the server is still holding back its answer.
        progress.cancel();
        host.settle();
        release.countDown();
        background.shutdown();
        // Waiting for the task thread and then settling again delivers any result it posted, so a
        // late result would show up below.
        assertTrue(background.awaitTermination(5, TimeUnit.SECONDS));
        host.settle();

        // The latest dialog is still the cancelled, closed progress dialog, so no info dialog was
        // shown for the late answer.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aPendingFetchAndAnOpenDialogSurviveRecreation() throws Exception {
        page = "5,1,5,50,5,64,Morning";
        PlaylistScreenTest.savePlaylistFile(host.app, 0L, "Radio|" + startStreamServer() + "|live");
        ActivityController<Audio93390> controller = host.launch();
        showInfo(controller.get(), 0);

        // Android shows a recreated screen's managed dialogs again; Robolectric leaves that to the test.
        controller.recreate().get().showDialog(3);
        host.settle();
        String title = "Radio" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Morning";
        assertEquals(title, text(ShadowDialog.getLatestDialog(), R.id.title_text));

        // After a second recreation, the dialog is shown again with the already fetched title.
        controller.recreate().get().showDialog(2);
        host.settle();
        assertEquals(title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theStatisticsPageIsParsedOrRefused() {
        // Tags are stripped whatever their case, and a status of 0 is kept as a value.
        TrackMetadata good = TrackInfoFetchTask.parse("<HTML><body>3,0,5,50,2,96,A, B</body></HTML>");
        assertEquals("A, B", good.getStreamTitle());
        assertEquals(0, good.status);
        assertEquals(96, good.bitrate);

        // A page with fewer than seven fields, or a non-numeric leading field, gives the shared
        // empty metadata instance.
        assertSame(TrackMetadata.empty(), TrackInfoFetchTask.parse("1,2,3"));
        assertSame(TrackMetadata.empty(), TrackInfoFetchTask.parse("a,1,1,1,1,1,Title"));
    }
}
