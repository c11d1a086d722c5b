/*
 * Stand-in for the Facebook SDK's ProfileTracker: told on the main thread when the current
 * profile changes (sign-in, log-out), from the time it starts tracking until it stops.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> tracking = new ArrayList<>();

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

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

    static void notifyChanged(final Profile oldProfile, final Profile currentProfile) {
        List<ProfileTracker> trackers;
        synchronized (tracking) {
            trackers = new ArrayList<>(tracking);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (final ProfileTracker tracker : trackers) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tracker.isTracking()) {
                        tracker.onCurrentProfileChanged(oldProfile, currentProfile);
                    }
                }
            });
        }
    }
}
