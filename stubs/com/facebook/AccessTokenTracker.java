/*
 * Stand-in for the Facebook SDK's AccessTokenTracker: told on the main thread when the current
 * access token changes (sign-in, log-out, refresh), from the time it starts tracking until it
 * stops.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> tracking = new ArrayList<>();

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (tracking) {
            if (!tracking.contains(this)) {
                tracking.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    private boolean isTracking() {
        synchronized (tracking) {
            return tracking.contains(this);
        }
    }

    static void notifyChanged(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        List<AccessTokenTracker> trackers;
        synchronized (tracking) {
            trackers = new ArrayList<>(tracking);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (final AccessTokenTracker tracker : trackers) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tracker.isTracking()) {
                        tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
                    }
                }
            });
        }
    }
}
