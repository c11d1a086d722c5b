/*
 * Stand-in for the AdColony video-ads SDK (com.jirbo.adcolony.AdColony), which cannot be had here.
 * It keeps the configured zones; no video is ever available, so every
 * availability report it makes says false, and nothing is ever rewarded.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdColony {

    private static final List<String> zoneIds = new ArrayList<>();

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        AdColony.zoneIds.clear();
        for (String zoneId : zoneIds) {
            AdColony.zoneIds.add(zoneId);
        }
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        // No video is ever watched here, so no reward is ever reported to it.
    }

    public static void addAdAvailabilityListener(final AdColonyAdAvailabilityListener listener) {
        // Reports, on the main thread, that no configured zone has a video.
        final List<String> zones = new ArrayList<>(zoneIds);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String zoneId : zones) {
                    listener.onAdColonyAdAvailabilityChange(false, zoneId);
                }
            }
        });
    }

    public static void removeV4VCListener(AdColonyV4VCListener listener) {
        // Nothing is kept for a listener here, so there is nothing to remove.
    }

    public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
    }

    public static void pause() {
        // No video ever plays here: nothing to pause or resume.
    }

    public static void resume(Activity activity) {
    }
}
