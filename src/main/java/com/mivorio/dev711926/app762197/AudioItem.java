package com.mivorio.dev711926.app762197;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The url is an asset path under the playlist's folder for a bundled
 * file, or an http(s) address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track. The track-type arrays hold the lower-case names: file (bundled asset),
     * remote (http file), stream (live stream), playlist (.m3u/.pls list, resolved on expansion).
     */
    public enum TrackType {
        FILE, REMOTE, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title, description, artist, album, year, url;
    public TrackType stream;

    public AudioItem(String url, String title, String description, TrackType stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = stream != null ? stream : TrackType.FILE;
    }

    /** The shared item that stands for "no track"; it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean showsUrl() {
        return stream == TrackType.REMOTE || stream == TrackType.STREAM;
    }

    public boolean isDownloadable() {
        return stream == TrackType.REMOTE;
    }

    public boolean isLocal() {
        return stream == TrackType.FILE;
    }

    /** Same url and type; never true against null or an item without a url. */
    public boolean isSameAs(AudioItem other) {
        return other != null && !TextUtils.isEmpty(url) && url.equals(other.url) && stream == other.stream;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(stream != null ? stream.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(url, title, description, type != null ? TrackType.valueOf(type) : null);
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
