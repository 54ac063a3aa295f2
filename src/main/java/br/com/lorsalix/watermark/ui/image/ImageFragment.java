/*
 * Lets the user pick a base image and a watermark image, draws the watermark onto the base, and
 * saves the result as a PNG. Each pick goes through a permission check, a single-image picker and
 * a Picasso load whose callbacks set imageLoaded or watermarkImageLoaded. Once both flags are set,
 * a new pick, the checkbox or a slider move re-renders. Every render first reloads
 * currentImageSelected into imageView through clear(), and processWatermark draws only from that
 * reload's success callback, so the watermark lands on an unmarked copy. Saving writes whatever
 * imageView shows at that moment.
 */
package br.com.lorsalix.watermark.ui.image;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.lorsalix.watermark.MainActivity;
import br.com.lorsalix.watermark.R;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.watermark.androidwm.WatermarkBuilder;
import com.watermark.androidwm.bean.WatermarkImage;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import static android.app.Activity.RESULT_OK;

public class ImageFragment extends Fragment {

    /**
     * Last watermark handed to WatermarkBuilder. It stays null until the first render, and
     * updateWatermarkX/Y use that null to ignore slider moves before then.
     */
    private WatermarkImage watermarkImage;
    /**
     * Set only by the Picasso callbacks, so each says whether the last load into its view
     * succeeded. applyWatermark and autoApplyWatermark need both; save needs only imageLoaded.
     */
    private boolean imageLoaded, watermarkImageLoaded;
    /** A render waits for clear()'s reload, and clear() has just reloaded the image for it. */
    private boolean renderAfterReload, imageReloaded;
    /**
     * Mirrors the checkbox. When true, the watermark is tiled over the whole image and the X/Y
     * position is not used.
     */
    private boolean repeatAndFill;
    /**
     * URI of the last base image that loaded successfully. clear() and clearByUser() reload from
     * it, so a failed new pick leaves the previous image as the source.
     */
    private Uri currentImageSelected;
    /**
     * Watermark position passed to WatermarkImage, from 0 to 0.9 after getConvertedValue.
     */
    private float currentX, currentY;
    private SeekBar seekbarPosX, seekbarPosY;
    private ImageView imageView, imageViewWatermark;
    private CheckBox checkBoxRepeatAndFill;
    private TextInputEditText textInput, textInputAlpha, textInputRotation, textInputScaleSize;
    private LottieAnimationView animationView, animationViewWatermark;
    private ScrollView scrollView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_image, container, false);

        // Reset whenever the view is rebuilt, because the new views show no images yet.
        imageLoaded = false;
        watermarkImageLoaded = false;

        scrollView = root.findViewById(R.id.scrollView);

        // Both coordinates start at 0 and change only through the sliders.
        currentX = 0;
        currentY = 0;

        seekbarPosX = root.findViewById(R.id.seekbarPosX);
        seekbarPosY = root.findViewById(R.id.seekbarPosY);

        // The position sliders stay off until a watermark image has loaded;
        // onWatermarkImageSelected turns them on.
        seekbarPosX.setEnabled(false);
        seekbarPosY.setEnabled(false);

        // With the 0.01 step in getConvertedValue, a maximum of 90 caps the position at 0.9. For
        // example, progress 45 gives 0.45.
        seekbarPosX.setMax(90);
        seekbarPosY.setMax(90);

        seekbarPosX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for programmatic changes as well as touches, since fromUser is not checked.
                // Each call can trigger a full reload and render.
                updateWatermarkX(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekbarPosY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateWatermarkY(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        repeatAndFill = false;

        checkBoxRepeatAndFill = root.findViewById(R.id.checkBoxRepeatAndFill);

        checkBoxRepeatAndFill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                repeatAndFill = isChecked;

                // Tiling ignores the position, so the sliders are disabled while it is on.
                // Unchecking enables them even with no watermark loaded, and updateWatermarkX/Y
                // then drop their changes through the watermarkImageLoaded check.
                if (repeatAndFill) {
                    seekbarPosX.setEnabled(false);
                    seekbarPosY.setEnabled(false);
                } else {
                    seekbarPosX.setEnabled(true);
                    seekbarPosY.setEnabled(true);
                }

                // Re-renders at once in the new mode, or does nothing unless both images are
                // loaded.
                autoApplyWatermark();
            }
        });

        animationView = root.findViewById(R.id.animationView);
        // The placeholder animation, the shown image and buttonSelect all open the same base-image
        // picker.
        animationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        imageView = root.findViewById(R.id.imageView);
        imageViewWatermark = root.findViewById(R.id.imageViewWatermark);

        animationViewWatermark = root.findViewById(R.id.animationViewWatermark);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // The watermark view, its placeholder animation and buttonSelectWatermark all lead to
        // selectWatermark.
        imageViewWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWatermark();
            }
        });

        animationViewWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWatermark();
            }
        });

        textInput = root.findViewById(R.id.textInput);

        Button buttonSelect = root.findViewById(R.id.buttonSelect);
        buttonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        Button buttonApply = root.findViewById(R.id.buttonApply);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the automatic path, this one tells the user which image is still missing.
                applyWatermark();
            }
        });

        Button buttonClear = root.findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before putting the unmarked image back.
                clearByUser();
            }
        });

        Button buttonSave = root.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        Button buttonSelectWatermark = root.findViewById(R.id.buttonSelectWatermark);
        buttonSelectWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWatermark();
            }
        });

        textInputAlpha = root.findViewById(R.id.textInputAlpha);
        // Starting values are alpha 150, rotation 0 and scale 0.2. The parse fallbacks in
        // processWatermark use the same values.
        textInputAlpha.setText("150");
        textInputAlpha.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // Strips every minus sign so the alpha cannot be negative, for example "-30"
                // becomes "30". setText fires this watcher again, but the second pass finds no '-'
                // and stops.
                if (text.contains("-")) {
                    textInputAlpha.setText(text.replaceAll("-", ""));
                }
            }
        });

        textInputRotation = root.findViewById(R.id.textInputRotation);
        // Rotation has no watcher, so negative angles are kept as typed.
        textInputRotation.setText("0");

        textInputScaleSize = root.findViewById(R.id.textInputScaleSize);
        // 0.2 is the starting value passed to WatermarkImage.setSize.
        textInputScaleSize.setText("0.2");
        textInputScaleSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // Same minus stripping as for alpha, so "-0.5" becomes "0.5".
                if (text.contains("-")) {
                    textInputScaleSize.setText(text.replaceAll("-", ""));
                }
            }
        });

        return root;

    }

    /**
     * Ignored before the first render, while the watermark image is missing, or in tile mode.
     * Otherwise it stores the new X and re-renders, which reloads the base image first.
     */
    private void updateWatermarkX(int progress) {

        if (watermarkImage == null)
            return;

        if (!watermarkImageLoaded)
            return;

        if (repeatAndFill)
            return;

        currentX = getConvertedValue(progress);

        processWatermark();

    }

    /**
     * Y counterpart of updateWatermarkX, with the same three guards.
     */
    private void updateWatermarkY(int progress) {

        if (watermarkImage == null)
            return;

        if (!watermarkImageLoaded)
            return;

        if (repeatAndFill)
            return;

        currentY = getConvertedValue(progress);

        processWatermark();

    }

    /**
     * Opens the watermark picker when all three permissions are held. Otherwise it requests them
     * with code 7, which onRequestPermissionsResult routes back to this method.
     */
    private void selectWatermark() {

        if (checkPermission()) {
            openImageWatermarkSelectionDialog();
        } else {
            requestPermission(7);
        }

    }

    /**
     * Same as selectWatermark but with code 1, which leads back here after a grant.
     */
    private void selectImage() {

        if (checkPermission()) {
            openImageSelectionDialog();
        } else {
            requestPermission(1);
        }

    }

    /**
     * True only if camera, write-storage and read-storage are all granted. A single missing
     * permission sends the caller to requestPermission.
     */
    private boolean checkPermission() {

        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ;

    }

    /**
     * The order here sets the grantResults indexes 0 to 2 that onRequestPermissionsResult checks.
     */
    private void requestPermission(int requestCode) {

        requestPermissions(new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        }, requestCode);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 came from selectImage. When all three are granted, calling selectImage again
        // opens the picker. Otherwise, on Android 6.0 and later, a dialog offers to ask once more
        // with the same code.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), getResources().getString(R.string.permissions_ok), Toast.LENGTH_SHORT).show();
                selectImage();
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.permissions_error), Toast.LENGTH_SHORT).show();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String msg = getResources().getString(R.string.permissions_alert);
                    MainActivity.instance.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermission(1);
                        }
                    });
                }
            }
        }

        // Code 7 is the watermark counterpart of code 1 and retries selectWatermark.
        if (requestCode == 7) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), getResources().getString(R.string.permissions_ok), Toast.LENGTH_SHORT).show();
                selectWatermark();
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.permissions_error), Toast.LENGTH_SHORT).show();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String msg = getResources().getString(R.string.permissions_alert);
                    MainActivity.instance.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermission(7);
                        }
                    });
                }
            }
        }

    }

    /**
     * One image, no preview. The result comes back in onActivityResult under code 4.
     */
    private void openImageSelectionDialog() {

        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(false)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .showPreview(false)
                .imageEngine(new GlideEngine())
                .forResult(4);

    }

    /**
     * Same picker as for the base image, but with code 8 so the result goes to the watermark view.
     */
    private void openImageWatermarkSelectionDialog() {

        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(false)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .showPreview(false)
                .imageEngine(new GlideEngine())
                .forResult(8);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the first URI is used. A cancelled pick or an empty list changes nothing.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            List<Uri> imageSelected = Matisse.obtainResult(data);
            Log.d("Matisse", "imageSelected: " + imageSelected);
            if (imageSelected != null && imageSelected.size() > 0) {
                onImageSelected(imageSelected.get(0));
            }
        }

        if (requestCode == 8 && resultCode == RESULT_OK) {
            List<Uri> imageSelected = Matisse.obtainResult(data);
            Log.d("Matisse", "imageSelected: " + imageSelected);
            if (imageSelected != null && imageSelected.size() > 0) {
                onWatermarkImageSelected(imageSelected.get(0));
            }
        }

    }

    /**
     * The view loaded here is the source of the watermark bitmap in processWatermark. On success
     * the sliders are enabled and a render follows. On failure the placeholder and animation come
     * back and the sliders are disabled.
     */
    private void onWatermarkImageSelected(Uri imageURI) {

        animationViewWatermark.setVisibility(View.GONE);
        imageViewWatermark.setVisibility(View.VISIBLE);
        Picasso.get().load(imageURI).fit().centerInside().into(imageViewWatermark, new Callback() {
            @Override
            public void onSuccess() {
                watermarkImageLoaded = true;
                seekbarPosX.setEnabled(true);
                seekbarPosY.setEnabled(true);
                autoApplyWatermark();
            }

            @Override
            public void onError(Exception e) {
                watermarkImageLoaded = false;
                seekbarPosX.setEnabled(false);
                seekbarPosY.setEnabled(false);
                Log.d("Picasso", "onError: " + e.getLocalizedMessage());
                imageViewWatermark.setImageResource(R.drawable.addimage);
                animationViewWatermark.setVisibility(View.VISIBLE);
                imageViewWatermark.setVisibility(View.GONE);
            }
        });

    }

    /**
     * currentImageSelected is updated only on success. A failed pick therefore keeps the previous
     * URI for later reloads, while the view falls back to the placeholder.
     */
    private void onImageSelected(Uri imageURI) {

        animationView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        Picasso.get().load(imageURI).fit().centerInside().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                imageLoaded = true;
                currentImageSelected = imageURI;
                autoApplyWatermark();
            }

            @Override
            public void onError(Exception e) {
                imageLoaded = false;
                Log.d("Picasso", "onError: " + e.getLocalizedMessage());
                imageView.setImageResource(R.drawable.addimage);
                animationView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Shows a dialog naming the missing image, checking the base image first. With both present,
     * it reloads and renders the same way autoApplyWatermark does.
     */
    private void applyWatermark() {

        if (!imageLoaded) {
            String msg = getResources().getString(R.string.image_selection_alert);
            MainActivity.instance.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return;
        }

        if (!watermarkImageLoaded) {
            String msg = getResources().getString(R.string.watermark_image_selection_alert);
            MainActivity.instance.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return;
        }

        // clear() starts a plain reload. processWatermark then asks for another reload and draws
        // from that one's callback.
        clear();
        processWatermark();

    }

    /**
     * Silent form of applyWatermark, run after picks and checkbox changes. It returns quietly
     * unless both images are loaded.
     */
    private void autoApplyWatermark() {

        if (!imageLoaded) {
            return;
        }

        if (!watermarkImageLoaded) {
            return;
        }

        clear();
        processWatermark();

    }

    private void processWatermark() {

        try {

            // Reloads the selected image into imageView, so the watermark goes on the plain image.
            // A loader that has to fetch it again empties imageView until then; either way clear()
            // calls back here once the image is shown, and only that call renders, so no late
            // reload covers the result.
            if (!imageReloaded) {
                renderAfterReload = true;
                clear();
                return;
            }
            // Consumed here so the next call starts a new reload instead of drawing over this
            // result.
            imageReloaded = false;

            // Reads the freshly reloaded bitmap. A drawable that is not a BitmapDrawable, or any
            // other failure below, ends in the catch with an error toast.
            Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            // Blank or non-numeric text falls back to the starting values: alpha 150, rotation 0
            // and scale 0.2.
            int customImageAlpha = getInt(textInputAlpha.getText().toString(), 150);
            int customRotation = getInt(textInputRotation.getText().toString(), 0);
            Double customScaleSize = getDouble(textInputScaleSize.getText().toString(), 0.2);

            // Tile mode repeats the watermark over the image and passes no position. Otherwise
            // currentX and currentY place a single copy.
            if (repeatAndFill) {
                // The watermark is built from imageViewWatermark with the parsed alpha, scale and
                // rotation.
                watermarkImage = new WatermarkImage(imageViewWatermark)
                        .setImageAlpha(customImageAlpha)
                        .setSize(customScaleSize)
                        .setRotation(customRotation);
                // setToImageView replaces imageView's content with the marked bitmap, which is
                // what save later writes.
                WatermarkBuilder
                        .create(getContext(), bmp)
                        .setTileMode(true)
                        .loadWatermarkImage(watermarkImage)
                        .getWatermark()
                        .setToImageView(imageView);
            } else {
                watermarkImage = new WatermarkImage(imageViewWatermark)
                        .setImageAlpha(customImageAlpha)
                        .setSize(customScaleSize)
                        .setPositionX(currentX)
                        .setPositionY(currentY)
                        .setRotation(customRotation);

                WatermarkBuilder
                        .create(getContext(), bmp)
                        .loadWatermarkImage(watermarkImage)
                        .getWatermark()
                        .setToImageView(imageView);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any parse, cast or library failure during the render is reported only through this
            // toast.
            Toast.makeText(getActivity(), getResources().getString(R.string.info_error), Toast.LENGTH_SHORT).show();
        }

        // Scrolls up to show the result. The early return on the first pass skips this.
        scrollView.fullScroll(View.FOCUS_UP);

    }

    /**
     * On confirmation, reloads currentImageSelected into imageView and drops any watermark. It
     * sets neither imageReloaded nor renderAfterReload, so no render follows.
     */
    private void clearByUser() {

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Picasso.get().load(currentImageSelected).fit().centerInside().into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        imageLoaded = true;
                    }

                    @Override
                    public void onError(Exception e) {
                        imageLoaded = false;
                        Log.d("Picasso", "onError: " + e.getLocalizedMessage());
                        imageView.setImageResource(R.drawable.addimage);
                    }
                });
            }
        };

        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.attention))
                .setMessage(getResources().getString(R.string.clear_confirmation))
                .setPositiveButton(getResources().getString(R.string.yes), onClickListener)
                .setNegativeButton(getResources().getString(R.string.cancel), null).show();

        // Runs as soon as the dialog opens, not after the user answers.
        scrollView.fullScroll(View.FOCUS_UP);

    }

    /**
     * Reloads the plain base image. Its success callback is the only place that sets
     * imageReloaded, and it runs the pending render when renderAfterReload is set. A failed reload
     * cancels that render and shows the placeholder, and imageLoaded being false then blocks apply
     * and save until a new image loads.
     */
    private void clear() {

        Picasso.get().load(currentImageSelected).fit().centerInside().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                imageLoaded = true;
                if (renderAfterReload) {
                    renderAfterReload = false;
                    imageReloaded = true;
                    processWatermark();
                }
            }

            @Override
            public void onError(Exception e) {
                imageLoaded = false;
                renderAfterReload = false;
                Log.d("Picasso", "onError: " + e.getLocalizedMessage());
                imageView.setImageResource(R.drawable.addimage);
            }
        });

    }

    /**
     * Trims and parses. Blank, non-numeric or null text returns defaultValue, so " 2.5 " gives 2.5
     * and "" gives the default.
     */
    private Double getDouble(String value, Double defaultValue) {

        try {
            value = value.trim();
            return Double.parseDouble(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;

    }

    /**
     * Same as getDouble for ints. "12.5" is not an int and falls back to defaultValue.
     */
    private int getInt(String value, int defaultValue) {

        try {
            value = value.trim();
            return Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;

    }

    /**
     * Needs only the base image, so an unmarked image can be saved too. The write happens only
     * after the user confirms.
     */
    private void save() {

        if (!imageLoaded) {
            String msg = getResources().getString(R.string.image_save_alert);
            MainActivity.instance.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return;
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                processSave();
            }
        };

        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.attention))
                .setMessage(getResources().getString(R.string.save_confirmation))
                .setPositiveButton(getResources().getString(R.string.yes), onClickListener)
                .setNegativeButton(getResources().getString(R.string.cancel), null).show();

    }

    /**
     * Writes whatever imageView currently shows, marked or not, by passing it through
     * WatermarkBuilder with no watermark loaded and taking the output bitmap.
     */
    private void processSave() {

        try {

            Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            Bitmap resultBmp = WatermarkBuilder
                    .create(getContext(), bmp)
                    .getWatermark()
                    .getOutputImage();

            // HH is a 24-hour field. Saves in the same second get the same name, and
            // FileOutputStream then replaces the existing file.
            CharSequence s = DateFormat.format("MM-dd-yy HH:mm:ss", new Date().getTime());
            String name = getResources().getString(R.string.app_name) + s.toString() + ".png";

            // The PNG goes straight into the external storage root, named from the app name and
            // the timestamp.
            File root = Environment.getExternalStorageDirectory();
            File file = new File(root, name);

            // try-with-resources closes the stream. A failed write shows an error toast and
            // returns before the media scan, the success dialog and the final scroll.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 90 does not change the output.
                resultBmp.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.info_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // Registers the new file with the media scanner so gallery apps can list it. The
            // callback only logs.
            MediaScannerConnection.scanFile(getContext(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("External Storage", "Scanned " + path + " " + uri);
                }
            });

            // tryToShowAd runs only when the user presses the success dialog's button.
            MainActivity.instance.showConfirmDialog(getResources().getString(R.string.info_success), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.instance.tryToShowAd();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getResources().getString(R.string.info_error), Toast.LENGTH_SHORT).show();
        }

        scrollView.fullScroll(View.FOCUS_UP);

    }

    /**
     * Maps slider progress to a position fraction: 0 gives 0 and 90 gives 0.9.
     */
    private float getConvertedValue(int progress) {
        return progress * 0.01f;
    }

}
