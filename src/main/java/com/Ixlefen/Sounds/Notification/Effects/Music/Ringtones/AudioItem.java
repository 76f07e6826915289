package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. For an ASSET the url is the file name inside the playlist's audio
 * folder; for a STREAM or LIVE_STREAM it is a web address.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, STREAM, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads a track type string of the resource arrays: "stream", "live", anything else is "asset". */
        static Type fromString(String s) {
            String t = s != null ? s.trim() : "";
            if ("stream".equalsIgnoreCase(t)) return STREAM;
            if ("live".equalsIgnoreCase(t)) return LIVE_STREAM;
            return ASSET;
        }
    }

    public String title, url, artist, album, year, description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no url, so it is the same track as no real item. */
    static AudioItem empty() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    /** A web address worth sharing */
    boolean hasUrl() {
        return type != Type.ASSET && url != null && url.length() > 0;
    }

    boolean isCacheable() {
        return type == Type.STREAM && url != null && url.length() > 0;
    }

    boolean isLocalAsset() {
        return type == Type.ASSET;
    }

    /** null gives "", otherwise the trimmed url without a trailing '/'. */
    static String normalizeUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    private Object[] fields() {
        return new Object[]{title, url, artist, album, year, description, type};
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof AudioItem && Arrays.equals(fields(), ((AudioItem) o).fields()));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(null, in.readString(), null, null);
            item.url = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
