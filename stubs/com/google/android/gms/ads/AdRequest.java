/*
 * Stand-in for Google Mobile Ads' ad request (com.google.android.gms.ads.AdRequest): no ad is ever
 * served for it, so the test devices it is built with are not kept.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
