package com.garvevik.doorknocking;

// What a stream server says of its stream; empty() stands for "nothing known".
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    public TrackMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
