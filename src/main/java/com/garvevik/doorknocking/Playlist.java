/*
 * Holds a playlist's tracks and its current index, which previous and next move according to the
 * repeat mode and to whether the move was manual or came at a track's end. PlaylistExpander builds
 * a playlist from parallel track arrays, and PlaylistFile reads a playlist from the app's files as
 * JSON and writes one to a stream in the same format and with the same field names. Both helpers
 * keep a volatile state field that another thread can poll, or set to CANCELLED to stop the work
 * at its next check.
 */
package com.garvevik.doorknocking;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with the track being played or selected, and the modes that decide which track
 * comes next.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLED }

    public enum Ordering { MANUAL }

    // MANUAL is a user's prev or next; AUTOMATIC is the end of a track.
    public enum Advance { MANUAL, AUTOMATIC }

    /**
     * matches compares playlists by this field only.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    // Asset folder of the shipped tracks.
    public String folder;
    public String imageUri;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public String className;
    public Ordering ordering = Ordering.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Epoch milliseconds when filled in by PlaylistExpander.build.
     */
    public long created;
    public long updated;
    public String metadata;
    // The playback position, in seconds, that the service left off at.
    public int resumeState = -1;
    /**
     * -1 means no track is selected. setCurrentIndex stores any value unchecked, so readers go
     * through getItem, which gives null for an index out of range.
     */
    private int currentIndex = -1;

    /**
     * Package-private; the expander and the file loader fill in the fields directly.
     */
    Playlist() {
    }

    // A playlist read from a file by PlaylistFile.loadFrom.
    public Playlist(PlaylistFile file, Context context, byte unused) {
        // Copies the loaded fields one by one; items is the same list object as the loaded
        // playlist's, not a copy. resumeState is neither copied nor stored in the file, so it
        // stays -1.
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        description = loaded.description;
        folder = loaded.folder;
        imageUri = loaded.imageUri;
        items = loaded.items;
        className = loaded.className;
        ordering = loaded.ordering;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        created = loaded.created;
        updated = loaded.updated;
        metadata = loaded.metadata;
        currentIndex = loaded.currentIndex;
    }

    // Playlists are held whole in memory, so there is nothing left to load.
    public static void ensureLoaded() {
    }

    // Whether the app's playlist comes from the track arrays through the playlist manager.
    public static boolean isExpandable(Context context) {
        // True when the track file array has at least one entry.
        return context.getResources().getStringArray(R.array.Audio93390_track_files).length > 0;
    }

    public int size() {
        // A null list counts as empty, so every index check below also handles it.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so with no track selected no row is marked.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // Moves to the track before the current one, from the first to the last.
    public int previous() {
        if (size() == 0) return -1;
        // From -1 (none) or 0 this goes to the last track; with 3 tracks, 0 goes to 2 and 2 goes
        // to 1.
        currentIndex = currentIndex <= 0 ? size() - 1 : currentIndex - 1;
        return currentIndex;
    }

    /**
     * Moves to the next track and returns its index. A manual move wraps from the last track to the
     * first. At the end of a track, ONE_TRACK stays on it, ALL_TRACKS wraps and OFF returns -1 after
     * the last track, leaving the current index as it was.
     */
    public int next(Advance advance) {
        if (size() == 0) return -1;

        // ONE_TRACK repeats only at a track's end and only from a valid index; a manual next still
        // moves on.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }

        // With no track selected (-1) this starts at the first track.
        int index = currentIndex + 1;

        if (index >= size()) {
            // With 3 tracks and the current index 2: a manual next gives 0, an AUTOMATIC next with
            // OFF gives -1 and the index stays 2, and with ALL_TRACKS it gives 0. ONE_TRACK from
            // an invalid index such as 5 also ends up here.
            if (advance == Advance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) return -1;
            index = 0;
        }

        currentIndex = index;
        return index;
    }

    // Whether both are the same playlist, possibly with other contents.
    public boolean matches(Playlist other) {
        // Both ids must be non-null and equal, so two playlists without ids never match.
        return other != null && id != null && id.equals(other.id);
    }

    // Builds a playlist from the four track arrays.
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, EXPANDING, FROM_RESOURCES, EXPANDED, CANCELLED }

        /**
         * Stored as the folder of every built playlist.
         */
        static final String ASSET_FOLDER = "sounds";

        public String id;
        public String name;
        public String description;
        public String metadata;
        public String className;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long created;
        public long updated;
        /**
         * Volatile, so a cancel() made on one thread is seen by setTracks looping on another.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Private; build copies it, so a later setTracks does not change playlists already built.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * Leaves id and name null.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // Takes one track from each array index; a missing title, description or type is left empty.
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cleared first, so each call replaces the tracks instead of adding to them.
            tracks.clear();

            // The files array sets the track count, and shorter arrays are padded. A cancel stops
            // the loop and leaves the tracks made so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = i < titles.length ? titles[i] : "";
                item.description = i < descriptions.length ? descriptions[i] : "";
                // "live" in any case, such as "LIVE", gives LIVE; any other or missing type gives
                // FILE.
                item.trackType = i < types.length && "live".equalsIgnoreCase(types[i]) ?
                    AudioItem.TrackType.LIVE : AudioItem.TrackType.FILE;
                tracks.add(item);
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = ExpandState.EXPANDING;
            setTracks(files, titles, descriptions, types);
            // A cancel during setTracks leaves the state CANCELLED rather than EXPANDED.
            if (!isCancelled()) state = ExpandState.EXPANDED;
            return this;
        }

        public Playlist build() {
            // One reading of the clock for both times, so a playlist with neither time set gets
            // equal created and updated.
            long now = System.currentTimeMillis();
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The title is taken from the name.
            playlist.title = name;
            playlist.description = description;
            playlist.metadata = metadata;
            playlist.folder = ASSET_FOLDER;
            playlist.items = new ArrayList<AudioItem>(tracks);
            playlist.className = className;
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // 0 means unset and is replaced by the build time.
            playlist.created = created != 0L ? created : now;
            playlist.updated = updated != 0L ? updated : now;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * A playlist kept as JSON in a file of the app's files. createdTimestamp is the playlist's
     * creation time, from which its age is measured.
     */
    public static class PlaylistFile {
        public enum FileState { LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * Starts FINISHED, so a new object reports FINISHED before any load.
         */
        public volatile FileState state = FileState.FINISHED;
        public long createdTimestamp;
        /**
         * Null until set by the constructor or a successful load; package-private so the Playlist
         * constructor can read it.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // Read once here; a later change to playlist.created does not update it.
            this.createdTimestamp = playlist.created;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named file. An absent file throws FileNotFoundException; a file that is not a
         * playlist leaves the state FAILED.
         */
        public void loadFrom(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // Reads from the app's private files. A read IOException propagates and leaves the
            // state LOADING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;

                // The cancel is checked after each 8 KB read, so the chunk read just before a
                // cancel is not kept.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }

            // A cancelled load keeps the previous playlist and leaves the state CANCELLED.
            if (isCancelled()) return;

            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // id, ordering, the two modes, created, updated and items are required: a missing
                // one throws JSONException, and an unknown enum name throws
                // IllegalArgumentException from valueOf. Both leave the state FAILED.
                loaded.id = json.getString("id");
                // These fields become null when absent.
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.folder = json.optString("folder", null);
                loaded.imageUri = json.optString("imageUri", null);
                loaded.className = json.optString("className", null);
                loaded.metadata = json.optString("metadata", null);
                loaded.ordering = Ordering.valueOf(json.getString("ordering"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.created = json.getLong("created");
                loaded.updated = json.getLong("updated");
                // A missing index becomes -1, no selection.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray items = json.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = entry.getString("uri");
                    // Without a fallback, an absent text field becomes "" rather than null.
                    item.title = entry.optString("title");
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    item.description = entry.optString("description");
                    // A missing trackType means FILE.
                    item.trackType = AudioItem.TrackType.valueOf(entry.optString("trackType", "FILE"));
                    loaded.items.add(item);
                }

                // Set only after the whole parse succeeds, so a failure keeps the previous
                // playlist.
                playlist = loaded;
                createdTimestamp = loaded.created;
                state = FileState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * Writes the JSON as raw UTF-8 bytes with no length prefix and does not close the stream,
         * which stays the caller's. putOpt skips null values, so a null playlist field is absent
         * and loads back as null, while a null track text field loads back as "".
         */
        public void saveTo(DataOutputStream os) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.putOpt("name", playlist.name);
                json.putOpt("title", playlist.title);
                json.putOpt("description", playlist.description);
                json.putOpt("folder", playlist.folder);
                json.putOpt("imageUri", playlist.imageUri);
                json.putOpt("className", playlist.className);
                json.putOpt("metadata", playlist.metadata);
                json.put("ordering", playlist.ordering.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("created", playlist.created);
                json.put("updated", playlist.updated);
                // Saving the index lets loadFrom restore the selected track.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();

                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                        .put("uri", item.uri)
                        .putOpt("title", item.title)
                        .putOpt("artist", item.artist)
                        .putOpt("album", item.album)
                        .putOpt("year", item.year)
                        .putOpt("description", item.description)
                        .put("trackType", item.trackType.name()));
                }

                json.put("items", items);
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }
    }
}
