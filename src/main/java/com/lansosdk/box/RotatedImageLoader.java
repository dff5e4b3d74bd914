/*
 * Works out an image's display size at construction and decodes the image only when asked. For
 * files ending in jpg or jpeg (any case), it reads the EXIF width, length and orientation, and a
 * 90 or 270 rotation swaps the reported width and height. Other files get their size from
 * LayerShader. getBitmap decodes the file, rotates it by the EXIF angle and caches the result
 * until it is recycled.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public final class RotatedImageLoader {
    private String path;
    // 原始旋转信息.
    private int rotation = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;

    private Bitmap bitmap;

    // 调整后的宽高.
    private int width = 0;
    private int height = 0;

    public RotatedImageLoader(String path) {
        this.path = path;

        // A null path, or one with no dot, yields an empty extension and takes the non-JPEG
        // branch.
        int pos = path == null ? -1 : path.lastIndexOf('.');
        String ext = "";
        if (pos >= 0) {
            ext = path.substring(pos + 1);
        }

        if (!"jpg".equalsIgnoreCase(ext) && !"JPEG".equalsIgnoreCase(ext)) {
            width = LayerShader.getImageWidth(path);
            height = LayerShader.getImageHeight(path);
        } else {
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (exifInterface != null) {
                imageWidth = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                imageHeight = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Any other orientation value, flips included, leaves rotation at 0.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotation = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotation = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotation = 270;
                }
            }
            
            // For example, a 4000×3000 EXIF size with ROTATE_90 reports width 3000 and height
            // 4000, matching the rotated bitmap.
            if (rotation ==90 || rotation==270) {
                width  = imageHeight;
                height = imageWidth;
            }else{
                width  = imageWidth;
                height = imageHeight;
            }
        }
    }

    public Bitmap getBitmap() {
        synchronized (this) {
            // The file is decoded again if the cached bitmap has been recycled. A null path leaves
            // the result null.
            if (bitmap == null || bitmap.isRecycled()) {
                if (path != null) {
                    Bitmap tmp = BitmapFactory.decodeFile(path);
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        Bitmap newBmp = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);
                        // The unrotated decode is recycled once the rotated copy exists.
                        tmp.recycle();
                        tmp = newBmp;
                    }
                    bitmap = tmp;
                }

            }
        }
        return bitmap;
    }

}
