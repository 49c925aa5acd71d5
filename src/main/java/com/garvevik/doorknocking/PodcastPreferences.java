package com.garvevik.doorknocking;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    // The stored source type, STREAM when none is stored.
    public static SourceType getSourceType(Context context) {
        return SourceType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("source_type", SourceType.STREAM.name()));
    }
}
