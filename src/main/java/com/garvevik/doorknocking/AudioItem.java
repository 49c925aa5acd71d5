package com.garvevik.doorknocking;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a remote http(s) address, an absolute local file path, or
 * an asset name relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {
    // A shipped or downloaded file, or a live stream.
    public enum TrackType {
        FILE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String uri = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public TrackType trackType = TrackType.FILE;

    public AudioItem() {
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !uri.startsWith("/")
            && !uri.contains("://");
    }

    // Only a remote file can be downloaded into the cache.
    public boolean isDownloadable() {
        return isRemote() && !trackType.isLive();
    }

    // Whether both items play the same source: their normalized uris match, ignoring case.
    public static boolean sameSource(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
            && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    // The uri without surrounding blanks or a trailing slash; null gives "".
    public static String normalizeUri(String uri) {
        String result = uri == null ? "" : uri.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return EqualityHelper.areEqual(uri, other.uri)
            && EqualityHelper.areEqual(title, other.title)
            && EqualityHelper.areEqual(artist, other.artist)
            && EqualityHelper.areEqual(album, other.album)
            && EqualityHelper.areEqual(year, other.year)
            && EqualityHelper.areEqual(description, other.description)
            && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
