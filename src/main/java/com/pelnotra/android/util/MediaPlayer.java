package com.pelnotra.android.util;

/**
 * Hands the audio services their player. The services release theirs and ask again, so each call
 * gives a new one.
 */
public class MediaPlayer {

    public static android.media.MediaPlayer getMediaPlayer() {
        return new android.media.MediaPlayer();
    }
}
