/*
 * Carries one VK friend as a Parcelable and as text. The Parcel constructor reads id, title and
 * cover in the order writeToParcel writes them, and toString prints the same three values.
 */
package com.pelnotra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VK friend: id, "first_name last_name" as title and the photo address as cover.
 */
public class VKUser implements Parcelable {
    private long id;
    private String title;
    private String cover;

    /**
     * Leaves id at 0 and title and cover null; toString then prints 'null' inside the quotes.
     */
    public VKUser() {
    }

    public VKUser(long id, String title, String cover) {
        this.id = id;
        this.title = title;
        this.cover = cover;
    }

    /**
     * Must match writeToParcel: a long, then two strings.
     */
    protected VKUser(Parcel in) {
        id = in.readLong();
        title = in.readString();
        cover = in.readString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    /**
     * Same style as VKPlayList: {'id'=7, 'title'='Ann Lee', 'cover'='...'}. With ' turned into "
     * it reads back as JSON (CacheService).
     */
    @Override
    public String toString() {
        return "{" +
                "'id'=" + id +
                ", 'title'='" + title + '\'' +
                ", 'cover'='" + cover + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(cover);
    }

    /**
     * Parcel and Bundle rebuild friends through this. newArray returns an array of nulls.
     */
    public static final Creator<VKUser> CREATOR = new Creator<VKUser>() {
        @Override
        public VKUser createFromParcel(Parcel in) {
            return new VKUser(in);
        }

        @Override
        public VKUser[] newArray(int size) {
            return new VKUser[size];
        }
    };
}
