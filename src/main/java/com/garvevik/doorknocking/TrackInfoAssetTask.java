package com.garvevik.doorknocking;

// A track file that is not a live stream has no stream details to fetch.
public class TrackInfoAssetTask extends InfoTask<String> {
    public TrackInfoAssetTask(PostAction postAction) {
        super(postAction);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        return TrackMetadata.empty();
    }
}
