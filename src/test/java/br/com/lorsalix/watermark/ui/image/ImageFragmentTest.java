/*
 * Drives the Image screen: before each test a 200 by 100 blue PNG is picked as the base, and most
 * tests then pick a 50 by 50 red PNG as the watermark. Results are read from the bitmap that
 * imageView shows at fractions of its size. The tests rely on the screen's starting values as
 * their expected colors and positions show them: alpha 150, scale 0.2 and position 0, 0. They
 * cover live re-rendering from the inputs, Apply, Clear, Save, the alerts for missing images and
 * the permission retry.
 */
package br.com.lorsalix.watermark.ui.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import br.com.lorsalix.watermark.R;
import br.com.lorsalix.watermark.ScreenTestSupport;

import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageFragmentTest extends ScreenTestSupport {

    private static final int BLUE = Color.BLUE;
    /**
     * Red at alpha 150 over blue gives red 255 × 150/255 = 150 and blue 255 × 105/255 = 105, hence
     * rgb(150, 0, 105); checks allow 2 per channel for rounding.
     */
    private static final int RED = Color.RED;
    /** Red drawn with alpha 150 over blue. */
    private static final int RED_150_ON_BLUE = Color.rgb(150, 0, 105);

    /**
     * Kept so a test can evict the base image from Picasso's cache.
     */
    private android.net.Uri base;

    @Before
    public void baseImage() throws Exception {
        base = png("base.png", 200, 100, BLUE);
        click(R.id.buttonSelect);
        pick("image/*", base);
        // The base loads off the main thread through Picasso, so the test waits for a drawable
        // before checking that the placeholder animation is gone.
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.animationView).getVisibility());
    }

    private void pickWatermark() throws Exception {
        click(R.id.buttonSelectWatermark);
        pick("image/*", png("mark.png", 50, 50, RED));
        // The position bar turning enabled marks that the watermark has loaded and the image has
        // been rendered with it.
        waitUntil(() -> activity.findViewById(R.id.seekbarPosX).isEnabled());
    }

    /**
     * setText runs the field's text listeners at once, so the screen can rewrite the value and
     * render again without a button.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void picksTheBaseImage() {
        Bitmap shown = bitmapOf(R.id.imageView);
        // 200 / 100 = 2: the shown bitmap keeps the base's proportions, whatever size it is shown
        // at.
        assertEquals(2, shown.getWidth() / shown.getHeight());
        assertColor(BLUE, pixel(0.5f, 0.5f), 0);
    }

    @Test
    public void pickingTheWatermarkRendersItAtOnceWithTheTypedAlpha() throws Exception {
        pickWatermark();
        assertTrue(activity.findViewById(R.id.seekbarPosY).isEnabled());
        // scale 0.2 of the width at position 0, 0: the watermark is 0.2 wide and 0.4 high here
        assertColor(RED_150_ON_BLUE, pixel(0.1f, 0.2f), 2);
        // The watermark spans columns 0 to 40 and rows 0 to 40 of the 200 by 100 base, so (0.1,
        // 0.2) lands at (20, 20) inside it, (0.3, 0.2) at (60, 20) to its right and (0.1, 0.5) at
        // (20, 50) below it.
        assertColor(BLUE, pixel(0.3f, 0.2f), 0);
        assertColor(BLUE, pixel(0.1f, 0.5f), 0);
    }

    @Test
    public void renderFollowsTheBarsTheInputsAndTheTileMode() throws Exception {
        pickWatermark();
        type(R.id.textInputAlpha, "-255");
        // The screen drops the minus sign: -255 comes back as 255, and -0.4 below as 0.4.
        assertEquals("255", ((EditText) activity.findViewById(R.id.textInputAlpha)).getText().toString());
        type(R.id.textInputScaleSize, "-0.4");
        assertEquals("0.4", ((EditText) activity.findViewById(R.id.textInputScaleSize)).getText().toString());
        ((SeekBar) activity.findViewById(R.id.seekbarPosX)).setProgress(50);
        ((SeekBar) activity.findViewById(R.id.seekbarPosY)).setProgress(10);
        // Alpha 255 draws pure red, so it is compared with no tolerance; the three spots mark the
        // moved watermark and the blue to its left and above it.
        assertColor(RED, pixel(0.7f, 0.5f), 0);
        assertColor(BLUE, pixel(0.45f, 0.5f), 0);
        assertColor(BLUE, pixel(0.7f, 0.05f), 0);

        type(R.id.textInputRotation, "45");
        // The rotation of 45 is typed and then Apply is clicked before the rotated watermark is
        // checked.
        click(R.id.buttonApply);
        // turned about its center, the square's corner leaves its top-left corner bare
        assertColor(BLUE, pixel(0.51f, 0.12f), 0);
        assertColor(RED, pixel(0.7f, 0.5f), 0);

        ((android.widget.CheckBox) activity.findViewById(R.id.checkBoxRepeatAndFill)).setChecked(true);
        // In tile mode the watermark repeats over the whole base, so opposite corners are both
        // red.
        assertColor(RED, pixel(0.05f, 0.95f), 0);
        assertColor(RED, pixel(0.95f, 0.05f), 0);
    }

    @Test
    public void applyWaitsForTheImageThatTheLoaderNoLongerHolds() throws Exception {
        pickWatermark();
        // With the base evicted from the loader's cache, Apply must load it again, which happens
        // off the main thread, so the test waits until the watermark's red (150 against the base's
        // 0) shows.
        Picasso.get().invalidate(base);
        click(R.id.buttonApply);
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() != null
                && Color.red(pixel(0.1f, 0.2f)) > 100);
        assertColor(RED_150_ON_BLUE, pixel(0.1f, 0.2f), 2);
    }

    @Test
    public void blankAlphaFallsBackToTheStartingValue() throws Exception {
        // A blank alpha typed before the watermark is picked still renders with the starting alpha
        // of 150.
        type(R.id.textInputAlpha, "");
        pickWatermark();
        assertColor(RED_150_ON_BLUE, pixel(0.1f, 0.2f), 2);
    }

    @Test
    public void applyTellsWhichImageIsMissing() throws Exception {
        // The base is picked but no watermark yet, so Apply reports the missing watermark first.
        click(R.id.buttonApply);
        assertEquals(activity.getString(R.string.watermark_image_selection_alert), dialogMessage());

        // commitNow puts a fresh Image screen in place synchronously, one with no base image, so
        // Apply and Save report the missing base.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new ImageFragment()).commitNow();
        click(R.id.buttonApply);
        assertEquals(activity.getString(R.string.image_selection_alert), dialogMessage());
        click(R.id.buttonSave);
        assertEquals(activity.getString(R.string.image_save_alert), dialogMessage());
    }

    @Test
    public void clearBringsThePlainImageBack() throws Exception {
        pickWatermark();
        click(R.id.buttonClear);
        assertEquals(activity.getString(R.string.clear_confirmation), dialogMessage());
        // Confirming the dialog removes the watermark and brings back the plain blue where it was
        // drawn.
        answerYes();
        assertColor(BLUE, pixel(0.1f, 0.2f), 0);
    }

    @Test
    public void savesTheWatermarkedImageAsPng() throws Exception {
        pickWatermark();
        click(R.id.buttonSave);
        assertEquals(activity.getString(R.string.save_confirmation), dialogMessage());
        answerYes();

        // The saved file is looked for as the only PNG in external storage, named after the app.
        File[] saved = Environment.getExternalStorageDirectory().listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith(activity.getString(R.string.app_name)));
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        Bitmap shown = bitmapOf(R.id.imageView);
        assertEquals(shown.getWidth(), png.getWidth());
        // width / 10 and height / 5 give (20, 20) on a 200 by 100 image, inside the watermark; the
        // center stays blue.
        assertColor(RED_150_ON_BLUE, png.getPixel(png.getWidth() / 10, png.getHeight() / 5), 2);
        assertColor(BLUE, png.getPixel(png.getWidth() / 2, png.getHeight() / 2), 0);

        // A second dialog reports success once the file is written, and is answered to close it.
        assertEquals(activity.getString(R.string.info_success), dialogMessage());
        answerYes();
    }

    @Test
    public void asksForThePermissionsAgainUntilGranted() throws Exception {
        // The refusal and the grant start from the watermark button; afterwards that same button's
        // picker request is answered.
        refuseThenGrantPermissions(R.id.buttonSelectWatermark);
        pick("image/*", png("mark.png", 50, 50, RED));
        waitUntil(() -> activity.findViewById(R.id.seekbarPosX).isEnabled());
    }

}
