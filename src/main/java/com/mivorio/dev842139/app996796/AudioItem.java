/*
 * A Parcelable track whose uri is an asset name or an http(s) URL. Its type and uri prefix decide
 * how AudioService loads it, and identity between tracks rests on the uri alone.
 */
package com.mivorio.dev842139.app996796;

import android.os.Parcel;
import android.os.Parcelable;

// one track of a playlist
public class AudioItem implements Parcelable {
    /**
     * All fields are null, and isSameTrack refuses it on either side, so empty() matches nothing,
     * not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    // an asset file name relative to the playlist's folder, or an http(s) URL
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    // a public web URL, worth appending to a share text
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    // a remote file that can be downloaded into the audio cache
    public boolean isCacheable() {
        // Example: a FILE with an https uri is cacheable; an ASSET, or a null type, is not.
        return trackType == TrackType.FILE && isRemote();
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // Title and the other fields are ignored: two items with the same uri are the same track.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    // one shared placeholder that matches no track
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null on only one side does not.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel; the type is written as its name or null.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType == null ? null : trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // An unknown name makes valueOf throw IllegalArgumentException.
            item.trackType = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
