/*
 * Holds one playlist track's address, labels and kind, and answers questions from the kind:
 * whether it has a web link, is an asset or can be cached. Identity is judged by kind, uri, title
 * and description only, so tags filled in later do not make two items differ. The parcel form
 * writes every field in a fixed order, with the kind as its enum name.
 */
package com.mivorio.dev547329.app554478;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's uri is a file name inside the playlist's folder; a remote
 * file's or a live stream's uri is its http(s) URL. It is Parcelable so a screen can keep it in
 * its saved state and hand it to a service in an intent.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // A placeholder that is the same item as no real track
    public static AudioItem empty() {
        // Empty strings rather than nulls, so isSameItem matches it only to another ASSET item
        // with empty uri, title and description.
        return new AudioItem("", "", "", Type.ASSET);
    }

    // Both null, or the same item
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // With a null, only the both-null case above returns true; a null b is rejected inside
        // isSameItem.
        return a != null && a.isSameItem(b);
    }

    // Same kind, address, title and description; the tags read later do not count
    public boolean isSameItem(AudioItem other) {
        // TextUtils.equals counts two nulls as equal, so fields never set still match.
        return other != null
                && type == other.type
                && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description);
    }

    // A remote file or a stream can be shared by its URL
    public boolean hasWebLink() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    // Only a remote file can be downloaded into the audio cache
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // A null kind is written as a null string and read back as null by CREATOR.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            String typeName = source.readString();
            item.type = typeName != null ? Type.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
