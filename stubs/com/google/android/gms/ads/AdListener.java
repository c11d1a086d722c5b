/*
 * Stand-in for Google Mobile Ads' listener (com.google.android.gms.ads.AdListener). The stand-in
 * AdView only ever reports onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
