package com.lansosdk.box;

/**
 * The media probe under the name the asset and layer classes use; all of it is BoxMediaInfo.
 */
public class AudioFileSource extends BoxMediaInfo {
    public AudioFileSource(String path) {
        super(path);
    }
}
