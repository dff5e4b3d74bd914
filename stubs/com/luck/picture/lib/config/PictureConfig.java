package com.luck.picture.lib.config;

/**
 * Stand-in: the selector's selection modes and the request code its result comes back with,
 * with the library's values.
 */
public class PictureConfig {
    public static final int MULTIPLE = 2;
    public static final int SINGLE = 1;
    public static final int CHOOSE_REQUEST = 188;
}
