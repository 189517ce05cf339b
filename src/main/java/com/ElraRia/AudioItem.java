/*
 * A plain value holding a track's address, labels and TrackType, with helpers that classify it and
 * compare two items. Playback and the cache use isAsset, isRemote and isDownloadable to choose
 * where a track comes from.
 */
package com.ElraRia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a podcast feed that
 * expands into tracks. Parcelable, so a screen can keep it in its saved state.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item shown when nothing is playing: it matches no track. */
    public static AudioItem empty() {
        // The empty uri fails the remote checks, and as an ASSET the item is never downloadable.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** Null-safe matches: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A web address, shown with the title and shared as it is. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that the cache can download. */
    public boolean isDownloadable() {
        // Both conditions are needed: a LIVE_STREAM or PODCAST with an http address is remote but
        // not downloadable.
        return type == TrackType.REMOTE_FILE && isRemote();
    }

    public boolean matches(AudioItem other) {
        // Artist, album and year are left out, so items that differ only in those still match.
        return other != null && type == other.type && equal(uri, other.uri)
            && equal(title, other.title) && equal(description, other.description);
    }

    private static boolean equal(String a, String b) {
        // Two null strings are equal; a null and a string are not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order,
        // so adding a field means changing both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
