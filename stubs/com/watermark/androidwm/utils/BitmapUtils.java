/*
 * Stand-in for the androidwm watermark library (com.watermark.androidwm), which no registry here
 * serves: scales a watermark against its background.
 */
package com.watermark.androidwm.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

    /** The watermark scaled to size times the background's width, its ratio kept. */
    public static Bitmap resizeBitmap(Bitmap watermark, float size, Bitmap background) {
        int width = Math.max(1, Math.round(background.getWidth() * size));
        int height = Math.max(1, Math.round((float) watermark.getHeight() * width / watermark.getWidth()));
        return Bitmap.createScaledBitmap(watermark, width, height, true);
    }

}
