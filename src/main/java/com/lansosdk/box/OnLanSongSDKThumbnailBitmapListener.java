/*
 * Holds two callbacks: one for each Bitmap delivered, and one that takes a boolean finished flag.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface OnLanSongSDKThumbnailBitmapListener {
    void onThumbnailBitmap(Bitmap bitmap);

    void onCompleted(boolean finished);
}
