/*
 * Fetches a stream server's statistics page and turns it into TrackMetadata. doInBackground
 * derives the page URL from the stream URL, reads a bounded amount of the body and passes the
 * decoded text to parse, which is static so tests can call it on a string. Any failure along the
 * way, whether network, URL or format, returns the shared TrackMetadata.empty() rather than
 * throwing.
 */
package com.garvevik.doorknocking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics page, /7.html on the stream's server: seven comma-separated
 * values, current listeners, status, peak, max, unique listeners, bitrate and song title. An
 * unreachable or malformed page gives TrackMetadata.empty().
 */
public class TrackInfoFetchTask extends InfoTask<String> {
    public TrackInfoFetchTask(PostAction postAction) {
        super(postAction);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;

        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers answer other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();

            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;

                // The size check runs before each write, so the page can end up holding 65535 +
                // 4096 = 69631 bytes at most. A cancel ends the loop early, and parse then gets
                // only what had arrived.
                while ((count = in.read(buffer)) != -1 && page.size() < 65536 && !isCancelled()) {
                    page.write(buffer, 0, count);
                }
            }

            return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static TrackMetadata parse(String page) {
        // Tags are stripped first, and the split limit of seven keeps commas inside the title:
        // "3,1,9,50,7,128,Artist, Song" gives values[6] "Artist, Song".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (values.length < 7) return TrackMetadata.empty();

        try {
            TrackMetadata metadata = new TrackMetadata(values[6].trim());
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
