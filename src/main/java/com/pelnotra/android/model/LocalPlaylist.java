/*
 * Holds a local playlist's id, name, audio count and total duration, and can be flattened into an
 * Android Parcel and rebuilt from one. writeToParcel writes the fields in declaration order, and
 * the Parcel constructor must read them back in that same order. CREATOR calls that constructor to
 * rebuild each instance. The no-argument constructor leaves the numbers at 0 and name null.
 */
package com.pelnotra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalPlaylist implements Parcelable {

    private long id;
    private String name;
    private int audioCount;
    private int totalDuration;

    public LocalPlaylist() {

    }

    public LocalPlaylist(long id, String name, int audioCount, int totalDuration) {
        this.id = id;
        this.name = name;
        this.audioCount = audioCount;
        this.totalDuration = totalDuration;
    }

    /**
     * Reads id, name, audioCount and totalDuration in the order writeToParcel writes them.
     * audioCount and totalDuration are both ints, so swapping those two reads would raise no
     * error: a playlist written with 12 tracks and a duration of 3000 would come back with 3000
     * tracks and a duration of 12.
     */
    public LocalPlaylist(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.audioCount = in.readInt();
        this.totalDuration = in.readInt();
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

    public int getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }

    @Override
    public String toString() {
        // A null name prints as name='null', because string concatenation renders null that way.
        return "LocalPlaylist{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", audioCount=" + audioCount +
                ", totalDuration=" + totalDuration +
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
        // Any change to this sequence must be mirrored in the Parcel constructor.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.audioCount);
        dest.writeInt(this.totalDuration);
    }

    /**
     * Android finds this public static final field by the name CREATOR when unmarshalling.
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<LocalPlaylist> CREATOR = new Creator<LocalPlaylist>() {
        @Override
        public LocalPlaylist createFromParcel(Parcel source) {
            return new LocalPlaylist(source);
        }

        // Returns an array of the requested size whose slots are all null.
        @Override
        public LocalPlaylist[] newArray(int size) {
            return new LocalPlaylist[size];
        }
    };
}
