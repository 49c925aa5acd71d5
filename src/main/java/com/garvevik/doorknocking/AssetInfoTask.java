package com.garvevik.doorknocking;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

// A shipped track has no stream details: its own title and description are all there is.
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    public AssetInfoTask(PostAction postAction) {
        super(postAction);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return TrackMetadata.empty();
    }
}
