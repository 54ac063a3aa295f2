/*
 * Stand-in for the interstitial ad of the ad service (com.google.android.gms.ads). There is no ad
 * network here: no ad is ever loaded, so none is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /** Asks for an ad; none ever comes. */
    public void loadAd() {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

}
