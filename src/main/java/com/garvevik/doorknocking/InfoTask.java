package com.garvevik.doorknocking;

import android.os.AsyncTask;

// Gets a track's details in the background and hands them to the post action, unless cancelled.
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    public interface PostAction {
        void run(TrackMetadata metadata);
    }

    private final PostAction postAction;

    protected InfoTask(PostAction postAction) {
        this.postAction = postAction;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (!isCancelled()) postAction.run(metadata);
    }
}
