/*
 * Carries one VK song between screens and services as a Parcelable, and copies it field by field.
 * The Parcel constructor and writeToParcel must list the same 18 values in the same order, so a
 * new field has to go in at the same place in both and in the copy constructor too. Every field
 * except isBlock has a setter, so isBlock is fixed by the long constructor or the Parcel. No
 * equals is defined here, so a copy is a different object under equals.
 */
package com.pelnotra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VK song: a row of the lists, the player's queue and download_list (Room). The fields are the
 * table's columns in its order. url holds the reload key "owner_id_id_h2_h5" until Api resolves it
 * to the stream address; hash is the delete hash.
 */
public class VKAudio implements Parcelable {
    private int uid;
    private int line;
    private int section;
    private String id;
    private String duration;
    private String title;
    private String artist;
    private String url;
    private String cover;
    private String uri;
    private String hash;
    private boolean isBlock;
    private String cacheFolder;
    private String cacheName;
    private String ownerId;
    private String action;
    private String playList;
    private String user;

    /**
     * Leaves every string null, uid, line and section at 0, and isBlock false; callers fill the
     * fields through the setters.
     */
    public VKAudio() {
    }

    /**
     * Copies all 18 fields: the 15 that the long constructor takes, then uid, playList and user,
     * which it does not take.
     */
    public VKAudio(VKAudio other) {
        this(other.isBlock, other.action, other.cacheFolder, other.cacheName, other.id, other.ownerId, other.artist,
                other.title, other.duration, other.cover, other.url, other.uri, other.hash, other.line, other.section);
        uid = other.uid;
        playList = other.playList;
        user = other.user;
    }

    /**
     * The parameters come in a different order from the fields and the Parcel, so match arguments
     * by name. uid, playList and user stay at their defaults.
     */
    public VKAudio(boolean isBlock, String action, String cacheFolder, String cacheName, String id, String ownerId,
                   String artist, String title, String duration, String cover, String url, String uri, String hash,
                   int line, int section) {
        this.isBlock = isBlock;
        this.action = action;
        this.cacheFolder = cacheFolder;
        this.cacheName = cacheName;
        this.id = id;
        this.ownerId = ownerId;
        this.artist = artist;
        this.title = title;
        this.duration = duration;
        this.cover = cover;
        this.url = url;
        this.uri = uri;
        this.hash = hash;
        this.line = line;
        this.section = section;
    }

    /**
     * Reads back what writeToParcel wrote, value by value. A different order here would shift
     * every later value into the wrong field without any error.
     */
    protected VKAudio(Parcel in) {
        uid = in.readInt();
        line = in.readInt();
        section = in.readInt();
        id = in.readString();
        duration = in.readString();
        title = in.readString();
        artist = in.readString();
        url = in.readString();
        cover = in.readString();
        uri = in.readString();
        hash = in.readString();
        // isBlock travels as one byte, 1 for true and 0 for false. Any nonzero byte reads as true.
        isBlock = in.readByte() != 0;
        cacheFolder = in.readString();
        cacheName = in.readString();
        ownerId = in.readString();
        action = in.readString();
        playList = in.readString();
        user = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeInt(uid);
        dest.writeInt(line);
        dest.writeInt(section);
        dest.writeString(id);
        dest.writeString(duration);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(url);
        dest.writeString(cover);
        dest.writeString(uri);
        dest.writeString(hash);
        // Must stay a byte write to match readByte in the Parcel constructor.
        dest.writeByte((byte) (isBlock ? 1 : 0));
        dest.writeString(cacheFolder);
        dest.writeString(cacheName);
        dest.writeString(ownerId);
        dest.writeString(action);
        dest.writeString(playList);
        dest.writeString(user);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel and Bundle rebuild songs through this. newArray returns an array of nulls of the
     * requested size.
     */
    public static final Creator<VKAudio> CREATOR = new Creator<VKAudio>() {
        @Override
        public VKAudio createFromParcel(Parcel in) {
            return new VKAudio(in);
        }

        @Override
        public VKAudio[] newArray(int size) {
            return new VKAudio[size];
        }
    };

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Kept as text, unlike the millisecond int that LocalAudio uses.
     */
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isBlock() {
        return isBlock;
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    public void setCacheFolder(String cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPlayList() {
        return playList;
    }

    public void setPlayList(String playList) {
        this.playList = playList;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
