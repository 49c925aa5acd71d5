package com.garvevik.doorknocking;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    // The app plays each track from its own source; it offers no other source type.
    public static SourceType getSourceType(Context context) {
        return SourceType.STREAM;
    }
}
