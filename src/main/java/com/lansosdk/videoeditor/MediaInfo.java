package com.lansosdk.videoeditor;

import com.lansosdk.box.BoxMediaInfo;

/**
 * The app's media probe: new MediaInfo(path), prepare(), then getWidth()/getHeight() (as shown,
 * rotation applied) and the public v.../a... fields of BoxMediaInfo.
 */
public class MediaInfo extends BoxMediaInfo {
    public MediaInfo(String path) {
        super(path);
    }

    /** A readable summary of the file's tracks, or why it has none. */
    public static String checkFile(String path) {
        MediaInfo info = new MediaInfo(path);
        return info.prepare() ? info.toString() : "file: " + path + " can't be read as media";
    }
}
