/*
 * Stand-in for AdColony's rewarded video ad (com.jirbo.adcolony.AdColonyV4VCAd). show() finds no
 * video in its zone, so the attempt finishes at once (on the main thread) without the ad being
 * shown, and no reward follows.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyV4VCAd extends AdColonyAd {

    private AdColonyAdListener listener;

    public AdColonyV4VCAd(String zoneId) {
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    // With no video to show, there is no confirmation or results dialog to show either.
    public AdColonyV4VCAd withConfirmationDialog() {
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        return this;
    }

    public void show() {
        shown = false;
        final AdColonyAdListener listener = this.listener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
            }
        });
    }
}
