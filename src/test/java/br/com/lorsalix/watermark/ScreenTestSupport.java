/*
 * Base for the screen tests: before each test it registers Picasso's provider, grants the camera
 * and storage permissions, starts MainActivity and makes a fresh temporary directory. Subclasses
 * then play the user through click, pick, answerYes and refuseThenGrantPermissions, each of which
 * idles the main looper so that work posted by the app runs before the next assertion. Test images
 * are written as solid-color PNGs into dir, and results are read back as pixels of the bitmap that
 * imageView shows and compared channel by channel with assertColor. waitUntil covers work that
 * finishes on other threads.
 */
package br.com.lorsalix.watermark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and plays the user and the device around it. */
public abstract class ScreenTestSupport {

    /**
     * answerPermissions compares the requested names to this array with assertArrayEquals, so the
     * screens must ask for these three permissions in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    protected MainActivity activity;
    protected File dir;

    @Before
    public void startApp() throws IOException {
        // Android creates the manifest's providers before the app starts; Robolectric doesn't.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Granted before the activity starts, so a screen finds them granted;
        // refuseThenGrantPermissions revokes them for its own test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new directory for each test, so files from one test never meet another's.
        dir = Files.createTempDirectory("watermark").toFile();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted to the main thread, such as starting the picker or
        // showing a dialog.
        ShadowLooper.idleMainLooper();
    }

    /** Checks that the system's picker was asked for the type, and picks the Uri in it. */
    protected void pick(String type, Uri uri) {
        // The screen is expected to have started an ACTION_GET_CONTENT request for result with
        // exactly this MIME type.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(type, request.intent.getType());
        // Answers that very request with RESULT_OK and the Uri as data, the way the picker returns
        // a choice.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Refuses the permissions that the button asks for, as the user does, asks again from the
     * dialog that follows, and grants them.
     */
    protected void refuseThenGrantPermissions(int button) {
        // Revoked first, so the button's permission check fails and the app issues a request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        click(button);
        // The user refuses all three; the app must then show the error toast and a dialog offering
        // to ask again.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permissions_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.permissions_alert), dialogMessage());

        // OK on that dialog makes the app ask a second time, which the next answerPermissions
        // reads.
        answerYes();
        // Granted in the shadow as well, so the app's own permission checks agree with the granted
        // result that follows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.permissions_ok), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Under Robolectric a permission request appears as an activity started for result with
     * ACTION_REQUEST_PERMISSIONS; the answer carries the names and the same result once for each
     * of the three.
     */
    private void answerPermissions(int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertArrayEquals(PERMISSIONS, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result, result}));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main thread until the condition holds, as the device's clock goes on. */
    protected void waitUntil(BooleanSupplier condition) {
        // At most 600 rounds: each moves the main looper's clock on by 50 ms and sleeps 10 ms of
        // real time so background threads can progress, which gives up to 30 s of device time
        // before the final check.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                // An interrupt becomes a test failure rather than being swallowed.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more, so a condition that turns true on the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected Bitmap bitmapOf(int id) {
        // Works only for a view showing a BitmapDrawable; a null drawable fails with a
        // NullPointerException.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /** The pixel of the bitmap that imageView shows, at fractions of its width and height. */
    protected int pixel(float x, float y) {
        Bitmap shown = bitmapOf(R.id.imageView);
        // Fractions are scaled and truncated: x 0.1 on a 200 px width reads column 20; a fraction
        // of 1 would fall outside the bitmap.
        return shown.getPixel((int) (x * shown.getWidth()), (int) (y * shown.getHeight()));
    }

    protected Uri png(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect and the colors come back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    protected String dialogMessage() {
        // Reads the most recently shown alert dialog, whichever code showed it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected void answerYes() {
        // Clicking the positive button runs the dialog's listener, and idling runs what that
        // listener posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Compares blue, green and red, shifting 0, 8 and 16 bits, and ignores alpha; for example
     * 0xff960069 against 0xff97006a passes with tolerance 2, since red and blue each differ by 1.
     */
    protected static void assertColor(int expected, int actual, int tolerance) {
        String message = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(message, Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= tolerance);
        }
    }

}
