package com.pelsara.nada.dering.lucu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset (its uri is relative to the playlist folder), a remote
 * file or a live stream (both http URIs). Parcelable only, so that putExtra(String, item) has one
 * meaning.
 */
public class AudioItem implements Parcelable
{
    /** What a track is; streams have no end and are never cached. */
    public enum ItemType
    {
        ASSET, FILE, STREAM;

        public boolean isStream()
        {
            return this == STREAM;
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", "", ItemType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public ItemType type;

    AudioItem(String uri, String title, String description, ItemType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A non-null item that matches no track of any playlist. */
    public static AudioItem none()
    {
        return NONE;
    }

    /** True when both are null or both are the same track. */
    public static boolean matches(AudioItem a, AudioItem b)
    {
        return a == null ? b == null : a.matches(b);
    }

    /** Same track: same uri and kind. */
    public boolean matches(AudioItem other)
    {
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    public boolean isAsset()
    {
        return type == ItemType.ASSET;
    }

    /** A remote file can be downloaded to the cache; a stream cannot. */
    public boolean isCacheable()
    {
        return type == ItemType.FILE;
    }

    /** Remote tracks have a URL that others can open, so sharing appends it. */
    public boolean isShareableUrl()
    {
        return type != ItemType.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = ItemType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
