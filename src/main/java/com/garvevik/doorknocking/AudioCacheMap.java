package com.garvevik.doorknocking;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track uri. Downloaded files live in the cache
 * directory on external storage. Each status change is reported to the status listener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    // Stands for "no map yet"; never filled.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    // Never null: an unknown key gives the shared empty item.
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (key == null) return;
        entry(key).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public void setProgress(String key, int progress) {
        if (key != null) entry(key).progress = progress;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        if (key != null) entry(key).cached = cached;
    }

    // The downloaded file's full path, or "" when the entry has no file.
    public String getPath(String key) {
        String localFile = getItem(key).localFile;
        return localFile != null && localFile.length() > 0 ?
            new File(getDirectory(), localFile).getPath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.garvevik.doorknocking/cache/audio").getPath();
    }

    // A file name for the uri's download that no file in the cache directory has yet.
    public String createFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) name = "track";
        String candidate = name;

        for (int i = 1; new File(getDirectory(), candidate).exists(); i++) {
            candidate = i + "_" + name;
        }

        return candidate;
    }

    public void setFileName(String key, String fileName) {
        if (key != null) entry(key).localFile = fileName;
    }

    // Takes over every entry of the other map; the other map's entries win.
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    void writeTo(DataOutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries =
            new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
        out.writeInt(entries.size());

        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeUTF(item.localFile != null ? item.localFile : "");
            out.writeInt(item.progress);
        }
    }

    void readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();

        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.localFile = in.readUTF();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
