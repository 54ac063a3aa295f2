/*
 * Stand-in for the androidwm watermark library (com.watermark.androidwm), which no registry here
 * serves: the rendered result. The background is never drawn on; the output is a new bitmap.
 */
package com.watermark.androidwm;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import com.watermark.androidwm.bean.WatermarkImage;
import com.watermark.androidwm.utils.BitmapUtils;

public class Watermark {

    private final Bitmap outputImage;

    Watermark(Bitmap background, WatermarkImage watermarkImage, boolean tileMode) {

        outputImage = background.copy(Bitmap.Config.ARGB_8888, true);
        if (watermarkImage == null) {
            return;
        }

        Bitmap mark = BitmapUtils.resizeBitmap(watermarkImage.getImage(), (float) watermarkImage.getSize(), background);
        Canvas canvas = new Canvas(outputImage);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(watermarkImage.getAlpha());

        if (tileMode) {
            BitmapShader shader = new BitmapShader(mark, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Matrix matrix = new Matrix();
            matrix.setRotate((float) watermarkImage.getRotation());
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawPaint(paint);
        } else {
            float left = (float) (watermarkImage.getPositionX() * background.getWidth());
            float top = (float) (watermarkImage.getPositionY() * background.getHeight());
            canvas.rotate((float) watermarkImage.getRotation(), left + mark.getWidth() / 2f, top + mark.getHeight() / 2f);
            canvas.drawBitmap(mark, left, top, paint);
        }

    }

    public Bitmap getOutputImage() {
        return outputImage;
    }

    public void setToImageView(ImageView imageView) {
        imageView.setImageBitmap(outputImage);
    }

}
