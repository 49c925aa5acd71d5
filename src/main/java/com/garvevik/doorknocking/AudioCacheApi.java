package com.garvevik.doorknocking;

// What the audio cache offers its clients.
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
