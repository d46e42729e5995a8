/*
 * Holds one album row from LocalAlbumLoader and travels between screens as a Parcelable;
 * writeToParcel and the Parcel constructor must keep the same field order, and CREATOR rebuilds
 * instances through that constructor.
 */
package com.pelnotra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable album summary: the MediaStore album id, its title, its artist, the number of its
 * songs and its first year (0 when unknown).
 */
public class LocalAlbum implements Parcelable {

    private long id;
    private String title;
    private String artistName;
    private long artistId;
    private int audioCount;
    private int year;

    public LocalAlbum(long id, String title, String artistName, long artistId, int audioCount, int year) {
        this.id = id;
        this.title = title;
        this.artistName = artistName;
        this.artistId = artistId;
        this.audioCount = audioCount;
        this.year = year;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public LocalAlbum(Parcel in) {
        // Arguments evaluate left to right, so the reads run in the written order: long, string,
        // string, long, int, int; changing either side alone shifts every later field.
        this(in.readLong(), in.readString(), in.readString(), in.readLong(), in.readInt(), in.readInt());
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtistName() {
        return artistName;
    }

    public int getAudioCount() {
        return audioCount;
    }

    @Override
    public String toString() {
        // Leaves artistId out.
        return "LocalAlbum{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", artistName='" + artistName + '\'' +
                ", audioCount=" + audioCount +
                ", year=" + year +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        // writeString accepts null, so a missing title or artist round-trips as null.
        dest.writeString(title);
        dest.writeString(artistName);
        dest.writeLong(artistId);
        dest.writeInt(audioCount);
        dest.writeInt(year);
    }

    public static final Creator<LocalAlbum> CREATOR = new Creator<LocalAlbum>() {
        @Override
        public LocalAlbum createFromParcel(Parcel source) {
            return new LocalAlbum(source);
        }

        @Override
        public LocalAlbum[] newArray(int size) {
            // An array of nulls for the framework to fill.
            return new LocalAlbum[size];
        }
    };
}
