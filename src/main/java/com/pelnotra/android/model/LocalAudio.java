package com.pelnotra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable song of the device's library. id is the MediaStore audio id; line is the index in
 * the list it was loaded into; playlistId is -1000 unless the song was loaded from a playlist.
 * Two songs are equal when their ids are, so a copy that went through a Parcel still matches.
 */
public class LocalAudio implements Parcelable {

    private long id;
    private String title;
    private String artist;
    private long artistId;
    private String album;
    private long albumid;
    private int duration;
    private int line;
    private long playlistId;

    public LocalAudio(long id, String title, String artist, long artistId, String album, long albumid,
                      int duration, int line, long playlistId) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.artistId = artistId;
        this.album = album;
        this.albumid = albumid;
        this.duration = duration;
        this.line = line;
        this.playlistId = playlistId;
    }

    public LocalAudio(LocalAudio other) {
        this(other.id, other.title, other.artist, other.artistId, other.album, other.albumid,
                other.duration, other.line, other.playlistId);
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public LocalAudio(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readLong(), in.readString(),
                in.readLong(), in.readInt(), in.readInt(), in.readLong());
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumid() {
        return albumid;
    }

    /** In milliseconds. */
    public int getDuration() {
        return duration;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalAudio && ((LocalAudio) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Helper.sendData looks for file names in this text, so it must hold the title.
     */
    @Override
    public String toString() {
        return "LocalAudio{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", album='" + album + '\'' +
                ", duration=" + duration +
                ", line=" + line +
                ", playlistId=" + playlistId +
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
        dest.writeString(artist);
        dest.writeLong(artistId);
        dest.writeString(album);
        dest.writeLong(albumid);
        dest.writeInt(duration);
        dest.writeInt(line);
        dest.writeLong(playlistId);
    }

    public static final Creator<LocalAudio> CREATOR = new Creator<LocalAudio>() {
        @Override
        public LocalAudio createFromParcel(Parcel source) {
            return new LocalAudio(source);
        }

        @Override
        public LocalAudio[] newArray(int size) {
            return new LocalAudio[size];
        }
    };
}
