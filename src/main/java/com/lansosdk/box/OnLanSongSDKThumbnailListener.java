/*
 * Holds one callback that is handed one Bitmap per call.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface OnLanSongSDKThumbnailListener {
    void onLanSongSDKThumbnail(Bitmap bitmap);
}
