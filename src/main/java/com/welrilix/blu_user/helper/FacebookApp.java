package com.welrilix.blu_user.helper;

import android.content.Context;

import com.welrilix.blu_user.R;

/**
 * The Facebook app the account part logs in and posts with.
 */
public class FacebookApp {

    private String name;
    private String id;

    public FacebookApp(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * The app configured in the resources (facebook_app_id, facebook_app_name); null when no app
     * id is configured.
     */
    public static FacebookApp getDefaultFacebookApp(Context context) {
        String id = context.getString(R.string.facebook_app_id);
        if (id.trim().length() == 0) {
            return null;
        }
        return new FacebookApp(context.getString(R.string.facebook_app_name), id.trim());
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
