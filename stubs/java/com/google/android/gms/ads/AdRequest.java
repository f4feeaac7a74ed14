package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' ad request (the ad service is not served here). */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /**
         * Always an empty request here; the library's builder also takes keywords and other
         * targeting.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
