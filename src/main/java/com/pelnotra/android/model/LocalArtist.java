/*
 * Holds an artist's id, name, album count and audio count, and can be flattened into an Android
 * Parcel and rebuilt from one. writeToParcel and the Parcel constructor must handle the fields in
 * the same order and with matching types. CREATOR rebuilds instances through that constructor. The
 * no-argument constructor leaves id and both counts at 0 and name null.
 */
package com.pelnotra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalArtist implements Parcelable {
    private long id;
    private String name;
    private int albumCount;
    private int audioCount;

    public LocalArtist() {

    }

    public LocalArtist(long id, String name, int albumCount, int audioCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.audioCount = audioCount;
    }

    /**
     * Reads albumCount, id, name and audioCount, in exactly the order writeToParcel writes them.
     * Reading id first would consume a long where an int was written, which shifts every later
     * field.
     */
    public LocalArtist(Parcel in) {
        this.albumCount = in.readInt();
        this.id = in.readLong();
        this.name = in.readString();
        this.audioCount = in.readInt();
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(int audioCount) {
        this.audioCount = audioCount;
    }

    @Override
    public String toString() {
        // A null name prints as name='null', because string concatenation renders null that way.
        return "LocalArtist{" +
                "albumCount=" + albumCount +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", audioCount=" + audioCount +
                '}';
    }

    /**
     * Returning 0 declares that no special objects, such as file descriptors, are written into the
     * Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order follows the Parcel constructor, not the field declarations. Any change must
        // be made in both places together.
        dest.writeInt(this.albumCount);
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.audioCount);
    }

    /**
     * Android finds this public static final field by the name CREATOR when unmarshalling.
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<LocalArtist> CREATOR = new Creator<LocalArtist>() {
        @Override
        public LocalArtist createFromParcel(Parcel source) {
            return new LocalArtist(source);
        }

        // Returns an array of the requested size whose slots are all null.
        @Override
        public LocalArtist[] newArray(int size) {
            return new LocalArtist[size];
        }
    };
}
