package com.luck.picture.lib.entity;

/**
 * Stand-in: one picked item.
 */
public class LocalMedia {
    private final String path;

    /**
     * Only a path is held here, while the library's LocalMedia also carries fields such as the
     * mime type, the duration and the compressed and cropped paths.
     */
    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
