/*
 * Stand-in for the Facebook SDK's FacebookSdk: the SDK cannot be had here. It keeps the
 * application context and the Facebook app id the app selects.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;
    private static String applicationId;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void setApplicationId(String id) {
        applicationId = id;
    }
}
