package br.com.lorsalix.watermark.ui.video;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.lorsalix.watermark.MainActivity;
import br.com.lorsalix.watermark.PathUtil;
import br.com.lorsalix.watermark.R;

import com.airbnb.lottie.LottieAnimationView;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.watermark.androidwm.WatermarkBuilder;
import com.watermark.androidwm.bean.WatermarkImage;
import com.watermark.androidwm.utils.BitmapUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

/**
 * Lets the user pick a video and an image, previews the watermark on a video thumbnail with
 * androidwm, then burns it into the video with ffmpeg.
 */
public class VideoFragment extends Fragment {

    // Loading...
    private FrameLayout frameLayoutLoading;
    private TextView    textViewLoading;

    // Scrollview...
    private ScrollView scrollView;

    // The selected spinner (position) of watermark...
    private Spinner spinnerPositions;

    // The opacity input, the real value is calculated by convertAlpha() (0.0 to 1.0)...
    private TextInputEditText textInputAlpha;
    // The current opacity value...
    private double currentOpacity;
    // Defines the scale size to applies to the watermark image...
    private TextInputEditText textInputScaleSize;
    /**
     * The fraction of the watermark's own width used in ffmpeg's scale filter.
     */
    private double currentScale;

    // Current dest of the modified video...
    private String finalDest;

    // Animation and image of video preview background...
    private LottieAnimationView animationView;
    private ImageView imageView;
    // Current selected video and Uri dest to picasso image load...
    private String currentVideo;
    /**
     * Set only after a thumbnail loads successfully, and used by clear() to restore the plain
     * thumbnail.
     */
    private Uri currentImageSelected;
    // A preview waits for clear()'s reload, and clear() has just reloaded the thumbnail for it...
    private boolean previewAfterReload, thumbnailReloaded;
    // Animation and image of watermark preview space...
    private LottieAnimationView animationViewWatermark;
    private ImageView imageViewWatermark;
    // Current selected watermark image path...
    private String currentWatermark;

    // To allow convert the video + watermark image + filters...
    private FFmpeg ffmpeg;

    /**
     * Wires the views and listeners, fills the inputs with 50 and 0.2 and resets the selections,
     * so a recreated view starts with nothing chosen.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle SavedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_video, container, false);

        // Loading...
        frameLayoutLoading = root.findViewById(R.id.frameLayoutLoading);
        textViewLoading    = root.findViewById(R.id.textViewLoading);
        textViewLoading.setText(getResources().getString(R.string.informations));
        frameLayoutLoading.setVisibility(View.GONE);

        // Scrollview...
        scrollView = root.findViewById(R.id.scrollView);

        // The selected spinner (position) of watermark...
        spinnerPositions = root.findViewById(R.id.spinnerPositions);
        spinnerPositions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                tryToupdatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Animation and image of video preview background...
        animationView = root.findViewById(R.id.animationView);
        animationView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                selectVideo();
            }
        });

        // The opacity input, the real value is calculated by convertAlpha() (0.0 to 1.0)...
        textInputAlpha = root.findViewById(R.id.textInputAlpha);
        // The default 50 gives the same 0.5 that currentOpacity starts with, through convertAlpha.
        textInputAlpha.setText("50");
        textInputAlpha.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable text) {

                String value = text.toString().trim();

                if (value.contains("-"))
                {
                    // Calling setText inside afterTextChanged fires this watcher again, and the
                    // second pass finds no '-' and stops. Only the minus sign is removed, and any
                    // other text that doesn't parse falls back to 50 in getInt.
                    textInputAlpha.setText(value.replaceAll("-", ""));
                }
            } });

        // Defines the scale size to applies to the watermark image...
        textInputScaleSize = root.findViewById(R.id.textInputScaleSize);
        // Matches the starting value of currentScale.
        textInputScaleSize.setText("0.2");
        textInputScaleSize.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable text) {

                String value = text.toString().trim();

                if (value.contains("-"))
                {
                    // Same re-entry as the opacity watcher. Text that doesn't parse falls back to
                    // 0.2 in getDouble.
                    textInputScaleSize.setText(value.replaceAll("-", ""));
                }
            } });

        // Animation and image of watermark preview space...
        animationViewWatermark = root.findViewById(R.id.animationViewWatermark);
        animationViewWatermark.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                selectWatermark();
            }
        });

        // Image of background video...
        imageView = root.findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                selectVideo();
            }
        });

        // Button to select the background video...
        Button buttonSelect = root.findViewById(R.id.buttonSelect);
        buttonSelect.setOnClickListener(v -> selectVideo());

        // Button to select the watermark image...
        Button buttonSelectWatermark = root.findViewById(R.id.buttonSelectWatermark);
        buttonSelectWatermark.setOnClickListener(v -> selectWatermark());

        // Image of watermark image...
        imageViewWatermark = root.findViewById(R.id.imageViewWatermark);
        imageViewWatermark.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                selectWatermark();
            }
        });

        // Apply the watermark to the preview image...
        Button buttonApply = root.findViewById(R.id.buttonApply);
        buttonApply.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // If video wasn't selected, return...
                if (currentVideo == null)
                {
                    MainActivity.instance.showConfirmDialog(getResources().getString(R.string.video_selection_alert), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Do nothing!
                        }
                    });

                    return;
                }
                // If image wasn't selected, return...
                if (currentWatermark == null)
                {
                    MainActivity.instance.showConfirmDialog(getResources().getString(R.string.watermark_image_selection_alert), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Do nothing!
                        }
                    });

                    return;
                }

                // Same check as in tryToupdatePreview, but the user is told in a dialog what is
                // missing.
                tryToupdatePreview();
            }
        });

        // Save video with the modifications...
        Button buttonSave = root.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                applyToVideo();
            }
        });

        // Initialize the current video and watermark selected by the user as null (null = not selected)...
        currentVideo     = null;
        currentWatermark = null;
        // Default scale size...
        currentScale     = 0.2;
        // Default alpha value...
        currentOpacity   = 0.5;

        return root;
    }

    /**
     * Draws the watermark onto the thumbnail in imageView. It runs on spinner changes, after a
     * watermark image loads and from the apply button, and returns early until both a video and a
     * watermark are chosen. Failures such as a missing or non-bitmap drawable in imageView are
     * caught and logged, and the view still scrolls to the top.
     */
    private void tryToupdatePreview()
    {
        try
        {
            // Positions are fractions of the background image:
            // X goes from 0.0 (left) over 0.5 (center) to 1.0 (right),
            // Y goes from 0.0 (top) over 0.5 (center) to 1.0 (bottom).
            double watermarkPositionX;
            double watermarkPositionY;

            WatermarkImage watermark;

            // If is null, return...
            if (currentVideo == null || currentWatermark == null) { return; }

            // First, we must clear the last preview of image, if was selected one video using frameLayoutImageArea (selection area)...
            // A loader that has to fetch the thumbnail again empties imageView until then; either
            // way clear() calls back here once it is shown, and only that call draws the preview.
            if (!thumbnailReloaded)
            {
                previewAfterReload = true;
                clear();
                return;
            }
            thumbnailReloaded = false;

            // WaterMark Opacity Alpha...
            int opacity = getInt(textInputAlpha.getText().toString(), 50);
            // Set this opacity to current opacity...
            currentOpacity = convertAlpha(opacity);

            // Watermark scale size...
            double scaleSize = getDouble(textInputScaleSize.getText().toString(), 0.2d);
            currentScale = scaleSize;

            // Create a image background (original video image, will be transformed to bitmap)...
            Bitmap srcImage = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            // First of all, applies the position of watermark image...
            // The first selected option is 0, second is 1, third is 2, fourth is 3, fifth is 4...
            int selectedPosition = spinnerPositions.getSelectedItemPosition();

            // Create a watermark image object, define and resize it...
            watermark = new WatermarkImage(imageViewWatermark);
            // The position is zeroed here and set again once it is computed below. The preview
            // gets scaleSize * 1.5 (0.2 becomes 0.3) and the raw opacity input doubled (50 becomes
            // 100). The video uses currentScale and the convertAlpha fraction, so preview and
            // output are derived differently. Only the width and height of the resized copy are
            // read, to express the watermark size as a percentage of the background.
            watermark.setPositionX(0).setPositionY(0).setSize(scaleSize * 1.5).setImageAlpha(opacity * 2);
            // The watermark resized relative to the background image...
            Bitmap oldWatermark = BitmapUtils.resizeBitmap(watermark.getImage(), (float) watermark.getSize(), srcImage);

            // Defines the position (Horizontal, Vertical) of the watermark...
            switch (selectedPosition)
            {
                // Spinner indices mean 0 top right, 1 top left, 2 bottom right, 3 bottom left and
                // 4 center. applyToVideo switches on the same indices, so the spinner entries and
                // both switches must keep this order.
                case 0:

                    // TOP RIGHT
                    // We working with PERCENTAGE! -> getPercentageValueOf() Ex: 25 -> 25%...
                    double posiblePercentX    = 100 - getPercentageValueOf(oldWatermark.getWidth(),  srcImage.getWidth());
                    // Worked example: a watermark 160 px wide on an 800 px background covers (160
                    // / 800) * 100 = 20%, leaving 80. Divisor 100 turns that into 0.8, and
                    // subtracting 0.02 puts the left edge at 0.78, leaving a 2% gap at the right
                    // border.
                    int    divisionValueTop   = getImageDivisor(posiblePercentX);
                    watermarkPositionX = ((posiblePercentX / divisionValueTop) - 0.02);
                    watermarkPositionY = 0.02;
                    break;

                case 1:

                    // TOP LEFT
                    watermarkPositionX = 0.02;
                    watermarkPositionY = 0.02;
                    break;

                case 2:

                    // RIGHT BOTTOM
                    // We working with PERCENTAGE! -> getPercentageValueOf() Ex: 25 -> 25%...
                    posiblePercentX            = 100 - getPercentageValueOf(oldWatermark.getWidth(),  srcImage.getWidth());
                    // This repeats the TOP RIGHT width math for the height, so the bottom edge
                    // also sits 2% inside. Example: 90 px high on a 600 px background is 15%, so
                    // 85 becomes 0.85, and minus 0.02 gives 0.83.
                    int divisionValueRightB    = getImageDivisor(posiblePercentX);
                    double posiblePercentY3    = 100 - getPercentageValueOf(oldWatermark.getHeight(), srcImage.getHeight());
                    int divisionValueBottom3   = getImageDivisor(posiblePercentY3);
                    watermarkPositionX = ((posiblePercentX / divisionValueRightB) - 0.02);
                    watermarkPositionY = ((posiblePercentY3 / divisionValueBottom3) - 0.02);
                    break;

                case 3:

                    // BOTTOM LEFT
                    // We working with PERCENTAGE! -> getPercentageValueOf() Ex: 25 -> 25%...
                    double posiblePercentY    = 100 - getPercentageValueOf(oldWatermark.getHeight(), srcImage.getHeight());
                    // Only Y is derived from the watermark size here, while X keeps the fixed 2%
                    // left margin.
                    int    divisionValueLeft  = getImageDivisor(posiblePercentY);
                    watermarkPositionX = 0.02;
                    watermarkPositionY = ((posiblePercentY / divisionValueLeft) - 0.02);
                    break;

                case 4:

                    // CENTER
                    // We working with PERCENTAGE! -> getPercentageValueOf() Ex: 25 -> 25%...
                    double posiblePercentXCenter        = 50 - getPercentageValueOf(oldWatermark.getWidth() / 2,  srcImage.getWidth());
                    // Half the watermark is measured against the whole background, so the left
                    // edge lands half a watermark left of the middle. Example: 160 px on 800 px
                    // gives 80 / 800 = 10%, and 50 - 10 = 40 gives 0.4, so the watermark spans 0.4
                    // to 0.6. The halving is int division, so an odd width drops half a pixel.
                    int    divisionValueCenter   = getImageDivisor(posiblePercentXCenter);

                    double posiblePercentYCenter        = 50 - getPercentageValueOf(oldWatermark.getHeight() / 2, srcImage.getHeight());
                    int    divisionValueCenterSecond   = getImageDivisor(posiblePercentYCenter);

                    watermarkPositionX = (posiblePercentXCenter / divisionValueCenter);
                    watermarkPositionY = (posiblePercentYCenter / divisionValueCenterSecond);
                    break;

                default:

                    // CENTER
                    watermarkPositionX = 0.5;
                    // This fallback uses 0.5 as it stands, without taking off half the watermark
                    // size as case 4 does.
                    watermarkPositionY = 0.5;
                    break;
            }

            // Sets the current position (x, y) of the watermark image sample...
            watermark.setPositionX(watermarkPositionX).setPositionY(watermarkPositionY);

            // Final result - Finaly, add this into the background image view preview imageView (by link) -> Watermark result...
            WatermarkBuilder.create(getContext(), srcImage)
                    .setTileMode(false)
                    .loadWatermarkImage(watermark)
                    .getWatermark()
                    .setToImageView(imageView);
        }
        catch (Exception e) { e.printStackTrace(); }

        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    // Clear the preview background to another selected video (or image)...
    private void clear()
    {
        // Reloads the plain thumbnail from currentImageSelected into imageView. On error the
        // add-image placeholder is shown instead.
        Picasso.get().load(currentImageSelected).fit().centerCrop().into(imageView, new Callback()
        {
            @Override
            public void onSuccess()
            {
                if (previewAfterReload)
                {
                    previewAfterReload = false;
                    thumbnailReloaded = true;
                    tryToupdatePreview();
                }
            }

            @Override
            public void onError(Exception exception)
            {
                previewAfterReload = false;
                Log.d("Picasso", "onError: " + exception.getLocalizedMessage());
                imageView.setImageResource(R.drawable.addimage);
            }
        });
    }


    // select background video...
    private void selectVideo()
    {
        if (checkPermission())
        {
            // Open the video selection dialog...
            openVideoSelectionDialog();
        }
        else { requestPermission(3); }
    }

    // select watermark...
    private void selectWatermark()
    {
        if (checkPermission())
        {
            // Open the watermark selection dialog...
            openVideoWatermarkSelectionDialog();
        }
        else { requestPermission(9); }
    }

    private boolean checkPermission()
    {
        // All three permissions must be granted, otherwise the caller requests them again.
        return ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission(int code)
    {
        // The request code tells onRequestPermissionsResult which picker to reopen: 3 for video, 9
        // for watermark. The order of this array fixes the grantResults indices 0 to 2 checked
        // there.
        requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Video...
        if (requestCode == 3)
        {
            // Indices 1 and 2 are read whenever the array isn't empty, relying on all three
            // permissions coming back together. On success selectVideo checks the permissions
            // again before opening the picker.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(getContext(), getResources().getString(R.string.permissions_ok), Toast.LENGTH_SHORT).show();

                selectVideo();
            }
            else
            {
                Toast.makeText(getContext(), getResources().getString(R.string.permissions_error), Toast.LENGTH_SHORT).show();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MainActivity.instance.showConfirmDialog(getResources().getString(R.string.permissions_alert), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Each denial shows this dialog again, and confirming asks again, so
                            // the user can repeat until granting.
                            requestPermission(3);
                        }
                    });
                }
            }
        }

        // Watermark...
        if (requestCode == 9)
        {
            // Same flow as the video branch, reopening the watermark picker.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(getContext(), getResources().getString(R.string.permissions_ok), Toast.LENGTH_SHORT).show();

                selectWatermark();
            }
            else
            {
                Toast.makeText(getContext(), getResources().getString(R.string.permissions_error), Toast.LENGTH_SHORT).show();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MainActivity.instance.showConfirmDialog(getResources().getString(R.string.permissions_alert), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestPermission(9);
                        }
                    });
                }
            }
        }
    }

    private void openVideoSelectionDialog()
    {
        // Request code 6 marks the video pick in onActivityResult, and only one item can be
        // chosen.
        Matisse.from(this).choose(MimeType.ofVideo()).countable(false).maxSelectable(1).restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED).thumbnailScale(0.85f).showPreview(false).imageEngine(new GlideEngine()).forResult(6);
    }

    private void openVideoWatermarkSelectionDialog()
    {
        // Request code 10 marks the watermark pick, and only images can be chosen.
        Matisse.from(this).choose(MimeType.ofImage()).countable(false).maxSelectable(1).restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED).thumbnailScale(0.85f).showPreview(false).imageEngine(new GlideEngine()).forResult(10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 6 && resultCode == Activity.RESULT_OK)
        {
            List<Uri> videoSelected = Matisse.obtainResult(data);

            Log.d("Matisse", "videoSelected: " + videoSelected);

            if (videoSelected != null && videoSelected.size() > 0)
            {
                // Only the first Uri is used, and maxSelectable(1) keeps the list to one.
                onVideoSelected(videoSelected.get(0));
            }
        }

        if (requestCode == 10 && resultCode == Activity.RESULT_OK)
        {
            List<Uri> videoWatermarkSelected = Matisse.obtainResult(data);

            Log.d("Matisse", "videoWatermarkSelected: " + videoWatermarkSelected);

            if (videoWatermarkSelected != null && videoWatermarkSelected.size() > 0)
            {
                onWatermarkSelected(videoWatermarkSelected.get(0));
            }
        }
    }

    private void onVideoSelected(Uri link)
    {
        animationView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);

        try
        {
            // Returns the absolute file path of Uri...
            String path = PathUtil.getPath(getActivity(), link);
            // currentVideo must be set before tryToApplySizeToImageView, which reads it as its
            // metadata source.
            currentVideo = path;

            // Create a bitmap with the current video selected...
            // MICRO_KIND gives a small thumbnail. The preview and the position math work on this
            // bitmap, not on full video frames.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
            // Prepare image view to set the video preview input by user...
            tryToApplySizeToImageView();
            // This returns the image uri link from current bitmap created from video thumbnail...
            Uri imgURI = getImageUri(bitmap);

            // Try to load the video preview (video image)...
            Picasso.get().load(imgURI).fit().centerCrop().into(imageView, new Callback()
            {
                // currentImageSelected changes only on success, so after a failed load clear()
                // keeps using the previous thumbnail URI.
                @Override
                public void onSuccess() { currentImageSelected = imgURI; }

                @Override
                public void onError(Exception exception)
                {
                    Log.d("Picasso", "onError: " + exception.getLocalizedMessage());
                    imageView.setImageResource(R.drawable.addvideo);
                    animationView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception e)
        {
            // No file behind the Uri, or no thumbnail from the file...
            Toast.makeText(getContext(), getResources().getString(R.string.info_error), Toast.LENGTH_SHORT).show();
            // Clearing the path makes tryToupdatePreview and applyToVideo treat the video as not
            // chosen.
            currentVideo = null;
            e.printStackTrace();
            animationView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }
    }

    private Uri getImageUri(Bitmap bitmap)
    {
        // Insert the image into the media store so picasso can load it for show...
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        // Each selected video puts its thumbnail into the shared image gallery with an empty
        // title, and Picasso loads it back through the returned URI.
        String path = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, "", null);
        return Uri.parse(path);
    }

    /**
     * Sizes imageView to the video's display dimensions. Any failure, such as an unreadable
     * source, is logged and leaves the size unchanged.
     */
    private void tryToApplySizeToImageView()
    {
        try
        {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(currentVideo);

            String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A missing rotation counts as 0, so width and height are used as stored.
            int rotationDegrees = rotation == null ? 0 : Integer.parseInt(rotation);
            String widthValue = null;
            String heightValue = null;

            // If the rotation degrees is not 270 or 90, so, calculates normally. If not, flip values...
            if (rotationDegrees != 90 && rotationDegrees != 270)
            {
                widthValue = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                heightValue = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            }
            else
            {
                // At 90 or 270 degrees the picture is shown turned, so width and height swap. A
                // 1920 x 1080 stream with rotation 90 gives a view 1080 wide and 1920 high.
                widthValue = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                heightValue = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            }

            // Gets the video properties...
            int videoWidth  = -1;
            // -1 marks a dimension the metadata didn't supply, and the view size changes only when
            // both are known.
            int videoHeight = -1;

            // If the metadata contains video height and width or the rotation degrees...
            if (widthValue != null) { videoWidth  = Integer.parseInt(widthValue); }
            if (heightValue != null) { videoHeight = Integer.parseInt(heightValue); }

            // This is the original width and height of the video selected...
            // First, verify if all values is returned with success (> -1)...
            if (videoWidth > -1 && videoHeight > -1)
            {
                // These are the video's own pixel sizes, applied to the view without scaling to
                // the screen.
                imageView.getLayoutParams().width  = videoWidth;
                imageView.getLayoutParams().height = videoHeight;
            }

            mmr.release();
        }
        catch (Exception exception) { exception.printStackTrace(); }
    }

    private void onWatermarkSelected(Uri link)
    {
        animationViewWatermark.setVisibility(View.GONE);
        imageViewWatermark.setVisibility(View.VISIBLE);

        try
        {
            // Returns the absolute file path of Uri...
            currentWatermark = PathUtil.getPath(getActivity(), link);
        }
        catch (URISyntaxException e)
        {
            Toast.makeText(getContext(), getResources().getString(R.string.info_error), Toast.LENGTH_SHORT).show();
            currentWatermark = null;
            animationViewWatermark.setVisibility(View.VISIBLE);
            imageViewWatermark.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // Try to load the watermark selected...
        Picasso.get().load(link).fit().centerInside().into(imageViewWatermark, new Callback()
        {
            // After a URISyntaxException currentWatermark is null, yet the image still loads here,
            // and tryToupdatePreview then returns at once.
            @Override
            public void onSuccess() { tryToupdatePreview(); }

            @Override
            public void onError(Exception exception)
            {
                Log.d("Picasso", "onError: " + exception.getLocalizedMessage());

                // A failed load clears the path, so Save shows its missing-watermark alert.
                currentWatermark = null;
                imageViewWatermark.setImageResource(R.drawable.addimage);
                animationViewWatermark.setVisibility(View.VISIBLE);
                imageViewWatermark.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds one ffmpeg command from the chosen video, watermark, opacity, scale and spinner
     * position, and runs it with the output written under the app's folder on external storage.
     * Any exception here hides the loading overlay and shows an error toast.
     */
    private void applyToVideo()
    {
        try
        {
            // Arguments are later split on '@', so a video or image path containing '@' would be
            // cut into separate arguments.
            String cmd = "";

            // The ffmpeg command is built as one string with "@" between the arguments:
            // -i@INPUT@-i@WATERMARK@-filter_complex@FILTER@-codec:a@copy@OUTPUT
            // "colorchannelmixer=aa=" sets the watermark opacity, "scale=iw*" its size,
            // and "overlay=" its position in the video.

            // Check if the video to convert was selected from any source...
            if (currentVideo == null)
            {
                MainActivity.instance.showConfirmDialog(getResources().getString(R.string.video_selection_alert), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do nothing!
                    }
                });

                return;
            }
            // Check if the watermark image was selected from any source...
            if (currentWatermark == null)
            {
                MainActivity.instance.showConfirmDialog(getResources().getString(R.string.image_save_alert), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do nothing!
                    }
                });

                return;
            }

            // WaterMark Opacity Alpha...
            int opacity = getInt(textInputAlpha.getText().toString(), 50);
            // Set this opacity to current opacity...
            currentOpacity = convertAlpha(opacity);

            // Watermark scale size...
            double scaleSize = getDouble(textInputScaleSize.getText().toString(), 0.2d);
            currentScale = scaleSize;

            // Show loading and set a initial text for loading text...
            frameLayoutLoading.setVisibility(View.VISIBLE);
            // This text is replaced by ffmpeg's output lines in onProgress.
            textViewLoading.setText(getResources().getString(R.string.informations) + "\n\nInitializing...");

            // Initialize the binary of ffmpeg...
            ffmpeg = FFmpeg.getInstance(getContext());
            // The binary is loaded on every save, and a load failure is reported through a dialog,
            // from the handler or from the catch.
            loadFFMpegBinary();

            // The output folder is "<app_name> Videos" at the root of external storage.
            String appName = getResources().getString(R.string.app_name) + " Videos";

            // Create the final output folder (directory) of the app on SD card, if not exists...
            File mFolder = new File(Environment.getExternalStorageDirectory(), appName);
            if (!mFolder.exists()) { mFolder.mkdirs(); }

            Log.d("Video", "OUTPUT folder: " + mFolder.getAbsolutePath());

            // Gets the current output file of video and ffmpeg command (filter)...
            CharSequence output = DateFormat.format("MM-dd-yy HH:mm:ss", new Date().getTime());
            // The name is the app name plus a timestamp to the second, so two saves in the same
            // second share one name.
            String outFile = getResources().getString(R.string.app_name) + output.toString() + ".mp4";

            int selectedPosition = spinnerPositions.getSelectedItemPosition();

            // Applies the command, based in watermark position...
            switch (selectedPosition)
            {
                case 0: // TOP RIGHT...

                    // [1] is the watermark input. format=bgra gives it an alpha channel for
                    // colorchannelmixer=aa to scale by currentOpacity, so aa=0.5 halves it.
                    // scale=iw*0.2:-1 makes the watermark 20% of its own width with the height
                    // kept in ratio, whereas the preview sizes it against the background.
                    // overlay=main_w-overlay_w-5:5 places it 5 px from the right and top edges.
                    // -codec:a copy passes the audio through without re-encoding.
                    cmd = "-i@" + currentVideo + "@" +
                            "-i@" + currentWatermark + "@" +
                            "-filter_complex@[1]format=bgra,colorchannelmixer=aa=" + currentOpacity + ",scale=iw*" + currentScale + ":-1[wm];[0][wm]overlay=main_w-overlay_w-5:5" + // Custom FFMpeg filter -> opacity and scale of the watermark...
                            "@-codec:a@copy@" + // Keep the original audio...
                            mFolder.getAbsolutePath() + "/" + outFile;
                    break;

                case 1: // TOP LEFT...

                    // Places the watermark 5 px from the left and top edges.
                    cmd = "-i@" + currentVideo + "@" +
                            "-i@" + currentWatermark + "@" +
                            "-filter_complex@[1]format=bgra,colorchannelmixer=aa=" + currentOpacity + ",scale=iw*" + currentScale + ":-1[wm];[0][wm]overlay=5:5" + // Custom FFMpeg filter -> opacity and scale of the watermark...
                            "@-codec:a@copy@" + // Keep the original audio...
                            mFolder.getAbsolutePath() + "/" + outFile;
                    break;

                case 2: // BOTTOM RIGHT...

                    // Places the watermark 5 px from the right and bottom edges.
                    cmd = "-i@" + currentVideo + "@" +
                            "-i@" + currentWatermark + "@" +
                            "-filter_complex@[1]format=bgra,colorchannelmixer=aa=" + currentOpacity + ",scale=iw*" + currentScale + ":-1[wm];[0][wm]overlay=main_w-overlay_w-5:main_h-overlay_h-5" + // Custom FFMpeg filter -> opacity and scale of the watermark...
                            "@-codec:a@copy@" + // Keep the original audio...
                            mFolder.getAbsolutePath() + "/" + outFile;
                    break;

                case 3: // BOTTOM LEFT...

                    // Places the watermark 5 px from the left and bottom edges.
                    cmd = "-i@" + currentVideo + "@" +
                            "-i@" + currentWatermark + "@" +
                            "-filter_complex@[1]format=bgra,colorchannelmixer=aa=" + currentOpacity + ",scale=iw*" + currentScale + ":-1[wm];[0][wm]overlay=5:main_h-overlay_h-5" + // Custom FFMpeg filter -> opacity and scale of the watermark...
                            "@-codec:a@copy@" + // Keep the original audio...
                            mFolder.getAbsolutePath() + "/" + outFile;
                    break;

                case 4: // CENTER...

                    // W and H are the video size and w and h the watermark size, so (W-w)/2 and
                    // (H-h)/2 center it.
                    cmd = "-i@" + currentVideo + "@" +
                            "-i@" + currentWatermark + "@" +
                            "-filter_complex@[1]format=bgra,colorchannelmixer=aa=" + currentOpacity + ",scale=iw*" + currentScale + ":-1[wm];[0][wm]overlay=x=(W-w)/2:y=(H-h)/2" + // Custom FFMpeg filter -> opacity and scale of the watermark...
                            "@-codec:a@copy@" + // Keep the original audio...
                            mFolder.getAbsolutePath() + "/" + outFile;
                    break;

                // Same command as TOP RIGHT.
                default:
                    // TOP RIGHT (Default)...
                    cmd = "-i@" + currentVideo + "@" +
                            "-i@" + currentWatermark + "@" +
                            "-filter_complex@[1]format=bgra,colorchannelmixer=aa=" + currentOpacity + ",scale=iw*" + currentScale + ":-1[wm];[0][wm]overlay=main_w-overlay_w-5:5" + // Custom FFMpeg filter -> opacity and scale of the watermark...
                            "@-codec:a@copy@" + // Keep the original audio...
                            mFolder.getAbsolutePath() + "/" + outFile;
                    break;
            }

            // Update the current dest of the final video...
            finalDest = mFolder.getAbsolutePath() + "/" + outFile;

            // finalDest, set just above, must equal the last argument of cmd, because the media
            // scanner in onSuccess is given this path.
            Log.d("Video", "NO SPLITED COMMAND SEND: " + cmd);

            // Executes the command...
            executeCmd(cmd);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            frameLayoutLoading.setVisibility(View.GONE);
            Toast.makeText(getContext(), getResources().getString(R.string.info_error), Toast.LENGTH_SHORT).show();
        }

        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Maps the typed opacity to the 0.0 to 1.0 fraction used by ffmpeg's colorchannelmixer. Two or
     * more digits are read as a percentage, so 50 gives 0.5 and 75 gives 0.75. A single digit is
     * read as tenths, so 5 also gives 0.5. 100 or more clamps to 1.0, and 0 or less gives 0.0.
     */
    private Double convertAlpha(int value)
    {
        if (value >= 100) { return 1.0; }
        if (value >= 10)  { return (double) value / 100; }
        if (value >= 1)   { return (double) value / 10; }
        return 0.0;
    }

    private Double getDouble(String value, Double def)
    {
        try
        {
            // Accepts any Double.parseDouble form, so "1e-1" gives 0.1. Empty or non-numeric text
            // returns def.
            return Double.parseDouble(value.trim());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return def;
        }
    }

    private int getInt(String value, int def)
    {
        try
        {
            // Decimal text such as "50.5" fails and returns def.
            return Integer.parseInt(value.trim());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return def;
        }
    }

    private void executeCmd(String cmd)
    {
        // The ffmpeg library takes the command as an array, so the full command is split by the delimiter "@"...
        // SAMPLE: -i@INPUT@-i@WATERMARK@-filter_complex@FILTER@-codec:a@copy@OUTPUT
        // The pieces come out in the order written in cmd, which ffmpeg needs: each -i before its
        // file, and the output path last.
        String[] command  = cmd.split("@");

        if (command.length != 0)
        {
            Log.d("Video", "COMMAND SPLIT SUCCESS.");

            // Execute the command with our library of video converters...
            execFFmpegBinary(command);
        }
        else
        {
            Log.d("Video", "COMMAND SPLIT ERROR.");
        }
    }

    private void loadFFMpegBinary()
    {
        try
        {
            // Loads the ffmpeg binary of the library...
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    Log.d("Video", "FAILED with UnsupportedException.");
                    MainActivity.instance.showConfirmDialog(MainActivity.instance.getResources().getString(R.string.info_video_error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Do nothing!
                        }
                    });
                } });
        }
        catch (FFmpegNotSupportedException exception)
        {
            exception.printStackTrace();

            Log.d("Video", "FAILED with FFmpegNotSupportedException: " + exception.getLocalizedMessage());
            MainActivity.instance.showConfirmDialog(getResources().getString(R.string.info_video_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing!
                }
            });
        }
    }

    private void execFFmpegBinary(String[] command)
    {
        try
        {
            // Call ffmpeg with the command array (split by the delimiter "@")...
            // The handler may run after the user has left this screen, so it reads the activity's
            // resources, not the fragment's...
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.d("Video", "FAILED with output: " + s);
                    frameLayoutLoading.setVisibility(View.GONE);
                    MainActivity.instance.showConfirmDialog(MainActivity.instance.getResources().getString(R.string.info_video_error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Do nothing!
                        }
                    });
                }

                @Override
                public void onSuccess(String s)
                {
                    // The scanner is given finalDest so the new video shows up in gallery apps.
                    Log.d("Video", "SUCCESS with output: " + s);
                    frameLayoutLoading.setVisibility(View.GONE);

                    // Scan the video on phone to access and view...
                    MediaScannerConnection.scanFile(MainActivity.instance, new String[] { finalDest }, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("External Storage", "Scanned " + path + " " + uri);
                        } });

                    MainActivity.instance.showConfirmDialog(MainActivity.instance.getResources().getString(R.string.info_success), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The ad is offered only after the user confirms the success dialog.
                            MainActivity.instance.tryToShowAd();
                        }
                    });
                }

                @Override
                public void onProgress(String s)
                {
                    Log.d("Video", "Started command: ffmpeg " + s);
                    Log.d("Video", "Progress: " + s);
                    Log.d("Video", "Processing: " + s);

                    // Each progress line replaces the previous one under the fixed header.
                    textViewLoading.setText(MainActivity.instance.getResources().getString(R.string.informations) + "\n\n" + s);
                }

                @Override
                public void onStart()
                {
                    Log.d("Video", "onStart ffmpeg");
                    Log.d("Video", "Processing...");
                }

                @Override
                public void onFinish()
                {
                    Log.d("Video", "onFinish ffmpeg");
                    frameLayoutLoading.setVisibility(View.GONE);
                } });
        }
        catch (FFmpegCommandAlreadyRunningException fmpegAlreadyException)
        {
            // Thrown while an earlier command is still running, such as a second Save tap during
            // processing.
            fmpegAlreadyException.printStackTrace();

            Log.d("Video", "FFmpegCommandAlreadyRunningException: " + fmpegAlreadyException.getLocalizedMessage());
            MainActivity.instance.showConfirmDialog(getResources().getString(R.string.info_video_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Do nothing!
                }
            });
        }
    }

    // For the image divisors on watermarks (top right, top left, center, bottom left, bottom right)...
    private int getImageDivisor(double value)
    {
        // Returns 100 for any value below 100, negative ones too, and above that the smallest
        // power of ten above value, up to 1000000. Dividing a percentage by the result turns it
        // into a fraction: 80 gives 0.8, and 8 gives 0.08.
        if (value < 100.0)      { return 100; }
        if (value < 1000.0)     { return 1000; }
        if (value < 10000.0)    { return 10000; }
        if (value < 100000.0)   { return 100000; }
        return 1000000;
    }

    // Returns value as a percentage of maxValue (example: 25 -> 25%)...
    private double getPercentageValueOf(double value, double maxValue) { return (value / maxValue) * 100; }
}
