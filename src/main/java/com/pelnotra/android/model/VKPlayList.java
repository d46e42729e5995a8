/*
 * Holds a playlist's id, owner id, title, cover and access hash, and can be flattened into an
 * Android Parcel and rebuilt from one. writeToParcel and the Parcel constructor handle the fields
 * as two longs followed by three strings, and CREATOR rebuilds instances through that constructor.
 * toString renders the fields under snake_case keys. The no-argument constructor leaves both ids
 * at 0 and every string null.
 */
package com.pelnotra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VKPlayList implements Parcelable {
    private long id;
    private long ownerID;
    private String title;
    private String cover;
    private String accessHash;

    public VKPlayList() {

    }

    public VKPlayList(long id, long ownerID, String title, String cover, String accessHash) {
        this.id = id;
        this.ownerID = ownerID;
        this.title = title;
        this.cover = cover;
        this.accessHash = accessHash;
    }

    /**
     * Must read in the same order writeToParcel writes. id and ownerID are both longs, so swapping
     * their reads would raise no error: a playlist written with id 5 and owner 7 would come back
     * with id 7 and owner 5.
     */
    public VKPlayList(Parcel in) {
        this.id = in.readLong();
        this.ownerID = in.readLong();
        this.title = in.readString();
        this.cover = in.readString();
        this.accessHash = in.readString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(long ownerID) {
        this.ownerID = ownerID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getAccessHash() {
        return accessHash;
    }

    public void setAccessHash(String accessHash) {
        this.accessHash = accessHash;
    }

    @Override
    public String toString() {
        // Keys are single-quoted and joined to values with '='. For example, id 5, ownerID 7,
        // title Mix, a null cover and accessHash ab give {'id'=5, 'owner_id'=7, 'title'='Mix',
        // 'cover'='null', 'access_hash'='ab'}.
        return "{" +
                "'id'=" + id +
                ", 'owner_id'=" + ownerID +
                ", 'title'='" + title + '\'' +
                ", 'cover'='" + cover + '\'' +
                ", 'access_hash'='" + accessHash + '\'' +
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
        dest.writeLong(this.ownerID);
        dest.writeString(this.title);
        dest.writeString(this.cover);
        dest.writeString(this.accessHash);
    }

    /**
     * Android finds this public static final field by the name CREATOR when unmarshalling.
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array whose
     * slots are all null.
     */
    public static final Creator<VKPlayList> CREATOR = new Creator<VKPlayList>() {
        @Override
        public VKPlayList createFromParcel(Parcel source) {
            return new VKPlayList(source);
        }

        @Override
        public VKPlayList[] newArray(int size) {
            return new VKPlayList[size];
        }
    };
}
