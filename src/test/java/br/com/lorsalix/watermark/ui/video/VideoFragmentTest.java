/*
 * Drives the Video screen against a fake MediaStore, Robolectric's media retriever shadow and real
 * clips made by an ffmpeg process on the host, so ffmpeg must be on the PATH. Each test switches
 * to the Video screen and writes a one-second 80 by 60 solid blue clip; registerVideo then gives
 * the retriever its size, rotation and middle frame, and pickVideo puts the clip into the
 * MediaStore and picks its content Uri. The watermark is a 100 by 100 red PNG. Saving runs the
 * app's own ffmpeg; saveAndReadBack takes the first frame of the saved mp4 with the host's ffmpeg
 * so tests can check where the watermark was burnt in.
 */
package br.com.lorsalix.watermark.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.lorsalix.watermark.R;
import br.com.lorsalix.watermark.ScreenTestSupport;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest extends ScreenTestSupport {

    /** The device's MediaStore: rows with their files, enough to insert, read back and query. */
    public static class MediaProvider extends ContentProvider {

        /**
         * Static, so the test code reads the same rows the provider serves; a row's id is its
         * 1-based place in the list.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Cleared on each creation, that is on every setupContentProvider call, so each test
            // starts from an empty store.
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
                // A row inserted without a file gets one in the app's cache named after its index,
                // so openFile has somewhere to write; the third insert, with two rows present,
                // gets media2 and id 3.
                row.put(MediaStore.MediaColumns.DATA, new File(getContext().getCacheDir(), "media" + rows.size()).getPath());
            }
            rows.add(row);
            // The id is the list size after adding, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private ContentValues row(Uri uri, String[] selectionArgs) {
            // With selection arguments, as in an _ID=? lookup, the first one is the id; otherwise
            // the id is the Uri's last segment. The selection text itself is ignored, and an id
            // beyond the row count gives null.
            int id = selectionArgs != null ? Integer.parseInt(selectionArgs[0]) : (int) ContentUris.parseId(uri);
            return id <= rows.size() ? rows.get(id - 1) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has the asked columns and one row when the id exists, none otherwise, so
            // an unknown id makes moveToFirst return false.
            MatrixCursor cursor = new MatrixCursor(projection);
            ContentValues row = row(uri, selectionArgs);
            if (row != null) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column the row lacks comes back null.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file named by the row's data column in the requested mode, with the row
            // picked by the Uri's id.
            File file = new File(row(uri, null).getAsString(MediaStore.MediaColumns.DATA));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports the same type, whatever collection it belongs to.
            return "image/jpeg";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Merges the new values into the row found and reports one row changed.
            row(uri, selectionArgs).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is deleted.
            return 0;
        }
    }

    private File video;

    @Before
    public void videoScreen() throws Exception {
        // Registered after the base class started the app, and registering creates the provider,
        // which empties the rows.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ((BottomNavigationView) activity.findViewById(R.id.navView)).setSelectedItemId(R.id.navigation_video);
        ShadowLooper.idleMainLooper();
        video = new File(dir, "video.mp4");
        // The host's ffmpeg generates one second of solid blue at 80 by 60 in yuv420p.
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=80x60:d=1", "-pix_fmt", "yuv420p", video.getPath());
    }

    private static void ffmpeg(String... arguments) throws Exception {
        // -v error keeps ffmpeg quiet except for errors, and -y overwrites an existing output
        // file.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).inheritIO().start();
        // inheritIO puts ffmpeg's errors in the test output, and a nonzero exit code fails the
        // test.
        assertEquals(0, process.waitFor());
    }

    /** The device's media retriever: the video's size and the frame at half its duration. */
    private void registerVideo(String rotation) throws Exception {
        File frame = new File(dir, "frame.png");
        // The frame at 0.5 s is half of the 1000 ms duration; addFrame registers it at 500 000 µs,
        // the same instant in microseconds.
        ffmpeg("-ss", "0.5", "-i", video.getPath(), "-frames:v", "1", frame.getPath());
        String path = video.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "80");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "60");
        // The rotation is set per test; "90" makes the screen swap width and height.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
        ShadowMediaMetadataRetriever.addFrame(path, 500_000, BitmapFactory.decodeFile(frame.getPath()));
    }

    private void pickVideo() throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, video.getPath());
        // The row carries the clip's real path in its data column, so a query for the Uri's file
        // finds it; the returned Uri ends with the new row's id.
        Uri content = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        click(R.id.buttonSelect);
        pick("video/*", content);
        // The thumbnail is loaded off the main thread, so the test waits for imageView to get a
        // drawable.
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() != null);
    }

    private void pickWatermark() throws Exception {
        click(R.id.buttonSelectWatermark);
        pick("image/*", png("mark.png", 100, 100, Color.RED));
        // The watermark's own preview view getting a drawable marks it as loaded.
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.imageViewWatermark)).getDrawable() != null);
    }

    /** Picks the video with the rotation its metadata gives, and checks the size imageView takes. */
    private void pickVideoAndCheckItsSize(String rotation, int width, int height) throws Exception {
        registerVideo(rotation);
        pickVideo();
        // The screen sets imageView's layout size from the video's size and rotation.
        ViewGroup.LayoutParams size = activity.findViewById(R.id.imageView).getLayoutParams();
        assertEquals(width, size.width);
        assertEquals(height, size.height);
    }

    @Test
    public void picksTheVideoAndShowsItsThumbnailAtItsSize() throws Exception {
        pickVideoAndCheckItsSize("0", 80, 60);
        assertEquals(View.GONE, activity.findViewById(R.id.animationView).getVisibility());
        int thumbnail = pixel(0.5f, 0.5f);
        // The thumbnail comes from a yuv420p clip, so blue and red are checked with margins rather
        // than exact values.
        assertTrue(Color.blue(thumbnail) > 200 && Color.red(thumbnail) < 30);
    }

    @Test
    public void aTurnedVideoSwapsItsSize() throws Exception {
        // Rotation 90 turns the 80 by 60 clip into 60 by 80.
        pickVideoAndCheckItsSize("90", 60, 80);
    }

    @Test
    public void previewsTheWatermarkAtEachPosition() throws Exception {
        registerVideo("0");
        pickVideo();
        pickWatermark();
        // where the watermark is, and where it isn't, for each spinner position
        float[][] spots = {{0.85f, 0.2f, 0.15f, 0.8f}, {0.15f, 0.2f, 0.85f, 0.8f}, {0.85f, 0.8f, 0.15f, 0.2f},
                {0.15f, 0.8f, 0.85f, 0.2f}, {0.5f, 0.5f, 0.1f, 0.1f}};
        // Each spots row gives a point that must be red and a point that must not be; for example
        // position 0 is red at (0.85, 0.2) and clear at (0.15, 0.8), so the top right corner,
        // while position 4 is the center.
        Spinner positions = activity.findViewById(R.id.spinnerPositions);
        for (int position = 0; position < spots.length; position++) {
            positions.setSelection(position);
            // Idling runs the spinner's selection callback, which redraws the preview before it is
            // read.
            ShadowLooper.idleMainLooper();
            String where = "position " + position;
            assertTrue(where, Color.red(pixel(spots[position][0], spots[position][1])) > 80);
            assertTrue(where, Color.red(pixel(spots[position][2], spots[position][3])) < 30);
        }
    }

    @Test
    public void thePreviewWaitsForTheThumbnailThatTheLoaderNoLongerHolds() throws Exception {
        registerVideo("0");
        pickVideo();
        pickWatermark();
        // the thumbnail is the last row that the video's pick put into the media store
        Picasso.get().invalidate(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaProvider.rows.size()));
        ((Spinner) activity.findViewById(R.id.spinnerPositions)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Changing the position after the thumbnail's eviction makes the screen load it again off
        // the main thread; the test waits until position 1's red spot at (0.15, 0.2) shows.
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() != null
                && Color.red(pixel(0.15f, 0.2f)) > 80);
    }

    @Test
    public void applyAndSaveTellWhatIsMissing() throws Exception {
        // With nothing picked, both Apply and Save report the missing video.
        click(R.id.buttonApply);
        assertEquals(activity.getString(R.string.video_selection_alert), dialogMessage());
        click(R.id.buttonSave);
        assertEquals(activity.getString(R.string.video_selection_alert), dialogMessage());
        registerVideo("0");
        pickVideo();
        // With the video picked but no watermark, Apply reports the missing watermark and Save
        // shows image_save_alert.
        click(R.id.buttonApply);
        assertEquals(activity.getString(R.string.watermark_image_selection_alert), dialogMessage());
        click(R.id.buttonSave);
        assertEquals(activity.getString(R.string.image_save_alert), dialogMessage());
    }

    /**
     * Picks the video and the watermark, sets alpha 100 and the given position, saves and returns
     * the first frame of the saved video.
     */
    private Bitmap saveAndReadBack(int position) throws Exception {
        registerVideo("0");
        pickVideo();
        pickWatermark();
        ((EditText) activity.findViewById(R.id.textInputAlpha)).setText("100");
        ((Spinner) activity.findViewById(R.id.spinnerPositions)).setSelection(position);
        click(R.id.buttonSave);
        // The loading overlay shows at once, and the wait below lasts until the work running off
        // the main thread hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayoutLoading).getVisibility());
        waitUntil(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.info_success), dialogMessage());
        answerYes();

        String loading = ((TextView) activity.findViewById(R.id.textViewLoading)).getText().toString();
        // The log text shown on the overlay must start with the informations heading and must not
        // contain "Initializing".
        assertTrue(loading.startsWith(activity.getString(R.string.informations)));
        assertTrue(loading, !loading.contains("Initializing"));
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + " Videos");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The name is the app's name, then any characters other than a dot, then .mp4.
        assertTrue(saved[0].getName().matches(activity.getString(R.string.app_name) + "[^.]*\\.mp4"));
        File frame = new File(dir, "saved.png");
        // The host's ffmpeg takes the saved video's first frame as a PNG to read pixels from.
        ffmpeg("-i", saved[0].getPath(), "-frames:v", "1", frame.getPath());
        return BitmapFactory.decodeFile(frame.getPath());
    }

    @Test
    public void savesTheVideoWithTheWatermarkBurntInAtTheChosenCorner() throws Exception {
        // a 100 px watermark scaled to 0.2 of its width is 20 x 20, 5 px inside the corner
        Bitmap frame = saveAndReadBack(0);
        // Position 0 puts the 20 by 20 watermark in the top right: columns 55 to 75 and rows 5 to
        // 25 of the 80 by 60 frame, so (65, 15) is its center and (15, 45) in the bottom left
        // stays blue; each channel may differ by 40.
        assertEquals(80, frame.getWidth());
        assertColor(Color.RED, frame.getPixel(65, 15), 40);
        assertColor(Color.BLUE, frame.getPixel(15, 45), 40);
    }

    @Test
    public void bottomLeftKeepsItsMarginToo() throws Exception {
        Bitmap frame = saveAndReadBack(3);
        // Position 3 puts it at columns 5 to 25 and rows 35 to 55, so (15, 45) is its center, (15,
        // 58) falls in the 5 px margin below it and the top right stays blue.
        assertColor(Color.RED, frame.getPixel(15, 45), 40);
        assertColor(Color.BLUE, frame.getPixel(15, 58), 40);
        assertColor(Color.BLUE, frame.getPixel(65, 15), 40);
    }

    @Test
    public void leavingTheScreenWhileSavingStillReportsTheResult() throws Exception {
        registerVideo("0");
        pickVideo();
        pickWatermark();
        // The overlay is read before leaving the screen, so the wait follows that same view after
        // the Image screen has replaced the Video screen.
        View loading = activity.findViewById(R.id.frameLayoutLoading);
        click(R.id.buttonSave);
        ((BottomNavigationView) activity.findViewById(R.id.navView)).setSelectedItemId(R.id.navigation_image);
        waitUntil(() -> loading.getVisibility() == View.GONE);
        // The save started on the Video screen still reports its result in a dialog after the
        // switch.
        assertEquals(activity.getString(R.string.info_success), dialogMessage());
    }

    @Test
    public void ffmpegFailingShowsTheVideoError() throws Exception {
        registerVideo("0");
        pickVideo();
        pickWatermark();
        // The clip is deleted after being picked, so the app's ffmpeg has no input and the save
        // ends with the video error.
        assertTrue(video.delete());
        click(R.id.buttonSave);
        waitUntil(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.info_video_error), dialogMessage());
    }

    @Test
    public void aVideoWithoutAFileOrAThumbnailIsRefused() throws Exception {
        click(R.id.buttonSelect);
        // Id 99 has no row in the fake store, so the query finds no file: an error toast follows,
        // the placeholder animation stays and Save still reports no video.
        pick("video/*", Uri.parse("content://media/external/video/media/99"));
        assertEquals(activity.getString(R.string.info_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.animationView).getVisibility());
        click(R.id.buttonSave);
        assertEquals(activity.getString(R.string.video_selection_alert), dialogMessage());

        // a file that gives no thumbnail is refused the same way
        ShadowToast.reset();
        click(R.id.buttonSelect);
        // This clip was never registered with the retriever in this test, so it gives no thumbnail
        // and is refused.
        pick("video/*", Uri.fromFile(video));
        assertEquals(activity.getString(R.string.info_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.animationView).getVisibility());
    }

    @Test
    public void asksForThePermissionsAgainUntilGranted() throws Exception {
        // Registered first, so the pick that follows the grant loads a thumbnail.
        registerVideo("0");
        // The refusal and the grant start from the Select button, whose picker request is then
        // answered with the clip's file Uri.
        refuseThenGrantPermissions(R.id.buttonSelect);
        pick("video/*", Uri.fromFile(video));
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() != null);
    }

}
