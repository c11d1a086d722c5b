/*
 * Stand-in for the Facebook SDK's LoginResult: what the sign-in stand-in hands to the registered
 * FacebookCallback, the new access token.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
