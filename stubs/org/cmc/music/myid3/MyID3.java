// Stand-in for the MyID3 library's MyID3 (not served by any registry), handing on to mp3agic: read
// parses the mp3, update writes artist, title and pictures into its ID3v2 tag (other frames kept).
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;

public class MyID3 {

    /** Throws IOException also for a file that is not an mp3. */
    public MusicMetadataSet read(File file) throws IOException {
        try {
            return new MusicMetadataSet(new Mp3File(file));
        } catch (UnsupportedTagException | InvalidDataException e) {
            throw new IOException(e);
        }
    }

    /** Rewrites file in place (through a temporary file beside it). */
    public void update(File file, MusicMetadataSet set, MusicMetadata meta) throws ID3WriteException, IOException {
        Mp3File mp3 = set.mp3;
        ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
        if (meta.artist != null)
            tag.setArtist(meta.artist);
        if (meta.songTitle != null)
            tag.setTitle(meta.songTitle);
        for (ImageData picture : meta.pictures)
            tag.setAlbumImage(picture.data, picture.mimeType, (byte) picture.pictureType, picture.description);
        mp3.setId3v2Tag(tag);
        File tmp = new File(file.getPath() + ".tmp");
        try {
            mp3.save(tmp.getPath());
        } catch (NotSupportedException e) {
            throw new ID3WriteException(e);
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot replace " + file);
        }
    }
}
