// Stand-in for the MyID3 library's ID3WriteException (not served by any registry).
package org.cmc.music.common;

public class ID3WriteException extends Exception {

    public ID3WriteException(Throwable cause) {
        super(cause);
    }
}
