// Stand-in for the MyID3 library's MusicMetadata (not served by any registry): the values that
// MyID3.update writes; null ones are left as they are in the file.
package org.cmc.music.metadata;

import java.util.ArrayList;
import java.util.List;

public class MusicMetadata {

    public String artist;
    public String songTitle;
    public final List<ImageData> pictures = new ArrayList<>();

    public MusicMetadata(String name) {
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void addPicture(ImageData picture) {
        pictures.add(picture);
    }
}
