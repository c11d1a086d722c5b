/*
 * Stand-in for the Facebook SDK's FacebookSdk: the SDK cannot be had here. Nothing reads back the
 * application context or the Facebook app id the app hands it, so it keeps neither.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String id) {
    }
}
