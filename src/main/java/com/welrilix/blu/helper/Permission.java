package com.welrilix.blu.helper;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.welrilix.blu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The type Permission.
 */
public class Permission {
    private String title;
    private String perm;
    private boolean read;

    /**
     * Instantiates a new Permission.
     *
     * @param title the title
     * @param perm  the perm
     * @param read  the read
     */
    public Permission(String title, String perm, boolean read) {
        this.title = title;
        this.perm = perm;
        // The read flag is stored exactly as given.
        this.read = read;
    }

    /**
     * Is permission approved boolean.
     *
     * @param context  the context
     * @param resStrID the res str id
     * @return the boolean
     */
    public static boolean isPermissionApproved(Context context, int resStrID) {
        // False when there is no current access token. Otherwise it checks whether the token's
        // granted set holds the permission name stored in the given string resource.
        boolean isApproved = false;
        if (AccessToken.getCurrentAccessToken() != null) {
            Set<String> approvedPermissions = AccessToken.getCurrentAccessToken().getPermissions();
            isApproved = approvedPermissions.contains(context.getResources().getString(resStrID));
        }

        return isApproved;
    }

    /**
     * Gets title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets perm.
     *
     * @return the perm
     */
    public String getPerm() {
        return perm;
    }

    /**
     * Is read boolean.
     *
     * @return the boolean
     */
    public boolean isRead() {
        return read;
    }

    /**
     * Gets parameters.
     *
     * @param permission the permission
     * @return the parameters
     */
    public static Bundle getParameters(String permission) {
        // Holds a single "permission" entry, for a request about that one permission.
        Bundle parameters = new Bundle();
        parameters.putString("permission", permission);
        return parameters;
    }

    /**
     * Get permissions granted as text string.
     *
     * @param context the context
     * @return the string
     */
    public static String getPermissionsGrantedAsText(Context context) {
        // Only the email permission is counted, so the result is always "0/1 granted" or "1/1
        // granted". This method checks the current Profile, while isPermissionApproved checks the
        // token. With a profile but no token, the result is 0/1.
        String result = "0/1 granted";
        if (Profile.getCurrentProfile() != null) {
            List<Permission> permList = new ArrayList<>();
            if (isPermissionApproved(context, R.string.perm_email)) {
                permList.add(new Permission("Read Facebook email", context.getResources().getString(R.string.perm_email), true));
            }
            if (permList.size() == 0) {
                result = "0/1 granted";
            } else {
                result = permList.size() + "/1 granted";
            }
        } else {
            result = "0/1 granted";
        }
        return result;
    }
}
