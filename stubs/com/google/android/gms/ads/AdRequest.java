/*
 * Stand-in for the Google Mobile Ads request: ad services can't be had here.
 * It carries nothing; the ad stand-ins load nothing with it.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
