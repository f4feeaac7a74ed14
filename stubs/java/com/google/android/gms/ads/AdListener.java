package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' listener (the ad service is not served here): no-op callbacks. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
