/*
 * Stand-in for the Google Mobile Ads interstitial: ad services can't be had here,
 * so nothing is ever loaded and nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false, unlike Google's.
        return false;
    }

    public void show() {
    }
}
