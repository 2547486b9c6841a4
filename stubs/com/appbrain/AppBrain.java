/*
 * Stand-in for the AppBrain ad SDK: ad services can't be had here. initApp does nothing and
 * showInterstitial shows nothing; it only logs that an interstitial was asked for.
 */
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {

    private static final Ads ADS = new Ads();

    public static void initApp(Context context) {
    }

    public static Ads getAds() {
        return ADS;
    }

    public static class Ads {
        /**
         * This always returns false here, while AppBrain reports whether it showed one.
         */
        public boolean showInterstitial(Context context) {
            Log.i("AppBrain", "interstitial asked for, none shown");
            return false;
        }
    }
}
