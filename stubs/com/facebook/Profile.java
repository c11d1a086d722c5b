/*
 * Stand-in for the Facebook SDK's Profile: the profile of the locally signed-in user. Changing
 * the current profile tells the live ProfileTrackers; the picture is the one the Graph stand-in
 * holds for the user.
 */
package com.facebook;

import android.net.Uri;

public class Profile {
    private static Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = currentProfile;
        currentProfile = profile;
        if (oldProfile != profile) {
            ProfileTracker.notifyChanged(oldProfile, profile);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        // Width and height are ignored; the SDK puts them in the URL.
        return GraphStore.getPictureUri(id, width, height);
    }
}
