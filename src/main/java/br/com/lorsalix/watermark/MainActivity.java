/*
 * Hosts the Image and Video screens as fragments that the bottom navigation swaps into the
 * container, and gives the screens a confirm dialog and an interstitial ad. The static instance
 * holds the most recently created activity, so other code can reach showConfirmDialog and
 * tryToShowAd through it. The ad starts loading in onCreate and is loaded again whenever a show
 * attempt finds it not ready.
 */
package br.com.lorsalix.watermark;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import br.com.lorsalix.watermark.ui.image.ImageFragment;
import br.com.lorsalix.watermark.ui.video.VideoFragment;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The start: hosts the Image and Video screens behind a bottom navigation, and gives the screens
 * their dialogs and the interstitial ad.
 */
public class MainActivity extends AppCompatActivity {

    public static MainActivity instance;

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before the layout and the first screen, so a screen created from this onCreate finds
        // it; a re-created activity overwrites it.
        instance = this;

        setContentView(R.layout.activity_main);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd();

        BottomNavigationView navView = findViewById(R.id.navView);
        // Each selection builds a new fragment: the video item gives the Video screen and any
        // other item the Image screen; returning true marks the item as selected.
        navView.setOnNavigationItemSelectedListener(item -> {
            showScreen(item.getItemId() == R.id.navigation_video ? new VideoFragment() : new ImageFragment());
            return true;
        });

        // Only on a first start: after re-creation the fragment manager restores the screen that
        // was shown, and a fresh Image screen would replace it.
        if (savedInstanceState == null) {
            showScreen(new ImageFragment());
        }

    }

    private void showScreen(Fragment fragment) {
        // commit is queued on the main thread, so the new screen is in place only after the
        // current message ends.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();

    }

    /**
     * When the ad isn't ready nothing is shown; a new load starts instead, so a later call may
     * show it.
     */
    public void tryToShowAd() {

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd();
        }

    }

}
