/*
 * Stand-in for the androidwm watermark library (com.watermark.androidwm), which no registry here
 * serves: a watermark image with its alpha (0-255), size (fraction of the background's width),
 * position (fractions of the background, its top-left corner) and rotation (degrees).
 */
package com.watermark.androidwm.bean;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class WatermarkImage {

    private final Bitmap image;
    private int alpha = 255;
    private double size = 0.2;
    private double positionX;
    private double positionY;
    private double rotation;

    /** Takes the bitmap the view shows. */
    public WatermarkImage(ImageView imageView) {
        image = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    public WatermarkImage setImageAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public WatermarkImage setSize(double size) {
        this.size = size;
        return this;
    }

    public WatermarkImage setPositionX(double positionX) {
        this.positionX = positionX;
        return this;
    }

    public WatermarkImage setPositionY(double positionY) {
        this.positionY = positionY;
        return this;
    }

    public WatermarkImage setRotation(double rotation) {
        this.rotation = rotation;
        return this;
    }

    public Bitmap getImage() {
        return image;
    }

    public double getSize() {
        return size;
    }

    public int getAlpha() {
        return alpha;
    }

    public double getPositionX() {
        return positionX;
    }

    public double getPositionY() {
        return positionY;
    }

    public double getRotation() {
        return rotation;
    }

}
