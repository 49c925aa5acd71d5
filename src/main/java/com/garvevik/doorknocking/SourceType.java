package com.garvevik.doorknocking;

// Where tracks are played from: streamed from their source, or from the download cache.
public enum SourceType {
    STREAM,
    DOWNLOAD
}
