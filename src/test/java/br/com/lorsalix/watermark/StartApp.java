package br.com.lorsalix.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric, its host here (mvn test -Dtest=StartApp): MainActivity is
 * launched as Android launches it, and the Image and Video screens are written to
 * target/screen-image.png and target/screen-video.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        // Android creates the manifest's providers before the app starts; Robolectric doesn't.
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screenshot(activity, "target/screen-image.png");

        ((BottomNavigationView) activity.findViewById(R.id.navView)).setSelectedItemId(R.id.navigation_video);
        ShadowLooper.idleMainLooper();
        screenshot(activity, "target/screen-video.png");
    }

    private static void screenshot(MainActivity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

}
