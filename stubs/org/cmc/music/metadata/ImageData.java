// Stand-in for the MyID3 library's ImageData (not served by any registry): a picture for the tag.
package org.cmc.music.metadata;

public class ImageData {

    public final byte[] data;
    public final String mimeType;
    public final String description;
    public final int pictureType;

    public ImageData(byte[] data, String mimeType, String description, int pictureType) {
        this.data = data;
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
    }
}
