/*
 * Holds one track's text fields and kind, and can be written to and rebuilt from a Parcel.
 * Identity is the uri alone, so matches and areSame ignore every other field. The type decides the
 * predicates: ASSET is an asset, REMOTE_FILE is remote and cacheable, LIVE_STREAM is only remote,
 * and PODCAST_FEED is none of these.
 */
package com.selratia.ensay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. For an asset the uri is relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {
    /** The names are those of the _track_types string arrays. */
    public enum TrackType {
        ASSET, LIVE_STREAM, REMOTE_FILE, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    /**
     * album, artist and year are left null here and are set afterwards, as createFromParcel does.
     */
    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** Matches no track. */
    public static AudioItem empty() {
        // Its null uri makes matches return false for every item, including itself and other empty
        // items.
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    public boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    /** A remote file can be downloaded into the cache; a live stream cannot. */
    public boolean isCacheable() {
        return this.type == TrackType.REMOTE_FILE;
    }

    public boolean isRemote() {
        return this.type == TrackType.REMOTE_FILE || this.type == TrackType.LIVE_STREAM;
    }

    /** The same track: the same uri. */
    public boolean matches(AudioItem other) {
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a or a null b gives false.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.uri);
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.year);
        out.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings land in title,
            // description and uri. The type is written last and set last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a TrackType.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
