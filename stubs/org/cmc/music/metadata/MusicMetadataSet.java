// Stand-in for the MyID3 library's MusicMetadataSet (not served by any registry): the mp3 file as
// read by mp3agic.
package org.cmc.music.metadata;

import com.mpatric.mp3agic.Mp3File;

public class MusicMetadataSet {

    public final Mp3File mp3;

    public MusicMetadataSet(Mp3File mp3) {
        this.mp3 = mp3;
    }
}
