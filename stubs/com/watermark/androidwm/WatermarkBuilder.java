/*
 * Stand-in for the androidwm watermark library (com.watermark.androidwm), which no registry here
 * serves: draws one watermark image on a copy of a background bitmap.
 */
package com.watermark.androidwm;

import android.content.Context;
import android.graphics.Bitmap;

import com.watermark.androidwm.bean.WatermarkImage;

public class WatermarkBuilder {

    private final Bitmap background;
    private boolean tileMode;
    private WatermarkImage watermarkImage;

    private WatermarkBuilder(Bitmap background) {
        this.background = background;
    }

    public static WatermarkBuilder create(Context context, Bitmap background) {
        return new WatermarkBuilder(background);
    }

    public WatermarkBuilder setTileMode(boolean tileMode) {
        this.tileMode = tileMode;
        return this;
    }

    public WatermarkBuilder loadWatermarkImage(WatermarkImage watermarkImage) {
        this.watermarkImage = watermarkImage;
        return this;
    }

    public Watermark getWatermark() {
        return new Watermark(background, watermarkImage, tileMode);
    }

}
