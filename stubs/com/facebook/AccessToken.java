/*
 * Stand-in for the Facebook SDK's AccessToken: the sign-in service cannot be had here, so the
 * token of the locally signed-in user is kept in memory with the permissions granted to it.
 */
package com.facebook;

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
        this.permissions = new HashSet<>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync() {
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return new HashSet<>(permissions);
    }
}
