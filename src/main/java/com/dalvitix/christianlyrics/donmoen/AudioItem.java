/*
 * A track value passed between components as a Parcelable. It is built by Builder, copied field by
 * field through the parcel, and compared by uri and type alone. The type predicates decide which
 * actions apply: sharing the url, downloading it, or reading it from assets.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An ASSET track is bundled in the app's assets under the playlist's
 * folder; a FILE track is a remote audio file; a LIVE_STREAM track is a live stream url.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * album, year and artist are not set by the builder and stay null.
     */
    static class Builder {
        String uri, title, description;
        Type type;

        AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them; both must change together.
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.artist = in.readString();
            item.type = (Type) in.readSerializable();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    String uri, title, description, album, year, artist;
    Type type;

    boolean isUrlShareable() {
        // A null type also counts as shareable, as in empty().
        return type != Type.ASSET;
    }

    boolean isDownloadable() {
        return type == Type.FILE;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A non-null placeholder for "no item".
     */
    static AudioItem empty() {
        return new AudioItem();
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls are the same item; titles play no part, only uri and type.
        return a == null ? b == null : a.equals(b);
    }

    static String normalizeUri(String uri) {
        // e.g. " a.mp3 " gives "a.mp3", and null gives the empty string.
        return uri == null ? "" : uri.trim();
    }

    @Override
    public boolean equals(Object other) {
        // TextUtils.equals treats two null uris as equal, so two empty() items are equal.
        return other instanceof AudioItem && TextUtils.equals(uri, ((AudioItem) other).uri)
                && type == ((AudioItem) other).type;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal items hash alike.
        return (uri == null ? 0 : uri.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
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
        dest.writeString(year);
        dest.writeString(artist);
        dest.writeSerializable(type);
    }
}
