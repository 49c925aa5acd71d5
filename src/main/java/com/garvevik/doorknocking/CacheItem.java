package com.garvevik.doorknocking;

// The cache's record of one track: its download and playback status and its downloaded file.
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED,
        STREAMING
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public Status status = Status.NONE;
    // The downloaded file's name in the cache directory.
    public String localFile = "";
    // The playback position in seconds.
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
