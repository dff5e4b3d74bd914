package com.luck.picture.lib.config;

/**
 * Stand-in: the selector's selection modes.
 */
public class PictureConfig {
    public static final int MULTIPLE = 1;
    public static final int SINGLE = 2;
}
