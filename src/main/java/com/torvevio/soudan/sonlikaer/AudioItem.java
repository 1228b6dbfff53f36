/*
 * Holds one playlist entry's address, text fields and Type, and compares entries in two ways.
 * equals needs every field equal, while isSameItem also accepts the same uri in any letter case.
 * getFullUri turns an asset's relative uri into the android_asset form. Items travel as
 * Parcelables, written and read field by field in a fixed order.
 */
package com.torvevio.soudan.sonlikaer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable
{
    /**
     * What a track is, named in R.array.Audio487121_track_types by the lower-case constant name.
     */
    public enum Type
    {
        ASSET,
        REMOTE,
        STREAM;

        boolean isLiveStream()
        {
            return this == STREAM;
        }

        static Type fromName(String name)
        {
            // Example: " remote " becomes REMOTE. Locale.US makes the upper-casing independent of
            // the device language; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final String ASSET_URI_PREFIX = "file:///android_asset/";

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    String uri;
    String title;
    String album;
    String artist;
    String year;
    String description;
    Type type;

    AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Stands in for a track where there is none; its uri is null.
     */
    static AudioItem empty()
    {
        return EMPTY;
    }

    boolean isAsset()
    {
        return type == Type.ASSET;
    }

    boolean isRemote()
    {
        // Anything that isn't an asset counts as remote, streams included.
        return type != Type.ASSET;
    }

    boolean hasWebUrl()
    {
        // Only the http and https schemes count; asset and file uris don't.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * An asset's uri is relative to the playlist's folder; its full form names the app's assets.
     * Any other uri is full already. Never null.
     */
    static String getFullUri(String uri)
    {
        if (uri == null)
        {
            // Null becomes empty text, so callers can concatenate the result without a null check.
            return "";
        }
        // Example: "music/a.mp3" gets the asset prefix put in front, while any uri containing
        // "://" is returned unchanged.
        return uri.contains("://") ? uri : ASSET_URI_PREFIX + uri;
    }

    /**
     * The same track: equal, or with the same uri in any case. False when either is null.
     */
    static boolean isSameItem(AudioItem a, AudioItem b)
    {
        if (a == null || b == null)
        {
            return false;
        }
        // When b's uri is null, equalsIgnoreCase is false, so items without uris match only
        // through equals.
        return a.equals(b) || (a.uri != null && a.uri.equalsIgnoreCase(b.uri));
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof AudioItem))
        {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return type == item.type && ObjectsUtil.equal(uri, item.uri) && ObjectsUtil.equal(title, item.title)
                && ObjectsUtil.equal(album, item.album) && ObjectsUtil.equal(artist, item.artist)
                && ObjectsUtil.equal(year, item.year) && ObjectsUtil.equal(description, item.description);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields that equals compares, so equal items hash alike.
        return Arrays.hashCode(new Object[] {uri, title, album, artist, year, description, type});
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        // type is written by name and must be non-null here; createFromParcel reads it back with
        // valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The read order must match writeToParcel. Constructor arguments are evaluated left to
            // right, so the first string read is the uri and the second the title.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
