package com.luck.picture.lib.config;

/**
 * Stand-in: the kinds of media the selector shows.
 */
public class PictureMimeType {
    public static int ofImage() {
        return 1;
    }

    public static int ofVideo() {
        return 2;
    }
}
