/*
 * Stand-in for the Facebook SDK's AccessToken: the sign-in service cannot be had here, so the
 * token of the locally signed-in user is kept in memory with the permissions granted to it.
 * Changing the current token tells the live AccessTokenTrackers; a refresh reads the permissions
 * the Graph stand-in now holds for the user.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        // A null permission set throws here; the SDK takes null as an empty set.
        this.permissions = new HashSet<>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        if (oldAccessToken != accessToken) {
            AccessTokenTracker.notifyChanged(oldAccessToken, accessToken);
        }
    }

    public static void refreshCurrentAccessTokenAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = currentAccessToken;
                if (token != null) {
                    Set<String> granted = GraphStore.getGrantedPermissions(token.getUserId());
                    if (granted != null && !granted.equals(token.permissions)) {
                        setCurrentAccessToken(new AccessToken(token.token, token.userId, granted));
                    }
                }
            }
        });
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        // A copy, where the SDK answers an unmodifiable set.
        return new HashSet<>(permissions);
    }
}
